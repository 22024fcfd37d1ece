/*
 * Holds a response made of send counts, an id and an array of per-entry results, all kept as
 * strings except the array, with a getter and a setter for each field. The snake_case names let a
 * mapper that binds by field name fill it from keys with the same names.
 */
package com.app.papplite.Model;

public class FcmResponseModel
{
    private String canonical_ids;

    private String failure;

    private String multicast_id;

    /**
     * Null until set; the array is stored and returned by reference.
     */
    private Results[] results;

    private String success;

    public String getCanonical_ids ()
    {
        return canonical_ids;
    }

    public void setCanonical_ids (String canonical_ids)
    {
        this.canonical_ids = canonical_ids;
    }

    public String getFailure ()
    {
        return failure;
    }

    public void setFailure (String failure)
    {
        this.failure = failure;
    }

    public String getMulticast_id ()
    {
        return multicast_id;
    }

    public void setMulticast_id (String multicast_id)
    {
        this.multicast_id = multicast_id;
    }

    public Results[] getResults ()
    {
        return results;
    }

    public void setResults (Results[] results)
    {
        this.results = results;
    }

    public String getSuccess ()
    {
        return success;
    }

    public void setSuccess (String success)
    {
        this.success = success;
    }

    /**
     * Concatenating the array prints its reference form rather than its elements, and the label is
     * the same fixed text for every instance.
     */
    @Override
    public String toString()
    {
        return "ClassPojo [canonical_ids = "+canonical_ids+", success = "+success+", failure = "+failure+", results = "+results+", multicast_id = "+multicast_id+"]";
    }
}

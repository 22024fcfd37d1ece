/*
 * Pairs a pcode with a limit, both strings, exposed both as public fields and through accessors,
 * so either route reads or changes the same values.
 */
package com.app.papplite.Model;

public class OrganizationModel {
    public String pcode, limit;

    public OrganizationModel() {
    }

    public OrganizationModel(String pcode, String limit) {
        this.pcode = pcode;
        this.limit = limit;
    }

    public String getLimit() {
        return limit;
    }

    public String getPcode() {
        return pcode;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public void setPcode(String pcode) {
        this.pcode = pcode;
    }
}

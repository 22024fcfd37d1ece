/*
 * Carries an outgoing payload: one notification object and a list of target registration ids, each
 * read and replaced through its own accessor pair.
 */
package com.app.papplite.Model;

public class FcmSendModel {
    private Notification notification;

    /**
     * Stored by reference, so later changes to the passed list show up here; null until set.
     */
    private java.util.ArrayList<String> registration_ids;

    public Notification getNotification ()
    {
        return notification;
    }

    public void setNotification (Notification notification)
    {
        this.notification = notification;
    }

    public java.util.ArrayList<String> getRegistration_ids ()
    {
        return registration_ids;
    }

    public void setRegistration_ids (java.util.ArrayList<String> registration_ids)
    {
        this.registration_ids = registration_ids;
    }

    @Override
    public String toString()
    {
        return "ClassPojo [notification = "+notification+", registration_ids = "+registration_ids+"]";
    }
}

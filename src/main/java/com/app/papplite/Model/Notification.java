/*
 * Carries the title, body and sound of a push notification through setters only; a JSON serializer
 * reads the private fields under their own names.
 */
package com.app.papplite.Model;

/**
 * The "notification" part of an FCM legacy send. Field names are the JSON keys.
 */
public class Notification {
    private String title;

    private String body;

    private String sound;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }
}

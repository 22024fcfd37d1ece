/*
 * Holds two string-to-string maps, custom headers and a remote message, each stored by reference
 * and null until its setter runs; there is only the default constructor.
 */
package com.app.papplite.Model;

import java.util.Map;

public class PushRecieveModel {
    private Map<String, String> customHeaders;
    private Map<String, String> remoteMeesage;


    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    public Map<String, String> getRemoteMeesage() {
        return remoteMeesage;
    }

    public void setCustomHeaders(Map<String, String> customHeaders) {
        this.customHeaders = customHeaders;
    }

    public void setRemoteMeesage(Map<String, String> remoteMeesage) {
        this.remoteMeesage = remoteMeesage;
    }
}

package com.client.pedius.json;

/**
 * Answer of the core service to an accepted incoming call: the cookie of the call session.
 */
public class AcceptCallResult {
    private int result;
    private String cookie;

    public int getResult() {
        return result;
    }

    public String getCookie() {
        return cookie;
    }
}

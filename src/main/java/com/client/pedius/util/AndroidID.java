package com.client.pedius.util;

/**
 * Holds the device's ANDROID_ID and the server name a call is bound to.
 */
public class AndroidID {

    private static AndroidID instance;

    private String android_id;
    private String specificServer;

    private AndroidID() {
    }

    public static synchronized AndroidID getInstance() {
        if (instance == null) {
            instance = new AndroidID();
        }
        return instance;
    }

    public void setAndroid_id(String android_id) {
        this.android_id = android_id;
    }

    public void setSpecificServer(String specificServer) {
        this.specificServer = specificServer;
    }
}

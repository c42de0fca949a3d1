package com.client.pedius.ivr_v2;

/**
 * The web address an IVR node opens instead of a call; "a" is empty when the node has none.
 */
public class OpenLinkObj {
    private String a = "";

    public OpenLinkObj() {
    }

    public String getA() {
        return a;
    }
}

package com.client.pedius.ivr;

/**
 * One form field of an IVR node: its label and its kind (e.g. "dtmf_first").
 */
public class VisualObj {
    private String name;
    private String type;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}

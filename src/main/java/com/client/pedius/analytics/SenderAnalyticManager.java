package com.client.pedius.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends app events to the tracker. Parameters added with addParams go with every following event
 * as its label ("key=value;...").
 */
public class SenderAnalyticManager {

    private static final String CATEGORY = "app";

    private final Context context;
    private final Map<String, String> params = new LinkedHashMap<>();

    public SenderAnalyticManager(Context context) {
        this.context = context;
    }

    public void addParams(String key, String value) {
        params.put(key, value);
    }

    public void performSend(String event) {
        StringBuilder label = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            label.append(e.getKey()).append('=').append(e.getValue()).append(';');
        }
        Log.d("ANALYTICS_TAG", event + " " + label);
        PediusTracker.getTracker(context).send(new HitBuilders.EventBuilder()
                .setCategory(CATEGORY)
                .setAction(event)
                .setLabel(label.toString())
                .build());
    }

    /**
     * lastVersion is the version stored by the previous start, "0" when there was none: only then
     * is this the first run, and the first_open event is sent.
     */
    public void sendIsFirstRun(String lastVersion) {
        if ("0".equals(lastVersion)) {
            performSend("first_open");
        }
    }

    public void sendSignupSuccess() {
        performSend("sign_up");
    }

    public void sendSignupFail() {
        performSend("sign_up_fail");
    }
}

/*
 * Creates the tracker on the first request and then returns the same object; synchronized so that
 * concurrent first calls make only one.
 */
package com.client.pedius.analytics;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

/**
 * The app's one analytics tracker.
 */
public class PediusTracker {

    private static Tracker tracker;

    public static synchronized Tracker getTracker(Context context) {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}

// Stand-in for the Facebook SDK's AppEventsLogger: counts the app activations, sends nothing.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {
    private static int activations;
    private static String applicationId;

    private AppEventsLogger() {
    }

    public static synchronized void activateApp(Context context, String appId) {
        applicationId = appId;
        activations++;
    }
}

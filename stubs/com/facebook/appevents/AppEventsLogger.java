// Stand-in for the Facebook SDK's AppEventsLogger: takes the app activations, sends nothing.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Context context, String appId) {
    }
}

// Stand-in for the Facebook SDK's FacebookSdk (the sign-in service is not rebuilt): takes the
// initialisation and settings the app makes; nothing reads them and nothing is sent anywhere.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
    }
}

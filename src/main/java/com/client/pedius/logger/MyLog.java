/*
 * Writes the message at debug level under the given tag.
 */
package com.client.pedius.logger;

import android.util.Log;

public class MyLog {
    public static void printLog(String tag, String message) {
        Log.d(tag, message);
    }
}

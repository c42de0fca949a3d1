package com.client.pedius.analytics;

/**
 * Where the last call was started from ("contact", "dialpad", ...), for the call analytics.
 */
public class CallParamsUtil {
    public static String callSource = "";
}

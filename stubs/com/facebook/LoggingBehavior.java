// Stand-in for the Facebook SDK's LoggingBehavior: the logging kinds the app switches on.
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}

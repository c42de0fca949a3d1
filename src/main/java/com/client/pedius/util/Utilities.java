package com.client.pedius.util;

/**
 * Values shared across screens for the running process.
 */
public class Utilities {
    /** The user of the last successful login. */
    public static String username;
    public static boolean DO_CONNECTION = false;
}

/*
 * Holds the key of the stored Facebook user in the encrypted preferences and removes that entry.
 */
package com.client.pedius.facebookutil;

import android.content.Context;

import com.client.pedius.util.SharedPreferencesManagerImpl;

/**
 * The stored Facebook user.
 */
public class PrefUtils {

    public static final String PREF_CURRENT_USER = "facebook_current_user";

    /**
     * commit writes synchronously, so the key is gone when the method returns.
     */
    public static void clearCurrentUser(Context context) {
        new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences().edit()
                .remove(PREF_CURRENT_USER).commit();
    }
}

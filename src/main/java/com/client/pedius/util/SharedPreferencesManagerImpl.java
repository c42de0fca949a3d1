/*
 * Opens the app's settings as one EncryptedSharedPreferences file and shares the opened store
 * across instances through two static fields. The store is opened once and reused until a call
 * comes from a different context.
 */
package com.client.pedius.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

/**
 * Gives access to the app settings, kept in one encrypted preferences file. The opened store is
 * kept for the application it was opened for, so repeated calls share one instance.
 */
public class SharedPreferencesManagerImpl {

    public static final String SETTINGS_FILE_NAME = "pedius_settings";

    private static Context openedFor;
    private static SharedPreferences opened;

    private final Context context;

    public SharedPreferencesManagerImpl(Context context) {
        // Keeping the application context lets instances built from different activities compare
        // equal at the check below, so they reuse one store.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public SharedPreferences getEncryptedSharedPreferences() {
        // The class lock keeps two threads from building the key and opening the file at once.
        synchronized (SharedPreferencesManagerImpl.class) {
            // A different context reopens the file and replaces the shared store for every later
            // caller.
            if (opened == null || openedFor != context) {
                try {
                    MasterKey masterKey = new MasterKey.Builder(context)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                            .build();
                    opened = EncryptedSharedPreferences.create(context, SETTINGS_FILE_NAME, masterKey,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                    openedFor = context;
                } catch (Exception e) {
                    // Key or file failures become an unchecked exception, so callers get no null
                    // store.
                    throw new IllegalStateException("Cannot open the encrypted settings", e);
                }
            }
            return opened;
        }
    }
}

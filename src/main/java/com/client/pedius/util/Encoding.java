package com.client.pedius.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public class Encoding {

    private static final String PREF_UNIQUE_ID = "unique_install_id";

    /**
     * SHA-256 of the UTF-8 bytes of base, as 64 lowercase hex characters.
     */
    public static String to_sha256(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * An id made once per install and kept in the settings, so it stays the same across starts.
     */
    public static synchronized String getUniqueID(Context context) {
        SharedPreferences preferences = new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences();
        String id = preferences.getString(PREF_UNIQUE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_UNIQUE_ID, id).commit();
        }
        return id;
    }
}

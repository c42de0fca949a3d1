package com.client.pedius.user_data;

import android.content.Context;

import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;

/**
 * Keeps the logged user's data as JSON in the settings.
 */
public class LoggedUserDataShManager {

    public static final String LOGGED_USER_DATA_PREF = "logged_user_data_pref";

    public static void updateLoggedUserDataSh(LoggedUserData data, Context context) {
        new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences().edit()
                .putString(LOGGED_USER_DATA_PREF, new Gson().toJson(data)).commit();
    }

    /**
     * The stored data, or an empty LoggedUserData when none is stored (e.g. after logout).
     */
    public static LoggedUserData loadLoggedUserDataFromSh(Context context) {
        String json = new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences()
                .getString(LOGGED_USER_DATA_PREF, "");
        LoggedUserData data = null;
        try {
            data = new Gson().fromJson(json, LoggedUserData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data != null ? data : new LoggedUserData();
    }
}

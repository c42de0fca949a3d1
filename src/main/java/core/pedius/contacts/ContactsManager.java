package core.pedius.contacts;

import android.content.Context;

import com.client.pedius.restyle.db.SelectUser;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Keeps the last read phone contacts as JSON in the settings, for screens that must name a caller.
 */
public class ContactsManager {

    public static final String PREF_CONTACT_LIST = "contact_list_json";

    public static void writeContactListSh(Context context, String json) {
        new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences().edit()
                .putString(PREF_CONTACT_LIST, json).commit();
    }

    /**
     * The stored contacts, or null when none were stored.
     */
    public static ArrayList<SelectUser> getContactList(Context context) {
        String json = new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences()
                .getString(PREF_CONTACT_LIST, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, new TypeToken<ArrayList<SelectUser>>() {}.getType());
    }
}

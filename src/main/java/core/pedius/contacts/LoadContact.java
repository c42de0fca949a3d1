/*
 * Runs on a background thread to read every phone contact and hand the list, as JSON, to
 * ContactListWriter for writing and sending. onPreExecute sets load_contact_is_running and stores
 * the remember choice before any work starts, and onPostExecute clears the flag. onPostExecute
 * passes the outcome to the caller only when the caller is SendContactsToWebClientActivity.
 * readContacts folds the per-number rows of the contacts provider into one SelectUser per contact.
 */
package core.pedius.contacts;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.util.Log;

import com.client.pedius.restyle.db.SelectUser;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the phone's contacts and sends them to the web client through ContactListWriter. While it
 * runs, load_contact_is_running is set; the result goes to the caller's setResult when the caller
 * is the consent screen.
 */
public class LoadContact extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final boolean showToast;
    private final Activity caller;
    /**
     * Stored under SendContactsToWebClientActivity.REMEMBER_CHOICE when the task starts.
     */
    private final boolean remember;
    private final ResultReceiver receiver;

    public LoadContact(Context context, boolean showToast, Activity caller, boolean remember, ResultReceiver receiver) {
        this.context = context;
        this.showToast = showToast;
        this.caller = caller;
        this.remember = remember;
        this.receiver = receiver;
    }

    @Override
    protected void onPreExecute() {
        // commit writes synchronously, so the flag is already stored when doInBackground begins.
        new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences().edit()
                .putBoolean("load_contact_is_running", true)
                .putBoolean(SendContactsToWebClientActivity.REMEMBER_CHOICE, remember)
                .commit();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            String json = new Gson().toJson(readContacts());
            // The boolean from ContactListWriter becomes the task's result.
            return new ContactListWriter().writeToFileAndSend(json, context, showToast, receiver);
        } catch (Exception e) {
            Log.d("SyncTagFile", "Cannot read the contacts: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The flag is cleared whether the send succeeded or not.
        new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences().edit()
                .putBoolean("load_contact_is_running", false).commit();
        if (caller instanceof SendContactsToWebClientActivity) {
            ((SendContactsToWebClientActivity) caller).setResult(result);
        }
    }

    /**
     * One entry per contact, by name, with all its numbers (spaces removed).
     */
    private ArrayList<SelectUser> readContacts() {
        // Keyed by CONTACT_ID; the LinkedHashMap keeps first-seen order, which follows the
        // case-insensitive name sort of the query.
        Map<String, SelectUser> contacts = new LinkedHashMap<>();
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC");
        if (phones != null) {
            try {
                while (phones.moveToNext()) {
                    String id = phones.getString(0);
                    String number = phones.getString(2);
                    // Rows without a number are skipped, so a contact with no numbers at all never
                    // appears.
                    if (number == null) {
                        continue;
                    }
                    // Removing spaces lets "+39 333 12" and "+3933312" count as the same number
                    // below.
                    number = number.replaceAll(" ", "");
                    SelectUser contact = contacts.get(id);
                    if (contact == null) {
                        contact = new SelectUser();
                        // The CONTACT_ID goes in SelectUser's email field.
                        contact.setEmail(id);
                        // The name and photo are taken from the contact's first row only.
                        contact.setName(phones.getString(1));
                        contact.setTumb_link(phones.getString(3));
                        contact.setPhone(new ArrayList<String>());
                        contacts.put(id, contact);
                    }
                    // Keeps each number once per contact, even when the provider lists it on
                    // several rows.
                    if (!contact.phone.contains(number)) {
                        contact.phone.add(number);
                    }
                }
            } finally {
                phones.close();
            }
        }
        return new ArrayList<>(contacts.values());
    }
}

package com.client.pedius.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.client.pedius.businesses.Business;
import com.client.pedius.businesses.BusinessesDbManager;
import com.client.pedius.incomingcall.WebSocketMessageIncomingCall;
import com.client.pedius.restyle.db.DatabaseHelper;
import com.client.pedius.restyle.db.SelectUser;
import com.client.pedius.util.SharedPreferencesManagerImpl;

import core.pedius.contacts.ContactsManager;

import java.util.ArrayList;

/**
 * The incoming call handled from the notification, without the ringing screen: resolves the
 * caller the way IncomingCall.init does and records the call.
 */
public class IncomingCallData {

    private Context context;
    private WebSocketMessageIncomingCall fields;
    private String phoneNumber;
    private String name_contact;
    private boolean is_from_businesses = false;

    public IncomingCallData(Context context, WebSocketMessageIncomingCall fields) {
        this.context = context;
        this.fields = fields;
    }

    /**
     * The contact name comes from the stored contacts (suffix match, last match wins), else from
     * the push; a business whose name equals it marks the call as a business call.
     */
    public void init() {
        is_from_businesses = false;
        phoneNumber = fields.getPhoneNumber();
        name_contact = fields.getName_contact();

        ArrayList<SelectUser> contacts = ContactsManager.getContactList(context);
        if (contacts != null && !TextUtils.isEmpty(phoneNumber)) {
            for (SelectUser contact : contacts) {
                for (String phone : contact.getPhone()) {
                    if (phone.endsWith(phoneNumber)) {
                        name_contact = contact.getName();
                    }
                }
            }
        }

        ArrayList<Business> businesses = new BusinessesDbManager(context).getBusinessesArrayList(true);
        for (Business b : businesses) {
            if (b.getDenomination() != null && b.getDenomination().equalsIgnoreCase(name_contact)) {
                is_from_businesses = true;
            }
        }
    }

    /**
     * Ends the ringing state (NEW_INCOMING_CALL, OPEN_FROM_NOTIFICATION) and logs the call with
     * the same four states as IncomingCall. The missed-call notification is the caller's part.
     */
    public void writeShAndRegisterCall(boolean answered) {
        SharedPreferences preferences = new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences();
        preferences.edit().putBoolean("NEW_INCOMING_CALL", false).putBoolean("OPEN_FROM_NOTIFICATION", false).commit();

        String state;
        if (answered) {
            state = is_from_businesses ? "incoming_businesses" : "incoming_standard";
        } else {
            state = is_from_businesses ? "incoming_businesses_missed" : "incoming_standard_missed";
        }
        Log.d("INCOMING_CALL_DATA", "register " + phoneNumber + " " + state);
        new DatabaseHelper(context).AddCall(phoneNumber, name_contact, state);
    }
}

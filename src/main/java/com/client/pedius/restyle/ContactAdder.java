/*
 * Checks the trimmed name and number, then writes the contact as one batch of three inserts
 * through the ContentResolver: the raw contact, its display name and its mobile number.
 * ADD_NEW_CONTACT is set, and the result returned, only after the batch succeeds. On any failure a
 * toast is shown and the form stays open, so nothing is saved or flagged.
 */
package com.client.pedius.restyle;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.client.pedius.R;
import com.client.pedius.util.SharedPreferencesManagerImpl;

import java.util.ArrayList;

/**
 * Name and number form that saves a new phone contact. Extras: EXTRA_CALL_NUMBER fills the
 * number; FROM_HOME_PAGE false (the keypad) keeps the number as typed there. Returns RESULT_OK with
 * the name under "result" and the number under "number", and sets ADD_NEW_CONTACT so the contacts
 * tab reloads.
 */
public class ContactAdder extends AppCompatActivity implements View.OnClickListener {

    private EditText nameField, numberField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_adder);
        nameField = findViewById(R.id.contact_adder_name);
        numberField = findViewById(R.id.contact_adder_number);
        String number = getIntent().getStringExtra("EXTRA_CALL_NUMBER");
        // Without the extra, the number field starts empty.
        numberField.setText(number == null ? "" : number);
        // A missing FROM_HOME_PAGE extra defaults to true, which leaves the number editable.
        numberField.setEnabled(getIntent().getBooleanExtra("FROM_HOME_PAGE", true));
        findViewById(R.id.contact_adder_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String name = nameField.getText().toString().trim();
        String number = numberField.getText().toString().trim();
        // Trimming happens first, so a whitespace-only name or number counts as empty and nothing
        // is written.
        if (name.isEmpty() || number.isEmpty()) {
            Toast.makeText(this, R.string.contact_adder_missing, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type and name create a device-local raw contact that is not tied to a
        // sync account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // Back reference 0 fills RAW_CONTACT_ID with the id made by operation 0 of this batch. The
        // raw contact insert must therefore stay first in the list.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
        // Saved with the mobile phone type, and linked to the same raw contact by the same back
        // reference.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        try {
            // The catch covers every failure of the batch, including a missing contacts
            // permission, and returns before the flag is set.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.d("ContactAdder", "Cannot save the contact: " + e);
            Toast.makeText(this, R.string.contact_adder_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // The flag is written only after the contact exists, so the contacts tab reloads only when
        // there is something new.
        new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences()
                .edit().putBoolean("ADD_NEW_CONTACT", true).commit();
        // The returned name and number are the trimmed values that were saved.
        Intent result = new Intent();
        result.putExtra("result", name);
        result.putExtra("number", number);
        setResult(RESULT_OK, result);
        finish();
    }
}

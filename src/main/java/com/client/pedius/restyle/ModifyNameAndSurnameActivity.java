/*
 * Lets the user edit the name and surname, prefilled from the stored logged user data. Save sends
 * both trimmed values through AccountDataSender, and onTaskCompletedPedius receives its JSON
 * answer. On result 0 it writes a copy of the stored data with the new names and closes; otherwise
 * it re-enables Save and shows an error.
 */
package com.client.pedius.restyle;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.client.pedius.R;
import com.client.pedius.connection.OnTaskCompletedPedius;
import com.client.pedius.user_data.LoggedUserData;
import com.client.pedius.user_data.LoggedUserDataShManager;

import org.json.JSONObject;

/**
 * Name and surname form: saves both on the core service (setnamesurname), keeps them in the
 * logged user data and closes, so AccountMenuActivity reloads them.
 */
public class ModifyNameAndSurnameActivity extends AppCompatActivity implements OnTaskCompletedPedius {

    private EditText name;
    private EditText surname;
    private Button save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_name_and_surname);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.account_personal_data);

        name = findViewById(R.id.modify_name);
        surname = findViewById(R.id.modify_surname);
        save = findViewById(R.id.modify_name_save);
        // Prefilled from the stored copy, so a field left unchanged is sent back as it was.
        LoggedUserData data = LoggedUserDataShManager.loadLoggedUserDataFromSh(this);
        name.setText(data.getName());
        surname.setText(data.getSurname());

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until onTaskCompletedPedius answers, so one tap sends one
                // request.
                save.setEnabled(false);
                // Arguments alternate key and value, and both values are trimmed.
                new AccountDataSender(ModifyNameAndSurnameActivity.this, "setnamesurname",
                        ModifyNameAndSurnameActivity.this).execute(
                        "name", name.getText().toString().trim(),
                        "surname", surname.getText().toString().trim());
            }
        });
    }

    @Override
    public void onTaskCompletedPedius(JSONObject result) {
        // A null answer, or one without a result key, counts as a failure, since result then
        // defaults to -1.
        if (result != null && result.optInt("result", -1) == 0) {
            LoggedUserData d = LoggedUserDataShManager.loadLoggedUserDataFromSh(this);
            // Every other field is copied from the stored data; only name and surname are
            // replaced, read again from the fields.
            LoggedUserDataShManager.updateLoggedUserDataSh(new LoggedUserData(d.getBusinesses_db_version(),
                    d.getCookie(), d.getCountry(), d.getCountry_accuracy(), name.getText().toString().trim(),
                    surname.getText().toString().trim(), d.getUser_level()), this);
            finish();
        } else {
            save.setEnabled(true);
            Toast.makeText(this, R.string.login_save_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow of the action bar acts like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

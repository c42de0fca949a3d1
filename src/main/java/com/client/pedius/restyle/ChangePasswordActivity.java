/*
 * Save first checks locally that the new password is not empty and matches the repeat field. It
 * then disables itself and sends both hashes through AccountDataSender. onTaskCompletedPedius runs
 * on the UI thread and re-enables Save in every case. It then sorts the answer into three
 * outcomes: 0 shows a toast and closes the screen, -1 puts an error on the old-password field, and
 * anything else shows a generic save error.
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
import com.client.pedius.util.Encoding;

import org.json.JSONObject;

/**
 * Password change for "normal" logins: the current and the new password go to the core service
 * (changepassword) as sha256, the way LoginConnection sends passwords. Result -1 means the
 * current password is wrong.
 */
public class ChangePasswordActivity extends AppCompatActivity implements OnTaskCompletedPedius {

    private EditText oldPassword;
    private EditText newPassword;
    private EditText repeatPassword;
    private Button save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.password);

        oldPassword = findViewById(R.id.change_password_old);
        newPassword = findViewById(R.id.change_password_new);
        repeatPassword = findViewById(R.id.change_password_repeat);
        save = findViewById(R.id.change_password_save);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPass = newPassword.getText().toString();
                // Only the new password is checked for emptiness. An empty current password is
                // still hashed and sent, and the service judges it.
                if (newPass.isEmpty()) {
                    newPassword.setError(getString(R.string.login_password_empty));
                    return;
                }
                // The comparison is exact, with no trimming, so a trailing space counts as a
                // mismatch.
                if (!newPass.equals(repeatPassword.getText().toString())) {
                    repeatPassword.setError(getString(R.string.login_password_mismatch));
                    return;
                }
                // Blocks a second submission while one is in flight. The callback enables the
                // button again.
                save.setEnabled(false);
                new AccountDataSender(ChangePasswordActivity.this, "changepassword", ChangePasswordActivity.this)
                        .execute("old_password", Encoding.to_sha256(oldPassword.getText().toString()),
                                "new_password", Encoding.to_sha256(newPass));
            }
        });
    }

    @Override
    public void onTaskCompletedPedius(JSONObject result) {
        save.setEnabled(true);
        // A null answer (the request or the JSON failed) or a missing "result" key becomes -5,
        // which lands in the generic error branch. Example: {"result":-1} gives -1 and marks the
        // old password as wrong.
        int code = result != null ? result.optInt("result", -5) : -5;
        if (code == 0) {
            Toast.makeText(this, R.string.login_password_changed, Toast.LENGTH_LONG).show();
            finish();
        } else if (code == -1) {
            // The screen stays open with Save enabled, so the user can correct the field and
            // retry.
            oldPassword.setError(getString(R.string.account_error_password));
        } else {
            Toast.makeText(this, R.string.login_save_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action-bar up arrow behaves like back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

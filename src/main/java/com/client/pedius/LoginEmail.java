/*
 * onClick checks the email format first, then a non-empty password, and stops at the first failure
 * with an error on that field. Only valid input reaches the inherited login_on_Ws, together with
 * the remember choice. The email field starts with the stored username.
 */
package com.client.pedius;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Email and password login ("normal"). On success saveCred stores the user, the refresh token
 * and the remember choice, so StartActivity opens Login on the next start.
 */
public class LoginEmail extends LoginAbstract implements View.OnClickListener {

    private static final String TYPELOGIN = "normal";

    private EditText email;
    private EditText password;
    private CheckBox remember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_email);
        initSuperclass(this);

        email = findViewById(R.id.login_email_field);
        password = findViewById(R.id.login_password_field);
        remember = findViewById(R.id.login_remember);
        // Prefills the last stored user, so a returning user only has to type the password.
        email.setText(readAStringStringSharedPreferences(PREF_USERNAME, ""));
        findViewById(R.id.login_email_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The email is trimmed before the check and the login; the password is sent exactly as
        // typed.
        String user = email.getText().toString().trim();
        String pass = password.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(user).matches()) {
            email.setError(getString(R.string.registration_invalid_email));
            return;
        }
        if (pass.isEmpty()) {
            password.setError(getString(R.string.login_password_empty));
            return;
        }
        login_on_Ws(user, pass, TYPELOGIN, remember.isChecked());
    }

    public void saveCred(String user, String refreshToken) {
        writeAStringSharedPreferences(PREF_USERNAME, user);
        writeAStringSharedPreferences(PREF_REFRESH_TOKEN, refreshToken);
        writeAStringSharedPreferences(PREF_TYPELOGIN, TYPELOGIN);
        // Reads the checkbox at save time, so a change made while the request runs counts.
        writeABooleanSharedPreferences(PREF_REMEMBER, remember.isChecked());
    }
}

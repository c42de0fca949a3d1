/*
 * Starts Google sign-in once per screen, in onResume. A cached account logs in at once; otherwise
 * the sign-in screen opens and onActivityResult takes its result. loginWithAccount chooses between
 * the stored refresh token and the account's id token and calls the inherited login methods.
 * saveCred stores what the next start needs, and a cancelled or failed sign-in clears the remember
 * settings and closes.
 */
package com.client.pedius;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

/**
 * Google sign-in login: takes the signed-in Google account (signing in first when there is none)
 * and logs in with its email and id token, or with the stored refresh token when it belongs to
 * the same account. Cancelling clears s_remeber and s_typelogin like FacebookNativev4.
 */
public class GoogleNativeLogin extends LoginAbstract {

    private static final String TYPELOGIN = "googleNative";
    /**
     * Request code that onActivityResult checks so it can ignore other results.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleSignInClient client;
    /**
     * Per instance, so a recreated screen starts the sign-in again.
     */
    private boolean signInStarted = false;
    /**
     * Kept from loginWithAccount so saveCred can store the email together with the refresh token.
     */
    private String email;

    /** The sign-in options shared with PediusBaseActivity's sign-out and revoke. */
    public static GoogleSignInOptions signInOptions() {
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_wait);
        findViewById(R.id.login_button).setVisibility(View.GONE);
        client = GoogleSignIn.getClient(this, signInOptions());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initSuperclass runs on every resume, before any login call.
        initSuperclass(this);
        // Runs once per instance: onResume comes again after the sign-in screen returns.
        if (!signInStarted) {
            signInStarted = true;
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            if (account != null)
                loginWithAccount(account);
            else
                startActivityForResult(client.getSignInIntent(), RC_SIGN_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SIGN_IN)
            return;
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        // A failed task or a missing account is treated like a cancel.
        if (task.isSuccessful() && task.getResult() != null) {
            loginWithAccount(task.getResult());
        } else {
            clearRemembered();
            finish();
        }
    }

    private void loginWithAccount(GoogleSignInAccount account) {
        email = account.getEmail();
        boolean accepted = getIntent().getBooleanExtra("privacy_policy_accepted", false);
        String refreshToken = readAStringStringSharedPreferences(PREF_REFRESH_TOKEN, "");
        String storedEmail = readAStringStringSharedPreferences(PREF_GOOGLE_EMAIL, "");
        // The refresh token is reused only when it is non-empty and the stored email matches this
        // account, ignoring case. For example, a token saved for another account falls through to
        // the id token login.
        if (refreshToken != null && !refreshToken.isEmpty() && email != null && email.equalsIgnoreCase(storedEmail))
            auto_login_on_Ws(email, refreshToken, TYPELOGIN, accepted);
        else
            login_on_Ws(email, account.getIdToken(), TYPELOGIN, accepted);
    }

    public void saveCred(String refreshToken) {
        writeABooleanSharedPreferences(PREF_REMEMBER, true);
        // Stores "google" as the login type, not TYPELOGIN.
        writeAStringSharedPreferences(PREF_TYPELOGIN, "google");
        writeAStringSharedPreferences(PREF_GOOGLE_EMAIL, email);
        writeAStringSharedPreferences(PREF_REFRESH_TOKEN, refreshToken);
    }

    private void clearRemembered() {
        writeABooleanSharedPreferences(PREF_REMEMBER, false);
        writeAStringSharedPreferences(PREF_TYPELOGIN, "none");
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen first; the remember settings are cleared afterwards.
        super.onBackPressed();
        clearRemembered();
    }
}

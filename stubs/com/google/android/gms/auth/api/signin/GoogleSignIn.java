// Stand-in for Google sign-in's GoogleSignIn. There is no Google account chooser: the account that
// a sign-in answers is the one a test sets with setDeviceAccount (the only sign-in switch); with
// none, a sign-in fails with status 12501 (cancelled). A completed sign-in is remembered until
// GoogleSignInClient.signOut or revokeAccess.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** The status code of a sign-in the user did not complete. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount deviceAccount;
    private static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    /** Test switch: the account the (absent) chooser picks; null for none. */
    public static synchronized void setDeviceAccount(GoogleSignInAccount account) {
        deviceAccount = account;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    /** The result of the sign-in started with GoogleSignInClient.getSignInIntent. */
    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || deviceAccount == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign-in cancelled")));
        }
        lastSignedIn = deviceAccount;
        return Tasks.forResult(deviceAccount);
    }

    static synchronized void signOut() {
        lastSignedIn = null;
    }
}

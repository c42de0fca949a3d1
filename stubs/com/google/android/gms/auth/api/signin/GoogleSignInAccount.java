// Stand-in for Google sign-in's GoogleSignInAccount: the account a sign-in answers.
package com.google.android.gms.auth.api.signin;

/**
 * Unlike the Google sign-in library's class, which has no public constructor, this one is built
 * directly and answers the given email and ID token whatever the sign-in options asked for.
 */
public final class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    public GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    @Override
    public String toString() {
        return "{GoogleSignInAccount " + email + "}";
    }
}

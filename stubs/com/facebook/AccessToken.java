// Stand-in for the Facebook SDK's AccessToken. No account is signed in until a test calls
// setCurrentAccessToken (the only sign-in switch); LoginManager.logOut clears it again.
package com.facebook;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

public final class AccessToken {
    private static final long DEFAULT_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> declinedPermissions;
    private final Date expires;
    private final Date dataAccessExpires;

    /** A token valid for 60 days with no declined permission. */
    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
        this.declinedPermissions = Collections.emptySet();
        this.expires = new Date(System.currentTimeMillis() + DEFAULT_LIFETIME_MS);
        this.dataAccessExpires = this.expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public boolean isExpired() {
        return !new Date().before(expires);
    }

    public boolean isDataAccessExpired() {
        return !new Date().before(dataAccessExpires);
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + " declined:" + declinedPermissions + "}";
    }
}

// Stand-in for the Facebook SDK's Profile: the signed-in account's name and email, which
// GraphRequest's "me" request answers. Set by tests together with AccessToken; cleared on log out.
package com.facebook;

public final class Profile {
    private static Profile current;

    private final String name;
    private final String email;

    public Profile(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}

package com.client.pedius.facebookutil;

/**
 * The Facebook account data read after a Facebook login.
 */
public class User {
    public String name;
    public String email;
    public String facebookID;
    public String access_token;

    @Override
    public String toString() {
        return "User{name=" + name + ", email=" + email + ", facebookID=" + facebookID + "}";
    }
}

/*
 * Account data parsed from JSON. result is a string, so success means the text "0", not a number.
 * gender stays 0 when absent.
 */
package com.client.pedius.json;

/**
 * The account data the core service answers: result "0" on success.
 */
public class UserCredential {
    private String result;
    private String name;
    private String surname;
    private String email;
    private int gender;

    public String getResult() {
        return result;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getEmail() {
        return email;
    }

    public int getGender() {
        return gender;
    }
}

/*
 * Reads one country field from a JSON answer.
 */
package com.client.pedius.json;

public class UserDataConfirmed {
    private String country;

    public String getCountry() {
        return country;
    }
}

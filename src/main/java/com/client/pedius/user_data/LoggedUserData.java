/*
 * Holds the logged user's profile fields, read and written as a whole by LoggedUserDataShManager
 * through Gson. Gson maps JSON keys to these field names as they stand, so renaming a field breaks
 * reading data already stored.
 */
package com.client.pedius.user_data;

/**
 * The logged user's profile as the login stored it.
 */
public class LoggedUserData {
    private int businesses_db_version;
    private String cookie;
    private String country;
    private String country_accuracy;
    private String name;
    private String surname;
    private String user_level;

    /**
     * Used as the fallback when nothing is stored: every String is null and businesses_db_version
     * is 0.
     */
    public LoggedUserData() {
    }

    public LoggedUserData(int businesses_db_version, String cookie, String country, String country_accuracy,
                          String name, String surname, String user_level) {
        this.businesses_db_version = businesses_db_version;
        this.cookie = cookie;
        this.country = country;
        this.country_accuracy = country_accuracy;
        this.name = name;
        this.surname = surname;
        this.user_level = user_level;
    }

    public int getBusinesses_db_version() {
        return businesses_db_version;
    }

    public String getCookie() {
        return cookie;
    }

    public String getCountry() {
        return country;
    }

    public String getCountry_accuracy() {
        return country_accuracy;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getUser_level() {
        return user_level;
    }

    @Override
    public String toString() {
        // Lists every field except the cookie.
        return "LoggedUserData{country=" + country + ", country_accuracy=" + country_accuracy + ", name=" + name
                + ", surname=" + surname + ", user_level=" + user_level + ", businesses_db_version=" + businesses_db_version + "}";
    }
}

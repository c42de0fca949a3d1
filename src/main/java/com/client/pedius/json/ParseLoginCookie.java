/*
 * Holds the login answer after Gson-style parsing. Most fields have getters only, so they come
 * from the JSON alone. Country, country_accuracy, name, surname and confirmed also have setters,
 * which lets them be filled in after parsing. An absent int field reads 0 and an absent boolean
 * reads false, so a missing key looks the same as a real zero or false. toString leaves out the
 * cookie, the tokens, the invite links, the bonus values and the names, and prints only status and
 * country data.
 */
package com.client.pedius.json;

/**
 * The login answer of the profile service; the profile fields are filled in afterwards from the
 * account info of the core service.
 */
public class ParseLoginCookie {
    private int result;
    private String cookie;
    private String jwt;
    private String refreshToken;
    private String user_level;
    /**
     * 0 when the answer has no such key.
     */
    private int businesses_db_version;
    /**
     * Reads false when the key is absent, so an answer without it never asks for an upgrade.
     */
    private boolean should_upgrade;
    private boolean is_signup;
    private boolean accept_privacy_policy;
    private String invite_a_friend_link;
    private String facebook_invite_a_friend_link;
    private String registrationBonusValue;
    private String topUpBonusValue;
    private String maxBonusValue;

    /**
     * These five fields are the only ones with setters.
     */
    private String country;
    private String country_accuracy;
    private String name;
    private String surname;
    /**
     * An int, not a boolean. It stays 0 until a value is parsed or set.
     */
    private int confirmed;

    public int getResult() {
        return result;
    }

    public String getCookie() {
        return cookie;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUser_level() {
        return user_level;
    }

    public int getBusinesses_db_version() {
        return businesses_db_version;
    }

    public boolean isShould_upgrade() {
        return should_upgrade;
    }

    public boolean isIs_signup() {
        return is_signup;
    }

    public boolean isAccept_privacy_policy() {
        return accept_privacy_policy;
    }

    public String getInvite_a_friend_link() {
        return invite_a_friend_link;
    }

    public String getFacebook_invite_a_friend_link() {
        return facebook_invite_a_friend_link;
    }

    public String getRegistrationBonusValue() {
        return registrationBonusValue;
    }

    public String getTopUpBonusValue() {
        return topUpBonusValue;
    }

    public String getMaxBonusValue() {
        return maxBonusValue;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry_accuracy() {
        return country_accuracy;
    }

    public void setCountry_accuracy(String country_accuracy) {
        this.country_accuracy = country_accuracy;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public int getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(int confirmed) {
        this.confirmed = confirmed;
    }

    @Override
    public String toString() {
        return "ParseLoginCookie{result=" + result + ", user_level=" + user_level + ", businesses_db_version="
                + businesses_db_version + ", should_upgrade=" + should_upgrade + ", is_signup=" + is_signup
                + ", accept_privacy_policy=" + accept_privacy_policy + ", country=" + country + ", confirmed=" + confirmed + "}";
    }
}

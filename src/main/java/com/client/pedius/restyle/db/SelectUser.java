package com.client.pedius.restyle.db;

import java.util.ArrayList;

/**
 * A phone contact with all its numbers.
 */
public class SelectUser {
    public String name;
    public ArrayList<String> phone;
    /** The contact's photo URI, null when it has none. */
    private String tumb_link;
    /** Holds the contact's CONTACT_ID. */
    private String email;
    private boolean checkedBox;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getPhone() {
        return phone;
    }

    public void setPhone(ArrayList<String> phone) {
        this.phone = phone;
    }

    public String getTumb_link() {
        return tumb_link;
    }

    public void setTumb_link(String tumb_link) {
        this.tumb_link = tumb_link;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCheckedBox(boolean checkedBox) {
        this.checkedBox = checkedBox;
    }
}

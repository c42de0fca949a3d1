package com.client.pedius.incomingcall;

/**
 * The fields of an incoming-call invite push. It travels between the push service, the ringing
 * notification and the ringing screen as Gson JSON in the "FIELDS" extra.
 */
public class WebSocketMessageIncomingCall {

    private String cookie;
    private String phoneNumber;
    private String name_contact;
    private String language;

    public WebSocketMessageIncomingCall(String cookie, String phoneNumber, String name_contact, String language) {
        this.cookie = cookie;
        this.phoneNumber = phoneNumber;
        this.name_contact = name_contact;
        this.language = language;
    }

    public String getCookie() {
        return cookie;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getName_contact() {
        return name_contact;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        return "cookie=" + cookie + " phoneNumber=" + phoneNumber + " name_contact=" + name_contact + " language=" + language;
    }
}

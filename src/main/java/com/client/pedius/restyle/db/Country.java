package com.client.pedius.restyle.db;

import android.graphics.drawable.Drawable;

/**
 * A row of the country code list: label "Name (+code)", dialing code and flag.
 */
public class Country {
    private final String name;
    private final String code;
    private final Drawable flag;

    public Country(String name, String code, Drawable flag) {
        this.name = name;
        this.code = code;
        this.flag = flag;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public Drawable getFlag() {
        return flag;
    }

    @Override
    public String toString() {
        return name;
    }
}

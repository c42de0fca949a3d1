package com.client.pedius.restyle.db;

/**
 * A row of the account menu: title, value and the visibility (a View constant) of its edit marker.
 */
public class SubmenuItem {
    private final String title;
    private final String value;
    private final int visibility;

    public SubmenuItem(String title, String value, int visibility) {
        this.title = title;
        this.value = value;
        this.visibility = visibility;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public int getVisibility() {
        return visibility;
    }
}

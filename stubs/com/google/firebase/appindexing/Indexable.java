// Stand-in for Firebase App Indexing's Indexable: a page of the app offered to the on-device index.
package com.google.firebase.appindexing;

public class Indexable {
    private final String url;
    private final String name;
    private final String text;
    private final String image;

    public Indexable(String url, String name, String text, String image) {
        this.url = url;
        this.name = name;
        this.text = text;
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "{Indexable " + url + " name:" + name + " text:" + text + " image:" + image + "}";
    }
}

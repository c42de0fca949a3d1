// Stand-in for Firebase App Indexing's Action: a user action (type, object name and URL); two
// actions built alike are the same action.
package com.google.firebase.appindexing;

public class Action {
    private final String type;
    private final String name;
    private final String url;

    public Action(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Action)) return false;
        Action a = (Action) o;
        return type.equals(a.type) && name.equals(a.name) && url.equals(a.url);
    }

    @Override
    public int hashCode() {
        return (type + "|" + name + "|" + url).hashCode();
    }

    @Override
    public String toString() {
        return "{Action " + type + " " + name + " " + url + "}";
    }
}

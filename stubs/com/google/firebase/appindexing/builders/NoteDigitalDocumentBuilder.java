// Stand-in for Firebase App Indexing's NoteDigitalDocumentBuilder: builds an Indexable.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public final class NoteDigitalDocumentBuilder {
    private String url;
    private String name;
    private String text;
    private String image;

    public NoteDigitalDocumentBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public NoteDigitalDocumentBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public NoteDigitalDocumentBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public NoteDigitalDocumentBuilder setImage(String image) {
        this.image = image;
        return this;
    }

    public Indexable build() {
        return new Indexable(url, name, text, image);
    }
}

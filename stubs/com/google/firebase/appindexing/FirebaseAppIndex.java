// Stand-in for Firebase App Indexing's FirebaseAppIndex: keeps the on-device index in memory, one
// entry per URL.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAppIndex {
    private static FirebaseAppIndex instance;
    private final Map<String, Indexable> index = new LinkedHashMap<>();

    public static synchronized FirebaseAppIndex getInstance() {
        if (instance == null) instance = new FirebaseAppIndex();
        return instance;
    }

    /** Adds or replaces the given pages. */
    public synchronized Task<Void> update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            if (indexable.getUrl() == null) {
                return Tasks.forException(new IllegalArgumentException("Indexable without URL"));
            }
        }
        for (Indexable indexable : indexables) index.put(indexable.getUrl(), indexable);
        return Tasks.forResult(null);
    }
}

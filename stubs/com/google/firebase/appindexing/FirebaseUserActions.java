// Stand-in for Firebase App Indexing's FirebaseUserActions: keeps the running user actions in
// memory; end fails for an action that was not started.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {
    private static FirebaseUserActions instance;
    private final List<Action> running = new ArrayList<>();

    public static synchronized FirebaseUserActions getInstance() {
        if (instance == null) instance = new FirebaseUserActions();
        return instance;
    }

    public synchronized Task<Void> start(Action action) {
        running.add(action);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> end(Action action) {
        if (!running.remove(action)) {
            return Tasks.forException(new IllegalStateException("Action not started: " + action));
        }
        return Tasks.forResult(null);
    }
}

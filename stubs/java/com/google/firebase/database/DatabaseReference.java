/*
 * Stand-in for the Firebase Realtime Database client (not served by any registry here): a real
 * in-memory JSON tree shared by everything in this process, with only the members this app calls.
 * Listeners are told of changes on the main looper, as the real client does.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, 0, 0);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Stores a Map, String, Number or Boolean here (null removes it). */
    public void setValue(Object value) {
        database.write(path, value);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(database, path);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}

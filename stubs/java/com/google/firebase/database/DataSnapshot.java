/*
 * Stand-in for the Firebase Realtime Database client (not served by any registry here): a real
 * in-memory JSON tree shared by everything in this process, with only the members this app calls.
 * Listeners are told of changes on the main looper, as the real client does.
 */
package com.google.firebase.database;

import com.google.gson.Gson;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** The raw value: a Map for an inner node, else a String, Long, Double or Boolean; null when absent. */
    public Object getValue() {
        return value;
    }

    /** The value bound to the class by field names. */
    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(gson.toJsonTree(value), valueType);
    }
}

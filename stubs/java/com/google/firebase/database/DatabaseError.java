/*
 * Stand-in for the Firebase Realtime Database client (not served by any registry here): a real
 * in-memory JSON tree shared by everything in this process, with only the members this app calls.
 * Listeners are told of changes on the main looper, as the real client does.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}

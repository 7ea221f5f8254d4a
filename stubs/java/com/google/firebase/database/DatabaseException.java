/*
 * Stand-in for the Firebase Realtime Database client (not served by any registry here): a real
 * in-memory JSON tree shared by everything in this process, with only the members this app calls.
 * Listeners are told of changes on the main looper, as the real client does.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}

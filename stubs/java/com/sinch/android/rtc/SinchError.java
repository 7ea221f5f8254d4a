/*
 * Stand-in for the Sinch video-call SDK (not served by any registry here): a plain local replacement
 * with only the members this app calls. It talks to no server; registration and client start succeed
 * for a non-empty user id and fail with a SinchError otherwise.
 */
package com.sinch.android.rtc;

public class SinchError {
    private final String message;

    public SinchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "SinchError: " + message;
    }
}

/*
 * Stand-in for the Sinch video-call SDK (not served by any registry here): a plain local replacement
 * with only the members this app calls. It talks to no server; registration and client start succeed
 * for a non-empty user id and fail with a SinchError otherwise.
 */
package com.sinch.android.rtc;

import java.util.ArrayList;
import java.util.List;

public class SinchClient {
    private final String userId;
    private final List<SinchClientListener> listeners = new ArrayList<>();
    private boolean started;

    SinchClient(String userId) {
        this.userId = userId;
    }

    public void addSinchClientListener(SinchClientListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = userId != null && !userId.isEmpty();
        for (SinchClientListener listener : listeners) {
            if (started) {
                listener.onClientStarted(this);
            } else {
                listener.onClientFailed(this, new SinchError("No user id to start the client with"));
            }
        }
    }

    public boolean isStarted() {
        return started;
    }
}

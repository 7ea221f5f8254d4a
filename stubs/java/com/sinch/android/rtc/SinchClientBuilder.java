/*
 * Stand-in for the Sinch video-call SDK (not served by any registry here): a plain local replacement
 * with only the members this app calls. It talks to no server; registration and client start succeed
 * for a non-empty user id and fail with a SinchError otherwise.
 */
package com.sinch.android.rtc;

import android.content.Context;

public class SinchClientBuilder {
    String userId;

    public SinchClientBuilder context(Context context) {
        return this;
    }

    public SinchClientBuilder applicationKey(String applicationKey) {
        return this;
    }

    public SinchClientBuilder userId(String userId) {
        this.userId = userId;
        return this;
    }

    public SinchClientBuilder environmentHost(String environmentHost) {
        return this;
    }

    public SinchClient build() {
        return new SinchClient(userId);
    }
}

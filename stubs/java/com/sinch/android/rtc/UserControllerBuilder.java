/*
 * Stand-in for the Sinch video-call SDK (not served by any registry here): a plain local replacement
 * with only the members this app calls. It talks to no server; registration and client start succeed
 * for a non-empty user id and fail with a SinchError otherwise.
 */
package com.sinch.android.rtc;

import android.content.Context;

public class UserControllerBuilder {
    String userId;

    public UserControllerBuilder context(Context context) {
        return this;
    }

    public UserControllerBuilder applicationKey(String applicationKey) {
        return this;
    }

    public UserControllerBuilder userId(String userId) {
        this.userId = userId;
        return this;
    }

    public UserControllerBuilder environmentHost(String environmentHost) {
        return this;
    }

    public UserController build() {
        return new UserController(userId);
    }
}

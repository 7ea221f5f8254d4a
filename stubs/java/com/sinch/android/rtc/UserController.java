/*
 * Stand-in for the Sinch video-call SDK (not served by any registry here): a plain local replacement
 * with only the members this app calls. It talks to no server; registration and client start succeed
 * for a non-empty user id and fail with a SinchError otherwise.
 */
package com.sinch.android.rtc;

public class UserController {
    private final String userId;

    UserController(String userId) {
        this.userId = userId;
    }

    /**
     * Asks the caller to sign the registration (onCredentialsRequired); a signed registration
     * reports onUserRegistered and then tokenRegistered.
     */
    public void registerUser(final UserRegistrationCallback userCallback, final PushTokenRegistrationCallback pushCallback) {
        if (userId == null || userId.isEmpty()) {
            userCallback.onUserRegistrationFailed(new SinchError("No user id to register"));
            return;
        }
        userCallback.onCredentialsRequired(new ClientRegistration() {
            @Override
            public void register(String signature, long sequence) {
                if (signature == null || signature.isEmpty()) {
                    userCallback.onUserRegistrationFailed(new SinchError("Registration is not signed"));
                    return;
                }
                userCallback.onUserRegistered();
                pushCallback.tokenRegistered();
            }
        });
    }
}

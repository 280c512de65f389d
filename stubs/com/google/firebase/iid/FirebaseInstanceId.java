/*
 * Stand-in for Firebase Instance ID (Firebase's Android SDK is served by no registry here, and its
 * servers can't be reached): the token is an instance ID made at random once, then given each time.
 */
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Never null here; Firebase's may be.
     */
    public String getToken() {
        return token;
    }
}

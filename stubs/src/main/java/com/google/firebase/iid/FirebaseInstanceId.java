// Local stand-in for Firebase's FirebaseInstanceId (firebase-iid is not served here).
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Hands out the push token of this app instance. The stand-in makes a random UUID-based token
 * the first time it is asked and keeps it for the life of the process; no server is contacted.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public synchronized String getToken() {
        if (token == null) {
            // Unlike Firebase, whose getToken may return null until a token is fetched, this never
            // returns null.
            token = "local-" + UUID.randomUUID().toString();
        }
        return token;
    }
}

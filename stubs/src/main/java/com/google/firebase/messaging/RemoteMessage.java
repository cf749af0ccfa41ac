// Local stand-in for Firebase's RemoteMessage (firebase-messaging is not served here).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message: its data payload as key/value pairs.
 */
public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = (data == null) ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    /**
     * Only data is kept; Firebase's RemoteMessage also carries the sender and the notification.
     */
    public Map<String, String> getData() {
        return data;
    }
}

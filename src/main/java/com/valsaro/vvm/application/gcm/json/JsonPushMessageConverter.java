/*
 * Turns push JSON into PushMessageWrapper objects with Gson. convert parses without checks, while
 * tryToParse runs a chain of checks and returns null at the first failure. The chain needs
 * non-empty text, parseable JSON, a push message with serviceName and recipients, and a uri on
 * every recipient. After that it needs either a bare message with no event list or a non-empty,
 * consistent event list. Each check assumes the earlier ones passed, so reordering them can cause
 * NullPointerExceptions.
 */
package com.valsaro.vvm.application.gcm.json;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JsonPushMessageConverter {

    /**
     * Builds a new default Gson on every call; no instance is cached.
     */
    private static Gson gson() {
        return new GsonBuilder().create();
    }

    /**
     * No validation happens here: malformed JSON throws Gson's JsonParseException family, and
     * missing fields simply stay null.
     */
    public static PushMessageWrapper convert(String json) {
        return gson().fromJson(json, PushMessageWrapper.class);
    }

    @Nullable
    public static PushMessageWrapper tryToParse(String pushNotificationJson) {
        if (isStringInvalid(pushNotificationJson)) {
            return null;
        }

        PushMessageWrapper pushMessageWrapper = parseJson(pushNotificationJson);
        if (pushMessageWrapper == null) {
            return null;
        }

        if (isPushMessageInvalid(pushMessageWrapper.pushMessage)) {
            return null;
        }

        PushMessage pushMessage = pushMessageWrapper.pushMessage;
        if (not(allRecipientsHaveUri(pushMessage.recipients))) {
            return null;
        }

        // A push with a message but no nmsEventList is accepted without event checks. A push with
        // neither reaches isEventListInvalid and is rejected.
        if (pushMessage.nmsEventList == null && pushMessage.message != null) {
            return pushMessageWrapper;
        }

        if (isEventListInvalid(pushMessage)) {
            return null;
        }
        if (not(allPushNotificationObjectsAreCorrect(pushMessage.nmsEventList.nmsEvent))) {
            return null;
        }

        return pushMessageWrapper;
    }

    private static PushMessageWrapper parseJson(String json) {
        try {
            PushMessageWrapper pushMessageWrapper = gson().fromJson(json, PushMessageWrapper.class);
            // Accepts both shapes. {"push-message": {...}} is read through the wrapper; if that
            // key is absent, the same text is parsed as a bare PushMessage and wrapped by hand.
            if (pushMessageWrapper == null || pushMessageWrapper.pushMessage == null) {
                pushMessageWrapper = new PushMessageWrapper();
                pushMessageWrapper.pushMessage = gson().fromJson(json, PushMessage.class);
            }
            return pushMessageWrapper;
        } catch (JsonParseException e) {
            Logger.getAnonymousLogger().log(Level.WARNING, "Exception while parsing json: " + e.getMessage());
            return null;
        }
    }

    private static boolean isStringInvalid(String pushNotification) {
        return pushNotification == null || pushNotification.isEmpty();
    }

    private static boolean isEventListInvalid(PushMessage pushMessage) {
        return pushMessage.nmsEventList == null ||
                pushMessage.nmsEventList.nmsEvent == null;
    }

    private static boolean isPushMessageInvalid(PushMessage pushMessage) {
        return pushMessage == null || pushMessage.serviceName == null ||
                pushMessage.recipients == null;
    }

    private static boolean allPushNotificationObjectsAreCorrect(NmsEvent[] events) {
        // An empty event array counts as invalid, unlike an empty recipient array.
        if (events.length == 0) {
            return false;
        }

        for (int i = 0; i < events.length; i++) {
            // Together these three checks reject any event with two or more of the deleted,
            // changed and notify objects set. An event with none of them passes.
            if (events[i].deletedObject != null &&
                    (events[i].changedObject != null || events[i].notifyObject != null)) {
                return false;
            }
            if (events[i].changedObject != null &&
                    (events[i].deletedObject != null || events[i].notifyObject != null)) {
                return false;
            }
            if (events[i].notifyObject != null &&
                    (events[i].deletedObject != null || events[i].changedObject != null)) {
                return false;
            }

            // Deleted objects need resourceURL. Changed objects need parentFolder and resourceURL,
            // and their flags, if present, must list at least one flag. Notify objects have no
            // required fields.
            if (events[i].deletedObject != null && events[i].deletedObject.resourceURL == null) {
                return false;
            }
            if (events[i].changedObject != null &&
                    (events[i].changedObject.parentFolder == null ||
                            events[i].changedObject.resourceURL == null)) {
                return false;
            }
            if (events[i].changedObject != null &&
                    events[i].changedObject.flags != null) {
                if (events[i].changedObject.flags.flag == null ||
                    events[i].changedObject.flags.flag.length == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean allRecipientsHaveUri(Recipient[] recipients) {
        // Example: recipients [{uri:"a"},{name:"b"}] fails at index 1, while an empty array
        // passes.
        for (int i = 0; i < recipients.length; i++) {
            if (recipients[i].uri == null) {
                return false;
            }
        }
        return true;
    }

    private static boolean not(boolean b) {
        return !b;
    }
}

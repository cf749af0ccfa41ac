/*
 * Handles the app's push broadcast. When NMS is enabled for the brand, it reads the raw push text
 * from the extra that VVMFcmListenerService sets and hands it to a PushNotificationController,
 * then reports the event to ExternalLogger. Before reporting, removeIrrelevantInfo parses the text
 * as JSON and strips URLs, folders, recipients, channel and TTL. If the JSON does not have the
 * expected shape, the untouched text is reported instead.
 */
package com.valsaro.vvm.application.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.brands.BrandFeatures;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationReceiver extends BroadcastReceiver  {

    private static final String TAG = PushNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // With the feature off, nothing is handled or logged, not even an empty push.
        if (!BrandFeatures.getInstance().isNMSEnabled()) {
            return;
        }

        PushNotificationController pushNotificationController =
                getPushNotificationController(context);

        // This may be null if the intent lacks the extra, and it is passed to the controller
        // unchanged.
        String message = intent.getStringExtra(VVMFcmListenerService.PUSH_MESSAGE);
        pushNotificationController.handlePushNotification(message, context);
        // Null is replaced by a placeholder that is not JSON, so the parse in removeIrrelevantInfo
        // fails and the placeholder is logged as is.
        notifyFlurry(message == null ? "Empty Push Message" : message);
    }

    private void notifyFlurry(String message){
        if (message == null) {
            return;
        }

        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("message", removeIrrelevantInfo(message));
        ExternalLogger.logEvent("Received server Push Notification", eventParams);
        VVMLog.d("VVM_Analytics", TAG+".java: report event" + "Received server Push Notification");

    }

    /**
     * Removes information that is not needed from the push message before it is reported.
     */
    protected String removeIrrelevantInfo(String pushMessage) {
        if (pushMessage != null){
            try {
                JSONObject pushMessageJson = new JSONObject(pushMessage);
                // Only the first nmsEvent is trimmed, and any further events are reported as
                // received. A payload without a top-level nmsEventList, for example one wrapped
                // under another key, throws JSONException and comes back untrimmed.
                JSONObject nmsEventObject = pushMessageJson.getJSONObject("nmsEventList").
                        getJSONArray("nmsEvent").getJSONObject(0);

                if (nmsEventObject.has("changedObject")) {
                    JSONObject changedObject = nmsEventObject.getJSONObject("changedObject");
                    removeFields(changedObject, "parentFolder", "resourceURL");
                    // This throws if changedObject has no message, which aborts all trimming,
                    // including the fields already removed above.
                    JSONObject innerMessageObject = changedObject.getJSONObject("message");
                    removeFields(innerMessageObject, "objectURL", "recipients");
                }

                if (pushMessageJson.has("recipients")) {
                    removeFields(pushMessageJson, "recipients");
                }
                if (pushMessageJson.has("channel")) {
                    removeFields(pushMessageJson, "channel");
                }
                if (pushMessageJson.has("TTL")) {
                    removeFields(pushMessageJson, "TTL");
                }

                // Reached only when every step succeeded; on any exception, pushMessage still
                // holds the input string.
                pushMessage = String.valueOf(pushMessageJson);

            } catch (JSONException e) {
                VVMLog.w("VVM", "The push message received wasn't possible to trim because it has unexpected elements: " + e.getMessage(), e);
            }
        }
        VVMLog.d(TAG, "Trimmed PushMessage: "+ pushMessage);
        return pushMessage;

    }

    private void removeFields(JSONObject object, String... fields) {
        for (String field : fields) {
            object.remove(field);
        }
    }

    /**
     * Creates the controller that handles the received push notification; can be overridden.
     */
    public PushNotificationController getPushNotificationController(Context context) {
        return new PushNotificationController(context);
    }
}

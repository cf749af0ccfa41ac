/*
 * Receives Firebase Cloud Messaging data messages. Each one first goes to the CallerYd SDK when
 * that feature is enabled. The value under the data key "push-message" is then rebroadcast inside
 * the app as a string extra, which PushNotificationReceiver reads by PUSH_MESSAGE.
 */
package com.valsaro.vvm.application.gcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.calleryd.CallerYDVisbilityController;
import com.valsaro.vvm.application.calleryd.CallerYd;

import java.util.Map;

public class VVMFcmListenerService extends FirebaseMessagingService {

    private static final String MESSAGE = "push-message";
    public static final String PUSH_MESSAGE = "pushMessage";
    public static final String PUSH_NOTIFICATION_BROADCAST = "com.valsaro.vvm.application.gcm.PushNotificationBroadcast";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (CallerYDVisbilityController.isCallerYdEnabled()) {
            CallerYd.getInstance(getApplicationContext()).handleFirebaseOnMessageReceived(remoteMessage);
        }

        Map<String,String> remoteMessageData = getDataFromRemoteMessage(remoteMessage);

        // Messages without this key produce no broadcast and are only logged as null.
        String message = remoteMessageData.get(MESSAGE);
        VVMLog.d("VVM_GCM", "Push message received: " + message);
        if (message != null) {
            Intent intent = new Intent(PUSH_NOTIFICATION_BROADCAST);
            // Limits delivery to receivers in this app's own package.
            intent.setPackage(getPackageName());
            intent.putExtra(PUSH_MESSAGE, message);
            sendBroadcast(intent);
        }
    }

    /**
     * Overridable hook that supplies the data map which onMessageReceived reads.
     */
    protected Map<String, String> getDataFromRemoteMessage(RemoteMessage remoteMessage) {
        return remoteMessage.getData();
    }
}

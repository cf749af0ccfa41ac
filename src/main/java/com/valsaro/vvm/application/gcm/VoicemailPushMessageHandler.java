/*
 * Syncs the inbox once for each NMS event in a push, in array order, but only when preferences say
 * no MSISDN check is needed. nmsEventList and its array must be non-null, and subclasses define
 * syncInbox.
 */
package com.valsaro.vvm.application.gcm;

import android.content.Context;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.gcm.json.NmsEvent;
import com.valsaro.vvm.application.gcm.json.PushMessage;

public abstract class VoicemailPushMessageHandler extends PushMessageHandler {

    public VoicemailPushMessageHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(PushMessage pushMessage) {
        if (!Preferences.getPreferences(context).isMsisdnCheckNeeded()) {
            NmsEvent[] nmsEvents = pushMessage.nmsEventList.nmsEvent;
            for (int i = 0; i < nmsEvents.length; i++) {
                syncInbox(nmsEvents[i]);
            }
        }
    }

    public abstract void syncInbox(NmsEvent pushNotification);
}

/*
 * Processes a greeting push message. Each event with a deleted object triggers a delete request
 * for its resource URL, and each event with only a changed object adds its URL to one list. Events
 * with neither are logged and skipped. After the loop, the collected URLs go to MailService in a
 * single sync request.
 */
package com.valsaro.vvm.application.gcm;

import android.content.Context;
import android.os.Bundle;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.gcm.json.NmsEvent;
import com.valsaro.vvm.application.gcm.json.PNObject;
import com.valsaro.vvm.application.gcm.json.PushMessage;
import com.valsaro.vvm.application.service.MailService;

import java.util.ArrayList;

public class GreetingPushMessageHandler extends PushMessageHandler{

    public static final String CHANGED_GREETINGS = "ChangedGreetings";

    public GreetingPushMessageHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(PushMessage message) {
        if (hasNoGreetings(message)) {
            return;
        }
        ArrayList<String> changedResourceUrl = new ArrayList<>();
        for (NmsEvent nmsEvent : message.nmsEventList.nmsEvent) {
            if (hasNoChangesInNmsEvent(nmsEvent)) {
                VVMLog.d("VVM", "Invalid greeting: " + nmsEvent.toString());
                continue;
            }
            // When an event carries both objects, the delete wins and its changed URL is dropped.
            if (nmsEvent.deletedObject != null) {
                deleteGreeting(nmsEvent.deletedObject);
            } else {
                changedResourceUrl.add(nmsEvent.changedObject.resourceURL);
            }
        }
        syncWithMailService(changedResourceUrl);
    }

    private void syncWithMailService(ArrayList<String> changedResourceUrl) {
        // No sync is requested when every event was a delete or was skipped.
        if(changedResourceUrl.isEmpty()) {
            return;
        }
        Bundle bundle = createBundle(changedResourceUrl);
        MailService.actionSyncGreetings(context, bundle);

        Account[] accounts = Preferences.getPreferences(context).getAccounts();
        Account account = null;
        // Only the first account is checked; with no accounts, nothing beyond the sync happens.
        if(accounts.length > 0) {
            account = accounts[0];
        }
        // Provision status N additionally triggers MailService.actionCloseNut after the sync.
        if (account != null && account.getProvStatus() == Account.ProvisionStatus.N) {
            MailService.actionCloseNut(context);
        }
    }

    Bundle createBundle(ArrayList<String> changedResourceUrl) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(CHANGED_GREETINGS, changedResourceUrl);
        return bundle;
    }

    private void deleteGreeting(PNObject deletedObject) {
        // The delete is identified by resource URL, with -1 passed as the greeting id.
        Long invalidGreetingId = -1L;
        MailService.actionDeleteGreeting(context, deletedObject.resourceURL, invalidGreetingId);
    }

    private boolean hasNoChangesInNmsEvent(NmsEvent nmsEvent) {
        return nmsEvent.changedObject == null && nmsEvent.deletedObject == null;
    }

    private boolean hasNoGreetings(PushMessage message) {
        return message.nmsEventList.nmsEvent.length == 0;
    }

}

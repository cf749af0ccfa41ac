/*
 * After this app's package is replaced, runs one-time data migrations and refreshes the welcome
 * and notification state for an existing account. Each migration is guarded by a preference flag
 * that is set right after the MailService action is queued, so it is requested once per install,
 * not once per upgrade. The welcome update always runs. The SIM-dependent checks, the notification
 * reset and the what's-new flags run only when no SIM switch is detected.
 */
package com.gardeza.service.vvm.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.VVM;
import com.gardeza.service.vvm.VVMNotification;

public class OnUpgradeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// PACKAGE_REPLACED is broadcast for every package, so the data string is checked to
		// contain this package's name.
		if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())
				&& intent.getDataString().contains(context.getPackageName())) {
			if (VVM.DEBUG)
				Log.d("VVM", "onUpgrade intent received");

			Account account = Preferences.getPreferences(context).getDefaultAccount();
			// Without a default account nothing is migrated or flagged.
			if (account != null) {
				Preferences.getPreferences(context).setWelcomeMessageShown(true);
				if (!Preferences.getPreferences(context).isDuplicateMessagesResolved()) {
					// The flag is set as soon as the action is started, not when it finishes.
					MailService.actionResolveDuplicateMessages(context);
					Preferences.getPreferences(context).setDuplicateMessagesResolved(true);
				}
				if (!Preferences.getPreferences(context).isCorruptedMessageResolved()) {
					MailService.actionResolveCorruptedMessages(context);
					Preferences.getPreferences(context).setCorruptedMessageResolved(true);
				}
				if (!Preferences.getPreferences(context).isDuplicateSendersResolved()) {
					MailService.actionUpdateAllSenders(context);
					Preferences.getPreferences(context).setDuplicateSendersResolved(true);
				}
				if (!Preferences.getPreferences(context).isTranscriptionsInDatabase()) {
					MailService.actionCopyTranscriptions(context);
					Preferences.getPreferences(context).setTranscriptionsInDatabase(true);
				}
				MailService.actionUpdateWelcome(context);
				if (!Utility.checkSimSwitch(context)) {
					MailService.checkKitKatContactInfo(context);
					MailService.checkKitKatVoicemail(context);
					// Reset message notification on upgrade
					if (Preferences.getPreferences(context).shouldShowMessageNotification()) {
						VVMNotification.displayUnreadMessagesNotification(context, true);
					}
					// What's-new and the settings tip are shown only when the upgrade message
					// resource is non-empty, and both use the same value.
					boolean whatsNewString = !TextUtils.isEmpty(context
							.getString(R.string.whats_new_upgrade_message_html));
					Preferences.getPreferences(context).setShouldShowWhatsNew(whatsNewString);
					Preferences.getPreferences(context).setShouldShowSettingsTip(whatsNewString);
				}
			}
		}
	}
}

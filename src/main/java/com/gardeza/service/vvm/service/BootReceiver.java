/*
 * On boot, resets the per-boot SIM and activation state kept in preferences. With no default
 * account, it starts activation unless a SIM switch is detected. With an account, it runs the boot
 * tasks and shows the unread-messages notification again.
 */
package com.gardeza.service.vvm.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Preferences;
import com.gardeza.service.vvm.Utility;
import com.gardeza.service.vvm.VVM;
import com.gardeza.service.vvm.VVMNotification;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (VVM.DEBUG)
			Log.d("VVM", "BootReceiver::onReceive(): " + intent.getAction());

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// These three resets run on every boot, before the account check.
			Preferences.getPreferences(context).setSimCheckCounter(0);
			Preferences.getPreferences(context).setSimSwitch(false);
			Preferences.getPreferences(context).setActivationFailedTime(-1L);
			Account account = Preferences.getPreferences(context).getDefaultAccount();
			if (account == null) {
				if (!Utility.checkSimSwitch(context)) {
					// Records why activation began before starting it through MailService.
					Preferences.getPreferences(context).setSmsSource("new user device bootup complete");
					MailService.actionActivateVVM(context);
				}
			} else {
				Utility.bootupTasks(context);
				// Reset message notification on boot
				if (Preferences.getPreferences(context).shouldShowMessageNotification()
						&& !Preferences.getPreferences(context).isSimSwitch()) {
					VVMNotification.displayUnreadMessagesNotification(context, true);
				}
			}
		}
	}
}

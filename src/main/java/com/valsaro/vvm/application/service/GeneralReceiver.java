/*
 * Handles several broadcasts by their action. For storage low or storage OK, from either the
 * system or the app's own action names, it switches sync and the storage-ok preference and shows
 * or cancels a persistent storage-full notification. On a connectivity change it runs a SIM-switch
 * check; when the SIM did not switch, it runs pending network commands if ready to sync and always
 * runs pending SMS commands. On the MSISDN-invalid action it asks SITControllerMSISDNRetriever for
 * the number. It broadcasts a changed-number event when that number differs from the saved one,
 * saves it, and destroys the NMS service. The protected helpers hold the notification,
 * pending-intent and SIM-switch steps.
 */
package com.valsaro.vvm.application.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.VVMNotification;
import com.valsaro.vvm.application.activity.setup.WelcomeActivity;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.brands.BrandInfo;
import com.valsaro.vvm.application.connectivity.Connectivity;
import com.valsaro.vvm.application.nms.NMSServiceFactory;
import com.valsaro.vvm.application.permissions.ResultListener;
import com.valsaro.vvm.application.receivers.MailServiceReceiver;
import com.valsaro.vvm.sit.SITController;
import com.valsaro.vvm.sit.SITControllerMSISDNRetriever;

public class GeneralReceiver extends BroadcastReceiver {

    public static final String LOG_TAG = GeneralReceiver.class.getSimpleName();

    /**
     * The app can send this name itself to get the same handling as the system's storage-low
     * broadcast.
     */
    public static final String VVM_ACTION_DEVICE_STORAGE_LOW = "VVM_ACTION_DEVICE_STORAGE_LOW";
    public static final String VVM_ACTION_DEVICE_STORAGE_OK = "VVM_ACTION_DEVICE_STORAGE_OK";
    /**
     * Sent only to this package, whenever a retrieved MSISDN differs from the one saved from the
     * server.
     */
    public static final String SHOW_MSISDN_CHANGED_TOAST = "com.valsaro.vvm.intent.SHOW_MSISDN_CHANGED_TOAST";
    /**
     * Carries the MSISDN as received, not in its normalized form.
     */
    public static final String MSISDN_EXTRA = "com.valsaro.vvm.intent.extra.MSISDN_EXTRA";


    @Override
    public void onReceive(Context context, @NonNull Intent intent) {

        VVMLog.d("VVM", "GeneralReceiver::onReceive(): " + intent.getAction());

        // Default dispatch target
        intent.setClass(context, MailServiceReceiver.class);

        if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction()) || VVM_ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())) {
            // Sync and the storage flag change before the notification is built, so they hold even
            // when a resource lookup below fails.
            VVM.setSyncEnabled(context, false);
            Preferences.getPreferences(context).setStorageOk(false);
            // Show full device memory notification,
            // disable sync...
            try {
                Intent fillIntent = createIntentForPending(context);
                // The tap opens WelcomeActivity with the memory-full extra; the request code and
                // flags are both 0.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, fillIntent, 0);
                Notification notification = buildNotification(context, pendingIntent);
                // FLAG_NO_CLEAR keeps the notice until the storage-OK branch cancels it under the
                // same ID.
                notification.flags |= Notification.FLAG_NO_CLEAR;
                VVMNotification.notify(VVMConstants.STORAGE_FULL_NOTIF, notification, context, false);
            } catch (Resources.NotFoundException e) {
                // Only a missing resource is caught, and it is only logged; sync stays disabled.
                VVMLog.e("VVM", e.getMessage(), e);
            }
        } else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(intent.getAction()) || VVM_ACTION_DEVICE_STORAGE_OK.equals(intent.getAction())) {
            // Enable sync,
            // Get rid of the notification
            VVM.setSyncEnabled(context, true);
            Preferences.getPreferences(context).setStorageOk(true);

            NotificationManager notificationManager;
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels by the same ID used when posting, so this removes the storage-full notice if
            // it is showing.
            notificationManager.cancel(VVMConstants.STORAGE_FULL_NOTIF);
        }else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
            VVMLog.d("VVM", "network info:" + intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
            // Connection state is not inspected here; readiness is checked in onUtilityResult
            // after the SIM-switch result.
            checkSimSwitch(context);
        }else if("com.valsaro.vvm.intent.MSISDN_INVALID_ERROR_ACTION".equals(intent.getAction())){
            BrandInfo brandInfo = new BrandInfo("gardeza", BrandFeatures.getInstance().isGIDCheckEnabled());
            SITControllerMSISDNRetriever sit = new SITControllerMSISDNRetriever(context, brandInfo);
            // Only onMsisdn changes state; the other callbacks just log.
            sit.requestMSISDN(null, new SITController.Listener() {

                @Override
                public void onSuccess(String msisdn) {
                    VVMLog.d(LOG_TAG, "onSuccess");
                }

                @Override
                public void onConnectionError(String msisdn) {
                    VVMLog.d(LOG_TAG, "onConnectionError");
                }

                @Override
                public void onError(String msisdn) {
                    VVMLog.e(LOG_TAG, "onError");
                }

                @Override
                public void onMsisdn(String msisdn) {
                    VVMLog.d(LOG_TAG, "onMsisdn: " + msisdn);
                    String normalizedMsisdn = Utility.normalizeMsisdn(msisdn);
                    String lastMsisdn = Preferences.getPreferences(context).getSavedMsisdnFromServer();

                    // The raw number is normalized before comparing. A missing saved value never
                    // equals it, so a first retrieval also sends the broadcast.
                    if(!normalizedMsisdn.equals(lastMsisdn)){
                        Intent callIntent = new Intent(SHOW_MSISDN_CHANGED_TOAST);
                        callIntent.setPackage(context.getPackageName());
                        callIntent.putExtra(MSISDN_EXTRA, msisdn);
                        context.sendBroadcast(callIntent);
                    }
                    // The number is saved whether or not it changed, and the NMS service is
                    // destroyed only after saving.
                    Utility.saveMsisdn(context, msisdn);
                    NMSServiceFactory.destroyNMSService();
                }

            });
        }
    }

    /**
     * The check is asynchronous; on an exception, no pending commands run.
     */
    protected void checkSimSwitch(final Context context) {
        Utility.checkSimSwitch(context, new ResultListener<Boolean>() {
            @Override
            public void onResult(Boolean isSimSwitched) {
                onUtilityResult(context, isSimSwitched);
            }

            @Override
            public void onException(Exception e) {

            }
        });
    }

    /**
     * If the SIM switched, nothing runs. Otherwise the same isReadyToSync value decides whether
     * pending network commands run and is stored as network availability. Pending SMS commands run
     * whatever the connectivity.
     */
    protected void onUtilityResult(Context context, boolean simswitched){
        if(!simswitched) {
            Connectivity connectivity = Connectivity.getDefaultInternetConnectivity(context);
            boolean isReadyToSync = connectivity.isReadyToSync();
            if(isReadyToSync) {
                // Run pending network commands if any and connection is ready to sync
                VVMLog.d("VVM", "Ready to sync...");
                MailService.runPendingCommands(context);
            }
            Preferences.getPreferences(context).setNetworkAvailable(isReadyToSync);
            MailService.runPendingSmsCommands(context);
        }
    }

    /**
     * Builds the storage-full notice on the "Storage notifications" channel; the title is also
     * used as the ticker text.
     */
    protected Notification buildNotification(Context context, PendingIntent pendingIntent) {
        return new NotificationCompat.Builder(context)
                .setContentIntent(pendingIntent)
                .setChannelId("Storage notifications")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setColor(ContextCompat.getColor(context, R.color.tmus_magenta))
                .setTicker(context.getString(R.string.notification_storage_full_title))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.notification_storage_full_title))
                .setContentText(context.getString(R.string.notification_storage_full_message))
                .setStyle(new NotificationCompat.BigTextStyle())
                .build();
    }

    protected Intent createIntentForPending(Context context) {
        // CLEAR_TOP plus the MEMORY_FULL extra set to true tell WelcomeActivity it was opened from
        // the storage notice.
        Intent fillIntent = new Intent(context, WelcomeActivity.class);
        fillIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fillIntent.putExtra("com.valsaro.vvm.intent.extra.MEMORY_FULL", true);
        return fillIntent;
    }
}

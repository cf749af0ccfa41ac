package com.valsaro.vvm.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.valsaro.vvm.application.activity.ContactUtility;
import com.valsaro.vvm.application.activity.ImageCache;
import com.valsaro.vvm.application.activity.InboxMode;
import com.valsaro.vvm.application.activity.MainActivity;
import com.valsaro.vvm.application.activity.MessageInfo;
import com.valsaro.vvm.application.activity.MsisdnUtility;
import com.valsaro.vvm.application.activity.NotificationProxyActivity;
import com.valsaro.vvm.application.activity.setup.WelcomeActivity;
import com.valsaro.vvm.application.calleryd.CallerYDVisbilityController;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.store.LocalStore;
import com.valsaro.vvm.application.receivers.MailServiceReceiver;
import com.valsaro.vvm.application.service.GeneralReceiver;
import com.valsaro.vvm.application.service.MailService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Abstraction of VVM notifications.
 *
 * The notifications are related to:
 * VVM activation and transcription
 * VVM (unread) messages
 * Trial ending
 * Needs by user (data saver, CYD)
 * VVM mailbox storage state
 * Synchronization failures
 */

public class VVMNotification {

    /**
     * Threshold in percent at or above which the storage warning is shown, while sync stays
     * enabled below the full threshold.
     */
    public static final int INBOX_80_FULL = 80;
    /**
     * Threshold in percent at or above which the mailbox counts as full and sync is turned off.
     */
    public static final int INBOX_100_FULL = 100;

    /**
     * This action is invoked by user dismissing the notification
     */
    public static final String NOTIFICATION_DISMISSED = "com.valsaro.vvm.intent.action.NOTIFICATION_DISMISSED";
    /**
     * This action is used to display the notification that the activation was successful or unsuccessful
     */
    public static final String DISPLAY_ACTIVATION_NOTIFICATION = "com.valsaro.vvm.intent.action.DISPLAY_ACTIVATION_NOTIFICATION";
    /**
     * This action is used to display the notification for new messages
     */
    public static final String DISPLAY_NEW_MESSAGES_NOTIFICATION = "com.valsaro.vvm.intent.action.DISPLAY_NEW_MESSAGES_NOTIFICATION";

    /**
     * Flag used to determine if we have an activation success or fail notification
     */
    public static final String WAS_ACTIVATION_SUCCESSFUL = "com.valsaro.vvm.EXTRA_WAS_ACTIVATION_SUCCESSFUL";
    /**
     * Flag used to determine if the action request was activation or transcription
     */
    public static final String TRANSCRIPT_REQUEST = "com.valsaro.vvm.EXTRA_TRANSCRIPT_REQUEST";
    /**
     * Flag used when a new message notification is reposted
     */
    public static final String REPOSTING_MESSAGES_NOTIFICATION = "com.valsaro.vvm.EXTRA_REPOSTING_MESSAGES_NOTIFICATION";

    /**
     * Minimum time since boot before a sync failure may be reported; elapsedRealtime counts from
     * boot, so 5 minutes means 300000 ms of uptime.
     */
    private static final long SYNC_NOTIFICATION_DELAY = TimeUnit.MINUTES.toMillis(5);

    /**
     * Configure voicemail box capacity notification
     * this is a callback to update notification and take it back if necessary
     *
     * @param context context
     * @param percentFull how full the voicemail box is, in percent; negative when unknown
     */
    public static void validateVvmStorageState(Context context,final int percentFull) {
        // The storage notification always uses id 2, so the full and the 80% warnings replace each
        // other rather than stacking. For example, 100 disables sync and shows the full text, 85
        // re-enables sync and shows the 80% text, 50 re-enables sync and removes id 2, and -1
        // changes neither sync nor the notification.
        try {
            Intent intent = null;
            PendingIntent resultPendingIntent = null;
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Full is checked first because 100 also satisfies the 80% test; reversing the order
            // would show the 80% warning for a full box.
            if (percentFull >= INBOX_100_FULL) {
                // when box is full we disable the sync
                VVM.setSyncEnabled(context, false);
                Preferences.getPreferences(context).setMailboxOk(false);

                // create an intent to open the welcome screen when the user taps the notification
                intent = new Intent(context, WelcomeActivity.class);
                intent.putExtra("com.valsaro.vvm.intent.extra.MEMORY_FULL", true);
                // The extra above makes WelcomeActivity open in the memory-full state when the
                // notification is tapped.
                resultPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                Notification notification = new NotificationCompat.Builder(
                        context).setContentIntent(resultPendingIntent)
                        .setChannelId("Storage notifications")
                        .setSmallIcon(android.R.drawable.stat_sys_warning)
                        .setColor(ContextCompat.getColor(context, R.color.tmus_magenta))
                        .setTicker(context.getString(R.string.notification_inbox_full_title))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(
                                context.getString(R.string.notification_inbox_full_title))
                        .setContentText(
                                context.getString(R.string.notification_inbox_full_message))
                        .setStyle(new NotificationCompat.BigTextStyle()).build();

                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // Goes through notify(), so nothing is posted while the data saver notification
                // (id 8) is active.
                notify(VVMConstants.STORAGE_FULL_NOTIF, notification, context, false);

            } else if (percentFull > -1) {
                // when box is not full and is not unknown we enable the sync
                VVM.setSyncEnabled(context, true);
                Preferences.getPreferences(context).setMailboxOk(true);
                // Reached only for 0..99, so this branch covers 80..99.
                if (percentFull >= INBOX_80_FULL) {
                    // create an intent to open the welcome screen when the user taps the notification
                    intent = new Intent(context, WelcomeActivity.class);
                    intent.putExtra("com.valsaro.vvm.intent.extra.MEMORY_FULL", true);
                    resultPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                    Notification notification = new NotificationCompat.Builder(
                            context).setContentIntent(resultPendingIntent)
                            .setChannelId("Storage notifications")
                            .setSmallIcon(android.R.drawable.stat_sys_warning)
                            .setColor(ContextCompat.getColor(context, R.color.tmus_magenta))
                            .setTicker(context.getString(R.string.notification_inbox_80_full_title))
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(
                                    context.getString(R.string.notification_inbox_80_full_title))
                            .setContentText(
                                    context.getString(R.string.notification_inbox_80_full_message))
                            .setStyle(new NotificationCompat.BigTextStyle()).build();

                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    notify(VVMConstants.STORAGE_FULL_NOTIF, notification, context, false);

                } else {
                    // Below 80% any earlier storage notification is withdrawn, so a box that was
                    // emptied loses its stale warning.
                    notificationManager.cancel(VVMConstants.STORAGE_FULL_NOTIF);
                }
            }
        } catch(Resources.NotFoundException e) {
            VVMLog.e("VVM", e.getMessage(), e);
        }
    }

    /**
     * Asks MailService to display the notification for new messages
     *
     * @param context context
     * @param repostNotification - 'true' when the notification is reposted
     */
    public static void displayUnreadMessagesNotification(Context context, boolean repostNotification) {
        // The notification itself is built by MailService from this action; this method only
        // queues the work.
        Intent intent = new Intent(VVMNotification.DISPLAY_NEW_MESSAGES_NOTIFICATION);
        intent.putExtra(REPOSTING_MESSAGES_NOTIFICATION, repostNotification);
        VVMLog.d("Service", "VVM notification intent sent.");
        MailService.enqueueWork(context, intent);
    }

    /**
     * Displays a activation notification or a transcription notification
     *
     * @param context                 context
     * @param wasActivationSuccessful where activation was successful
     * @param transcriptRequest       where was a transcription request
     */
    public static void displayActivationNotification(Context context,
                                                     boolean wasActivationSuccessful, boolean transcriptRequest) {

        // don't show the activation notification if we have a possible GID change
        if (Utility.isGidNotAvailableOrInWhitelist(context) && Utility.isPackageNamesCompatible(context)) {
            // Sent only when both checks pass, so an activation result that arrives during a
            // possible GID change shows nothing.
            Intent intent = new Intent(VVMNotification.DISPLAY_ACTIVATION_NOTIFICATION);
            intent.putExtra(WAS_ACTIVATION_SUCCESSFUL, wasActivationSuccessful);
            intent.putExtra(TRANSCRIPT_REQUEST, transcriptRequest);
            VVMLog.d("Service", "VVM activation notification intent sent.");
            MailService.enqueueWork(context, intent);
        }
    }

    /**
     * Reposts the new messages notification when the senders database has to be refreshed.
     *
     * @param context - context
     */
    public static void updateNotification(Context context) {
        VVMLog.d("Service", "VVM update notification");
        // Check flag if senders database was updated
        if (Preferences.getPreferences(context).getRefreshSendersDatabase()
                && (Preferences.getPreferences(context).shouldShowMessageNotification())) {
            // Update all messages highlighting
            SendersUpdateScheduler.getInstance(context).processContactsUpdateFlag(false);
            // Passing true marks this as a repost, which suppresses the sound and skips the data
            // saver check in notify().
            displayUnreadMessagesNotification(context, true);
        }
    }

    /**
     * Posts a system notification to inform User that his/her trial has ended,
     * or is about to end.
     *
     * @param context       context
     * @param remainingDays remaining trial days; 0 when the trial has ended
     * @param messageId     message id
     */
    public static void postTrialEndingNotification(Context context, int remainingDays, long messageId) {
        String notificationMessage;
        // Only 0 or a positive count are valid. A negative value is logged and returns before any
        // preference changes, so the shown and should-show flags stay as they were.
        if (remainingDays > 0) {
            // show that there are some days until trial ends
            notificationMessage = context
                    .getResources()
                    .getQuantityString(
                            R.plurals.notification_trial_days_left_message,
                            remainingDays, remainingDays);

            // set trial ending notification shown condition to true, and trial ended notification shown condition to false
            Preferences.getPreferences(context).setIsTrialEndingNotificationShown(true);
            // The ending and ended flags are kept mutually exclusive, so at most one trial state
            // is recorded as shown.
            Preferences.getPreferences(context).setIsTrialEndedNotificationShown(false);

            // set to false the flag that indicates that the trial ending notification notification has to be shown
            // on offline mode
            Preferences.getPreferences(context).setShouldShowTrialEndingNotification(false);
        } else if (remainingDays == 0) {
            // the trial has ended
            notificationMessage = context.getString(R.string.notification_trial_ended_message);

            // set trial ended notification shown condition to true, and trial ending notification shown conditition to false
            Preferences.getPreferences(context).setIsTrialEndedNotificationShown(true);
            // Mirror of the ending branch: marking ended clears the ending flag.
            Preferences.getPreferences(context).setIsTrialEndingNotificationShown(false);

            // set to false the flag that indicates that the trial ended notification notification has to be shown on
            // offline mode
            Preferences.getPreferences(context).setShouldShowTrialEndedNotification(false);
        } else {
            VVMLog.w("VVM","postTrialEndingNotification: invalid trial value: " + remainingDays);
            return;
        }

        NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
        // "The Summary Text" allowing full message viewing
        notiStyle.setSummaryText(notificationMessage);
        // "The 1st line details"
        notiStyle.bigText(notificationMessage);

        // Create an intent and broadcast it to be handled by the BroadcastReceiver
        Intent broadcastIntent = new Intent("com.valsaro.vvm.intent.action.VIEW");
        // Tapping goes through GeneralReceiver as a broadcast, not straight to an activity.
        broadcastIntent.setClass(context, GeneralReceiver.class);
        broadcastIntent.putExtra("com.valsaro.vvm.intent.extra.MESSAGE_ID", messageId);
        // FLAG_UPDATE_CURRENT makes a repeated post replace the message id extra of the existing
        // PendingIntent with request code 0.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        nb.setContentTitle(context.getString(R.string.notification_trial_title))
                .setChannelId("Trial notifications")
                .setContentText(notificationMessage)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setColor(ContextCompat.getColor(context, R.color.tmus_magenta))
                .setStyle(notiStyle)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        // Trial notifications share id 4 with the ended notice, so the ended message replaces the
        // days-left message.
        notify(VVMConstants.TRIAL_NOTIF, nb.build(), context, false);
    }

    /**
     * Posts or removes the new messages notification according to the inbox counts
     *
     * @param context      - context
     * @param account      - Account
     * @param newThanReset - 'true' when the notification is reposted
     */
    public static void notifyUnreadMessages(Context context, Account account, boolean newThanReset) {
        VVMLog.d("VVMNotification",
                String.format(Locale.US, "notifyUnreadMessages: reposting=%s", newThanReset));

        try {
            LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), context, null);

            LocalStore.LocalFolder localFolder = (LocalStore.LocalFolder) localStore.getFolder("INBOX");

            // Counts are read and posted only once the session has ended; otherwise nothing is
            // posted or cancelled.
            if (VVMSession.isSessionEnded()) {
                int unreadMessageCount = localFolder.getUnreadMessageCount();
                int newMessageCount = localFolder.getNewMessageCount();
                postNotification(context, unreadMessageCount, newMessageCount, newThanReset);
            }
        } catch (MessagingException e) {
            // A store failure is only logged, and any notification already shown stays as it was.
            VVMLog.d("Mail Service", "notify with number of unread messages", e);
        }
    }

    /**
     * Dismiss VVM banner (notification) if it should be showed.
     * Method has been implemented to be called every time User enters the app.
     *
     * @param context context
     */
    public static void actionDismissMessageNotification(Context context) {
        Preferences preferences = Preferences.getPreferences(context);

        // Check a new message notification was shown originally before dismissing.
        VVMLog.d("MailService", "dismissNotification: " + preferences.shouldShowMessageNotification());
        // Id 1 is cancelled only when the preference says a message notification was shown; the
        // flag is then reset so the next entry does nothing.
        if (preferences.shouldShowMessageNotification()) {
            VVMLog.d("MailService", "Automatically dismissing notification");

            // dismissing VVM banner (notification)
            NotificationManager mNotificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(VVMConstants.NEW_VOICEMAIL_NOTIF);

            VVMLog.d("MailService", "VVM notification was DISMISSED by entering app");

            // (re-)set shouldShowMessageNotification condition to default value
            preferences.setShouldShowMessageNotification(false);
        }
    }

    /**
     * Cancel Activation and Trial Ending/ed notifications if they are shown
     *
     * @param context context
     */
    public static void actionCancelSystemNotifications(Context context) {
        Preferences preferences = Preferences.getPreferences(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        VVMLog.d("MailService", "Automatically cancelling activation and trial ending notifications");

        // Check which type of notification must be showed
        VVMLog.d("MailService", "shouldShowActivationNotificationSuccess: " + preferences.shouldShowActivationNotificationSuccess());
        VVMLog.d("MailService", "shouldShowActivationNotificationFailure: " + preferences.shouldShowActivationNotificationFailure());

        //canceling activation and trial ending/ed notifications
        notificationManager.cancel(VVMConstants.ACTIVATION_NOTIF);
        notificationManager.cancel(VVMConstants.TRIAL_NOTIF);

        VVMLog.d("MailService", "VVM activation and trial ending notifications were canceled by entering app");
    }

    /**
     * For users with API level 28 and above, informs them about the Call Log permission request
     * by showing the Call Log Permission notification
     *
     * @param context context
     */
    public static void showCallLogPermissionNotification(Context context) {
        // Needs both CallerYD enabled and Android 9 or later; otherwise neither the preference nor
        // the notification changes.
        if (CallerYDVisbilityController.isCallerYdEnabled()  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Preferences preferences = Preferences.getPreferences(context);
            // Recorded before posting, so the flag is set even when notify() drops the post
            // because id 8 is active.
            preferences.setCallLogNotificationShown(true);

            // Display notification
            Intent intent = new Intent(context, WelcomeActivity.class);
            intent.setAction("com.valsaro.vvm.intent.action.REQUEST_CALL_LOG_PERMISSION");

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            Notification notification = new NotificationCompat.Builder(context)
                    .setContentIntent(resultPendingIntent)
                    .setChannelId("Missing permission notifications")
                    .setSmallIcon(R.drawable.status_bar_icon)
                    .setColor(ContextCompat.getColor(context, R.color.pvm_upsell_link_color))
                    .setContentTitle(context.getString(R.string.notification_cyd_title))
                    .setContentText(context.getString(R.string.notification_cyd_message))
                    .addAction(new NotificationCompat.Action(0, context.getString(R.string.notification_cyd_allow_permissions), resultPendingIntent))
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .build();

            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notify(VVMConstants.CALL_LOG_PERMISSION_NOTIF, notification, context,false);
        }
    }

    /**
     * A notification will inform user that Data Saver in ON and will require user to disable it
     *
     * @param context context
     */
    public static void showNetworkBackgroundRestrictedNotification(Context context) {
        // Data Saver exists from Android 7, so older versions get neither the flag nor the
        // notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Preferences preferences = Preferences.getPreferences(context);

            preferences.setShouldShowDataSaverDialog(true);

            // Display notification
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction("com.valsaro.vvm.intent.action.DISABLE_DATA_SAVER");

            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            Notification notification = new NotificationCompat.Builder(context)
                    .setContentIntent(resultPendingIntent)
                    .setChannelId("Other notifications")
                    .setSmallIcon(R.drawable.status_bar_icon)
                    .setColor(ContextCompat.getColor(context, R.color.pvm_upsell_link_color))
                    .setContentTitle(context.getString(R.string.notification_data_saver_title))
                    .setContentText(context.getString(R.string.notification_data_saver_message))
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setContentIntent(resultPendingIntent)
                    .build();

            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Id 8 is the id notify() checks for. While this notification is active, other
            // non-repost notifications are suppressed, including a second post of this one.
            notify(VVMConstants.DATA_SAVER_NOTIF, notification, context, false);
        }
    }

    /**
     * Displays a activation notification or a transcription notification
     *
     * @param context                 context
     * @param wasActivationSuccessful where activation was successful
     * @param transcriptRequest       where was a transcription request
     */
    public static void postActivationNotification(Context context,
                                                  boolean wasActivationSuccessful, boolean transcriptRequest) {
        VVMLog.d("VVM_Analytics", "VVM-1417: postActivationNotification in MailService, showing notification");

        boolean activationAlreadyCompleted;

        activationAlreadyCompleted = Preferences.getPreferences(context).isActivationCompleted();
        // The six flags split on three inputs. Here "success" means the server result matched the
        // current activation state: true with completed means activation succeeded, and true with
        // not completed means deactivation succeeded. Any transcript request overrides the
        // activation meaning. Exactly one flag is true for every input combination.
        final boolean showActivationNotificationSuccess = wasActivationSuccessful && activationAlreadyCompleted && !transcriptRequest;
        final boolean showActivationNotificationFailure = !wasActivationSuccessful && !activationAlreadyCompleted && !transcriptRequest;
        final boolean showDeActivationNotificationSuccess = wasActivationSuccessful && !activationAlreadyCompleted && !transcriptRequest;
        final boolean showDeActivationNotificationFailure = !wasActivationSuccessful && activationAlreadyCompleted && !transcriptRequest;
        final boolean showTranscriptionNotificationSuccess = wasActivationSuccessful && transcriptRequest;
        final boolean showTranscriptionNotificationFailure = !wasActivationSuccessful && transcriptRequest;

        // This is the icon to use on the notification itself
        //Upon failure, the LMN shall have the failure icon
        //Upon success, the LMN shall have the success/normal icon
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        nb.setContentTitle(context.getString(R.string.notification_activation_title));

        if (showActivationNotificationSuccess) {
            nb.setContentText(context.getString(R.string.notification_activation_success_simple));
        } else if (showDeActivationNotificationSuccess) {
             nb.setContentText(context.getString(R.string.notification_deactivation_success_simple));
        } else if (showTranscriptionNotificationSuccess) {
            nb.setContentText(context.getString(R.string.notification_transcription_success_simple));
        } else if (showActivationNotificationFailure) {
            // The failure text is the last stored activation error message rather than a fixed
            // resource.
            nb.setContentText(Preferences.getPreferences(context).getLatestActivationDialogErrorMessage());
        } else if (showDeActivationNotificationFailure) {
            nb.setContentText(context.getString(R.string.notification_deactivation_failure));
        } else if (showTranscriptionNotificationFailure) {
            nb.setContentText(context.getString(R.string.notification_transcription_failure));
        }

        // The icon depends only on the result, so a failed transcription also gets the fail icon.
        if (wasActivationSuccessful) {
            nb.setSmallIcon(R.drawable.status_bar_icon);
        } else {
            nb.setSmallIcon(R.drawable.status_bar_icon_fail);
        }

        nb.setColor(ContextCompat.getColor(context, R.color.tmus_magenta));

        NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
        // "The Summary Text" allowing full message viewing
        notiStyle.setSummaryText(context.getString(R.string.notification_activation_summary));
        // "The 1st line details"
        if (showActivationNotificationSuccess) {
            notiStyle.bigText(context.getString(R.string.notification_activation_success_big));
        } else if (showDeActivationNotificationSuccess) {
            notiStyle.bigText(context.getString(R.string.notification_deactivation_success_big));
        } else if (showTranscriptionNotificationSuccess) {
            notiStyle.bigText(context.getString(R.string.notification_transcription_success_big));
        } else if (showActivationNotificationFailure) {
            notiStyle.bigText(Preferences.getPreferences(context).getLatestActivationDialogErrorMessage());
        } else if (showDeActivationNotificationFailure) {
            notiStyle.bigText(context.getString(R.string.notification_deactivation_failure));
        } else if (showTranscriptionNotificationFailure) {
            notiStyle.bigText(context.getString(R.string.notification_transcription_failure));
        }
        nb.setStyle(notiStyle);

        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        nb.setContentIntent(resultPendingIntent);
        nb.setChannelId("Trial notifications");
        nb.setAutoCancel(true);
        nb.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        // Id 5 is shared by activation and transcription results, so a later result replaces an
        // earlier one.
        notify(VVMConstants.ACTIVATION_NOTIF, nb.build(), context, false);
    }

    /**
     * This method updates all notification methods
     *
     * @param unreadMessageCount - unread voicemail count
     * @param newMessageCount    - no. of new voicemails
     */
    public static void postNotification(Context context, int unreadMessageCount, int newMessageCount, boolean newThanReset) {
        NotificationManager notifMgr = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        VVMLog.d("VVMNotification", String.format(Locale.US,
                "postNotification: unread=%d, new=%d, repost=%s",
                unreadMessageCount, newMessageCount, newThanReset));

        // Zero or a negative new count removes the messages notification (id 1) rather than
        // posting an empty one.
        if (newMessageCount <= 0) {
            notifMgr.cancel(VVMConstants.NEW_VOICEMAIL_NOTIF);
        } else {
            postExpandedNotification(context, unreadMessageCount, newMessageCount, newThanReset);
        }
    }

    private static void postExpandedNotification(Context context, int unreadMessageCount, int newMessageCount,
                                                 boolean newThanReset) {
        try {
            // Exactly one new message gets the detailed single-message layout with actions; two or
            // more get the summary list.
            if (newMessageCount == 1) {
                postExpandedNotificationSingleVoicemail(context, unreadMessageCount, newThanReset);
            } else {
                postExpandedNotificationMultipleVoicemails(context, unreadMessageCount, newMessageCount, newThanReset);
            }
        } catch(Resources.NotFoundException e) {
            VVMLog.e("VVM", e.getMessage(), e);
        }
    }

    private static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * Builds and displays an expanded notification with details of a single message.
     *
     * @param context             - context
     * @param unreadMessageCount  - unread messages count
     * @param repostNotification - 'true' when the notification is reposted
     */
    private static void postExpandedNotificationSingleVoicemail(Context context, int unreadMessageCount, boolean repostNotification) {
        // The selection binds "0","0" to flag_seen and IMPORTED, so only unseen, non-imported
        // messages match. DATE DESC puts the newest one first.
        Uri uri = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    uri,
                    new String[]{
                            "SENDER_NAME",
                            "DATE",
                            "LENGTH",
                            "MSG_ID",
                            "SENDER",
                            "TRANSCRIPTION_STATE",
                            "TEXT_CONTENT",
                            "LABEL",
                            "IMPORTED"
                    },
                    getVoiceMailNotificationQuerySelection(),
                    new String[]{"0", "0"},
                    "DATE DESC");

            // If no row matches, nothing is posted or cancelled, and the existing notification
            // stays.
            if (cursor != null && cursor.moveToNext()) {
                //Build a notification from those values
                String title = retrieveSenderDisplayName(cursor, context);

                MessageInfo.Type messageType = MessageInfo.getMessageTypeFromCursor(cursor);
                String contentText;
                boolean isVoiceMessage = MessageInfo.Type.VOICE_MESSAGE.equals(messageType);
                if (isVoiceMessage) {
                    contentText = "";
                    String lengthStr = cursor.getString(cursor.getColumnIndexOrThrow("LENGTH"));
                    if (lengthStr != null && !lengthStr.isEmpty()) {
                        // LENGTH is in seconds and is formatted as minutes and seconds; for
                        // example 75 becomes 01:15.
                        long length = Long.parseLong(lengthStr);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
                        contentText = simpleDateFormat.format(new Date(length * 1000));
                    }
                    int transcriptionStatus = cursor.getInt(cursor.getColumnIndex("TRANSCRIPTION_STATE"));
                    // transcription state 2: transcription not available
                    if (transcriptionStatus == 2) {
                        MessageInfo messageInfo = new MessageInfo(cursor.getString(cursor.getColumnIndex("MSG_ID")));
                        // The default text is passed in as a fallback when the transcription is
                        // missing.
                        MessageInfo.loadTranscription(cursor, context, messageInfo, contentText + " " +  context.getString(R.string.transcription_not_available));
                        contentText = messageInfo.getText();
                    }
                } else {
                    contentText = context.getString(R.string.inbox_fax_message);
                }

                // MSG_ID serves as the message id for the listen and view intents.
                long timestamp = cursor.getLong(cursor.getColumnIndex("MSG_ID"));
                //Create a new intent
                // set intent to listen to voice message
                Intent intentListen = new Intent("com.valsaro.vvm.intent.action.LISTEN");
                intentListen.setClass(context, NotificationProxyActivity.class);
                intentListen.putExtra("com.valsaro.vvm.intent.extra.MESSAGE_ID", timestamp);
                intentListen.putExtra("com.valsaro.vvm.intent.extra.INBOX", InboxMode.INBOX_TYPE_MAIN);
                addFlagsToActionIntent(intentListen);
                // All four activity PendingIntents use request code 0. They stay distinct only
                // because their actions differ, and FLAG_UPDATE_CURRENT refreshes their extras for
                // the newest message.
                PendingIntent pendingIntentListen = PendingIntent.getActivity(context, 0, intentListen, PendingIntent.FLAG_UPDATE_CURRENT);

                // set intent to send a message to the sender
                String senderPhoneNumber = cursor.getString(cursor.getColumnIndex("SENDER"));
                Intent intentMessage = new Intent("com.valsaro.vvm.intent.action.SMS");
                intentMessage.setClass(context, NotificationProxyActivity.class);
                intentMessage.putExtra("com.valsaro.vvm.EXTRA_PHONE_NUMBER", senderPhoneNumber);
                addFlagsToActionIntent(intentMessage);
                PendingIntent pendingIntentMessage = PendingIntent.getActivity(context, 0, intentMessage, PendingIntent.FLAG_UPDATE_CURRENT);

                // Call
                Intent intentCall = new Intent("com.valsaro.vvm.intent.action.CALL");
                intentCall.setClass(context, NotificationProxyActivity.class);
                intentCall.putExtra("com.valsaro.vvm.EXTRA_PHONE_NUMBER", senderPhoneNumber);
                addFlagsToActionIntent(intentCall);
                PendingIntent pendingIntentCall = PendingIntent.getActivity(context, 0, intentCall, PendingIntent.FLAG_UPDATE_CURRENT);

                // View
                Intent intentView = new Intent("com.valsaro.vvm.intent.action.VIEW");
                intentView.setClass(context, NotificationProxyActivity.class);
                intentView.putExtra("com.valsaro.vvm.intent.extra.MESSAGE_ID", timestamp);
                intentView.putExtra("com.valsaro.vvm.intent.extra.INBOX", InboxMode.INBOX_TYPE_MAIN);
                addFlagsToActionIntent(intentView);
                PendingIntent pendingIntentView = PendingIntent.getActivity(context, 0, intentView, PendingIntent.FLAG_UPDATE_CURRENT);

                // Create an intent with the custom action and pass that to the delete intent
                Intent deleteIntent = new Intent(VVMNotification.NOTIFICATION_DISMISSED);
                deleteIntent.setClass(context, MailServiceReceiver.class);
                // The delete intent reports a user swipe to MailServiceReceiver.
                PendingIntent pendingDismiss = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.InboxStyle notiStyle = new NotificationCompat.InboxStyle();
                notiStyle.setBigContentTitle(title);
                notiStyle.addLine(contentText);
                notiStyle.setSummaryText(context.getString(R.string.unread_mess_text));

                // if we are not reposting the notification then cancel the notification for new messages (incuding messages that have already arrived)
                if (!repostNotification) {
                    // Cancelling first makes the next notify() a new post. With setOnlyAlertOnce,
                    // an update to an existing id 1 would otherwise stay silent.
                    cancelNotification(context, VVMConstants.NEW_VOICEMAIL_NOTIF);
                }

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                builder.setAutoCancel(true)
                        .setOnlyAlertOnce(true)
                        .setChannelId("Voicemail notifications")
                        .setSmallIcon(R.drawable.status_bar_icon)
                        // sets the name of the notification sender
                        .setContentTitle(title)
                        .setContentText(contentText)
                        .setSubText(context.getString(R.string.unread_mess_text))
                        .setContentInfo(Integer.toString(unreadMessageCount))
                        .setNumber(1)
                        // setLights enables the lights
                        .setLights(0xff00ff00, 500, 2000)
                        .setContentIntent(pendingIntentView)
                        .setDeleteIntent(pendingDismiss)
                        .setColor(ContextCompat.getColor(context, R.color.tmus_magenta))
                        .setStyle(notiStyle);

                if (isVoiceMessage) {
                    builder
                            .addAction(R.drawable.notification_icon_listen,
                                    context.getString(R.string.notification_action_listen), pendingIntentListen);

                    // Call and message actions are added only for a valid sender number; fax
                    // messages get no actions at all.
                    if (MsisdnUtility.isStringValidPhoneNumber(senderPhoneNumber)) {
                        builder
                                .addAction(R.drawable.notification_icon_call,
                                        context.getString(R.string.notification_action_call), pendingIntentCall)
                                .addAction(R.drawable.notification_icon_message,
                                        context.getString(R.string.notification_action_message), pendingIntentMessage);
                    }
                }
                buildNotificationIcons(context, cursor, builder);
                // On versions above Android 6 the unread count replaces the plain subtext set
                // above.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    builder.setSubText(context.getString(R.string.notification_unread_messages, unreadMessageCount));
                }
                final Notification notification = builder.build();
                // Signal to the user that a notification should be presented
                if (!repostNotification) {
                    // Sound is added only for a fresh post, so reposts, such as after a contacts
                    // refresh, stay silent.
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                // A repost skips the data saver check in notify().
                notify(VVMConstants.NEW_VOICEMAIL_NOTIF, notification, context, repostNotification);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static void addFlagsToActionIntent(Intent intent) {
        // The flags reuse an existing activity at the top, start a new task when launched from the
        // notification, and keep the proxy out of recents.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    }

    @Nullable
    private static void buildNotificationIcons(Context context, Cursor cursor, NotificationCompat.Builder builder) {

        ContactUtility contactUtility = ContactUtility.getInstance();
        if (contactUtility != null) {
            ContactUtility.ContactInfo info = contactUtility.loadContactInfo(context,
                    cursor.getString(cursor.getColumnIndex("SENDER")));
            if (info != null) {
                long mid = info.getMid();
                // -1 means the contact has no photo id, so the cache and the photo load are
                // skipped.
                if (mid != -1) {
                    Bitmap photo = ImageCache.getImage(mid);
                    final int iconWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    final int iconHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                    // Contacts are loaded only when no photo is cached or the cached one is
                    // smaller than the icon in both dimensions.
                    if (photo == null || (photo.getWidth() < iconWidth && photo.getHeight() < iconHeight)) {
                        try {
                            photo = contactUtility.loadContactPhoto(context, mid, iconWidth, iconHeight);
                            if (photo != null) {
                                builder.setLargeIcon(photo);
                                VVMLog.d("VVM", "notification contact photo "+photo.getWidth()+"x"
                                        +photo.getHeight()+"@"+photo.getDensity());
                                return;
                            }
                        } catch (OutOfMemoryError oom) {
                            VVMLog.d("VVM", "Not enough memory for the photo, do nothing.", oom);
                        }
                    }
                }
            }
        }
        VVMLog.d("VVM", "No notification contact photo - using small icon with background color");
    }

    /**
     * Builds and displays an expanded notification summarizing several new messages.
     *
     * @param context             - context
     * @param unreadMessageCount  - unread messages count
     * @param newMessageCount    - no.  of  new  voicemails
     * @param repostNotification - 'true' when the notification is reposted
     */
    private static void postExpandedNotificationMultipleVoicemails(Context context, int unreadMessageCount,
                                                                   int newMessageCount, boolean repostNotification) {
        Uri uri = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");

        // The array holds five sender lines plus a sixth "more" line. For example, 8 new messages
        // give five senders and "3 more".
        String[] addressSet = new String[6];
        int itemsToShow = newMessageCount;
        if (newMessageCount > 5) {
            itemsToShow = 6;
            addressSet[5] = context.getString(R.string.x_more_new_voicemails, newMessageCount - 5);
        }
        long singleTimestamp = -1;
        String singleText = null;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(
                            uri,
                            new String[]{
                                    "SENDER_NAME",
                                    "DATE",
                                    "LENGTH",
                                    "MSG_ID",
                                    "SENDER",
                                    "TRANSCRIPTION_STATE",
                                    "TEXT_CONTENT",
                                    "IMPORTED"
                            },
                            getVoiceMailNotificationQuerySelection(),
                            new String[]{"0", "0"},
                            "DATE DESC");

            // Without a cursor nothing is posted, and the existing notification is left unchanged.
            if (cursor == null || cursor.isClosed()) {
                return;
            }
            // At most five rows are read even when itemsToShow is 6, because slot 5 already holds
            // the "more" text.
            for (int i = 0; i < itemsToShow && i < 5; i++) {
                if (cursor.moveToNext()) {
                    if (singleTimestamp == -1 && singleText == null) {
                        // Indexes follow the projection above, where 1 is DATE and 0 is
                        // SENDER_NAME of the newest row.
                        singleTimestamp = cursor.getLong(1);
                        singleText = cursor.getString(0);
                    }
                    String text = retrieveSenderDisplayName(cursor, context);
                    addressSet[i] = text;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Intent backToMainIntent = new Intent(context, WelcomeActivity.class);
        backToMainIntent.setAction("com.valsaro.vvm.intent.action.START_START_APPLICATION_FROM_NOTIFICATION");
        PendingIntent mainInboxPendingIntent = PendingIntent.getActivity(context, 0, backToMainIntent, 0);

        // Create an intent with the custom action and pass that to the delete intent
        Intent deleteIntent = new Intent(VVMNotification.NOTIFICATION_DISMISSED);
        deleteIntent.setClass(context, MailServiceReceiver.class);
        PendingIntent pendingDismiss = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.InboxStyle notiStyle = new NotificationCompat.InboxStyle();
        for (int i = 0; i < itemsToShow; i++) {
            notiStyle.addLine(addressSet[i]);
        }

        notiStyle.setBigContentTitle(String.format(context.getString(R.string.notification_new_voicemails),
                newMessageCount));
        notiStyle.setSummaryText(context.getString(R.string.unread_mess_text));

        if (!repostNotification) {
            // if we are not reposting the notification then cancel the notification for new messages (incuding messages that have already arrived)
            cancelNotification(context, VVMConstants.NEW_VOICEMAIL_NOTIF);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setChannelId("Voicemail notifications")
                .setContentTitle(String.format(context.getString(R.string.notification_new_voicemails),
                        newMessageCount))
                .setContentText(singleText)
                .setSubText(context.getString(R.string.unread_mess_text))
                .setContentInfo(Integer.toString(unreadMessageCount))
                .setNumber(newMessageCount)
                .setLights(0xff00ff00, 500, 2000)
                .setContentIntent(mainInboxPendingIntent)
                .setDeleteIntent(pendingDismiss)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setColor(ContextCompat.getColor(context, R.color.tmus_magenta))
                .setStyle(notiStyle);

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            builder.setSubText(context.getString(R.string.notification_unread_messages, unreadMessageCount));
        }
        Notification notification = builder.build();

        if (!repostNotification) {
            // Signal to the user that a notification should be presented
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        notify(VVMConstants.NEW_VOICEMAIL_NOTIF, notification, context, repostNotification);
    }

    private static String retrieveSenderDisplayName(Cursor cursor, Context context) {
        String text = cursor.getString(cursor.getColumnIndex("SENDER_NAME"));
        // Resolution order: a sender name that looks like a number is formatted, a missing name
        // falls back to the formatted SENDER, and unknown values become the unknown-caller text.
        if (text != null && MsisdnUtility.isStringValidPhoneNumber(text)) {
            text = MsisdnUtility.getFormattedMSISDN(text, context);
        }

        String address = cursor.getString(cursor.getColumnIndex("SENDER"));
        if (text == null) {
            text = MsisdnUtility.getFormattedMSISDN(address, context);
        }

        if (text != null) {
            if (ContactUtility.isUnknown(text)) {
                text = context.getString(R.string.unknown_caller);
            }
        }
        return text;
    }

    /******************************************************************************************************************************
     * POST SYNC FAILED NOTIFICATION
     */
    public static void postSyncFailedNotification(Context context) {

        Preferences preferences = Preferences.getPreferences(context);

        // Three guards apply in turn: the sync must be a retry, the notice must not have been
        // shown yet, and at least 5 minutes must have passed since boot.
        if(!preferences.isSynchronizationRetry()) {
            VVMLog.d("VVM", "Sync failed. Showing Sync Failed Notification skipped: Not a sync retry");
            return;
        }

        if(!preferences.shouldShowSyncFailedNotification()) {
            VVMLog.d("VVM", "Sync failed. Showing Sync Failed Notification skipped: Notification already displayed");
            return;
        }

        if(SystemClock.elapsedRealtime() < SYNC_NOTIFICATION_DELAY) {
            VVMLog.d("VVM", "Sync failed. Showing Sync Failed Notification skipped: Device was booted");
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        String message = context.getString(R.string.sync_voicemails_failed_bg);
        // Create the notification and set the notification fields.
        Intent backToMainIntent = new Intent(context, WelcomeActivity.class);
        backToMainIntent.setAction("com.valsaro.vvm.intent.action.START_START_APPLICATION_FROM_NOTIFICATION");
        PendingIntent mainInboxPendingIntent = PendingIntent.getActivity(context, 0, backToMainIntent, 0);

        // Create an intent with the custom action and pass that to the delete intent
        Intent deleteIntent = new Intent(VVMNotification.NOTIFICATION_DISMISSED);
        deleteIntent.setClass(context, MailServiceReceiver.class);
        PendingIntent pendingDismiss = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //make the intent to execute the notification click for the full application
        builder.setContentTitle(context.getString(R.string.vvm_application_label))
                .setChannelId("Other notifications")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setSmallIcon(R.drawable.status_bar_icon_fail)
                .setColor(ContextCompat.getColor(context, R.color.tmus_magenta))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(mainInboxPendingIntent)
                .setDeleteIntent(pendingDismiss);

        notify(VVMConstants.SYNC_FAILED_NOTIF, builder.build(), context, false);

        // Mark the notification as already displayed
        preferences.setShouldShowSyncFailedNotification(false);
        // The should-show flag is cleared here, so later failures skip this method until something
        // sets the flag again.
        VVMLog.d("VVM", "Sync failed.");
    }

    public static void notify(int notificationId, Notification notification, Context context, boolean repost) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only fresh posts on Android 6 and later are checked against id 8, because
        // getActiveNotifications needs API 23.
        if (!repost && android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.M) {
            for (StatusBarNotification notif : notificationManager.getActiveNotifications()) {
                if (notif.getId() == VVMConstants.DATA_SAVER_NOTIF) {
                    // don't post anything while the data saver notification is shown
                    return;
                }
            }
        }
        notificationManager.notify(notificationId, notification);
    }

    private static String getVoiceMailNotificationQuerySelection() {
        // Two placeholders, flag_seen and IMPORTED, so callers must bind exactly two arguments.
        // Rows whose SENDER is the literal GardeZa are never counted.
        return "flag_seen = ? AND SENDER != \"GardeZa\" AND IMPORTED = ?";
    }

}

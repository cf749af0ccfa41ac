package com.valsaro.vvm.application.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.setup.WelcomeActivity;
import com.valsaro.vvm.application.mail.Flag;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.store.LocalStore;
import com.valsaro.vvm.application.provider.Util;

import java.util.Locale;

/**
 * Home screen widget showing the number of unread voicemails of the inbox; a tap opens the app.
 * The app refreshes it through updateWidget whenever the unread count may have changed (sync,
 * mark read/unread, boot, SIM swap, app start).
 */
public class VVMWidget extends AppWidgetProvider {

    private static final String TAG = "VVMWidget";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        VVMLog.d(TAG, "onUpdate: " + appWidgetIds.length + " widget(s)");
        updateWidgets(context, appWidgetManager, appWidgetIds, getUnreadMessageCount(context));
    }

    /**
     * Reads the unread count of the inbox from the local store and shows it on every widget.
     */
    public static void updateWidget(Context context) {
        if (context == null) {
            return;
        }
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = getAppWidgetIds(context, appWidgetManager);
        // Without any widget on the home screen there is nothing to read or show.
        if (appWidgetIds.length == 0) {
            return;
        }
        updateWidgets(context, appWidgetManager, appWidgetIds, getUnreadMessageCount(context));
    }

    /**
     * Shows the given unread count, as already known by the caller, on every widget.
     */
    public static void updateWidget(Context context, int unreadMessageCount) {
        if (context == null) {
            return;
        }
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = getAppWidgetIds(context, appWidgetManager);
        if (appWidgetIds.length == 0) {
            return;
        }
        updateWidgets(context, appWidgetManager, appWidgetIds, unreadMessageCount);
    }

    private static int[] getAppWidgetIds(Context context, AppWidgetManager appWidgetManager) {
        if (appWidgetManager == null) {
            return new int[0];
        }
        final int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, VVMWidget.class));
        return ids != null ? ids : new int[0];
    }

    private static void updateWidgets(Context context, AppWidgetManager appWidgetManager,
                                      int[] appWidgetIds, int unreadMessageCount) {
        if (appWidgetManager == null || appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        VVMLog.d(TAG, "Showing " + unreadMessageCount + " unread message(s) on " + appWidgetIds.length + " widget(s)");

        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        if (unreadMessageCount > 0) {
            views.setTextViewText(R.id.widget_count, String.format(Locale.getDefault(), "%d", unreadMessageCount));
            views.setViewVisibility(R.id.widget_count, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_count, View.GONE);
        }

        final Intent intent = new Intent(context, WelcomeActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    /**
     * @return the unread voicemails and faxes of the default account's inbox; 0 without an account
     * or when the store cannot be read
     */
    private static int getUnreadMessageCount(Context context) {
        final Account account = Util.getDefaultAccount(context);
        if (account == null) {
            return 0;
        }
        try {
            final LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), context, null);
            final LocalStore.LocalFolder inbox = (LocalStore.LocalFolder) localStore.getFolder("INBOX");
            // Counted the way a sync counts them, so a voicemail marked read or unread since shows at once.
            final Flag[] downloaded = {Flag.X_DOWNLOADED_FULL};
            int unread = inbox.getMessageCount(downloaded, new Flag[]{Flag.DELETED, Flag.SEEN, Flag.IMPORTED}, "audio/amr");
            for (String fax : new String[]{"image/tiff", "image/pdf", "application/pdf"}) {
                unread += inbox.getMessageCount(downloaded, new Flag[]{Flag.DELETED, Flag.SEEN}, fax);
            }
            return unread;
        } catch (MessagingException e) {
            VVMLog.d(TAG, "Cannot read the unread message count", e);
            return 0;
        }
    }
}

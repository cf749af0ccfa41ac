/*
 * Acts as an invisible trampoline for actionable voicemail notifications: onCreate reads the
 * intent action and either places a call to the EXTRA_PHONE_NUMBER, replies by message, or opens
 * the message screen, then finishes. Nothing is dispatched while the preferences report a SIM
 * switch. A call needs CALL_PHONE; when it is missing, the request goes through
 * PermissionActivityHelper, and onRequestPermissionsResult retries the call with the same intent
 * and closes the activity. Each action path closes system dialogs so the notification shade goes
 * away.
 */
package com.valsaro.vvm.application.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.view.MotionEvent;

import com.appdynamics.eumagent.runtime.BuildInfo;
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVMContextWrapper;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.VVMNotification;
import com.valsaro.vvm.application.activity.setup.WelcomeActivity;
import com.valsaro.vvm.application.permissions.PermissionActivityHelper;
import com.valsaro.vvm.application.permissions.PermissionHandler;

public class NotificationProxyActivity extends Activity {

    /**
     * Built at field initialisation with this activity, so permission requests and their results
     * are routed through the same helper instance.
     */
    private PermissionActivityHelper permissionActivityHelper = new PermissionActivityHelper(this);

    static {
        try {
            // Sets the BuildInfo flag once when the class loads; any Throwable is swallowed so
            // class loading never fails here.
            if (!BuildInfo.appdynamicsGeneratedBuildId_8cd589a9_4c91_4318_a1fe_98f361b22d51) {
                BuildInfo.appdynamicsGeneratedBuildId_8cd589a9_4c91_4318_a1fe_98f361b22d51 = true;
            }
        } catch (Throwable e) {}
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored VVM language, so resources and strings in this
        // activity resolve in the user's chosen language rather than the system locale.
        super.attachBaseContext(VVMContextWrapper.wrap(newBase,
                Preferences.getPreferences(newBase).getCurrentVVMLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each lifecycle override reports to InstrumentationCallbacks before delegating to the
        // framework implementation.
        InstrumentationCallbacks.onCreateCalled(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        VVMLog.d("VVM", "NotificationProxyActivity::onCreate(): " + action);

        // nothing to do after a SIM switch
        if (!(Preferences.getPreferences(this).isSimSwitch())) {
            if ("com.valsaro.vvm.intent.action.CALL".equals(action)) {
                // No finish() here: with permission, the call handler finishes itself; without it,
                // the activity must stay alive to receive onRequestPermissionsResult.
                onHandleIntentActionCall(this, getIntent().getStringExtra("com.valsaro.vvm.EXTRA_PHONE_NUMBER"));
            }else if ("com.valsaro.vvm.intent.action.SMS".equals(action)){
                onHandleIntentActionSMS(this, getIntent().getStringExtra("com.valsaro.vvm.EXTRA_PHONE_NUMBER"));
                finish();
            } else if ("com.valsaro.vvm.intent.action.LISTEN".equals(action)
                    || "com.valsaro.vvm.intent.action.VIEW".equals(action)) {
                onHandleIntentActionOnMessage(this, action, getIntent());
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        permissionActivityHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the user answered, the activity finishes afterwards. The number is read again
        // from the original launch intent.
        if (PermissionHandler.getInstance().isPermissionGranted(Manifest.permission.CALL_PHONE)) {
            onHandleIntentActionCall(NotificationProxyActivity.this,
                    getIntent().getStringExtra("com.valsaro.vvm.EXTRA_PHONE_NUMBER"));
        }
        finish();
    }

    private void onHandleIntentActionCall(Context ctx, String phNumber) {
        // If the permission is missing, no call is placed and the notification is left in place
        // until the permission result arrives.
        if (PermissionHandler.getInstance().isPermissionGranted(Manifest.permission.CALL_PHONE)) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // The number is appended to the tel: scheme unchanged.
            callIntent.setData(Uri.parse("tel:" + phNumber));
            // NEW_TASK lets the call screen start outside this transient activity's task.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(callIntent);
            // Close the system dialogs, to dismiss the notification windows
            ctx.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            // analytics
            VVMLog.d("VVM_Analytics", "MessageViewActivity.java: reportEvent Call from Actionable Notification");
            ExternalLogger.logEvent("Call from Actionable Notification");

            // The message notification is dismissed only after the call intent has been started.
            VVMNotification.actionDismissMessageNotification(this);
            finish();
        } else {
            permissionActivityHelper.onNonCriticalPermissionMissing(Manifest.permission.CALL_PHONE);
        }
    }

    private void onHandleIntentActionSMS(Context context, String number) {
        // Delegates composing the reply to VoicemailsUtility; the caller finishes the activity
        // afterwards.
        VoicemailsUtility.sendMessageBack(context, number);
        // Close the system dialogs, to dismiss the notification windows
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        VVMNotification.actionDismissMessageNotification(this);

        // analytics
        VVMLog.d("VVM_Analytics", "MessageViewActivity.java: reportEvent Message from Actionable Notification");
        ExternalLogger.logEvent("Message from Actionable Notification");
    }

    @SuppressLint("NewApi")
    private void onHandleIntentActionOnMessage(Context context, String action, Intent intent) {
        Intent callIntent = new Intent();
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Preferences pref = Preferences.getPreferences(context);
        Account account = Account.getDefaultAccount(context);
        // The message screen opens only for a default account that is a ready user and has already
        // seen the welcome message; any other state, including no account, goes to
        // WelcomeActivity.
        if (account != null && account.isReadyUser() && pref.isWelcomeMessageShown()) {
            callIntent.setClass(context, MessageViewActivity.class);
            callIntent.setAction(action);

            callIntent.putExtra("com.valsaro.vvm.intent.extra.FROM_NOTIF", true);
            callIntent.putExtra("com.valsaro.vvm.intent.extra.MESSAGE_ID",
                    intent.getLongExtra("com.valsaro.vvm.intent.extra.MESSAGE_ID", -1));
            callIntent.putExtra("com.valsaro.vvm.intent.extra.INBOX",
                    intent.getSerializableExtra("com.valsaro.vvm.intent.extra.INBOX"));
            if ("com.valsaro.vvm.intent.action.LISTEN".equals(action)) {
                // Only LISTEN asks the message screen to start playback; VIEW just opens it.
                callIntent.putExtra("com.valsaro.vvm.intent.extra.AUTO_PLAY", true);
            }

            // Building the parent stack means that pressing Back from MessageViewActivity returns
            // to its declared parent instead of exiting the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MessageViewActivity.class);
            stackBuilder.addNextIntent(callIntent);

            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

            try {
                resultPendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled pending intent is only logged, so the activity still closes without
                // opening the message.
                VVMLog.d("VVM", e.toString(), e);
            }

        } else {
            callIntent.setClass(context, WelcomeActivity.class);
            context.startActivity(callIntent);
        }
        // Close the system dialogs, to dismiss the notification windows
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        InstrumentationCallbacks.dispatchTouchEventCalled(this, event);
        // The touch event is reported and then handled normally; the super result is returned
        // unchanged.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        InstrumentationCallbacks.onConfigurationChangedCalled(this, configuration);
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onDestroy() {
        InstrumentationCallbacks.onDestroyCalled(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        InstrumentationCallbacks.onPauseCalled(this);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        InstrumentationCallbacks.onRestartCalled(this);
        super.onRestart();
    }

    @Override
    protected void onResume() {
        InstrumentationCallbacks.onResumeCalled(this);
        super.onResume();
    }

    @Override
    protected void onStart() {
        InstrumentationCallbacks.onStartCalled(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        InstrumentationCallbacks.onStopCalled(this);
        super.onStop();
    }
}

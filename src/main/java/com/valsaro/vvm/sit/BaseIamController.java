/*
 * Broadcasts IAM error and connection-problem intents through the application context, and
 * rewrites agent preferences before an agent call. Subclasses must call setContext first, because
 * every notify method and mockSesUrl dereference the context field, which stays null until then.
 * mockSesUrl logs the stored preferences and then overwrites three keys in them, so a later agent
 * connection reads the overridden values.
 */
package com.valsaro.vvm.sit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.valsaro.tmoid.agent.Configuration;
import com.valsaro.tmoid.helperlib.util.Log;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.config.ConfigProviderManager;

import java.util.Map;

/**
 * Base IAM controller
 */
public class BaseIamController {
    /**
     * Error callbacks shared by subclass listeners; PushTokenController's Listener extends this
     * with onSuccess.
     */
    public interface BaseListener {
        void onError(String message);
        void onConnectionError(String message);
    }

    public static final String TMOID_ERROR_ACTION = "com.valsaro.vvm.intent.TMOID_ERROR_ACTION";
    public static final String TMOID_ERROR_TYPE = "com.valsaro.vvm.intent.TMOID_ERROR_ACTION_KEY";
    public static final String TMOID_ERROR_RESPONSE_CODE = "com.valsaro.vvm.intent.TMOID_ERROR_RESPONSE_CODE";
    public static final String ACTION_IAM_CONNECTION_PROBLEMS = "com.valsaro.vvm.intent.action.IAM_CONNECTION_PROBLEMS";
    /**
     * Values sent under TMOID_ERROR_TYPE, so one receiver of TMOID_ERROR_ACTION can tell which
     * operation failed.
     */
    public static final int TYPE_SIT_ERROR = 10;
    public static final int TYPE_DEVICE_CONFIG_ERROR = 11;
    public static final int TYPE_MANAGE_PUSH_TOKEN_ERROR = 12;

    public static final String PRODUCTION_SES_URL = "https://ses.carrier.example/generic_devices";
    Context context;

    public void setContext(@NonNull Context context) {
        // Applications context will not leak contrary to Activity context.
        this.context = context.getApplicationContext();
    }

    public void notifySitError() {
        publishAction(TYPE_SIT_ERROR);
    }

    public void notifyDeviceConfigError() {
        publishAction(TYPE_DEVICE_CONFIG_ERROR);
    }

    public void notifyManagePushTokenError() {
        publishAction(TYPE_MANAGE_PUSH_TOKEN_ERROR);
    }

    /**
     * Uses an action separate from the error broadcasts, and carries the numeric response code
     * under TMOID_ERROR_RESPONSE_CODE.
     */
    public void notifyConnectionProblems(int responseCode) {
        Intent connectionProblemsIntent = new Intent(ACTION_IAM_CONNECTION_PROBLEMS);
        connectionProblemsIntent.putExtra(TMOID_ERROR_RESPONSE_CODE, responseCode);

        context.sendBroadcast(connectionProblemsIntent);
    }

    private void publishAction(int actionType) {
        Intent errorIntent = new Intent(BaseIamController.TMOID_ERROR_ACTION);
        errorIntent.putExtra(BaseIamController.TMOID_ERROR_TYPE, actionType);

        // Broadcast to all receivers
        context.sendBroadcast(errorIntent);
    }

    public void mockSesUrl() {
        // Logging setup is posted to the main looper, so it may run only after the preference dump
        // below has started.
        Handler logHandler = new Handler(context.getMainLooper());
        logHandler.post(() -> Log.init(context, Log.LoggingMode.PRINT_TO_LOG, "VVM_SIT"));
        SharedPreferences sesPrefs = context.getSharedPreferences(Configuration.PREFERENCES_FILE, Context.MODE_PRIVATE);
        dumpPrefs(sesPrefs);
        overrideProductionConfig(sesPrefs);
    }

    private void dumpPrefs(SharedPreferences sharedPrefs) {
        VVMLog.d("VVM_SIT_PREFS", "PREFS : " + sharedPrefs);
        VVMLog.d("VVM_SIT_PREFS", "PREFS count : " + sharedPrefs.getAll().size());
        for (Map.Entry<String, ?> entry : sharedPrefs.getAll().entrySet()) {
            VVMLog.d("VVM_SIT_PREFS", entry.getKey() + " = " + entry.getValue());
        }
    }

    /**
     * Writes the URL returned by the config provider (which is given the production constant),
     * plus fixed redirect and agent values. commit writes synchronously, so the values are stored
     * before mockSesUrl returns.
     */
    private void overrideProductionConfig(SharedPreferences sharedPrefs) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        String sesUrl = ConfigProviderManager.getInstance().getSESUrl(PRODUCTION_SES_URL);
        editor.putString("ses.url", sesUrl);
        editor.putString("redirect.uri", "https://localhost");
        editor.putString("device.agent", "IAM_Device_Agent/3.0.7");
        editor.commit();
    }
}

/*
 * Base class whose protected hooks turn account, trial, subscription and provisioning outcomes
 * into in-process broadcasts. Each hook builds an Intent for one action constant, adds any result
 * flag and message under the extra keys, and sends it with LocalBroadcastManager on the stored
 * application context, so only this app's receivers see it. The activation, deactivation,
 * add-VVM-SOC, enablement and new-account-status hooks also pass the outcome to MailService after
 * the local broadcast. isActivated and the new-trial hook read or change account data through
 * Preferences. Receivers must use these exact action strings and read extras with these exact key
 * constants.
 */
package com.valsaro.vvm.application;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valsaro.vvm.application.service.MailService;

/**
 * abstract base for account status events, the different "onXXX" methods send the
 * matching local broadcasts
 *
 */
public abstract class AccountStatus {
    // broadcast actions
    public static final String ACTION_PACKAGENAMES_INCOMPATIBLE = "com.valsaro.vvm.intent.action.ACTION_PACKAGENAMES_INCOMPATIBLE";
    /**
     * Each action is sent by one hook only, with the two-argument overload doing the work where
     * there are two. A receiver filtering on one string therefore gets exactly that hook's
     * broadcasts.
     */
    public static final String ACTION_ACCOUNT_STATUS_NEW         = "com.valsaro.vvm.intent.action.ACCOUNT_STATUS_NEW";
    public static final String ACTION_ACTIVATION_STATUS_UPDATED  = "com.valsaro.vvm.intent.action.ACTIVATION_STATUS_UPDATED";
    public static final String ACTION_DEACTIVATION_STATUS_UPDATED= "com.valsaro.vvm.intent.action.DEACTIVATION_STATUS_UPDATED";
    public static final String ACTION_ENABLEMENT_STATUS_UPDATED  = "com.valsaro.vvm.intent.action.ENABLEMENT_STATUS_UPDATED";
    public static final String ACTION_NEW_TRIAL_STARTED          = "com.valsaro.vvm.intent.action.NEW_TRIAL_STARTED";
    public static final String ACTION_USER_STATUS_CHANGED        = "com.valsaro.vvm.intent.action.USER_STATUS_CHANGED";
    public static final String ACTION_USER_SUBSCRIPTION_CHANGED  = "com.valsaro.vvm.intent.action.USER_SUBSCRIPTION_CHANGED";
    public static final String ACTION_TRIAL_DAYS_LEFT_CHANGED    = "com.valsaro.vvm.intent.action.TRIAL_DAYS_LEFT_CHANGED";
    public static final String ACTION_SUBSCRIBE_USER_COMPLETED   = "com.valsaro.vvm.intent.action.SUBSCRIBE_USER_COMPLETED";
    public static final String ACTION_UNSUBSCRIBE_USER_COMPLETED = "com.valsaro.vvm.intent.action.UNSUBSCRIBE_USER_COMPLETED";
    public static final String ACTION_VM2E_STATUS_UPDATED        = "com.valsaro.vvm.intent.action.VM2E_STATUS_UPDATED";
    public static final String ACTION_PUT_VM2E_STATUS_COMPLETED  = "com.valsaro.vvm.intent.action.PUT_VM2E_STATUS_COMPLETED";

    /**
     * This result also goes to MailService together with its message, unlike the subscribe and
     * unsubscribe results.
     */
    public static final String ACTION_ADD_VVM_SOC_COMPLETED      = "com.valsaro.vvm.intent.action.ADD_VVM_SOC_COMPLETED";

    // broadcast extra names
    public static final String EXTRA_ENABLEMENT_STATUS           = "com.valsaro.vvm.intent.extra.ENABLEMENT_STATUS";
    /**
     * The trial-days extra holds an int; all other extras hold either a boolean result or the
     * String message paired with it.
     */
    public static final String EXTRA_TRIAL_DAYS_LEFT             = "com.valsaro.vvm.intent.extra.TRIAL_DAYS_LEFT";
    public static final String EXTRA_ADD_VVM_SOC_STATUS          = "com.valsaro.vvm.intent.extra.ADD_VVM_SOC_STATUS";
    public static final String EXTRA_ADD_VVM_SOC_STATUS_MSG      = "com.valsaro.vvm.intent.extra.ADD_VVM_SOC_STATUS_MSG";
    public static final String EXTRA_ACTIVATION_STATUS           = "com.valsaro.vvm.intent.extra.ACTIVATION_STATUS";
    public static final String EXTRA_ACTIVATION_STATUS_MSG       = "com.valsaro.vvm.intent.extra.ACTIVATION_STATUS_MSG";
    public static final String EXTRA_DEACTIVATION_STATUS         = "com.valsaro.vvm.intent.extra.DEACTIVATION_STATUS";
    public static final String EXTRA_DEACTIVATION_STATUS_MSG     = "com.valsaro.vvm.intent.extra.DEACTIVATION_STATUS_MSG";
    /**
     * The subscribe and unsubscribe completion broadcasts share this key and its message key, so
     * only the Intent action tells the two results apart.
     */
    public static final String EXTRA_SUBSCRIPTION_STATUS         = "com.valsaro.vvm.intent.extra.SUBSCRIPTION_STATUS";
    public static final String EXTRA_SUBSCRIPTION_STATUS_MSG     = "com.valsaro.vvm.intent.extra.SUBSCRIPTION_STATUS_MSG";
    /**
     * Only onPutVM2EmailStatusCompleted sets these two keys; the VM2E status-updated broadcast
     * carries no extras.
     */
    public static final String EXTRA_VM2E_STATUS                 = "com.valsaro.vvm.intent.extra.VM2E_STATUS";
    public static final String EXTRA_VM2E_MSG                    = "com.valsaro.vvm.intent.extra.VM2E_MSG";

    // app Context
    protected Context mAppContext;

    /**
     * The application context is stored instead of the caller's, so a subclass built from an
     * Activity does not keep that Activity alive. Every broadcast and Preferences lookup in this
     * class uses it.
     */
    protected AccountStatus(Context appContext) {
        mAppContext = appContext.getApplicationContext();
    }

    /**
     * Reads only the first stored account. The result is true when its provision status is N or R,
     * and false for any other status or when the account array is null or empty. For example, a
     * first account with status R gives true, and an empty array gives false.
     */
    protected boolean isActivated() {
        boolean acActivated = false;
        Account[] accounts = Preferences.getPreferences(mAppContext).getAccounts();
        if (accounts != null && accounts.length > 0) {
            Account.ProvisionStatus status = accounts[0].getProvisionStatus();
            acActivated = ((status == Account.ProvisionStatus.N) || (status == Account.ProvisionStatus.R));
        }
        return acActivated;
    }

    /**
     * The flag is stored under EXTRA_ENABLEMENT_STATUS, the same key the enablement broadcast
     * uses, so receivers must read it with that key. Nothing is passed to MailService here.
     */
    protected void onPackageNameIncopatible(boolean isCompatible) {

        Intent intent = new Intent(ACTION_PACKAGENAMES_INCOMPATIBLE);
        intent.putExtra(EXTRA_ENABLEMENT_STATUS, isCompatible);

        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

    }

    /**
     * This overload sends a null message extra.
     */
    protected void onAccountActivationStatusUpdated(boolean isCompleted){
        onAccountActivationStatusUpdated(isCompleted,null);
    }

    protected void onAccountActivationStatusUpdated(boolean isCompleted, String message ) {
        Intent intent = new Intent(ACTION_ACTIVATION_STATUS_UPDATED);
        intent.putExtra(EXTRA_ACTIVATION_STATUS,isCompleted);
        intent.putExtra(EXTRA_ACTIVATION_STATUS_MSG,message);

        // The local broadcast is sent first. MailService then gets only the boolean, so the
        // message reaches local receivers alone.
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
        MailService.broadcastActivationStatus(mAppContext, isCompleted);
    }

    /**
     * Behaves like the activation overload: the message extra is null.
     */
    protected void onAccountDeactivationStatusUpdated(boolean isCompleted){
        onAccountDeactivationStatusUpdated(isCompleted,null);
    }

    protected void onAccountDeactivationStatusUpdated(boolean isCompleted, String message ) {
        Intent intent = new Intent(ACTION_DEACTIVATION_STATUS_UPDATED);
        intent.putExtra(EXTRA_DEACTIVATION_STATUS, isCompleted);
        intent.putExtra(EXTRA_DEACTIVATION_STATUS_MSG,message);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

        MailService.broadcastDeactivationStatus(mAppContext, isCompleted);
    }

    protected void onNewTrialStarted(){
        VVMLog.d(TAG, "onNewTrialStarted");
        // The flag is cleared before the broadcast is sent, so a receiver that reads Preferences
        // in response already sees false.
        Preferences.getPreferences(mAppContext).setIsFirstTranscriptReceived(false);
        Intent intent = new Intent(ACTION_NEW_TRIAL_STARTED);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    /**
     * Carries only the action, as does onUserSubscriptionChanged below.
     */
    protected void onUserStatusChanged(){
        Intent intent = new Intent(ACTION_USER_STATUS_CHANGED);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    protected void onUserSubscriptionChanged(){
        Intent intent = new Intent(ACTION_USER_SUBSCRIPTION_CHANGED);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    /**
     * The count is sent unchanged as an int. There is no range check, so zero or negative values
     * pass through as given.
     */
    protected void onTrialDaysLeftChanged(int trialDaysLeft){
        Intent intent = new Intent(ACTION_TRIAL_DAYS_LEFT_CHANGED);
        intent.putExtra(EXTRA_TRIAL_DAYS_LEFT,trialDaysLeft);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    protected void onAddVvmSocCompleted(boolean status, String msg){

        Intent intent = new Intent(ACTION_ADD_VVM_SOC_COMPLETED);
        intent.putExtra(EXTRA_ADD_VVM_SOC_STATUS,status);
        intent.putExtra(EXTRA_ADD_VVM_SOC_STATUS_MSG,msg);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

        // Both the status and the message go to MailService as well.
        MailService.broadcastProvisioiningStatus(mAppContext, status, msg);
    }

    protected void onSubscribeUserCompleted(boolean status, String msg){
        Intent intent = new Intent(ACTION_SUBSCRIBE_USER_COMPLETED);
        intent.putExtra(EXTRA_SUBSCRIPTION_STATUS,status);
        intent.putExtra(EXTRA_SUBSCRIPTION_STATUS_MSG,msg);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    protected void onUnsubscribeUserCompleted(boolean status, String msg){
        Intent intent = new Intent(ACTION_UNSUBSCRIBE_USER_COMPLETED);
        intent.putExtra(EXTRA_SUBSCRIPTION_STATUS,status);
        intent.putExtra(EXTRA_SUBSCRIPTION_STATUS_MSG,msg);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    /**
     * The local broadcast is always sent. When enabled, the greeting length and the TUI password
     * maximum and minimum lengths of the stored account go to MailService, but only if exactly one
     * account exists; with zero or several accounts nothing is passed on. When disabled,
     * MailService gets zeros for all three lengths.
     */
    protected void onAccountEnablementStatusUpdated(boolean enablementStatus){
        Intent intent = new Intent(ACTION_ENABLEMENT_STATUS_UPDATED);
        intent.putExtra(EXTRA_ENABLEMENT_STATUS,enablementStatus);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);

        if (enablementStatus) {
            Account[] newAccounts = Preferences.getPreferences(mAppContext).getAccounts();
            if (newAccounts.length == 1) {
                MailService.broadcastAccountStatus(mAppContext,
                        newAccounts[0].getGreetingLen(),
                        newAccounts[0].getTUIPassMaxLen(),
                        newAccounts[0].getTUIPassMinLen(),
                        enablementStatus);
            }
        } else {
            MailService.broadcastAccountStatus(mAppContext, 0, 0, 0, enablementStatus);
        }
    }

    protected void onAccountStatusNew(){
        Intent intent = new Intent(ACTION_ACCOUNT_STATUS_NEW );
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
        // After the local broadcast, MailService is told the NUT status is false.
        MailService.broadcastNutStatus(mAppContext, false);
    }

    protected void onVM2EmailStatusUpdated(){
        Intent intent = new Intent(ACTION_VM2E_STATUS_UPDATED );
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    /**
     * This is the only broadcast that fills the VM2E status and message extras.
     */
    protected void onPutVM2EmailStatusCompleted(boolean status, String msg){
        Intent intent = new Intent(ACTION_PUT_VM2E_STATUS_COMPLETED);
        intent.putExtra(EXTRA_VM2E_STATUS,status);
        intent.putExtra(EXTRA_VM2E_MSG,msg);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    /**
     * This is the log tag used by onNewTrialStarted. Java allows a static field to be declared
     * after the methods that use it.
     */
    private static final String TAG = "VVM";
}

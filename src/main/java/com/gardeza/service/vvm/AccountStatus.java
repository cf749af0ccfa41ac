/*
 * An abstract base class that lets subclasses read the first or default account from Preferences
 * and announce account events to listeners. Each on* helper builds an Intent with a fixed action
 * and, where it has them, status and message extras. It sends that Intent through
 * LocalBroadcastManager, so only receivers in this process get it. Several helpers then pass the
 * same status to a MailService broadcast method, always after the local broadcast. Every helper
 * uses the application context stored by the protected constructor, so a subclass instance always
 * has it before any helper can run.
 */
package com.gardeza.service.vvm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.gardeza.service.vvm.service.MailService;

public abstract class AccountStatus {
    
    /**
     * Only the first entry of getAccounts() is checked. The result is true only when that
     * account's provision status is N or R, and false for a null or empty array.
     */
    protected boolean isActivated() {
        boolean activated = false;
        
        Preferences prefs = Preferences.getPreferences(mAppContext);
        Account[] accounts = prefs.getAccounts();
        if (accounts != null && accounts.length > 0) {
            Account.ProvisionStatus ps = accounts[0].getProvisionStatus();
            if (ps == Account.ProvisionStatus.N || ps == Account.ProvisionStatus.R) {
                activated = true;
            }
        }

        return activated;
    }

    /**
     * True whenever getDefaultAccount() returns a non-null account, whatever state that account is
     * in.
     */
    protected boolean isDefaultAccountCreated() {
        boolean created = false;
        Preferences prefs = Preferences.getPreferences(mAppContext);
        Account account = prefs.getDefaultAccount();
        if (account != null) {
            created = true;
        }
        return created;
    }
    
    /**
     * Delegates with a null message, so receivers still find the message extra key, but its value
     * is null.
     */
    protected void onAccountActivationStatusUpdated(boolean status) {
        onAccountActivationStatusUpdated(status, null);
    }
    
    /**
     * The Intent gets the status and the optional message, while MailService gets only the status.
     */
    protected void onAccountActivationStatusUpdated(boolean status, String error_msg) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.ACTIVATION_STATUS_UPDATED");
        intent.putExtra("com.valsaro.vvm.intent.extra.ACTIVATION_STATUS", status);
        intent.putExtra("com.valsaro.vvm.intent.extra.ACTIVATION_STATUS_MSG", error_msg);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
        MailService.broadcastActivationStatus(mAppContext, status);        
    }
    
    protected void onAccountDeactivationStatusUpdated(boolean status) {
        onAccountDeactivationStatusUpdated(status, null);
    }
    
    /**
     * Mirrors the activation helper with the deactivation action and extra keys.
     */
    protected void onAccountDeactivationStatusUpdated(boolean status, String error_msg) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.DEACTIVATION_STATUS_UPDATED");
        intent.putExtra("com.valsaro.vvm.intent.extra.DEACTIVATION_STATUS", status);
        intent.putExtra("com.valsaro.vvm.intent.extra.DEACTIVATION_STATUS_MSG", error_msg);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
        MailService.broadcastDeactivationStatus(mAppContext, status);        
    }
    
    protected void onNewTrialStarted() {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.NEW_TRIAL_STARTED");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }
    
    protected void onUserStatusChanged() {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.USER_STATUS_CHANGED");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }
    
    protected void onUserSubscriptionChanged() {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.USER_SUBSCRIPTION_CHANGED");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }
    
    /**
     * The day count goes into the extra unchanged, with no range check, so zero or negative values
     * reach receivers as given.
     */
    protected void onTrialDaysLeftChanged(int days) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.TRIAL_DAYS_LEFT_CHANGED");
        intent.putExtra("com.valsaro.vvm.intent.extra.TRIAL_DAYS_LEFT", days);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }
    
    /**
     * Unlike the subscribe helpers, this also passes the error message on to MailService.
     */
    protected void onAddVvmSocCompleted(boolean status, String error_msg) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.ADD_VVM_SOC_COMPLETED");
        intent.putExtra("com.valsaro.vvm.intent.extra.ADD_VVM_SOC_STATUS", status);
        intent.putExtra("com.valsaro.vvm.intent.extra.ADD_VVM_SOC_STATUS_MSG", error_msg);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
        MailService.broadcastProvisioiningStatus(mAppContext, status, error_msg);
    }
    
    /**
     * Subscribe and unsubscribe completions share the same extra keys, so receivers can tell them
     * apart only by the Intent action.
     */
    protected void onSubscribeUserCompleted(boolean status, String error_msg) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.SUBSCRIBE_USER_COMPLETED");
        intent.putExtra("com.valsaro.vvm.intent.extra.SUBSCRIPTION_STATUS", status);
        intent.putExtra("com.valsaro.vvm.intent.extra.SUBSCRIPTION_STATUS_MSG", error_msg);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }
    
    protected void onUnsubscribeUserCompleted(boolean status, String error_msg) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.UNSUBSCRIBE_USER_COMPLETED");
        intent.putExtra("com.valsaro.vvm.intent.extra.SUBSCRIPTION_STATUS", status);
        intent.putExtra("com.valsaro.vvm.intent.extra.SUBSCRIPTION_STATUS_MSG", error_msg);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }
    
    /**
     * When enabled, MailService receives the greeting length and the TUI password max and min
     * lengths, but only if exactly one account exists. With several accounts nothing is forwarded
     * to MailService. When disabled, it receives zeros for all three lengths.
     */
    protected void onAccountEnablementStatusUpdated(boolean status) {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.ENABLEMENT_STATUS_UPDATED");
        intent.putExtra("com.valsaro.vvm.intent.extra.ENABLEMENT_STATUS", status);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
        if (status) {
            Preferences prefs = Preferences.getPreferences(mAppContext);
            Account[] accounts = prefs.getAccounts();
            if (accounts.length == 1) {
                MailService.broadcastAccountStatus(mAppContext, accounts[0].getGreetingLen(),
                        accounts[0].getTUIPassMaxLen(), accounts[0].getTUIPassMinLen(), true);
            }
        } else {
            MailService.broadcastAccountStatus(mAppContext, 0, 0, 0, status); 
        }
    }
    
    /**
     * Sends the local broadcast and then reports false to MailService.broadcastNutStatus.
     */
    protected void onAccountStatusNew() {
        Intent intent = new Intent("com.valsaro.vvm.intent.action.ACCOUNT_STATUS_NEW");
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
        MailService.broadcastNutStatus(mAppContext, false);
    }
    
    /**
     * getApplicationContext() gives the process-wide context, so an Activity or other short-lived
     * context passed in is not kept.
     */
    protected AccountStatus(Context appContext) {
        mAppContext = appContext.getApplicationContext();
    }
    
    protected Context mAppContext = null;
}

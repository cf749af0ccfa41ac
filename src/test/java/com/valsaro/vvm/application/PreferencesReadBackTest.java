package com.valsaro.vvm.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valsaro.vvm.application.nms.NMSAccountManager;
import com.valsaro.vvm.application.nms.NMSController;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackAccountManager;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackMessagingController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Values written through Preferences, read back by the code that reads them, in the app's own
 * Application (each test class runs in a JVM of its own, so the app's singletons start fresh).
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesReadBackTest {

    @Test
    public void theMvvmFlagsPickTheControllerAndTheAccountManager() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof VVM);
        Preferences preferences = Preferences.getPreferences(app);

        assertTrue(MessagingController.getInstance(app) instanceof NMSController);
        assertTrue(AccountManager.getInstance(app) instanceof NMSAccountManager);
        assertFalse(MessagingController.isNMSEnabled(app));

        // the fallback setting counts only once MVVM is ready
        preferences.setIsVMASFallbackFlowEnabled(true);
        assertTrue(MessagingController.getInstance(app) instanceof NMSController);

        preferences.setIsMVVMReady(true);
        assertTrue(MessagingController.isNMSEnabled(app));
        assertTrue(MessagingController.getInstance(app) instanceof VMASFallbackMessagingController);
        assertTrue(AccountManager.getInstance(app) instanceof VMASFallbackAccountManager);
    }

    @Test
    public void anAccountSavedThroughPreferencesIsTheDefaultAccountTheAppReads() {
        Context app = RuntimeEnvironment.getApplication();
        Preferences preferences = Preferences.getPreferences(app);
        assertEquals(0, preferences.getAccounts().length);
        assertFalse(preferences.isVVMEnabled());

        Account account = new Account();
        account.setUuid("14255550100@vvm.carrier.example");
        account.setStoreUri("imap+ssl+://14255550100%40vvm.carrier.example:pw@vvm.carrier.example:993");
        account.setProvisionStatus(Account.ProvisionStatus.R);
        account.setActivated(true);
        account.save(preferences);

        Account[] accounts = preferences.getAccounts();
        assertEquals(1, accounts.length);
        assertEquals(account.getStoreUri(), accounts[0].getStoreUri());
        assertEquals(Account.ProvisionStatus.R, accounts[0].getProvisionStatus());
        assertEquals(account.getUuid(), Account.getDefaultAccount(app).getUuid());
        assertTrue(preferences.isVVMEnabled());
        assertTrue(preferences.isVVMActive());

        account.delete(preferences);
        preferences.restore();
        assertEquals(0, preferences.getAccounts().length);
        assertFalse(preferences.isVVMEnabled());
    }
}

/*
 * Checks that activating a line through NmsStandIns leaves the app MVVM ready, with the server's
 * MSISDN saved and an activated default account. Each test gets a fresh world in setUp and stops
 * it in tearDown, so no server, store or preference state carries over between runs.
 */
package com.valsaro.vvm.application.nms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.service.QueuedWork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWork.class)
public class NmsActivationTest {

    private NmsStandIns world;

    @Before
    public void setUp() throws Exception {
        world = new NmsStandIns();
    }

    @After
    public void tearDown() {
        world.stop();
    }

    /** SIT token from the SES -> NMS service profile -> MVVM ready and an activated account. */
    @Test
    public void migratedLineActivatesOnMvvm() {
        // Everything asserted below is read back from the application's own preferences and
        // accounts after this single call.
        world.activate();

        Preferences preferences = Preferences.getPreferences(world.app);
        assertEquals(NmsStandIns.MSISDN, preferences.getSavedMsisdnFromServer());
        assertTrue(preferences.isMVVMReady());
        Account account = Account.getDefaultAccount(world.app);
        assertNotNull(account);
        assertTrue(Account.isAccountExistsAndActivated(account));
    }
}

package com.valsaro.vvm.application.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.StoredVoicemails;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private static final String VM = "content://com.gardeza.service.vvm.voicemailprovider/";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @After
    public void tearDown() {
        ShadowBinder.reset();
    }

    @Test
    public void explore() throws Exception {
        Account account = StoredVoicemails.activatedAccount(context);
        StoredVoicemails.deposit(context, account, "INBOX", "+15551230001", "Voice message", false);
        Cursor c = resolver.query(Uri.parse(VM + "Inbox"), null, null, null, null);
        System.out.println("EXPLORE cursor " + c);
        if (c != null) {
            System.out.println("EXPLORE count " + c.getCount() + " cols " + java.util.Arrays.toString(c.getColumnNames()));
            while (c.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                System.out.println("EXPLORE row " + sb);
            }
        }
        ShadowBinder.setCallingUid(Process.myUid() + 7);
        try {
            Cursor d = resolver.query(Uri.parse(VM + "Inbox"), null, null, null, null);
            System.out.println("EXPLORE other uid got " + d);
        } catch (SecurityException e) {
            System.out.println("EXPLORE other uid refused " + e);
        }
    }
}

/*
 * Tests LocalStore persistence in the app's database. A MIME voicemail appended to INBOX is looked
 * up again and must keep its flags, Message-ID, text and AMR attachment. A pending command must
 * still be there after both the cached Store instance and the database connection are dropped.
 * JUnit creates a new test object per method, so the fields give each test its own activated
 * account on the current application.
 */
package com.valsaro.vvm.application.mail.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.DbSingleton;
import com.valsaro.vvm.application.StoredVoicemails;
import com.valsaro.vvm.application.mail.FetchProfile;
import com.valsaro.vvm.application.mail.Flag;
import com.valsaro.vvm.application.mail.Folder.OpenMode;
import com.valsaro.vvm.application.mail.Message;
import com.valsaro.vvm.application.mail.Part;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.internet.MimeMessage;
import com.valsaro.vvm.application.mail.internet.MimeUtility;
import com.valsaro.vvm.application.mail.store.LocalStore.LocalFolder;
import com.valsaro.vvm.application.mail.store.LocalStore.LocalMessage;
import com.valsaro.vvm.application.mail.store.LocalStore.PendingCommand;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** The local message store, as the app's own Application runs it. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Initialized per test method, as the context is, through StoredVoicemails.activatedAccount.
     */
    private final Account account = StoredVoicemails.activatedAccount(context);

    @Test
    public void appendedVoicemailIsReadBackWithItsFlagsAndAttachment() throws Exception {
        // A multipart/mixed message with boundary B: a text/plain part and a base64 audio/amr
        // attachment, with CRLF line ends throughout. The MIME encoder also wraps the base64 with
        // CRLF.
        String mime = "From: +15551230001@vvm.example\r\nSubject: Voice message\r\nMessage-ID: <v1@vm>\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"B\"\r\n\r\n--B\r\n"
                + "Content-Type: text/plain\r\n\r\nCall me back\r\n--B\r\n"
                + "Content-Type: audio/amr; name=\"v.amr\"\r\nContent-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=\"v.amr\"\r\n\r\n"
                + Base64.getMimeEncoder().encodeToString(StoredVoicemails.amr()) + "\r\n--B--\r\n";
        MimeMessage remote = new MimeMessage(new ByteArrayInputStream(mime.getBytes(StandardCharsets.UTF_8)));
        // Uid 17 is the key that getMessage uses below. SEEN is set before the append, so the test
        // checks that flags are carried into the store.
        remote.setUid("17");
        remote.setFlag(Flag.SEEN, true);
        LocalFolder inbox = StoredVoicemails.store(context, account).getFolder("INBOX");
        inbox.open(OpenMode.READ_WRITE, null);
        inbox.appendMessages(new Message[]{remote});
        // X_DOWNLOADED_FULL is set on the stored copy after the append, unlike SEEN.
        inbox.getMessage("17").setFlag(Flag.X_DOWNLOADED_FULL, true);

        // The message is looked up again by uid through a store obtained anew, instead of reusing
        // the object that was appended.
        LocalMessage stored = StoredVoicemails.store(context, account).getFolder("INBOX").getMessage("17");
        assertTrue(stored.isSet(Flag.SEEN));
        assertTrue(stored.isSet(Flag.X_DOWNLOADED_FULL));
        assertFalse(stored.isSet(Flag.DELETED));
        assertEquals("<v1@vm>", stored.getMessageId());
        assertEquals("Call me back", stored.getTextContent());
        assertTrue(stored.hasAudio());
        // The body is fetched before collectParts walks the message for viewable and attachment
        // parts.
        FetchProfile body = new FetchProfile();
        body.add(FetchProfile.Item.BODY);
        inbox.fetch(new Message[]{stored}, body, null);
        ArrayList<Part> viewables = new ArrayList<>();
        ArrayList<Part> attachments = new ArrayList<>();
        MimeUtility.collectParts(stored, viewables, attachments);
        assertEquals("audio/amr", attachments.get(0).getMimeType());
        try (InputStream audio = attachments.get(0).getBody().getInputStream()) {
            // Compares the decoded attachment stream with the original bytes, so the base64 round
            // trip must be exact.
            assertArrayEquals(StoredVoicemails.amr(), IOUtils.toByteArray(audio));
        }
    }

    @Test
    public void pendingCommandSurvivesANewStoreInstance() throws Exception {
        PendingCommand trash = new PendingCommand();
        trash.command = "com.valsaro.vvm.MessagingController.trash";
        // The null among the arguments lets the later assertArrayEquals check that nulls keep
        // their place after storage.
        trash.arguments = new String[]{"Greetings", "Local-1", null, "login"};
        LocalStore first = StoredVoicemails.store(context, account);
        first.addPendingCommand(trash);

        // as after a restart of the process: no cached store, no open connection
        Store.removeInstance(account.getLocalStoreUri());
        DbSingleton.close();
        // With no cached store and a closed connection, this store can only read the command back
        // from the database.
        LocalStore second = StoredVoicemails.store(context, account);
        assertNotSame(first, second);
        List<PendingCommand> queued = second.getPendingCommands();
        assertEquals(1, queued.size());
        assertEquals(trash.command, queued.get(0).command);
        assertArrayEquals(trash.arguments, queued.get(0).arguments);

        // Removing a command must also persist: a store obtained after dropping the cached one
        // again finds none.
        second.removePendingCommand(queued.get(0));
        Store.removeInstance(account.getLocalStoreUri());
        assertTrue(StoredVoicemails.store(context, account).getPendingCommands().isEmpty());
    }
}

/*
 * Builds test fixtures through the app's own persistence code. activatedAccount saves an account
 * to Preferences and returns the default account read back. store opens the LocalStore named by
 * that account's local store URI. deposit composes a multipart MIME voicemail around generated AMR
 * audio and appends it to a folder of that store. An account with a local store URI must exist
 * before store or deposit is called, because both read the URI from it.
 */
package com.valsaro.vvm.application;

import android.content.Context;

import com.valsaro.vvm.application.mail.Flag;
import com.valsaro.vvm.application.mail.Folder.OpenMode;
import com.valsaro.vvm.application.mail.Message;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.internet.MimeMessage;
import com.valsaro.vvm.application.mail.store.LocalStore;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/** Test data written the way the app writes it: an activated account and voicemails stored by a sync. */
public final class StoredVoicemails {

    /** AMR-NB audio: the magic line and 250 silent 20 ms frames (5 s). */
    public static byte[] amr() {
        // The size is 6 header bytes plus 250 frames of 13 bytes each, so 6 + 3250 = 3256 bytes;
        // every byte not written below stays 0.
        byte[] audio = new byte[6 + 250 * 13];
        // Copies the six ASCII bytes of the magic line, newline included, to the start of the
        // array.
        System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, audio, 0, 6);
        // Steps one 13-byte frame at a time from offset 6, so i takes 6, 19, 32 and so on up to
        // 3243, and only the first byte of each frame is set.
        for (int i = 6; i < audio.length; i += 13) {
            audio[i] = 0x04;
        }
        return audio;
    }

    /** The account the activation saves (NMSAccountManager.updateAccount), with a voicemail PIN. */
    public static Account activatedAccount(Context context) {
        Account account = new Account();
        account.setUuid(UUID.randomUUID().toString());
        // The URI embeds the absolute database path named after the account UUID, so each call
        // gets its own database file.
        account.setLocalStoreUri("local://localhost" + context.getDatabasePath(account.getUuid() + ".db"));
        account.setProvisionStatus(Account.ProvisionStatus.R);
        account.setDeletePolicy(Account.DELETE_POLICY_ON_DELETE);
        account.setTUIPass("4321");
        account.setActivated(true);
        // The account is saved before the default account is read, so the returned object reflects
        // what Preferences persisted.
        account.save(Preferences.getPreferences(context));
        return Account.getDefaultAccount(context);
    }

    public static LocalStore store(Context context, Account account) throws Exception {
        return (LocalStore) Store.getInstance(account.getLocalStoreUri(), context, null);
    }

    /**
     * A carrier voicemail (MIME as the voicemail server sends it) stored in a local folder the way
     * the sync does: appended, then flagged fully downloaded once it holds audio.
     */
    public static LocalStore.LocalMessage deposit(Context context, Account account, String folder, String from,
                                                  String subject, boolean seen) throws Exception {
        // Delegates with a null transcription, so the message holds only the audio part.
        return deposit(context, account, folder, from, subject, seen, null);
    }

    /** As above, with a transcription (when not null) as a text/plain attachment, as the NMS sync stores it. */
    public static LocalStore.LocalMessage deposit(Context context, Account account, String folder, String from,
                                                  String subject, boolean seen, String transcription) throws Exception {
        // A fresh random boundary is made on every call, so it cannot repeat between deposits.
        String boundary = "b-" + UUID.randomUUID();
        // Headers end in CRLF, and Content-Duration 5 matches the five seconds of audio. When a
        // transcription is given, its part goes between the audio part and the closing boundary,
        // and only that final boundary gets the trailing dashes.
        String mime = "From: " + from + "\r\nTo: 15550000000\r\nDate: Tue, 2 Jan 2024 09:30:00 +0000\r\n"
                + "Subject: " + subject + "\r\nContent-Duration: 5\r\nMessage-ID: <" + UUID.randomUUID() + "@vm>\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n\r\n--" + boundary + "\r\n"
                + "Content-Type: audio/amr; name=\"voicemail.amr\"\r\nContent-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=\"voicemail.amr\"\r\n\r\n"
                + Base64.getMimeEncoder().encodeToString(amr()) + "\r\n--" + boundary
                + (transcription == null ? "" : "\r\nContent-Type: text/plain\r\nContent-Disposition: attachment\r\n\r\n"
                        + transcription + "\r\n--" + boundary) + "--\r\n";
        // Parses the composed text with the app's MimeMessage parser, so the stored message has
        // the structure a downloaded one would have.
        MimeMessage message = new MimeMessage(new ByteArrayInputStream(mime.getBytes(StandardCharsets.UTF_8)));
        // A random UID keys the message, so getMessage below can find it again in the folder.
        message.setUid(UUID.randomUUID().toString());
        LocalStore.LocalFolder localFolder = store(context, account).getFolder(folder);
        // The folder is opened read-write before appending to it.
        localFolder.open(OpenMode.READ_WRITE, null);
        localFolder.appendMessages(new Message[]{message});
        // Reloads the appended copy from the folder, so the flags below are set on the stored
        // message rather than on the parsed one.
        LocalStore.LocalMessage stored = localFolder.getMessage(message.getUid());
        // Marks every deposit as fully downloaded, since it holds audio. SEEN is set only on
        // request, so a deposit is unseen by default.
        stored.setFlag(Flag.X_DOWNLOADED_FULL, true);
        if (seen) {
            stored.setFlag(Flag.SEEN, true);
        }
        return stored;
    }

    private StoredVoicemails() {
    }
}

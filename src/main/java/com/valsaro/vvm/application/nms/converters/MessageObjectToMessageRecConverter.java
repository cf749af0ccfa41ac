/*
 * Turns a message object fetched from the NMS server into a local MessageRec. The server resource
 * URL becomes the uid, and the server flags become the record's flag fields. The parent folder URL
 * is mapped to a local folder id found in the account's database. Date, subject, recipients,
 * sender, duration and transcription state come from the message's attributes. Date parse failures
 * surface as MessagingException.
 */
package com.valsaro.vvm.application.nms.converters;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.DbSingleton;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.mail.Flag;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.nms.NMSUtils;
import com.valsaro.vvm.dao.DaoLoggingAdapter;
import com.valsaro.vvm.model.MessageRec;
import com.valsaro.vvm.nms.model.json.AttributeNames;
import com.valsaro.vvm.nms.model.json.MessageObject;

import java.net.URI;
import java.net.URISyntaxException;

public class MessageObjectToMessageRecConverter {

    public MessageRec convert(Account account, MessageObject messageObject) throws MessagingException {
        MessageRec messageRec = new MessageRec();

        messageRec.setUid(messageObject.resourceURL);
        messageRec.setMessageId(messageObject.correlationId);

        messageRec.setFlagGreetingOn(messageObject.hasFlag(Flag.CNS_GREETING_ON));
        messageRec.setFlagDeleted(messageObject.hasFlag(Flag.DELETED));
        messageRec.setFlagSeen(messageObject.hasFlag(Flag.SEEN));
        // X_DESTROYED on the server becomes deletePending 1; without it the value is 0.
        messageRec.setDeletePending(messageObject.hasFlag(Flag.X_DESTROYED) ? 1 : 0);

        // Gives -1 when the folder URL matches no known folder or the account's database can't be
        // opened.
        messageRec.setFolderId(getFolderId(account, messageObject.parentFolder));

        // Records built here are always marked fully downloaded.
        messageRec.setFlagDownloadedFull(true);

        messageRec.setDate(NMSUtils.stringToDate(getSingleAttribute(messageObject, AttributeNames.DATE)));

        messageRec.setSubject(getSubject(messageObject));

        // Every TO value is kept, joined with commas, for example ["a","b"] becomes "a,b".
        String to = TextUtils.join(",", messageObject.getAttribute(AttributeNames.TO));
        messageRec.setRecipient(to);

        String from = getSingleAttribute(messageObject, AttributeNames.FROM);
        from = NMSUtils.getSenderPhoneNumber(from);
        messageRec.setSender(from);

        // An absent or empty duration gives length 0; a value that isn't a whole number makes
        // Integer.parseInt throw NumberFormatException.
        String contentDuration = getSingleAttribute(messageObject, AttributeNames.CONTENT_DURATION);
        if (!TextUtils.isEmpty(contentDuration)) {
            messageRec.setLength(Integer.parseInt(contentDuration));
        } else {
            messageRec.setLength(0);
        }

        String transcriptionState = getSingleAttribute(messageObject, AttributeNames.TRANSCRIPTION_STATE);
        // When the attribute is absent the record's transcription state is left as it was, not set
        // to 0.
        if (transcriptionState != null && !TextUtils.isEmpty(transcriptionState)) {
            // 2 when the transcription is ready, otherwise 0
            messageRec.setTranscriptionState(transcriptionState.equals("Ready") ? 2 : 0);
        }

        return messageRec;
    }

    /**
     * Greetings take their text from SUBJECT and other known folders from MESSAGE_CONTEXT; a
     * message in an unknown folder gets a null subject.
     */
    private String getSubject(MessageObject messageObject) {
        String folder = NMSUtils.getFolderNameFromUrl(messageObject.parentFolder);
        if (folder == null) {
            return null;
        }

        if (folder.equalsIgnoreCase("Greetings")) {
            return getSingleAttribute(messageObject, AttributeNames.SUBJECT);
        } else {
            return getSingleAttribute(messageObject, AttributeNames.MESSAGE_CONTEXT);
        }
    }

    /**
     * Returns only the first value, or null when the attribute has no values.
     */
    private String getSingleAttribute(MessageObject messageObject, AttributeNames attribute) {
        String[] values = messageObject.getAttribute(attribute);
        return values.length > 0 ? values[0] : null;
    }

    private long getFolderId(Account account, String parentFolder) {

        String folderName = NMSUtils.getFolderNameFromUrl(parentFolder);
        if (folderName == null) {
            return -1;
        }

        SQLiteDatabase database = null;
        if (account != null) {
            try {
                // The database is looked up by the path part of the account's local store URI; a
                // malformed URI is only logged and falls through to -1.
                URI localUri = new URI(account.getLocalStoreUri());
                String dbPath = localUri.getPath();
                database = DbSingleton.getInstance(dbPath);
            }
            catch (URISyntaxException e) {
                VVMLog.d("VVM", e.toString(), e);
            }
        }

        if (database == null) {
            return -1;
        }

        // The lookup result's getId is called directly, so the folder row is expected to exist for
        // any name getFolderNameFromUrl can return.
        return DaoLoggingAdapter.getInstanceAndInitialize(database).getFolderByName(folderName).getId();
    }

}

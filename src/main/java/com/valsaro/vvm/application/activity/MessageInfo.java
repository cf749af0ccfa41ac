/*
 * Holds one voicemail or fax message for display. It is built from a message cursor row by
 * fromCursor, copied field by field with copy, or passed between components as a Parcelable.
 * fromCursor fills the fields from named columns and classifies the message from its LABEL column.
 * It then resolves the text: imported and "GardeZa" rows take TEXT_CONTENT directly, and other
 * rows follow TRANSCRIPTION_STATE. For a finished transcription, loadTranscription reads the text
 * from the row or from the message's text/plain attachment and passes it to an encoding-dependent
 * decoder, which Base64-decodes only text matching BASE64_PATTERN; voice message transcriptions
 * then have their line breaks removed.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.MessageTextUtil;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.mail.internet.MimeUtility;
import com.valsaro.vvm.application.mail.store.LocalStore;
import com.valsaro.vvm.model.AttachmentEncoding;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class MessageInfo implements Parcelable {

    /**
     * Matches whole groups of four Base64 characters with optional one- or two-character padding
     * at the end, anchored at both ends; for example a 3-character body with no padding does not
     * match, while a 4-character body ending in "=" does.
     */
    final static private String BASE64_PATTERN = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)?$";

    /**
     * The ordinal of these constants is what goes into a Parcel, so reordering them changes how
     * parcelled messages are read back.
     */
    public enum Type {
        VOICE_MESSAGE,
        FAX_MESSAGE;
    }

    public String messageUid = null;
    public boolean locked;
    public MessageInfo.Type type;

    String phoneNumber = null;
    String text = null;
    String attachmentUri = null;
    long len;
    long date;
    boolean unread;
    /**
     * Set to true in fromCursor for "GardeZa" rows and for imported rows with non-empty text, and
     * in loadTranscription once row text is found or the attachment stream opens.
     */
    boolean transcribedTextAvailable = false;
    boolean canBeMarkedAsRead = true;
    /**
     * Raw code from the CONTENT_ENCODING column; loadTranscription turns it into an
     * AttachmentEncoding to choose how row text is decoded.
     */
    int contentEncoding;
    boolean isImported;

    /**
     * Used by copy and fromCursor, which fill the fields themselves.
     */
    private MessageInfo() {
    }

    /**
     * Reads fields in exactly the order and widths writeToParcel writes them; a change to one must
     * be mirrored in the other, or every later field is read from the wrong place.
     */
    private MessageInfo(Parcel in) {
        messageUid = in.readString();
        phoneNumber = in.readString();
        attachmentUri = in.readString();
        text = in.readString();
        len = in.readLong();
        date = in.readLong();
        unread = in.readByte() == 1;
        transcribedTextAvailable = in.readByte() == 1;
        locked = in.readInt() == 1;
        int typeOrdinal = in.readInt();
        // An ordinal outside the enum, such as 5 with two constants, falls back to VOICE_MESSAGE
        // instead of throwing.
        if (typeOrdinal < 0 || typeOrdinal >= Type.values().length) {
            typeOrdinal = Type.VOICE_MESSAGE.ordinal();
        }
        type = Type.values()[typeOrdinal];
        canBeMarkedAsRead = in.readByte() == 1;
        contentEncoding = in.readInt();
        isImported = in.readInt() == 1;
    }

    /**
     * Only the uid is set; every other field keeps its default, so type stays null until assigned.
     */
    public MessageInfo(String messageUid) {
        this.messageUid = messageUid;
    }

    private static boolean isBase64(String message) {

        Pattern pattern = Pattern.compile(BASE64_PATTERN);
        Matcher matcher = pattern.matcher(message);

        // Because the pattern is anchored with ^ and $, find() succeeds only when the whole
        // message has Base64 shape.
        return matcher.find();
    }

    /**
     * Copies every field from source into destination, creating a fresh instance when destination
     * is null, and returns the instance written to; source must not be null.
     */
    public static MessageInfo copy(MessageInfo source, MessageInfo destination) {

        if (destination == null) {
            destination = new MessageInfo();
        }

        destination.attachmentUri = source.attachmentUri;
        destination.len = source.len;
        destination.messageUid = source.messageUid;
        destination.phoneNumber = source.phoneNumber;
        destination.text = source.text;
        destination.unread = source.unread;
        destination.date = source.date;
        destination.transcribedTextAvailable = source.transcribedTextAvailable;
        destination.locked = source.locked;
        destination.type = source.type;
        destination.canBeMarkedAsRead = source.canBeMarkedAsRead;
        destination.contentEncoding = source.contentEncoding;
        destination.isImported = source.isImported;

        return destination;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Defines the parcel layout read by the private Parcel constructor: unread,
        // transcribedTextAvailable and canBeMarkedAsRead go in as bytes, while locked and
        // isImported go in as ints.
        dest.writeString(messageUid);
        dest.writeString(phoneNumber);
        dest.writeString(attachmentUri);
        dest.writeString(text);
        dest.writeLong(len);
        dest.writeLong(date);
        dest.writeByte(unread ? (byte) 1 : 0);
        dest.writeByte(transcribedTextAvailable ? (byte) 1 : 0);
        dest.writeInt(locked ? 1 : 0);
        dest.writeInt(type.ordinal());
        dest.writeByte((byte) (canBeMarkedAsRead ? 1 : 0));
        dest.writeInt(contentEncoding);
        dest.writeInt(isImported ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MessageInfo> CREATOR = new Creator<MessageInfo>() {
        @Override
        public MessageInfo createFromParcel(Parcel in) {
            return new MessageInfo(in);
        }

        @Override
        public MessageInfo[] newArray(int size) {
            return new MessageInfo[size];
        }
    };

    /**
     * Builds a message from the cursor's current row, so the caller positions the cursor first; it
     * returns null when the cursor is already closed.
     */
    @Nullable
    public static MessageInfo fromCursor(Cursor cursor, Context context) {

        if (cursor.isClosed()) {
            VVMLog.d("VVM", "Unable to create MessageInfo: Cursor already closed!");
            return null;
        }

        MessageInfo retval = new MessageInfo();

        retval.len = cursor.getLong(cursor.getColumnIndex("LENGTH"));
        retval.messageUid = cursor.getString(cursor.getColumnIndex("MSG_ID"));
        retval.phoneNumber = cursor.getString(cursor.getColumnIndex("SENDER"));
        retval.date = cursor.getLong(cursor.getColumnIndex("DATE"));
        // A READ value of 0 marks the message unread; any other value counts as read.
        retval.unread = cursor.getInt(cursor.getColumnIndex("READ")) == 0;
        retval.locked = cursor.getInt(cursor.getColumnIndex("LOCKED")) == 1;
        retval.attachmentUri = cursor.getString(cursor.getColumnIndex("CONTENT_URI"));

        retval.type = getMessageTypeFromCursor(cursor);
        retval.contentEncoding = cursor.getInt(cursor.getColumnIndex("CONTENT_ENCODING"));
        retval.isImported = (cursor.getInt(cursor.getColumnIndex("IMPORTED")) == 1);

        int transcriptionState = cursor.getInt(cursor.getColumnIndex("TRANSCRIPTION_STATE"));

        // Imported rows use TEXT_CONTENT without Base64 decoding and are flagged as having text
        // only when it is non-empty.
        if (retval.isImported) {
            retval.text = cursor.getString(cursor.getColumnIndex("TEXT_CONTENT"));

            if (retval.text != null && !retval.text.isEmpty()) {
                retval.transcribedTextAvailable = true;
                removeNewLinesFromTranscription(retval);
            }
        } else if ("GardeZa".equals(retval.phoneNumber)) {
            retval.transcribedTextAvailable = true;
            retval.text = cursor.getString(cursor.getColumnIndex("TEXT_CONTENT"));
        } else {

            // State null or 0 gives empty text, and 1 gives the in-progress string. State 2 loads
            // the finished transcription, with the not-available string as fallback. Any other
            // state leaves text null.
            if (cursor.isNull(cursor.getColumnIndex("TRANSCRIPTION_STATE")) || (transcriptionState == 0)) {
                retval.text = "";
            } else if (transcriptionState == 1) {
                retval.text = context.getString(R.string.transcription_in_process);
            } else if (transcriptionState == 2) {
                loadTranscription(cursor, context, retval, context.getString(R.string.transcription_not_available));
                removeNewLinesFromTranscription(retval);
            }
        }

        return retval;
    }

    /**
     * Compares LABEL without regard to case: fax labels give FAX_MESSAGE, and voice and "Welcome"
     * labels give VOICE_MESSAGE. Anything else, including null, is reported to the external logger
     * and treated as a voice message.
     */
    public static MessageInfo.Type getMessageTypeFromCursor(Cursor cursor) {
        final String attachmentHeaderValue = cursor.getString(cursor.getColumnIndex("LABEL"));

        if ("Fax message".equalsIgnoreCase(attachmentHeaderValue) || "fax-message".equalsIgnoreCase(attachmentHeaderValue)) {
            return MessageInfo.Type.FAX_MESSAGE;
        }
        if ("Voice message".equalsIgnoreCase(attachmentHeaderValue) || "voice-message".equalsIgnoreCase(attachmentHeaderValue) || "Welcome".equalsIgnoreCase(attachmentHeaderValue)) {
            return MessageInfo.Type.VOICE_MESSAGE;
        }

        final HashMap<String,String> params = new HashMap<String,String>();
        params.put("MessageType", attachmentHeaderValue);
        VVMLog.w("VVM_Analytics", "ExternalLogger: Unknown message type- other than fax or voice message: " + attachmentHeaderValue);
        ExternalLogger.logEvent("Unknown message type- other than fax or voice message: ", params);
        return MessageInfo.Type.VOICE_MESSAGE;
    }

    /**
     * Only voice messages lose their line breaks; fax text and a null message are left untouched.
     */
    private static void removeNewLinesFromTranscription(@Nullable MessageInfo retval) {
        if (retval == null) {
            return;
        }

        if (retval.type == MessageInfo.Type.VOICE_MESSAGE) {
            retval.text = MessageTextUtil.removeNewLineSigns(retval.text);
        }
    }

    /**
     * Prefers TEXT_CONTENT from the row, MIME-decoding it and then decoding it by the message's
     * own contentEncoding. Without row text it looks up the message's text/plain attachment and
     * uses that attachment's encoding instead. transcribingError becomes the text whenever the
     * attachment is missing, unfinished or unreadable.
     */
    public static void loadTranscription(Cursor cursor, Context context, MessageInfo retval, String transcribingError) {
        // Transcription stored directly in the message row
        retval.text = cursor.getString(cursor.getColumnIndex("TEXT_CONTENT"));

        if (retval.text != null) {
            retval.text = MessageInfo.decodeMessageFromBase64(context, MimeUtility.decode(retval.text), transcribingError, AttachmentEncoding.valueOf(retval.contentEncoding));
            VVMLog.d("VVMTranscription", "Transcription: " + retval.text);
            retval.transcribedTextAvailable = true;
            return;
        }

        // Otherwise read it from the downloaded text/plain attachment
        String attachmentContentUri = null;
        int attachmentStatus = -1;
        int contentEncoding = 0;

        Cursor c = context.getContentResolver().query(VVMConstants.ATTACHMENT_PROVIDER_CONTENT_URI, null, "MSG_ID = ? AND MIME_TYPE = ?", new String[] { retval.messageUid, "text/plain" }, null);

        try {
            // Only the first matching attachment row is read.
            if (c != null && c.moveToNext()) {
                attachmentStatus = c.getInt(c.getColumnIndex("STATUS"));
                attachmentContentUri = c.getString(c.getColumnIndex("CONTENT_URI"));
                contentEncoding = c.getInt(c.getColumnIndex("CONTENT_ENCODING"));
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        // Reading needs an attachment marked FINISHED with a content URI; when no row was found,
        // status stays -1 and the method also ends here.
        if (attachmentStatus != LocalStore.AttachmentStatus.FINISHED.ordinal() || attachmentContentUri == null) {
            retval.text = transcribingError;
            return;
        }

        InputStream is = null;

        try {
            is = context.getContentResolver().openInputStream(Uri.parse(attachmentContentUri));
            retval.transcribedTextAvailable = true;
            retval.text = MessageInfo.decodeMessageFromBase64(context, FormatUtil.convertStreamToString(is), transcribingError, AttachmentEncoding.valueOf(contentEncoding));
            VVMLog.d("VVMTranscription", "Transcription: " + retval.text);
        } catch (FileNotFoundException e) {
            retval.text = transcribingError;
            VVMLog.d("VVM", "File not found!", e);
        } catch (IOException e) {
            retval.text = transcribingError;
            VVMLog.d("VVM", "Reading from stream filed!", e);
        } finally {
            // A failure while closing is only logged and does not replace the text already set.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                VVMLog.d("VVM", "Read Transcribed Text" , e);
            }
        }
    }

    /**
     * BASE64 and UNKNOWN both try Base64 decoding, NONE returns the text unchanged, and any other
     * encoding yields the error string.
     */
    static String decodeMessageFromBase64(Context context, String message, String error, AttachmentEncoding encoding) {

        switch (encoding) {
            case BASE64:
            case UNKNOWN:
                return decodeMessage(message, error);

            case NONE:
                return message;

            default:
                return error;
        }
    }

    /**
     * Decodes only text matching BASE64_PATTERN, building the String from the bytes with the
     * platform default charset. Text that does not match is taken as already decoded and returned
     * unchanged. Any decoding exception returns the error string.
     */
    private static String decodeMessage(String message, String error) {

        try {
            if (isBase64(message)) {
                return new String(Base64.decode(message, Base64.DEFAULT));
            }

            VVMLog.w("VVM", "Attempt to decode already decoded base64 transcription, message: " + message);
            return message;

        } catch (Exception e) {
            VVMLog.e("VVM", "Unable to decode base64 transcription, message: " + message, e);
            return error;
        }
    }

    /**
     * Decided only by the "GardeZa" sender value.
     */
    boolean isLocalMessage() {
        return "GardeZa".equals(phoneNumber);
    }

    boolean isPlayableMessage() {
        // A fax is never playable, and neither is a "GardeZa" message.
        return !isLocalMessage() && (type != Type.FAX_MESSAGE);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getText() {
        return text;
    }

    public boolean isUnread() {
        return unread;
    }

}

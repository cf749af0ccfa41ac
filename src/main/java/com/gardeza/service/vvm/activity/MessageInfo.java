/*
 * Holds one voice or fax message entry. fromCursor fills it from a message cursor row and picks
 * its display text from the row's transcription state, an attachment provider query, or string
 * resources. As a Parcelable it can be passed between Android components. The private Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.R;
import com.gardeza.service.vvm.VVMConstants;
import com.gardeza.service.vvm.mail.store.LocalStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MessageInfo implements Parcelable {
    /**
     * Set to true by the public constructor and carried through the parcel as its last byte.
     */
    public boolean canBeMarkedAsRead;
    String messageUid;
    String phoneNumber;
    long len;
    long date;
    boolean unread;
    String attachmentUri;
    String text;
    /**
     * True once text holds real message or transcript content rather than an empty string or a
     * status message.
     */
    boolean transcribedTextAvailable = false;
    public boolean locked;

    public MessageInfo() {
        // Assume it can be marked as read
        canBeMarkedAsRead = true;
    }

    public enum Type {
        VOICE_MESSAGE, FAX_MESSAGE
    }

    public Type type;

    /**
     * fromCursor uses the same literal sender check to take TEXT_CONTENT directly, whatever the
     * transcription state.
     */
    public boolean isWelcomeMessage() {
        return "GardeZa".equals(phoneNumber);
    }

    private MessageInfo(Parcel parcel) {
        messageUid = parcel.readString();
        phoneNumber = parcel.readString();
        attachmentUri = parcel.readString();
        text = parcel.readString();
        len = parcel.readLong();
        date = parcel.readLong();
        // Reads mirror the write order in writeToParcel; reordering either side would shift every
        // later field.
        unread = parcel.readByte() == 1 ;
        transcribedTextAvailable = parcel.readByte() == 1;
        locked = parcel.readInt() == 1;
        int type_index = parcel.readInt();
        // An ordinal outside the enum's range, for example 5 with two constants, falls back to
        // index 0 (VOICE_MESSAGE) instead of indexing past the array.
        if ((type_index < 0) || (type_index >= Type.values().length)) {
            type_index = 0;
        }
        type = Type.values()[type_index];
        canBeMarkedAsRead= parcel.readByte() == 1 ;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(messageUid);
        parcel.writeString(phoneNumber);
        parcel.writeString(attachmentUri);
        parcel.writeString(text);
        parcel.writeLong(len);
        parcel.writeLong(date);
        parcel.writeByte(unread ? (byte) 1 : (byte) 0);
        parcel.writeByte(transcribedTextAvailable ? (byte) 1: (byte) 0 );
        // locked is written as an int while unread uses a byte, so the constructor must read it
        // with readInt to stay aligned.
        parcel.writeInt(locked ? 1 : 0);
        // type must be set here; the public constructor leaves it unassigned, while fromCursor
        // always sets it.
        parcel.writeInt(type.ordinal());
        parcel.writeByte((byte) (canBeMarkedAsRead ? 1 : 0));
    }

    public static MessageInfo fromCursor(Cursor cursor, Context ctx) {
        MessageInfo mInfo = new MessageInfo();
        mInfo.len = cursor.getLong(cursor.getColumnIndex("LENGTH"));
        mInfo.messageUid = cursor.getString(cursor.getColumnIndex("MSG_ID"));
        mInfo.phoneNumber = cursor.getString(cursor.getColumnIndex("SENDER"));
        mInfo.date = cursor.getLong(cursor.getColumnIndex("DATE"));
        // READ equal to 0 marks the message unread; any other value, such as 1, counts as read.
        mInfo.unread = cursor.getInt(cursor.getColumnIndex("READ")) == 0;
        // Only the exact value 1 counts as locked.
        mInfo.locked = cursor.getInt(cursor.getColumnIndex("LOCKED")) == 1;
        mInfo.attachmentUri = cursor.getString(cursor.getColumnIndex("CONTENT_URI"));
        // LABEL is compared ignoring case; any label other than "Fax message" becomes a voice
        // message.
        mInfo.type = cursor.getString(cursor.getColumnIndex("LABEL")).equalsIgnoreCase("Fax message") ? Type.FAX_MESSAGE : Type.VOICE_MESSAGE;
        
        int transState = cursor.getInt(cursor.getColumnIndex("TRANSCRIPTION_STATE"));
       
        // The welcome message is always flagged as having text, even if TEXT_CONTENT is null.
        if("GardeZa".equals(mInfo.phoneNumber)) {
        	mInfo.transcribedTextAvailable = true;
        	mInfo.text = cursor.getString(cursor.getColumnIndex("TEXT_CONTENT"));
        }
        else if(cursor.isNull(cursor
                .getColumnIndex("TRANSCRIPTION_STATE"))
                	|| transState == 0) {
        	// No transcription, or state 0, gives empty text and leaves transcribedTextAvailable
        	// false.
        	mInfo.text ="";
        }
        else {

	        // 1: transcription in process, 2: transcription completed
	        if(transState == 1) {
	        	// State 1 shows a localized placeholder; states other than 0, 1 or 2 leave text
	        	// null.
	        	mInfo.text = ctx.getString(R.string.transcription_in_process);
	        }
	        else if(transState == 2) {
	        	
	        	// For state 2, inline text on the message row takes precedence over the attachment
	        	// lookup below.
	        	mInfo.text = cursor.getString(cursor
	                            .getColumnIndex("TEXT_CONTENT"));
	            if(mInfo.text != null) {
	            	mInfo.transcribedTextAvailable = true;
	            }
	            else {
	            	// -1 marks that no matching attachment row was found, so the FINISHED check
	            	// below fails.
	            	int statusVal = -1;
		            String contentUri = null;
		            Cursor attcursor = ctx.getContentResolver().query(
		                    VVMConstants.ATTACHMENT_PROVIDER_CONTENT_URI, null,
		                    "MSG_ID = ? AND MIME_TYPE = ?",
		                    new String[] {mInfo.messageUid, "text/plain"}, null);
		
		
		            try {
		                if (attcursor != null) {
		                    // Only the first text/plain attachment row for this message is read.
		                    if (attcursor.moveToNext()) {
		                        statusVal = attcursor.getInt(attcursor
		                                .getColumnIndex("STATUS"));
		                        contentUri = attcursor.getString(attcursor
		                                .getColumnIndex("CONTENT_URI"));
		                    }
		                }
		            } finally {
		                // The cursor is closed even if reading a column throws.
		                if (attcursor != null) {
		                    attcursor.close();
		                }
		            }
		
		            // The transcript file is opened only when the attachment's STATUS equals the
		            // FINISHED ordinal and it has a URI; otherwise the not-available string is
		            // shown.
		            if (statusVal == LocalStore.AttachmentStatus.FINISHED
		                    .ordinal() && contentUri != null) {
		                InputStream is = null;
		                try {
		                    is = ctx.getContentResolver().openInputStream(
		                            Uri.parse(contentUri));
		                    mInfo.transcribedTextAvailable = true;
		                    mInfo.text = FormatUtil.convertStreamToString(is);

		                } catch (FileNotFoundException e) {
		                	mInfo.text = ctx
		                            .getString(R.string.transcription_not_available);
		                } catch (IOException e) {
		                	mInfo.text = ctx
		                            .getString(R.string.transcription_not_available);
		                } finally {
		                    if (is != null) {
		                        try {
		                            is.close();
		                        } catch (IOException e) {
		                            // A failure to close is only logged, because text has already
		                            // been assigned by then.
		                            Log.d("VVM", "Read Transcribed Text", e);
		                        }
		                    }
		                }
		            } else {
		            	mInfo.text = ctx
		                        .getString(R.string.transcription_not_available);
		            }
	            }
	        }
        }
        return mInfo;
    }

    /**
     * Android uses this creator to rebuild instances through the private Parcel constructor.
     */
    public static final Creator<MessageInfo> CREATOR = new Creator<MessageInfo>() {

        public MessageInfo createFromParcel(Parcel parcel) {
            return new MessageInfo(parcel);
        }

        public MessageInfo[] newArray(int size) {
            return new MessageInfo[size];
        }
    };

}

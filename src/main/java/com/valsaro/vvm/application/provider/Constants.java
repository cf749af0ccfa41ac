/*
 * Shared string keys for the provider package: column names used in cursors and selections, fixed
 * ids for locally created messages, message-type labels, store flag columns and a ready-made
 * selection clause. Fields of an interface are implicitly public, static and final, so any class
 * can read them directly or by implementing the interface.
 */
package com.valsaro.vvm.application.provider;

public interface Constants {
	public static final String _ID_COLUMN = "_id";
	public static final String ID_COLUMN = "id";
	public static final String LOCK_STATE_COLUMN = "LOCKED";
	public static final String MESSAGES_ID_COLUMN = "messages.id";

	/** For provider */
	public static final String SENDER_COLUMN = "SENDER";
	public static final String SENDER_NAME_COLUMN = "SENDER_NAME";
	public static final String MSG_ID_COLUMN = "MSG_ID";
	public static final String MSG_SIZE_COLUMN = "MSG_SIZE";
	public static final String IS_IMPORTED_COLUMN = "IMPORTED";
	public static final String ACTIVE_COLUMN = "ACTIVE";
	public static final String READ_COLUMN = "READ";
	public static final String DATE_COLUMN = "DATE";
	public static final String DELETED_COLUMN = "DELETED";
	public static final String SENDER_NO_NAME_COLUMN = "NO_NAME";
	public static final String LAST_SYNC_TIME_COLUMN = "LAST_SYNC_TIME";

	public static final String MIME_TYPE_COLUMN = "MIME_TYPE";
	public static final String LENGTH_COLUMN = "LENGTH";
	public static final String CONTENT_URI_COLUMN = "CONTENT_URI";

	public static final String STATUS_COLUMN = "STATUS";
	public static final String DRIVING_MODE_COLUMN = "DRIVING_MODE";
	public static final String VM_URI = "vm_uri";

	/**
	 * These ids are compared as exact strings, so a change here must match every place that
	 * creates or looks up such a message.
	 */
	public static final String WELCOME_MESSAGE_ID = "welcome-voicemail";
	public static final String TRIAL_ENDING_MESSAGE_ID = "trial-ending-voicemail";
	public static final String TRIAL_ENDED_MESSAGE_ID = "trial-ended-voicemail";
	public static final String UPSELL_MESSAGE_ID = "upsell-voicemail";
	public static final String KITKAT_INFO_MESSAGE_ID = "kitkat-info-voicemail";
	public static final String TRIAL_CONGRATS_MESSAGE_ID = "trial-congrats-voicemail";

	/**
	 * Each type below has two spellings, a spaced form with capitals and a hyphenated lower-case
	 * form, and a plain equals test against one never matches the other.
	 */
	public static final String WELCOME_MESSAGE_TYPE = "Welcome";
	// Note:- there is a space between Voice and Message.
	public static final String VOICE_MESSAGE_TYPE = "Voice message";
	public static final String VOICE_MESSAGE_TYPE_NMS = "voice-message";
	// Note:- there is a space between Fax and Message.
	public static final String FAX_MESSAGE_TYPE = "Fax message";
	public static final String FAX_MESSAGE_TYPE_NMS = "fax-message";

	/**
	 * The store flag columns have lower-case names, unlike the upper-case columns above, so code
	 * that compares names case-sensitively must use these exact strings.
	 */
	public static final String STORE_FLAG1_COLUMN = "store_flag_1";
	public static final String FLAG_IMPORTED_COLUMN = "flag_imported";
	//column STORE_FLAG_2
	public static final String STORE_FLAG2_COLUMN = "store_flag_2";
	public static final String FLAG_DELETED_COLUMN = "flag_deleted";
	public static final String FLAG_SEEN_COLUMN = "flag_seen";


	public static final String TEXT_CONTENT_COLUMN = "TEXT_CONTENT";
	public static final String LOCAL_MESSAGE_SENDER = "GardeZa";
	public static final String DELETE_PENDING_COLUMN= "DELETE_PENDING";
	public static final String MSG_COUNT_COLUMN = "msgCount";
	public static final String MSG_TOTAL_COLUMN = "msgTotal";
	public static final String LATEST_UNREAD_COLUMN = "latestUnread";
	public static final String SEND_LIST_COLUMN ="sender_list";
	public static final String CONTENT_ENCODING_COLUMN = "CONTENT_ENCODING";
	public static final String LABEL_COLUMN = "LABEL";
	public static final String SUBJECT_COLUMN = "subject";
	public static final String ATTACHMENTS_SIZE_COLUMN = "attachments.size";
	public static final String TRANSCRIPTION_STATE_COLUMN = "TRANSCRIPTION_STATE";
	public static final String ATTACHMENTS_CONTENT_ENCODING ="attachments.content_encoding";


	public static final String IMPORTED_PATH = "imported_path";

	/**
	 * These are strings rather than numbers so they can be passed directly as selection arguments.
	 */
	public static final String VOICE_MAIL_IMPORTED_VALUE			= "1";
	public static final String VOICE_MAIL_REGULAR_VALUE			= "0";
	/**
	 * Expands to "IMPORTED = ?" and needs exactly one selection argument, for example
	 * VOICE_MAIL_IMPORTED_VALUE to select rows where IMPORTED is "1".
	 */
	public static final String VOICE_MAIL_SELECTION_IMPORTED		= IS_IMPORTED_COLUMN + " = ?";

}

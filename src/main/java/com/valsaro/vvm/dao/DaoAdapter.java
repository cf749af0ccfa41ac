/*
 * Stores and looks up folder, message and attachment records through a greenDAO session. The
 * session is set by initializeSession or setDaoSession, and every query method reaches the three
 * DAOs through it, so none of them can run before a session exists or after close. Single-record
 * lookups all go through getLastEntitySafe, which turns query errors into null and picks the last
 * row when several match. appendMessage and saveAttachment insert a new row, or overwrite an
 * existing one under its id. Folder counters and sync status are written by loading the folder
 * row, changing a field and updating it.
 */
package com.valsaro.vvm.dao;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.model.AttachmentRec;
import com.valsaro.vvm.model.AttachmentRecDao;
import com.valsaro.vvm.model.DaoMaster;
import com.valsaro.vvm.model.DaoSession;
import com.valsaro.vvm.model.FolderRec;
import com.valsaro.vvm.model.FolderRecDao;
import com.valsaro.vvm.model.MessageRec;
import com.valsaro.vvm.model.MessageRecDao;

import java.util.Date;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.query.QueryBuilder;

public class DaoAdapter {
	private static final String TAG = "DaoAdapter";
	/**
	 * Shared instance created by DaoLoggingAdapter.getInstanceAndInitialize and released by close;
	 * because it is static, every caller of that factory gets the same object and session.
	 */
	protected static DaoLoggingAdapter daoAdapter;
	/**
	 * Null until a session is initialized and again after closeSession; every DAO getter
	 * dereferences it.
	 */
	private DaoSession daoSession;
		
	/**
	 * Clears the shared session's cache and drops the shared instance, so the next
	 * getInstanceAndInitialize call builds a fresh adapter; does nothing when no instance exists.
	 */
	public static void close() {		
		if (daoAdapter != null) {			
			daoAdapter.closeSession();
			daoAdapter = null;
		}		
	}
	
	public void setDaoSession(DaoSession pDaoSession) {
		daoSession = pDaoSession;
	}
				
	protected void closeSession() {		
		if (daoSession != null) {
			daoSession.clear();
			daoSession = null;
		}		
	}

	/**
	 * Each call replaces the current session with a new one on pDb.
	 */
	protected void initializeSession(SQLiteDatabase pDb) {
		DaoMaster daoMaster = new DaoMaster(pDb);
		setDaoSession(daoMaster.newSession());
	}

	public void setLastSyncStatus(String pFolderName, boolean pSuccessful, long pTimeInMillis) {
		FolderRec folderRec = getFolderByName(pFolderName);
		if (folderRec != null) {
			// Status is stored as 1 for success and 0 for failure; a missing folder makes the
			// whole call a no-op.
			folderRec.setLastSyncStatus(pSuccessful ? 1 : 0);
			folderRec.setLastUpdated(new Date(pTimeInMillis));
			
			// The record was loaded through this session, so it can write itself back without
			// going through the DAO.
			folderRec.update();			
		}
	}
	
	public MessageRec getMessageByUid(String uid) {
		if (TextUtils.isEmpty(uid)) {
			VVMLog.e("VVM", "Attempting to get message with null UID.");
			return null;
		}

		// Empty or null UIDs are rejected before querying; if several rows share the UID, the last
		// one returned wins.
		return getLastMessageSafe(getMessageRecDao().queryBuilder()
				.where(MessageRecDao.Properties.Uid.eq(uid)), "Multiple messages with the same UID: " + uid);
	}

	public MessageRec getMessageByMessageId(String pMessageId) {
		if (TextUtils.isEmpty(pMessageId)) {
			VVMLog.e("VVM", "Attempting to get message with null MessageId.");
			return null;
		}

		return getLastMessageSafe(getMessageRecDao().queryBuilder()
				.where(MessageRecDao.Properties.MessageId.eq(pMessageId)), "Multiple messages with the same MessageId: " + pMessageId);
	}

	public MessageRec getMessageById(Long pId) {
		return getLastMessageSafe(getMessageRecDao().queryBuilder()
				.where(MessageRecDao.Properties.Id.eq(pId)), "Multiple messages with the same Id: " + pId);
	}

	/**
	 * Matches every message with its greeting flag set; if more than one is flagged, the last
	 * returned is used and an error is logged.
	 */
	public MessageRec getActiveGreetingMessage() {
		return getLastMessageSafe(getMessageRecDao().queryBuilder()
				.where(MessageRecDao.Properties.FlagGreetingOn.eq(true)), "Multiple Active Greeting");
	}
	
	/**
	 * Expects the named folder to exist, as its id is read directly from the lookup result.
	 */
	public List<MessageRec> getMessages(String pFolderName) {
		FolderRec folderRec = getFolderByName(pFolderName);
		
		List<MessageRec> result = getMessageRecDao().queryBuilder() 
				.where(MessageRecDao.Properties.FolderId.eq(folderRec.getId())) 
				.list(); 
		
		return result;		
	}

	/**
	 * pUids lists UIDs to leave out of the count; the flag columns are compared with the string
	 * form of false.
	 */
	public long getUnreadMessagesCount(String pFolderName, List<String> pUids) {
		FolderRec folderRec = getFolderByName(pFolderName);
		
		// count unseen, undeleted, non-imported messages whose UID is not in pUids
		return getMessageRecDao().queryBuilder() 
				.where(MessageRecDao.Properties.FolderId.eq(folderRec.getId()), 
						MessageRecDao.Properties.FlagSeen.eq(Boolean.toString(false)), 
						MessageRecDao.Properties.FlagDeleted.eq(Boolean.toString(false)),
						MessageRecDao.Properties.FlagImported.eq(Boolean.toString(false)),
						MessageRecDao.Properties.Uid.notIn(pUids)) 
				.count();		
	}

	/**
	 * Counts by loading the full list from getMessages, so the same existing-folder precondition
	 * applies.
	 */
	public int getMessagesCount(String pFolderName) {
		List<MessageRec> messages = getMessages(pFolderName);
		return messages.size();
	}
	
	public void updateMessage(MessageRec pMessageRec) {
		// date on some messages is not availible
		Date msgRecDate = pMessageRec.getDate();  
		// The caller's record is changed in place, so after this call its date is never null.
		pMessageRec.setDate(msgRecDate == null ? new Date(System.currentTimeMillis()) : msgRecDate);
		getMessageRecDao().update(pMessageRec);
	}
		
	/**
	 * Looks up an existing row by MessageId: when none is found it inserts and returns the new row
	 * id, otherwise it overwrites that row and returns its id.
	 */
	public long appendMessage(MessageRec pMessageRec) {
		MessageRec lastExistedRecord = null;
		try {
			// A lookup error is only logged, so it falls through to inserting a new row.
			lastExistedRecord = getMessageByMessageId(pMessageRec.getMessageId());
		} catch (Exception e) {
			VVMLog.d(TAG, e.getMessage(), e);
		}

		if (lastExistedRecord == null) {
			VVMLog.d(TAG, "Message with MessageId = " + pMessageRec.getMessageId() + " was not found in DataBase. Insert as a new message.");
			return getMessageRecDao().insert(pMessageRec);
		}

		VVMLog.d(TAG, "Message with MessageId = " + pMessageRec.getMessageId() + " was found in DataBase. Update an existed message with ID = "
				+ lastExistedRecord.getId());
		// Set record under lastExistedRecord ID to update existing rec instead of creating new
		pMessageRec.setId(lastExistedRecord.getId());
		// Restore FolderId from lastExistedRecord
		pMessageRec.setFolderId(lastExistedRecord.getFolderId());
		getMessageRecDao().update(pMessageRec);
		return lastExistedRecord.getId();
	}
	
	/**
	 * Returns the first folder with this name, or null when none matches.
	 */
	public FolderRec getFolderByName(String pName) {
		FolderRec result = null;
		List<FolderRec> folderRecs = getFolderRecDao().queryBuilder()
				.where(FolderRecDao.Properties.Name.eq(pName))
				.list();
		
		if (folderRecs.size() > 0) {
			result = folderRecs.get(0);			
		}
		return result;
	}

	/**
	 * Matches an existing attachment on MessageId plus ContentId. Any failure while building or
	 * running the lookup, including a null ContentId reaching split, leaves no match and leads to
	 * an insert.
	 */
	public long saveAttachment(AttachmentRec pAttachment) {
		AttachmentRec lastExistedRecord = null;
		try {
			String fullQualifieId = pAttachment.getContentId();
			String[] spl = fullQualifieId.split("/");
			List<String> splits = Arrays.asList(spl);

			QueryBuilder<AttachmentRec> builder = getAttachmentRecDao().queryBuilder()
				.where(AttachmentRecDao.Properties.MessageId.eq(pAttachment.getMessageId()));

			String logMessage = "Search for existing Attachment by MessageId = " + pAttachment.getMessageId();

			// For http ContentIds with more than four slash-separated parts, only the last four
			// parts are matched, as a substring. Example: seven parts p0 to p6 beginning with http
			// give the pattern %p3/p4/p5/p6%, so a stored ContentId with a different prefix but
			// the same tail still matches.
			if (fullQualifieId.startsWith("http") && splits.size() > 4) {
				List<String> lastSplits = splits.subList(splits.size() - 4, splits.size());
				String altId = TextUtils.join("/", lastSplits);
				logMessage += " and ContentId like " + altId;
				builder = builder.where(AttachmentRecDao.Properties.ContentId.like("%" + altId + "%"));
			} else {
				logMessage += " and ContentId = " + pAttachment.getContentId();
				builder = builder.where(AttachmentRecDao.Properties.ContentId.eq(pAttachment.getContentId()));
			}

			VVMLog.d(TAG, logMessage);

			lastExistedRecord = getLastAttachmentSafe(builder, "Multiple Attachments found on save Attachment");
		} catch (Exception e) {
			VVMLog.d(TAG, e.getMessage(), e);
		}
		if (lastExistedRecord == null) {
			VVMLog.d(TAG, "Attachment for MessageId = " + pAttachment.getMessageId() + " was not found in DataBase. Insert as a new Attachment (ContentId: " + pAttachment.getContentId() + ")");
			return getAttachmentRecDao().insert(pAttachment);
		}

		VVMLog.d(TAG, "Attachment for MessageId = " + pAttachment.getMessageId() + " was found in DataBase. Update an existed Attachment with ID = "
				+ lastExistedRecord.getId() + " (ContentId: " + pAttachment.getContentId() + ")");

		// Set record under lastExistedRecord ID to update existing rec instead of creating new
		pAttachment.setId(lastExistedRecord.getId());
		// Only the id is taken from the existing row; unlike appendMessage, every other field,
		// including the folder link, comes from pAttachment.
		getAttachmentRecDao().update(pAttachment);
		return lastExistedRecord.getId();
	}

	public List<AttachmentRec> getAttachmentsByMessageId(long pMessageId) {
		QueryBuilder<AttachmentRec> builder = getAttachmentRecDao().queryBuilder()
				.where(AttachmentRecDao.Properties.MessageId.eq(pMessageId));

		return builder.list();
	}

	/**
	 * Try to get single item by specified ID.
	 * 
	 * @param pId
	 *            - ID to get single item
	 * @return Attachment record or null if no such item
	 */
	public AttachmentRec getAttachmentById(long pId) {
		QueryBuilder<AttachmentRec> builder = getAttachmentRecDao().queryBuilder()
				.where(AttachmentRecDao.Properties.Id.eq(pId));

		return getLastAttachmentSafe(builder, "Multiple attachments with the same Id: " + pId);
	}
	
	/**
	 * Reads the stored counter from the folder row by row id, falling back to 0 when the folder or
	 * the counter is missing.
	 */
	public int getNewCount(int pFolderId) {
		FolderRec folder = getFolderRecDao().loadByRowId(pFolderId);
		
		if (folder == null) {
			return 0;
		}
		
		Integer newCount = folder.getNewCount();
		
		if (newCount == null) {
			return 0;
		}
		
		return newCount;
		
	}
	
	/**
	 * Expects the folder row to exist; the loaded record is changed and written back through the
	 * DAO, as in updateUnreadCount.
	 */
	public void updateNewCount(int pFolderId, int pNewCount) {
		FolderRec folder = getFolderRecDao().loadByRowId(pFolderId);
		folder.setNewCount(pNewCount);
		getFolderRecDao().update(folder);
	}
	
	public void updateUnreadCount(int pFolderId, int pUnreadCount) {
		FolderRec folder = getFolderRecDao().loadByRowId(pFolderId);
		folder.setUnreadCount(pUnreadCount);
		getFolderRecDao().update(folder);		
	}

	/**
	 * Returns true only when two or more messages share the UID; an empty UID gives false without
	 * querying.
	 */
	public boolean checkDuplicatesForMessageWithUid(String uid) {
		if (TextUtils.isEmpty(uid)) {
			VVMLog.e("VVM", "Attempting to check for duplicates for message by uid with null UID.");
			return false;
		}
		List<MessageRec> messages = getMessageRecDao().queryBuilder().where(MessageRecDao.Properties.Uid.eq(uid)).list();
		VVMLog.d(TAG, "checkDuplicatesForMessageWithUid: found " + messages.size() + " message(s) for uid = " + uid);
		return messages.size() > 1;
	}

	private FolderRecDao getFolderRecDao() {
		return daoSession.getFolderRecDao();
	}

	private MessageRecDao getMessageRecDao() {
		return daoSession.getMessageRecDao();
	}

	private AttachmentRecDao getAttachmentRecDao() {
		return daoSession.getAttachmentRecDao();
	}

	private MessageRec getLastMessageSafe(QueryBuilder<MessageRec> pBuilder, String pMessageForMultiple) {
		return getLastEntitySafe(pBuilder, "Message", pMessageForMultiple);
	}

	private AttachmentRec getLastAttachmentSafe(QueryBuilder<AttachmentRec> pBuilder, String pMessageForMultiple) {
		return getLastEntitySafe(pBuilder, "Attachment", pMessageForMultiple);
	}

	/**
	 * Try to get last entity; the query may fail, in which case null is returned. This method
	 * designed to use when pBuilder can build request with multiple result.
	 * 
	 * @param pBuilder
	 *            - QueryBuilder that can return multiple results
	 * @param pEntityName
	 *            - entity name for logging
	 * @param pMessageForMultiple
	 *            - log message assigned to multiple results
	 * @return - last entity from the list or null if query resolved with exception.
	 */
	private <T> T getLastEntitySafe(QueryBuilder<T> pBuilder, String pEntityName, String pMessageForMultiple) {
		// No ordering is applied, so the chosen entity is the last row in the order the database
		// returns; every found row is logged before the choice.
		try {
			List<T> result = pBuilder.list();

			VVMLog.d(TAG, String.format(Locale.US, "getLastEntitySafe: Found %d %s(s)", result.size(), pEntityName));
			for (int i = 0; i < result.size(); i++) {
				VVMLog.d(TAG, String.format(Locale.US, "getLastEntitySafe: %s #%d: %s", pEntityName, i, result.get(i)));
			}

			if (!result.isEmpty()) {
				if (result.size() > 1) {
					VVMLog.e("VVM", pMessageForMultiple);
				}
				return result.get(result.size() - 1);
			}

		} catch (Exception e) {
			// Any query failure is logged and reported as null, which callers treat the same as no
			// match.
			VVMLog.e(TAG, String.format(Locale.US, "Error getting the last %s.", pEntityName), e);
		}
		return null;
	}

}

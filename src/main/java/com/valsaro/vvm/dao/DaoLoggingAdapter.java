/*
 * Wraps each public DaoAdapter operation with debug logging of its arguments and result, while the
 * base class does the actual work; it also owns the factory for the shared adapter instance.
 * Callers get the adapter through getInstanceAndInitialize, which also binds it to a database, and
 * release it with DaoAdapter.close. Each override logs on entry, calls super and then logs the
 * outcome. So a failure in the base call shows in the log as an entry line with no matching result
 * line.
 */
package com.valsaro.vvm.dao;

import android.database.sqlite.SQLiteDatabase;

import com.valsaro.vvm.Build;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.model.AttachmentRec;
import com.valsaro.vvm.model.FolderRec;
import com.valsaro.vvm.model.MessageRec;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class DaoLoggingAdapter extends DaoAdapter {

    private static final String TAG = "DaoLoggingAdapter";

    /**
     * Creates the shared instance only once, then builds a new session on pDb on every call, so
     * calling again with another database rebinds the same adapter. The greenDAO SQL and parameter
     * logging flags are static and are switched on only when the instance is first created in a
     * debug build; nothing here turns them off again.
     */
    public static DaoLoggingAdapter getInstanceAndInitialize(SQLiteDatabase pDb) {
        if (daoAdapter == null) {
            daoAdapter = new DaoLoggingAdapter();
            if (Build.DEBUG) {
                QueryBuilder.LOG_SQL = true;
                QueryBuilder.LOG_VALUES = true;
            }
        }
        daoAdapter.initializeSession(pDb);
        return daoAdapter;
    }

    /**
     * Logs the folder id and the new count before the base method loads and updates the folder.
     */
    @Override
    public void updateNewCount(int pFolderId, int pNewCount) {
        VVMLog.d(TAG, "Update new messages count for folder id = " + pFolderId + ", new messages count = " + pNewCount);
        super.updateNewCount(pFolderId, pNewCount);
    }

    @Override
    public void updateUnreadCount(int pFolderId, int pUnreadCount) {
        VVMLog.d(TAG, "Update new messages count for folder id = " + pFolderId + ", unread messages count = " + pUnreadCount);
        super.updateUnreadCount(pFolderId, pUnreadCount);
    }

    /**
     * Logs all three arguments; the base method silently does nothing for an unknown folder, so
     * this line is the only trace of such a call.
     */
    @Override
    public void setLastSyncStatus(String pFolderName, boolean pSuccessful, long pTimeInMillis) {
        VVMLog.d(TAG, "Set last sync status, folder name=" + pFolderName +
                ", successful=" + pSuccessful + ", time in millis=" + pTimeInMillis);
        super.setLastSyncStatus(pFolderName, pSuccessful, pTimeInMillis);
    }

    @Override
    public MessageRec getMessageByUid(String uid) {
        VVMLog.d(TAG, "Get message by uid, uid = " + uid);
        MessageRec result = super.getMessageByUid(uid);
        VVMLog.d(TAG, "Result of get message by uid = " + result);
        return result;
    }

    @Override
    public MessageRec getMessageByMessageId(String pMessageId) {
        VVMLog.d(TAG, "Get message by message id, message id = " + pMessageId);
        MessageRec result = super.getMessageByMessageId(pMessageId);
        VVMLog.d(TAG, "Result of get message by message id = " + result);
        return result;
    }

    /**
     * The id is logged as given, including null.
     */
    @Override
    public MessageRec getMessageById(Long pId) {
        VVMLog.d(TAG, "Get message by id, id = " + pId);
        MessageRec result = super.getMessageById(pId);
        VVMLog.d(TAG, "Result of Get message by id = " + result);
        return result;
    }

    @Override
    public MessageRec getActiveGreetingMessage() {
        VVMLog.d(TAG, "Get active greeting message");
        MessageRec result = super.getActiveGreetingMessage();
        VVMLog.d(TAG, "Result of get active greeting message = " + result);
        return result;
    }

    /**
     * Logs only the number of messages, not their contents.
     */
    @Override
    public List<MessageRec> getMessages(String pFolderName) {
        VVMLog.d(TAG, "Get messages, folder name = " + pFolderName);
        List<MessageRec> result = super.getMessages(pFolderName);
        VVMLog.d(TAG, "Result of get messages = " + ((result == null) ? "null" : "items count " + result.size()));
        return result;
    }

    @Override
    public int getNewCount(int pFolderId) {
        VVMLog.d(TAG, "Get new count, folder id = " + pFolderId);
        int result = super.getNewCount(pFolderId);
        VVMLog.d(TAG, "Result of new count = " + result);
        return result;
    }

    @Override
    public long getUnreadMessagesCount(String pFolderName, List<String> pUids) {
        VVMLog.d(TAG, "Get unread messages, folder name = " + pFolderName);
        long result = super.getUnreadMessagesCount(pFolderName, pUids);
        VVMLog.d(TAG, "Result of get unread messages = " + result);
        return result;
    }

    @Override
    public int getMessagesCount(String pFolderName) {
        VVMLog.d(TAG, "Get messages count, folder name = " + pFolderName);
        int result = super.getMessagesCount(pFolderName);
        VVMLog.d(TAG, "Result of get messages count = " + result);
        return result;
    }

    /**
     * A null record is logged here and still passed to the base method, which reads its date; the
     * success line is written only if that call returns.
     */
    @Override
    public void updateMessage(MessageRec pMessageRec) {
        if (pMessageRec != null) {
            VVMLog.d(TAG, "Update message, message id = " + pMessageRec.getId());
        } else {
            VVMLog.d(TAG, "Update message, message is null");
        }
        super.updateMessage(pMessageRec);
        VVMLog.d(TAG, "Update message successful");
    }

    /**
     * The logged id is the record's own id, which may still be unset before an insert; the
     * returned value is the row id chosen by the base method, which matches on MessageId, logged
     * here alongside the UID.
     */
    @Override
    public long appendMessage(MessageRec pMessageRec) {
        if (pMessageRec != null) {
            VVMLog.d(TAG, "Append message, message id = " + pMessageRec.getId() +
                    " (UID: " + pMessageRec.getUid() + "; MessageId: " + pMessageRec.getMessageId() + ")");
        } else {
            VVMLog.d(TAG, "Append message, message is null");
        }
        long result = super.appendMessage(pMessageRec);
        VVMLog.d(TAG, "Append message successful, message id = " + result);
        return result;
    }

    @Override
    public FolderRec getFolderByName(String pName) {
        VVMLog.d(TAG, "Get folder by name, folder name = " + pName);
        FolderRec result = super.getFolderByName(pName);
        VVMLog.d(TAG, "Result of Get folder by name = " + result);
        return result;
    }

    /**
     * Logs the incoming record id before the base method decides between insert and update; the
     * returned row id is not included in the success line.
     */
    @Override
    public long saveAttachment(AttachmentRec pAttachment) {
        if (pAttachment != null) {
            VVMLog.d(TAG, "Save attachment, attachment record id = " + pAttachment.getId());
        } else {
            VVMLog.d(TAG, "Save attachment, attachment record id is null");
        }
        long result = super.saveAttachment(pAttachment);
        VVMLog.d(TAG, "Save attachment successful");
        return result;
    }

    /**
     * As with getMessages, only the count of attachments is logged.
     */
    @Override
    public List<AttachmentRec> getAttachmentsByMessageId(long pMessageId) {
        VVMLog.d(TAG, "Get attachments by message id, message id = " + pMessageId);
        List<AttachmentRec> result = super.getAttachmentsByMessageId(pMessageId);
        VVMLog.d(TAG, "Result of get attachments by message id = " + ((result == null) ? "null" : "items count " + result.size()));
        return result;
    }

    @Override
    public AttachmentRec getAttachmentById(long pId) {
        VVMLog.d(TAG, "Get attachment by id, id = " + pId);
        AttachmentRec result = super.getAttachmentById(pId);
        VVMLog.d(TAG, "Result of get attachment by id = " + result);
        return result;
    }

    /**
     * The result line repeats the UID so each duplicate report can be matched to its query.
     */
    @Override
    public boolean checkDuplicatesForMessageWithUid(String uid) {
        VVMLog.d(TAG, "Check for duplicates for message by uid, uid = " + uid);
        boolean result = super.checkDuplicatesForMessageWithUid(uid);
        VVMLog.d(TAG, "Result of check for duplicates for message by uid = " + uid + " : duplicates are " + (result ? "detected" : "not detected"));
        return result;
    }

}

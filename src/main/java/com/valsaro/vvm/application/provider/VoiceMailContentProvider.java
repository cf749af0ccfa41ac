/*
 * Exposes the locally stored voicemail inbox and greetings as an Android content provider. Queries
 * run SQL over the messages, attachments and senders tables through the database handle that init
 * opens. Deletes and updates turn a MSG_ID selection into local message ids, then pass each change
 * to the mail service or messaging controller, or write it straight to the row. The handle and
 * both folder ids come from init, and every query path re-runs init when the handle is missing or
 * closed. Writes and messaging events from the registered listener end in change notifications, so
 * cursor observers re-query.
 */
package com.valsaro.vvm.application.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.DbSingleton;
import com.valsaro.vvm.application.MessagingController;
import com.valsaro.vvm.application.MessagingControllerListeners;
import com.valsaro.vvm.application.MessagingListener;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.common.AsyncTaskExecutor;
import com.valsaro.vvm.application.mail.Flag;
import com.valsaro.vvm.application.mail.Folder.OpenMode;
import com.valsaro.vvm.application.mail.Message;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.store.LocalStore;
import com.valsaro.vvm.application.mail.store.LocalStore.ExportMessage;
import com.valsaro.vvm.application.mail.store.LocalStore.LocalFolder;
import com.valsaro.vvm.application.mail.store.LocalStore.LocalMessage;
import com.valsaro.vvm.application.service.MailService;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Three URI paths are served: Inbox and Greetings are flat message lists, and Usermessages groups
 * inbox messages by sender. Only query, update, delete and getType are implemented; insert always
 * throws.
 */
public class VoiceMailContentProvider extends ContentProvider {

    private static final String TAG = "VoiceMailContentProvider";

    /**
     * Shared handle used by the query paths and by the status-column writes. It stays null until
     * init succeeds for an account whose local store URI has the "local" scheme, and query
     * replaces it when the default account's file changes.
     */
    private SQLiteDatabase mDb = null;

    public static final String PROVIDER_NAME = "com.gardeza.service.vvm.voicemailprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME);

    /**
     * Match codes returned by uriMatcher; the Usermessages code is handled only by query and
     * getType, so delete and update reject it.
     */
    private static final int INBOX = 1;
    private static final int GREETINGS = 2;
    private static final int USER_GROUP = 3;

    private static final String INBOX_PATH = "Inbox";
    private static final String GREETINGS_PATH = "Greetings";

    private static final Uri INBOX_NOTIFICATION_URI = Uri.parse("content://" + PROVIDER_NAME + "/" + INBOX_PATH);
    private static final Uri GROUP_NOTIFICATION_URI = Uri.parse("content://" + PROVIDER_NAME + "/Usermessages");
    private static final Uri GREETINGS_NOTIFICATION_URI = Uri.parse("content://" + PROVIDER_NAME + "/" + GREETINGS_PATH);

    private static final String MESSAGES_TABLE_NAME = "messages";
    private static final String ATTACHMENTS_TABLE_NAME = "attachments";

    private static final String SENDERS_TABLE_NAME = "senders";

    /**
     * Local folder row ids resolved by init and used in the folder_id filter of every query;
     * getFolderId leaves an id at -1 when its folder cannot be opened.
     */
    private long mInboxLocalFolderId;
    private long mGreetingsLocalFolderId;

    /**
     * The folder name is compared case-insensitively. The inbox maps to two URIs because the
     * per-sender group view is built from inbox rows, so any inbox change must refresh both;
     * unknown folders get an empty array and notify nothing.
     */
    public Uri[] getNotificationUri(String folder) {
        if (folder.equalsIgnoreCase("INBOX")) return new Uri[]{INBOX_NOTIFICATION_URI, GROUP_NOTIFICATION_URI};
        else
        if (folder.equalsIgnoreCase("Greetings") == true) return new Uri[] {GREETINGS_NOTIFICATION_URI};
        else return new Uri[0];
    }

    /**
     * Default inbox projection used when a caller passes null; every name must be a key of
     * mMessageProjectionMap, because strict mode rejects unmapped columns.
     */
    private static final String[] INBOX_COLUMN_NAMES = {BaseColumns._ID, "SENDER", "DATE", "MSG_ID", "READ", "DELETED", "LENGTH", "MSG_SIZE",
            "CONTENT_URI", "TRANSCRIPTION_STATE", "LOCKED",
            "DELETE_PENDING", "TEXT_CONTENT", "LABEL", "CONTENT_ENCODING", "IMPORTED"};

    private static final String[] GREETINGS_COLUMN_NAMES = {BaseColumns._ID, "MSG_ID", "LABEL", "ACTIVE",
            "DRIVING_MODE", "DELETED", "LENGTH", "CONTENT_URI"};

    /**
     * Projection of the Usermessages query, which is grouped by SENDER. For example, a sender with
     * 5 messages of which 2 are seen yields msgTotal 5 and msgCount 5 - 2 = 3.
     */
    private static final String[] USER_GROUP_COLUMN_NAMES = {BaseColumns._ID, "SENDER",
            "count(*) AS msgTotal", "count(*) - SUM(flag_seen) AS msgCount",
            "MAX(DATE) AS latestUnread", "MSG_ID", "IMPORTED"};

    /**
     * Requires whitespace on both sides of the equals sign, so "MSG_ID = ?" matches but "MSG_ID=?"
     * does not and falls through to the list pattern.
     */
    private static final String SINGLE_ID_SELECTION_STRING = "MSG_ID\\s+=\\s+\\?";
    public static final Pattern SINGLE_ID_SELECTION = Pattern.compile(SINGLE_ID_SELECTION_STRING);

    /**
     * Group 1 captures the comma-separated list inside the parentheses: "MSG_ID in (?, ?, 7)"
     * captures "?, ?, 7". The pattern always has two groups, so the groupCount checks below only
     * confirm the pattern itself.
     */
    private static final String MULTIPLE_ID_SELECTION_STRING = "MSG_ID in \\(([^,]+(,[^,]+)*)\\)";
    public static final Pattern MULTIPLE_ID_SELECTION = Pattern.compile(MULTIPLE_ID_SELECTION_STRING);

    /**
     * Maps each public column name to the SQL expression and alias the query builder emits, so
     * callers see upper-case names while the tables keep their own column names.
     */
    private static HashMap<String, String> mMessageProjectionMap;

    /**
     * Starts with NO_MATCH, so any URI not registered below yields -1 and reaches the default
     * branches that throw.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(PROVIDER_NAME, INBOX_PATH, INBOX);
        uriMatcher.addURI(PROVIDER_NAME, GREETINGS_PATH, GREETINGS);
        uriMatcher.addURI(PROVIDER_NAME, "Usermessages", USER_GROUP);

        mMessageProjectionMap = new HashMap<String, String>();
        // _ID and MSG_ID both resolve to messages.id, the local message id that delete and update
        // accept in their selections.
        mMessageProjectionMap.put(BaseColumns._ID, MESSAGES_TABLE_NAME + ".id AS " + BaseColumns._ID);
        mMessageProjectionMap.put("SENDER", "sender_list" + " AS " + "SENDER");
        mMessageProjectionMap.put("DATE", "DATE".toLowerCase() + " AS DATE");
        mMessageProjectionMap.put("MSG_ID", MESSAGES_TABLE_NAME + ".id AS MSG_ID");
        mMessageProjectionMap.put("READ", "flag_seen" + " AS READ");
        mMessageProjectionMap.put("DELETED", "flag_deleted" + " AS DELETED");
        mMessageProjectionMap.put("ACTIVE", "store_flag_1" + " AS ACTIVE");
        mMessageProjectionMap.put("DRIVING_MODE", "store_flag_2" + " AS DRIVING_MODE");
        mMessageProjectionMap.put("LENGTH", "LENGTH".toLowerCase() + " AS LENGTH");
        mMessageProjectionMap.put("MSG_SIZE", ATTACHMENTS_TABLE_NAME + ".size AS MSG_SIZE");
        mMessageProjectionMap.put("LABEL", "subject" + " AS LABEL");
        mMessageProjectionMap.put("CONTENT_URI", "CONTENT_URI".toLowerCase() + " AS CONTENT_URI");
        mMessageProjectionMap.put("SENDER_NAME", "SENDER_NAME".toLowerCase() + " AS SENDER_NAME");
        mMessageProjectionMap.put("NO_NAME", "NO_NAME".toLowerCase() + " AS NO_NAME");
        mMessageProjectionMap.put("TRANSCRIPTION_STATE", "TRANSCRIPTION_STATE".toLowerCase() + " AS TRANSCRIPTION_STATE");

        mMessageProjectionMap.put("LOCKED", "LOCKED".toLowerCase() + " AS LOCKED");
        mMessageProjectionMap.put("DELETE_PENDING", "DELETE_PENDING".toLowerCase() + " AS DELETE_PENDING");
        mMessageProjectionMap.put("TEXT_CONTENT", "TEXT_CONTENT".toLowerCase() + " AS TEXT_CONTENT");
        // Qualified with the attachments table, since the join makes a bare column name ambiguous
        // or unresolvable.
        mMessageProjectionMap.put("CONTENT_ENCODING", ATTACHMENTS_TABLE_NAME + "." + "content_encoding" + " AS CONTENT_ENCODING");
        mMessageProjectionMap.put("IMPORTED", "flag_imported" + " AS IMPORTED");
        // The aggregates of the Usermessages groups, so that strict mode accepts them too.
        mMessageProjectionMap.put("count(*) AS msgTotal", "count(*) AS msgTotal");
        // Each aggregate maps to itself, so the expression passes strict projection checking
        // unchanged.
        mMessageProjectionMap.put("count(*) - SUM(flag_seen) AS msgCount", "count(*) - SUM(flag_seen) AS msgCount");
        mMessageProjectionMap.put("MAX(DATE) AS latestUnread", "MAX(DATE) AS latestUnread");
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Only Inbox and Greetings reach processDelete; the folder name chosen here also decides
        // which URIs are notified afterwards.
        String folderName = "INBOX";
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case INBOX:
                folderName = "INBOX";
                count = processDelete(where, whereArgs, folderName);
                break;
            case GREETINGS:
                folderName = GREETINGS_PATH;
                count = processDelete(where, whereArgs, folderName);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies even when no message was matched, so observers re-query after every successful
        // delete call.
        for (Uri notificationUri : getNotificationUri(folderName)) {
            getContext().getContentResolver()
                    .notifyChange(notificationUri, null);
        }

        return count;
    }

    // Process delete request. In case, where == null, all messages are deleted
    private int processDelete(String where, String[] whereArgs, String folder) {
        // Selection forms handled: null deletes every fully downloaded, non-deleted message of the
        // folder; "MSG_ID = ?" takes whereArgs[0]; "MSG_ID in (...)" resolves each entry. Any
        // other where string leaves the id list empty, so zero is returned.
        int count = 0;
        List<String> strings = new ArrayList<String>();
        if (where == null) {
            ArrayList<Message> messages = loadMessages(folder);
            for (Message m : messages) {
                strings.add(Long.toString(((LocalMessage) m).getId()));
            }
            count += doDelete(strings, folder);
        } else {
            Matcher m1 = SINGLE_ID_SELECTION.matcher(where);
            if (m1.matches()) {
                // Only whereArgs[0] is read; further arguments are ignored.
                strings.add(whereArgs[0]);
            } else {
                Matcher m2 = MULTIPLE_ID_SELECTION.matcher(where);
                if (m2.matches() && m2.groupCount() == 2) {
                    String ids = m2.group(1);
                    String[] idArray = ids.split(",");
                    for (int value = 0; value < idArray.length; value++) {
                        String s = idArray[value].trim();
                        // A placeholder at list position i is filled from whereArgs[i], so literal
                        // ids and placeholders share one index. For "MSG_ID in (?, ?, 7)" with
                        // args {"3","5"}, the ids are "3", "5" and "7".
                        if (s.equalsIgnoreCase("?"))
                            s = whereArgs[value];
                        strings.add(s);
                    }
                }
            }
            count += doDelete(strings, folder);
        }
        return count;
    }

    // Delete individual messages and return the count of the messages handed over for deletion
    private int doDelete(List<String> ids, String folder) {
        // Greetings are deleted one by one with both the server uid and the local id, while inbox
        // messages go to the service in a single batch of local ids.
        List<Message> messages = getMessagesToDelete(ids, folder);
        if (folder.equalsIgnoreCase(GREETINGS_PATH)) {
            for (Message message : messages)
                MailService.actionDeleteGreeting(getContext(), message.getUid(), ((LocalMessage)message).getId());
        } else
            deleteMessages(messages);
        // The count reports messages handed to the service, not rows removed, because the service
        // does the actual deletion.
        return messages.size();
    }

    // Hand the given messages to the mail service for deletion.
    private void deleteMessages(List<Message> messages) {
        // The service receives local row ids as strings, not server uids.
        List<String> ids = new ArrayList<String>();
        for (Message message : messages)
            ids.add(Long.toString(((LocalMessage) message).getId()));

        MailService.actionDeleteMessages(getContext(), ids);
    }

    /**
     * Ids that find no message, or whose lookup throws, are skipped after logging. Messages
     * already flagged DELETED are dropped so they are not counted or deleted twice.
     */
    private List<Message> getMessagesToDelete(List<String> ids, String folder) {
        List<Message> messages = new ArrayList<Message>();
        for (String id : ids) {
            try {
                Message message = loadMessageById(id, folder);
                if (message != null) {
                    if (message.isSet(Flag.DELETED)) {
                        continue;
                    }
                    messages.add(message);
                }
            } catch (MessagingException e) {
                VVMLog.e(TAG, e.getMessage(), e);
            }
        }
        return messages;
    }

    /**
     * Each call resolves the store and folder again from the current default account; with no
     * account it returns null, which callers treat as not found.
     */
    private Message loadMessageById(String messageId, String folder)
            throws MessagingException {
        Account account = Util.getDefaultAccount(getContext());
        if (account == null) {
            return null;
        }
        LocalStore localStore = (LocalStore) Store.getInstance( account.getLocalStoreUri(), getContext(), null);
        LocalFolder localFolder = (LocalFolder) localStore.getFolder(folder);

        return localFolder.getMessageWithLocalId(messageId);
    }

    /**
     * Each matched path is a directory type, since every URI addresses a collection of rows.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case INBOX:
                return "vnd.android.cursor.dir/com.gardeza.service.vvm.voicemailprovider.inbox";
            case GREETINGS:
                return "vnd.android.cursor.dir/com.gardeza.service.vvm.voicemailprovider.greetings";
            case USER_GROUP:
                return "vnd.android.cursor.dir/com.gardeza.service.vvm.voicemailprovider.user_groups";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    // Not supported
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Messages enter the store only through mail synchronisation, never through this provider.
        throw new UnsupportedOperationException("Insertion is not supported on " + uri);
    }

    /**
     * Initializes the database synchronously.
     *
     * @return Whether we believe it initialized correctly - Should not throw except in extreme cases
     */
    private boolean init() {
        // Null -> default account
        Account account = Util.getDefaultAccount(getContext());

        // Without a default account nothing can be resolved and mDb keeps its old value; callers
        // then return null or zero.
        if (account == null) return false;

        try {
            LocalStore localStore = (LocalStore)Store.getInstance( account.getLocalStoreUri(), getContext(), null);
            // The folder ids are refreshed before the database is opened, so a re-init after an
            // account switch also updates the folder_id filter.
            mInboxLocalFolderId = getFolderId(localStore, "INBOX");
            mGreetingsLocalFolderId = getFolderId(localStore, "Greetings");

            URI localStoreURI = new URI(account.getLocalStoreUri());

            // mDb is assigned only for a store URI with the "local" scheme; for any other scheme
            // this method still reports success.
            if (localStoreURI.getScheme().equals("local")) {
                String path = localStoreURI.getPath();

                // This ensures the directory exists
                File parentFile = new File(path).getParentFile();
                // The database file's parent directory is created first, so opening it cannot fail
                // on a missing path.
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                mDb = DbSingleton.getInstance(path);
            }
            return true;
        } catch (URISyntaxException e) {
            VVMLog.e(TAG, e.getMessage(), e);
        } catch (MessagingException e) {
            VVMLog.e(TAG, e.getMessage(), e);
        } catch (SQLiteException e) {
            VVMLog.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Opens the folder read-only just to read its row id, then closes it. On MessagingException it
     * returns -1, which no real folder row matches, so that folder's queries come back empty.
     */
    private long getFolderId(LocalStore localStore, String folderName) {
        long folderId = -1;
        try {
            LocalFolder localFolder = (LocalFolder) localStore.getFolder(folderName);
            localFolder.open(OpenMode.READ_ONLY, null);
            folderId = localFolder.getId();
            localFolder.close(false);
        } catch (MessagingException e) {
            VVMLog.e(TAG, e.getMessage(), e);
        }
        return folderId;
    }

    /**
     * The listener is registered before init runs, so sync and greeting events trigger
     * notifications even when no account exists yet.
     */
    @Override
    public boolean onCreate() {
        // Listen for the messaging events we care about
        VoiceMailContentProviderMessagingListener listener = new VoiceMailContentProviderMessagingListener();
        MessagingControllerListeners.addListener(listener);

        return init();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Dual check to test uninitialized and null as null can happen in unique circumstances
        // if there's no account or some other irregular condition but we can't re-attempt if we can't
        // initialize or they make a call when there's no account set

        boolean initialized = mDb != null && mDb.isOpen() || init();

        // The handle was opened for the account that was the default when init last ran. If the
        // current default account's store URI does not end with the open file's path, the account
        // changed and init must run again.
        if (initialized) {
            // Verify the database file that we have open still corresponds to the current
            // account. If it's a different file, then initialize again.
            final String path = mDb.getPath();
            Account account = Util.getDefaultAccount(getContext());
            // A null account or null path skips the check and keeps the current handle.
            if (account != null && path != null && !account.getLocalStoreUri().endsWith(path)) {
                mDb = null;
                initialized = init();
                if (!initialized) {
                    // Could not init local file database
                    return null;
                }
            }
        } else {
            // Could not init local file database
            return null;
        }

        // Add a default Where clause based on the type of query
        switch (uriMatcher.match(uri)) {
            // Inbox and Greetings share one query method and differ only in folder id;
            // Usermessages is the grouped inbox view.
            case INBOX:
                return queryFolder(uri, projection, selection, selectionArgs, sortOrder, mInboxLocalFolderId);
            case GREETINGS:
                return queryFolder(uri, projection, selection, selectionArgs, sortOrder, mGreetingsLocalFolderId);

            case USER_GROUP:
                return queryUserGroups(uri, projection, selection, selectionArgs, sortOrder, mInboxLocalFolderId);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Returns one row per sender of the inbox, filtered by the same default selection as the flat
     * lists. Null is returned when the database cannot be initialized or the cursor comes back
     * closed.
     */
    private Cursor queryUserGroups(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, long folderId) {
        // Dual check to test uninitialized and null as null can happen in unique circumstances
        // if there's no account or some other irregular condition but we can't re-attempt if we can't
        // initialize or they make a call when there's no account set

        boolean initialized = mDb != null && mDb.isOpen() || init();

        if (!initialized) {
            // Could not init local file database
            return null;
        }

        // The inner join drops messages without an attachment row, while the outer join keeps
        // messages whose sender has no row in senders.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(MESSAGES_TABLE_NAME + " JOIN " + ATTACHMENTS_TABLE_NAME +
                " ON " + MESSAGES_TABLE_NAME + ".id" + "=" +
                ATTACHMENTS_TABLE_NAME + ".message_id " +
                " LEFT OUTER JOIN " + SENDERS_TABLE_NAME + " ON " +
                MESSAGES_TABLE_NAME + "." + "sender_list"
                + "=" + SENDERS_TABLE_NAME + "." + "sender_id" );

        qb.setProjectionMap(mMessageProjectionMap);

        // appendWhere is combined with the caller's selection by AND, so callers can narrow the
        // folder filter but never widen it.
        qb.appendWhere(getDefaultSelection(folderId));
        // Strict mode makes the builder reject any projection column missing from
        // mMessageProjectionMap.
        qb.setStrict(true);

        // We want unread messages first.
        if (sortOrder != null) { // Do not allow user to overwrite it
            // The caller's order, if any, comes first, then unread before read, then newest first.
            // For "DATE DESC" the final clause is "DATE DESC, flag_seen ASC, internal_date DESC".
            sortOrder = sortOrder + ", " +
                    "flag_seen" + " ASC, " +
                    "internal_date" + " DESC";
        } else {
            sortOrder = "flag_seen" + " ASC, " +
                    "internal_date" + " DESC";
        }

        SQLiteDatabase mDb = this.mDb;
        // The projection is always the fixed group columns; the caller's projection argument is
        // not used here.
        Cursor result = qb.query(mDb, USER_GROUP_COLUMN_NAMES, selection, selectionArgs, "SENDER", null, sortOrder);

        if (result == null || result.isClosed()) {
            return null;
        }
        // Ties the cursor to the request URI, so notifyChange on that URI makes observers
        // re-query.
        result.setNotificationUri(getContext().getContentResolver(), uri);

        return result;
    }

    /**
     * Builds the fixed row filter shared by both query methods. For folder id 5 it starts
     * "folder_id = 5 AND flag_downloaded_full = 1 AND flag_deleted != 1 AND (mime_type = ..." and
     * goes on to require one of four MIME types, delete_pending not 1, and flags null or free of
     * X_SEND_IN_PROGRESS.
     */
    private String getDefaultSelection(long folderId) {
        return new StringBuffer()
                .append("folder_id")
                .append(" = ")
                .append(folderId)
                .append(" AND ")
                .append("flag_downloaded_full")
                .append(" = 1 AND ")
                .append("flag_deleted")
                .append(" != 1 AND ")
                .append("(").append("mime_type")
                .append(" = \"audio/amr\" OR ").append("mime_type")
                .append(" = \"image/tiff\" OR ").append("mime_type")
                .append(" = \"image/pdf\" OR ").append("mime_type")
                .append(" = \"application/pdf\")")
                .append(" AND ").append("delete_pending")
                .append(" != 1 AND ").append("(").append("flags")
                .append(" IS NULL OR ").append("flags")
                .append(" NOT LIKE \"%X_SEND_IN_PROGRESS%\")")
                .toString();
    }

    /**
     * Returns the flat message list of one folder under the default selection, with the caller's
     * selection, arguments and sort order passed through unchanged.
     */
    private Cursor queryFolder(Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder, long folderId) {
        // Dual check to test uninitialized and null as null can happen in unique circumstances
        // if there's no account or some other irregular condition but we can't re-attempt if we can't
        // initialize or they make a call when there's no account set

        boolean initialized = mDb != null && mDb.isOpen() || init();

        if (!initialized) {
            // Could not init local file database
            return null;
        }

        // Default projection per folder when the caller passes none
        String[] tempProjection = projection;
        // The default is chosen by folder id, with the inbox checked first. If both ids are equal,
        // such as -1 after failed lookups, inbox columns are used.
        if (folderId == mInboxLocalFolderId && projection == null)
            tempProjection = INBOX_COLUMN_NAMES;
        else {
            if (folderId == mGreetingsLocalFolderId && projection == null)
                tempProjection = GREETINGS_COLUMN_NAMES;
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(MESSAGES_TABLE_NAME + " JOIN " + ATTACHMENTS_TABLE_NAME +
                " ON " + MESSAGES_TABLE_NAME + ".id" + "=" +
                ATTACHMENTS_TABLE_NAME + ".message_id " +
                " LEFT OUTER JOIN " + SENDERS_TABLE_NAME + " ON " +
                MESSAGES_TABLE_NAME + "." + "sender_list"
                + "=" + SENDERS_TABLE_NAME + "." + "sender_id" );

        qb.setProjectionMap(mMessageProjectionMap);

        qb.appendWhere(getDefaultSelection(folderId));
        qb.setStrict(true);

        SQLiteDatabase mDb = this.mDb;
        // With a non-null projection, the caller's columns are used as given, and strict mode
        // throws on any unmapped name.
        Cursor result = qb.query(mDb, tempProjection, selection,
                selectionArgs, null, null, sortOrder);

        if (result == null || result.isClosed()) {
            return null;
        }
        // Observers of this folder URI are notified by delete, update and the listener callbacks.
        result.setNotificationUri(getContext().getContentResolver(), uri);

        return result;
    }

    /**
     * Both loaders return export objects rather than Message instances; an empty list means no
     * account, a missing folder or a lookup failure.
     */
    public ArrayList<ExportMessage> loadInBoxMessages() {
        return loadMessagesExported("INBOX");
    }

    public ArrayList<ExportMessage> loadGreetingMessages() {
        return loadMessagesExported(GREETINGS_PATH);
    }


    // get the fully downloaded, not deleted messages in the specified folder, sorted
    private ArrayList<ExportMessage> loadMessagesExported(String folderName) {
        // Keeps only entries that are fully downloaded and not flagged DELETED, then sorts them by
        // their natural ordering.
        ArrayList<ExportMessage> messages = new ArrayList<ExportMessage>();
        Account account = Util.getDefaultAccount(getContext());
        if (account == null) {
            return messages;
        }

        try {
            LocalStore localStore = (LocalStore)Store.getInstance(account.getLocalStoreUri(), getContext(), null);
            LocalFolder localFolder = (LocalFolder)localStore.getFolder(folderName);
            if (localFolder.exists()) {
                ExportMessage[] localMessages = localFolder.getExportedMessages();
                for (int i=0; i<localMessages.length; i++) {
                    ExportMessage message = localMessages[i];
                    if (!message.isSet(Flag.DELETED) && message.isSet(Flag.X_DOWNLOADED_FULL)) {
                        messages.add(message);
                    }
                }
                // Sorting happens after filtering, so only the returned entries are ordered.
                Collections.sort(messages);
                VVMLog.d(TAG, "localFolder messages  org size=" + localMessages.length + " new size=" + messages.size());
            }
        } catch (MessagingException e) {
            VVMLog.e(TAG, e.getMessage(), e);
        }
        return messages;
    }

    // get the fully downloaded, not deleted messages in the specified folder, sorted
    private ArrayList<Message> loadMessages(String folderName) {
        // Same filter and sort as loadMessagesExported, over LocalMessage objects; the
        // null-selection paths of delete and update use it to visit every visible message.
        ArrayList<Message> messages = new ArrayList<Message>();
        Account account = Util.getDefaultAccount(getContext());
        if (account == null) {
            return messages;
        }
        

        try {
            LocalStore localStore = (LocalStore)Store.getInstance(account.getLocalStoreUri(), getContext(), null);
            LocalFolder localFolder = (LocalFolder)localStore.getFolder(folderName);
            if (localFolder.exists()) {
                // A null argument fetches every message of the folder, which are then filtered
                // here.
                LocalMessage[] localMessages = localFolder.getMessages(null);
                for (int i=0; i<localMessages.length; i++) {
                    Message message = localMessages[i];
                    if (!message.isSet(Flag.DELETED) && message.isSet(Flag.X_DOWNLOADED_FULL)) {
                        messages.add(message);
                    }
                }
                Collections.sort(messages);
                VVMLog.d(TAG, "localFolder messages  org size=" + localMessages.length + " new size=" + messages.size());
            }
        } catch (MessagingException e) {
            VVMLog.e(TAG, e.getMessage(), e);
        }
        return messages;
    }

    /**
     * Only Inbox and Greetings are updatable. The count passed to processUpdate starts at zero,
     * and notifications are sent whether or not anything changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        String folderName = "INBOX";
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case INBOX:
                folderName = "INBOX";
                count = processUpdate(values, selection, selectionArgs, count, folderName);
                break;
            case GREETINGS:
                folderName = GREETINGS_PATH;
                count = processUpdate(values, selection, selectionArgs, count, folderName);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        for (Uri notificationUri : getNotificationUri(folderName)) {
            getContext().getContentResolver()
                    .notifyChange(notificationUri, null);
        }
        return count;
    }


//Process update of one or multiple voicemail messages. Update READ, DELETE fields and label for greetings
    private int processUpdate(ContentValues values, String selection, String[] selectionArgs, int count, String folderName) {
        // Nothing is updated when the database cannot be initialized, and the incoming count is
        // returned unchanged.
        boolean initialized = mDb != null && mDb.isOpen() || init();

        if (initialized) {

            // Selection forms mirror processDelete: null applies the values to every visible
            // message, a single id goes to doUpdate, and an id list is either batched or handled
            // per id. An unmatched selection changes nothing.
            if (selection == null) {
                ArrayList<Message> messages = loadMessages(folderName);
                for (Message m : messages) {
                    count += doUpdate(Long.toString(((LocalMessage) m).getId()), folderName, values);
                }
            } else {
                Matcher m1 = SINGLE_ID_SELECTION.matcher(selection);
                Matcher m2;
                if (m1.matches()) {
                    // Only selectionArgs[0] is used, as in processDelete.
                    count += doUpdate(selectionArgs[0], folderName, values);
                } else if ((m2 = MULTIPLE_ID_SELECTION.matcher(selection)).matches() && m2.groupCount() == 2) {
                    // A batch is possible only when values holds exactly one key and that key is a
                    // status column, since those columns are written straight to the row.
                    boolean statusUpdate = (values.size() == 1) && (values.containsKey("LENGTH")
                            || values.containsKey("LOCKED") || values.containsKey("DELETE_PENDING"));
                    // For an inbox batch, one UPDATE statement with an "id in (?,?,...)" clause
                    // replaces a per-id load of each message.
                    if (statusUpdate && folderName.equalsIgnoreCase(INBOX_PATH)) {
                        String[] idArray = m2.group(1).split(",");
                        String[] idArgs = new String[idArray.length];
                        // Built as "id in (?,?)" with one placeholder per list entry, and literal
                        // ids passed as arguments too. For "MSG_ID in (?, ?)" with args {"4","9"}
                        // and values {LOCKED=1}, the result is UPDATE messages SET LOCKED=1 WHERE
                        // id in (?,?) with {"4","9"}.
                        StringBuilder idSelection = new StringBuilder("id in (");
                        for (int value = 0; value < idArray.length; value++) {
                            String s = idArray[value].trim();
                            if (s.equalsIgnoreCase("?"))
                                s = selectionArgs[value];
                            idArgs[value] = s;
                            idSelection.append(value == 0 ? "?" : ",?");
                        }
                        idSelection.append(")");
                        // The ContentValues key is used directly as the column name; SQLite column
                        // names are case-insensitive, so LOCKED reaches the locked column. The
                        // count is the number of rows SQLite reports changed.
                        count += mDb.update(MESSAGES_TABLE_NAME, values, idSelection.toString(), idArgs);
                    } else {
                        // Per-id fallback, with placeholders filled by list position as in
                        // processDelete.
                        String ids = m2.group(1);
                        String[] idArray = ids.split(",");
                        for (int value = 0; value < idArray.length; value++) {
                            String s = idArray[value].trim();
                            if (s.equalsIgnoreCase("?"))
                                s = selectionArgs[value];
                            count += doUpdate(s, folderName, values);
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * The mark runs on a serial background executor, so the provider call returns before the read
     * state changes. The listener's markLocalMessageRead/Unread callbacks then send the
     * notifications.
     */
    private void markMessageReadUnreadAsync(final Context context, final Account account, final String folderName, final String messageName, final boolean read) {

        AsyncTaskExecutor.executeSerial(context, new AsyncTaskExecutor.WeakReferenceTaskListener() {

            @Override
            public Boolean runTask(Object... param) {
                // The read flag captured at call time picks markMessageRead or markMessageUnread.
                if (read) {
                    MessagingController.getInstance(context).markMessageRead(account, folderName, messageName);
                } else {
                    MessagingController.getInstance(context).markMessageUnread(account, folderName, messageName);
                }
                return true;
            }

            @Override
            public void onTaskFinished(Context context, Boolean result) {
                VVMLog.d("VVM", "Marking message as " + (read ? "read" : "unread") + " from UI");
            }
        });
    }

    // Update READ, DELETED, ACTIVE, LABEL and status fields of a single message
    private int doUpdate(String messageName, String folderName, ContentValues values) {
        // Applies each supported key of values to one message and returns 1 if any change was
        // started. The status-column write at the end replaces that count with the number of rows
        // it changed.
        int count = 0;

        boolean initialized = mDb != null && mDb.isOpen() || init();

        if (initialized) {
            try {
                Context context = getContext();
                Account account = Util.getDefaultAccount(context);
                // A missing message returns 0 before any key is looked at.
                Message message = loadMessageById(messageName, folderName);
                if (message == null) {
                    return count;
                }
                // getAsShort returns null when READ is absent or cannot be converted, which skips
                // both read branches.
                Short read = values.getAsShort("READ");
                // READ is applied only to inbox messages, and only when it differs from the
                // current SEEN flag. So READ=1 on an already seen message does not count.
                if ((read != null && read == 1 && !message.isSet(Flag.SEEN)) && folderName.equalsIgnoreCase(INBOX_PATH)) {
                    count = 1;
                    markMessageReadUnreadAsync(context, account, folderName, messageName, true);
                }
                if ((read != null && read == 0 && message.isSet(Flag.SEEN)) && folderName.equalsIgnoreCase(INBOX_PATH)) {
                    count = 1;
                    markMessageReadUnreadAsync(context, account, folderName, messageName, false);
                }
                // DELETED=1 starts deletion in either folder unless the message is already
                // flagged. DELETED=0 has no effect, so a deletion cannot be undone here.
                Short deleted = values.getAsShort("DELETED");
                if ((deleted != null && deleted == 1) && !message.isSet(Flag.DELETED)) {
                    count = 1;
                    if (folderName.equalsIgnoreCase(GREETINGS_PATH))
                        MailService.actionDeleteGreeting(context, message.getUid(), ((LocalMessage)message).getId());
                    else
                        deleteMessages(Arrays.asList(message));
                }

                // ACTIVE applies only to greetings; a value of 1 activates the greeting and any
                // other non-null value deactivates it.
                Short active = values.getAsShort("ACTIVE");
                if ((active != null) && folderName.equalsIgnoreCase(GREETINGS_PATH)) {
                    count = 1;
                    MailService.actionToggleActiveGreeting(context, messageName, active == 1);
                }

                // LABEL renames greetings only; a LABEL key whose value is null changes nothing.
                boolean label = values.containsKey("LABEL");
                if (label && folderName.equalsIgnoreCase(GREETINGS_PATH)) {
                    String subject = values.getAsString("LABEL");
                    if (subject != null) {
                        LocalStore localStore = (LocalStore)Store.getInstance(account.getLocalStoreUri(), context,  null);
                        LocalFolder localFolder = (LocalFolder)localStore.getFolder(folderName);
                        // The Subject header is set on the in-memory message first, because
                        // updateMessageSubject persists the message's current subject.
                        message.setHeader("Subject", subject);
                        localFolder.updateMessageSubject((LocalMessage)message);
                        count = 1;
                    }
                }

                // Status columns are written to the inbox row directly rather than through the
                // mail service. For greetings these keys are ignored.
                if (values.containsKey("LENGTH")
                        || values.containsKey("LOCKED")
                        || values.containsKey("DELETE_PENDING")) {
                    if (folderName.equalsIgnoreCase(INBOX_PATH)) {
                        // Writes only the LENGTH, LOCKED and DELETE_PENDING keys to the row.
                        ContentValues statusValues = new ContentValues(values);
                        // Keys are removed from the copy while iterating the original set, so the
                        // loop never modifies the collection it walks. For {READ=1, LOCKED=1},
                        // only LOCKED=1 is written.
                        for (String key : values.keySet()) {
                            if (!key.equals("LENGTH") && !key.equals("LOCKED") && !key.equals("DELETE_PENDING"))
                                statusValues.remove(key);
                        }
                        // The write matches the message row by local id.
                        count = mDb.update(MESSAGES_TABLE_NAME, statusValues, "id = ?",
                                new String[]{messageName});
                    }
                }
            } catch (MessagingException e) {
                VVMLog.e(TAG, e.getMessage(), e);
            }
        }
        return count;
    }

    // Class to consume the updates that we're interested in.
    public class VoiceMailContentProviderMessagingListener extends MessagingListener {
        /**
         * Each callback maps its folder to notification URIs and calls notifyChange on each of
         * them. Inbox events therefore refresh both the flat inbox and the per-sender groups.
         */
        @Override
        public void synchronizeMailboxNewMessage(Account account, String folder, Message message) {
            Uri[] notificationUris = getNotificationUri(folder);
            if (notificationUris != null) {
                for (Uri notificationUri : notificationUris) {
                    getContext().getContentResolver()
                            .notifyChange(notificationUri, null);
                }
            }
        }

        @Override
        public void synchronizeMailboxFinished(Account account, String folder,
                                               int totalMessagesInMailbox, int numNewMessages, int exchangeDeletedCount, int duplicateCheckDeletedCount, boolean didError) {
            Uri[] notificationUris = getNotificationUri(folder);
            if (notificationUris != null) {
                for (Uri notificationUri : notificationUris) {
                    getContext().getContentResolver()
                            .notifyChange(notificationUri, null);
                }
            }
        }

        public void notifySendersDatabaseUpdateFinished(String folderName) {
            Uri[] notificationUris = getNotificationUri(folderName);
            if (notificationUris != null) {
                for (Uri notificationUri : notificationUris) {
                    getContext().getContentResolver()
                            .notifyChange(notificationUri, null);
                }
            }
        }

        /**
         * Notifications after a local deletion or read-state change let open cursors pick up the
         * state written by the service or controller.
         */
        @Override
        public void deleteLocalMessage(Account account, String folder){
            Uri[] notificationUris = getNotificationUri(folder);
            if (notificationUris != null) {
                VVMLog.d(TAG,"VoiceMailContentProviderMessagingListener deleteLocalMessage");
                for (Uri notificationUri : notificationUris) {
                    getContext().getContentResolver()
                            .notifyChange(notificationUri, null);
                }
            }
        }

        @Override
        public void markLocalMessageRead(Account account, String folder, String message){
            Uri[] notificationUris = getNotificationUri(folder);
            if (notificationUris != null) {
                VVMLog.d(TAG, "VoiceMailContentProviderMessagingListener markLocalMessageRead");
                for (Uri notificationUri : notificationUris) {
                    getContext().getContentResolver()
                            .notifyChange(notificationUri, null);
                }
            }
        }

        @Override
        public void markLocalMessageUnread(Account account, String folder, String message){
            Uri[] notificationUris = getNotificationUri(folder);
            if (notificationUris != null) {
                VVMLog.d(TAG, "VoiceMailContentProviderMessagingListener markLocalMessageUnread");
                for (Uri notificationUri : notificationUris) {
                    getContext().getContentResolver()
                            .notifyChange(notificationUri, null);
                }
            }
        }

        /**
         * The greeting callbacks carry no folder, so they always notify the Greetings URI, on
         * success and on failure alike.
         */
        @Override
        public void setActiveGreetingCompleted(Account account){
            Uri[] notificationUris = getNotificationUri(GREETINGS_PATH);
            if (notificationUris != null) {
                VVMLog.d(TAG, "VoiceMailContentProviderMessagingListener setActiveGreetingCompleted");
                for (Uri notificationUri : notificationUris) {
                    getContext().getContentResolver()
                            .notifyChange(notificationUri, null);
                }
            }
        }

        @Override
        public void setActiveGreetingFailed(Account account){
            Uri[] notificationUris = getNotificationUri(GREETINGS_PATH);
            if (notificationUris != null) {
                VVMLog.d(TAG, "VoiceMailContentProviderMessagingListener setActiveGreetingFailed");
                for (Uri notificationUri : notificationUris) {
                    getContext().getContentResolver()
                            .notifyChange(notificationUri, null);
                }
            }
        }

        @Override
        public void toggleActiveGreetingCompleted(Account account){
            Uri[] notificationUris = getNotificationUri(GREETINGS_PATH);
            if (notificationUris != null) {
                VVMLog.d(TAG, "VoiceMailContentProviderMessagingListener toggleActiveGreetingCompleted");
                for (Uri notificationUri : notificationUris) {
                    getContext().getContentResolver()
                            .notifyChange(notificationUri, null);
                }
            }
        }

        @Override
        public void deleteGreetingCompleted(Account account){
            Uri[] notificationUris = getNotificationUri(GREETINGS_PATH);
            if (notificationUris != null) {
                VVMLog.d(TAG, "VoiceMailContentProviderMessagingListener deleteGreetingCompleted");
                for (Uri notificationUri : notificationUris) {
                    getContext().getContentResolver()
                            .notifyChange(notificationUri, null);
                }
            }
        }

        /**
         * Any two instances of this listener compare equal and share one hash code, so
         * equality-based lookups treat every instance as the same listener.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof VoiceMailContentProviderMessagingListener) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return VoiceMailContentProviderMessagingListener.class.hashCode();
        }
    }

}

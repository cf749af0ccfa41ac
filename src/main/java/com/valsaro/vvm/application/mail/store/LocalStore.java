/*
 * Keeps an account's voicemails on the device: SQLite rows reached through a greenDAO session and
 * through raw SQL, plus one content file per attachment, named by the attachment's row id.
 * LocalFolder resolves its folder row by name, creating it when needed, and turns message rows
 * into LocalMessage objects. LocalMessage writes each flag change straight back to its row, and
 * builds a MIME body from the stored text and files only when fetch asks for it. Every flag is
 * kept twice: in the comma-separated flags list, and in a column of its own for the flags queried
 * by SQL. An import must call LocalFolder.appendExportedMessages before saveExportAttachments,
 * because the first fills the shared id map that the second reads and clears. The connection and
 * the DaoSession are replaced together whenever DbSingleton hands out a different database object.
 */
package com.valsaro.vvm.application.mail.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.valsaro.vvm.application.ContactCache;
import com.valsaro.vvm.application.DbSingleton;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.activity.ContactUtility;
import com.valsaro.vvm.application.export.ExportAttachment;
import com.valsaro.vvm.application.mail.Address;
import com.valsaro.vvm.application.mail.Body;
import com.valsaro.vvm.application.mail.FetchProfile;
import com.valsaro.vvm.application.mail.Flag;
import com.valsaro.vvm.application.mail.Folder;
import com.valsaro.vvm.application.mail.Message;
import com.valsaro.vvm.application.mail.MessageRetrievalListener;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Part;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.internet.MimeBodyPart;
import com.valsaro.vvm.application.mail.internet.MimeHeader;
import com.valsaro.vvm.application.mail.internet.MimeMessage;
import com.valsaro.vvm.application.mail.internet.MimeMultipart;
import com.valsaro.vvm.application.mail.internet.MimeUtility;
import com.valsaro.vvm.application.mail.internet.TextBody;
import com.valsaro.vvm.application.provider.AttachmentProvider;
import com.valsaro.vvm.application.utils.PathHelperForWindows;
import com.valsaro.vvm.dao.DaoAdapter;
import com.valsaro.vvm.model.AttachmentEncoding;
import com.valsaro.vvm.model.AttachmentRec;
import com.valsaro.vvm.model.AttachmentRecDao;
import com.valsaro.vvm.model.DaoMaster;
import com.valsaro.vvm.model.DaoSession;
import com.valsaro.vvm.model.FolderRec;
import com.valsaro.vvm.model.FolderRecDao;
import com.valsaro.vvm.model.MessageRec;
import com.valsaro.vvm.model.MessageRecDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * The message store on the device: an SQLite database (local://localhost/path/to/file.db) whose
 * messages, folders and attachments tables are mapped by the greenDAO model, plus the senders,
 * pending_commands and remote_store_data tables. Attachment contents are files named by the
 * attachment id in the attachments directory next to the database, served by AttachmentProvider.
 * <p>
 * It also holds the commands that wait for the network, and the informational voicemails
 * (welcome, trial, upsell) that the app puts in the inbox itself.
 */
public class LocalStore extends Store {

    private static final String TAG = "LocalStore";

    /** Folders every store has. */
    private static final String[] DEFAULT_FOLDERS = { "INBOX", "Greetings" };

    /**
     * Folder that insertInfoVoicemail puts the app's own voicemails in; getFolder(INBOX).getId()
     * creates it if it is missing.
     */
    private static final String INBOX = "INBOX";

    /**
     * Table names of the greenDAO entities, used in the raw SQL below so that both paths address
     * the same tables.
     */
    private static final String MESSAGES_TABLE = MessageRecDao.TABLENAME;
    private static final String ATTACHMENTS_TABLE = AttachmentRecDao.TABLENAME;
    /**
     * These three tables are created by createTables itself with CREATE TABLE IF NOT EXISTS,
     * outside the greenDAO schema.
     */
    private static final String SENDERS_TABLE = "senders";
    private static final String PENDING_COMMANDS_TABLE = "pending_commands";
    private static final String REMOTE_STORE_DATA_TABLE = "remote_store_data";

    /** messages column of the driving mode greeting flag, outside the greenDAO model. */
    private static final String STORE_FLAG_2_COLUMN = "store_flag_2";

    /** folder_id of the data that belongs to the remote store rather than to one folder. */
    private static final long STORE_DATA_FOLDER_ID = -1;

    /** Sender of the voicemails that the app inserts itself. */
    public static final String LOCAL_MESSAGE_SENDER = "GardeZa";

    /** Subject (message type) of the informational voicemails. */
    private static final String INFO_MESSAGE_TYPE = "Welcome";

    public static final String WELCOME_MESSAGE_ID = "welcome-voicemail";
    public static final String TRIAL_CONGRATS_MESSAGE_ID = "trial-congrats-voicemail";
    public static final String TRIAL_ENDING_MESSAGE_ID = "trial-ending-voicemail";
    public static final String TRIAL_ENDED_MESSAGE_ID = "trial-ended-voicemail";
    public static final String KITKAT_INFO_MESSAGE_ID = "kitkat-info-voicemail";
    public static final String UPSELL_MESSAGE_ID = "upsell-voicemail";

    /** Last path segment of the content URI of the KitKat information voicemail, which has no audio. */
    private static final String KITKAT_INFO_TYPE = "kitkat-info";

    /**
     * MIME type of the attachment of every informational voicemail, whatever its type;
     * getNotSeenVoiceMailUids matches it through LIKE 'audio/%'.
     */
    private static final String INFO_AUDIO_MIME_TYPE = "audio/amr";

    /** AMR bytes per second of audio, as the AMR importer counts them. */
    private static final int AMR_BYTES_PER_SECOND = 1600;

    /**
     * Download state of an attachment, kept by ordinal in attachments.status. FINISHED (1) is the
     * state in which its content file is complete.
     */
    public enum AttachmentStatus {
        /**
         * Recorded when the record is inserted and before its file is written; it also stays so
         * when the part had no body at all.
         */
        NOT_DOWNLOADED,
        FINISHED,
        /**
         * Set when writing the file fails; the partial file is then removed (saveAttachment) or
         * left as written (saveExportAttachments).
         */
        FAILED
    }

    private final Context mContext;
    /**
     * The store URI as given, used only in log text.
     */
    private final String mUri;
    /**
     * Path component of the URI, which is both the database file passed to DbSingleton and the
     * base of the attachments directory name.
     */
    private final String mPath;
    /**
     * Database file name without a trailing ".db"; it is the account segment of every attachment
     * content URI.
     */
    private final String mAccountUuid;
    private final File mAttachmentsDir;

    /**
     * The connection that the current mDaoSession is bound to; getDb compares it with the
     * singleton's connection to spot a reopened database.
     */
    private SQLiteDatabase mDb;
    /**
     * Rebuilt together with mDb; never used without calling getSession, which refreshes it first.
     */
    private DaoSession mDaoSession;

    /**
     * Local ids of imported messages by the ids they had in the export, until their attachments
     * are saved. -1 marks a message that was not imported because the folder already had it.
     */
    private final HashMap<Long, Long> mImportedMessageIds = new HashMap<Long, Long>();

    /**
     * @param uri local://localhost/path/to/database.db
     */
    public LocalStore(String uri, Context context) throws MessagingException {
        // The context is kept for resources, preferences and the contact cache, for the lifetime
        // of the store.
        mContext = context;
        mUri = uri;
        URI parsed;
        try {
            // java.net.URI rejects malformed text here; the exception is wrapped so callers only
            // deal with MessagingException.
            parsed = new URI(uri);
        } catch (URISyntaxException e) {
            throw new MessagingException("Invalid local store URI " + uri, e);
        }
        if (!"local".equals(parsed.getScheme()) || TextUtils.isEmpty(parsed.getPath())) {
            throw new MessagingException("Invalid local store URI " + uri);
        }
        mPath = parsed.getPath();

        File dbFile = new File(mPath);
        File parent = dbFile.getParentFile();
        // Creates the missing parent directories before SQLite opens the file; the mkdirs result
        // is not checked, so a failure shows up later when the database is opened.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String name = dbFile.getName();
        // For example "/data/x/abc.db" gives "abc"; a file name without ".db" is used whole.
        mAccountUuid = name.endsWith(".db") ? name.substring(0, name.length() - 3) : name;
        // The suffix is appended to the whole path: "/data/x/abc.db" gives "/data/x/abc.db_att".
        mAttachmentsDir = new File(mPath + "_att");
        if (!mAttachmentsDir.exists()) {
            mAttachmentsDir.mkdirs();
        }

        // Opening the database here creates the tables and default folders at once, so a store
        // that cannot be opened fails in its constructor rather than at its first query.
        getDb();
    }

    /**
     * The open database of this store (the process wide connection of DbSingleton), with its
     * tables created.
     */
    public synchronized SQLiteDatabase getDb() throws MessagingException {
        SQLiteDatabase db;
        try {
            // DbSingleton holds one connection per process; a RuntimeException from it is turned
            // into a MessagingException below.
            db = DbSingleton.getInstance(mPath);
            // A connection that someone closed is dropped and the file opened again, instead of
            // handing out a closed object that would fail on the next query.
            if (db != null && !db.isOpen()) {
                // closed behind the singleton's back: open the file again
                DbSingleton.close();
                db = DbSingleton.getInstance(mPath);
            }
        } catch (RuntimeException e) {
            throw new MessagingException("Unable to open local store " + mPath, e);
        }
        // A null from the singleton is treated the same as an exception: the store cannot be used.
        if (db == null) {
            throw new MessagingException("Unable to open local store " + mPath);
        }
        // Identity comparison, so the tables are created and the session rebuilt only on the first
        // call, or when the singleton returns a different connection after a reopen or after
        // delete().
        if (db != mDb) {
            createTables(db);
            mDb = db;
            // No identity scope: rows are also changed by raw SQL (provider, NMS adapter), so
            // every query reads them afresh.
            mDaoSession = new DaoMaster(db).newSession(IdentityScopeType.None);
        }
        // Runs on every access; each call may hand back a different connection than the last one,
        // so callers should not keep it across a delete or a reopen.
        return mDb;
    }

    private synchronized DaoSession getSession() throws MessagingException {
        // Called for its side effect: if the connection changed, a new session is bound to it
        // before the session is returned.
        getDb();
        return mDaoSession;
    }

    private static void createTables(SQLiteDatabase db) {
        // Everything below runs in one transaction, so a failure in any statement leaves no
        // half-created schema; each statement also checks for existence, so running it again on
        // every open is harmless.
        db.beginTransaction();
        try {
            // The second argument makes greenDAO use IF NOT EXISTS, so existing tables and their
            // data are kept.
            DaoMaster.createAllTables(new StandardDatabase(db), true);

            // SQLite fails when ADD COLUMN names a column that already exists, so the column is
            // looked up first; rows that already exist get the default 0.
            if (!hasColumn(db, MESSAGES_TABLE, STORE_FLAG_2_COLUMN)) {
                db.execSQL("ALTER TABLE " + MESSAGES_TABLE + " ADD COLUMN " + STORE_FLAG_2_COLUMN + " INTEGER DEFAULT 0");
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SENDERS_TABLE
                    + " (sender_id TEXT PRIMARY KEY, sender_name TEXT, no_name INTEGER DEFAULT 1)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + PENDING_COMMANDS_TABLE
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT, command TEXT, arguments TEXT)");
            // ON CONFLICT REPLACE on (folder_id, data_key) lets setPersistentString overwrite a
            // value with a plain insert: the old row for the same key is deleted first.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + REMOTE_STORE_DATA_TABLE
                    + " (id INTEGER PRIMARY KEY, folder_id INTEGER, data_key TEXT, data TEXT,"
                    + " UNIQUE (folder_id, data_key) ON CONFLICT REPLACE)");
            // The folder, uid and message_id lookups used by LocalFolder queries and by the
            // attachment queries go through these indexes.
            db.execSQL("CREATE INDEX IF NOT EXISTS msg_folder_id ON " + MESSAGES_TABLE + " (folder_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS msg_uid ON " + MESSAGES_TABLE + " (uid)");
            db.execSQL("CREATE INDEX IF NOT EXISTS att_message_id ON " + ATTACHMENTS_TABLE + " (message_id)");

            // Default folders are matched by name only; an existing folder row keeps its counts
            // and visible limit.
            for (String folder : DEFAULT_FOLDERS) {
                Cursor cursor = db.rawQuery("SELECT id FROM " + FolderRecDao.TABLENAME + " WHERE name = ?",
                        new String[] { folder });
                try {
                    if (!cursor.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        values.put(FolderRecDao.Properties.Name.columnName, folder);
                        values.put(FolderRecDao.Properties.VisibleLimit.columnName, VVM.VISIBLE_LIMIT_DEFAULT);
                        values.put(FolderRecDao.Properties.UnreadCount.columnName, 0);
                        values.put(FolderRecDao.Properties.NewCount.columnName, 0);
                        db.insert(FolderRecDao.TABLENAME, null, values);
                    }
                } finally {
                    cursor.close();
                }
            }
            // Without this call, endTransaction rolls back every statement above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                // Case-insensitive because SQLite column names are case-insensitive, so
                // "STORE_FLAG_2" would match as well.
                if (column.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
            // An unknown table gives no rows, so this also returns false.
            return false;
        } finally {
            cursor.close();
        }
    }

    @Override
    public LocalFolder getFolder(String name) throws MessagingException {
        // A new, unresolved folder object on every call: each resolves its row id on first use,
        // and two objects of the same name share only the database rows.
        return new LocalFolder(name);
    }

    /**
     * The directory of the attachment files, next to the database ("&lt;db&gt;_att").
     */
    public File getAttachmentsDir() {
        return mAttachmentsDir;
    }

    /**
     * The directory the attachment files are really written to: debug builds redirect it the way
     * the NMS controller does, so both find the same files.
     */
    private File getAttachmentsContentDir() {
        // On debug builds the path is swapped for the one that PathHelperForWindows computes from
        // the same base directory.
        File dir = mAttachmentsDir;
        if (VVM.isDebugBuild()) {
            dir = PathHelperForWindows.alternateAttachmentsPathAndCreateIt(dir);
        }
        // Checked on every lookup, so a directory removed while the app runs is created again
        // before the next file is written.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The content file of an attachment; it may not exist.
     */
    public File getAttachmentFile(long attachmentId) {
        // The file name is the decimal record id, for example attachment 42 is "<content dir>/42";
        // this is the only link between a record and its file.
        return new File(getAttachmentsContentDir(), Long.toString(attachmentId));
    }

    /**
     * @return the attachment record with this id, or null
     */
    public AttachmentRec getAttachment(long attachmentId) throws MessagingException {
        // Returns null for an unknown id; with no identity scope every call reads the row afresh.
        return getSession().getAttachmentRecDao().load(attachmentId);
    }

    private Uri getAttachmentUri(long attachmentId) {
        // The provider URI is built from the account segment and the id, and is stored in the
        // record's content URI when a file is saved.
        return AttachmentProvider.getAttachmentUri(mAccountUuid, attachmentId);
    }

    /**
     * Removes the whole store: database file and attachment files. The instance must not be used
     * afterwards (drop it with {@link Store#removeInstance(String)}).
     */
    public void delete() throws MessagingException {
        // The path is read from the open connection first, because after the singletons are closed
        // there is no connection to ask.
        SQLiteDatabase db = getDb();
        String dbPath = db.getPath();
        // Both connections to the file are closed before it is deleted.
        DaoAdapter.close();
        DbSingleton.close();
        // Clearing the cached connection and session makes any later getDb open a fresh connection
        // and create its tables again, instead of returning the closed one.
        synchronized (this) {
            mDb = null;
            mDaoSession = null;
        }
        if (dbPath != null) {
            // SQLiteDatabase.deleteDatabase also removes the journal and WAL side files of the
            // database.
            SQLiteDatabase.deleteDatabase(new File(dbPath));
        }
        deleteDirectory(mAttachmentsDir);
        if (VVM.isDebugBuild()) {
            // Debug builds keep their files in the alternate directory too; it is computed (and
            // created) here only so that it can be removed.
            deleteDirectory(PathHelperForWindows.alternateAttachmentsPathAndCreateIt(mAttachmentsDir));
        }
        VVMLog.d(TAG, "Local store deleted: " + mUri);
    }

    private static void deleteDirectory(File dir) {
        // A null or missing directory is skipped, and a failure to delete is only logged, so
        // delete() continues after it.
        try {
            if (dir != null && dir.exists()) {
                FileUtils.deleteDirectory(dir);
            }
        } catch (IOException e) {
            VVMLog.e(TAG, "Unable to delete " + dir, e);
        }
    }

    /**
     * Returns defaultValue when the row is missing, when its data is NULL, or when the database
     * cannot be opened; read errors are logged, never thrown.
     */
    private String getPersistentString(long folderId, String key, String defaultValue) {
        try {
            Cursor cursor = getDb().rawQuery("SELECT data FROM " + REMOTE_STORE_DATA_TABLE
                    + " WHERE folder_id = ? AND data_key = ?", new String[] { Long.toString(folderId), key });
            try {
                // The query can match at most one row, because (folder_id, data_key) is unique in
                // this table.
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        } catch (MessagingException e) {
            VVMLog.e(TAG, "Unable to read persistent data " + key, e);
        }
        return defaultValue;
    }

    private void setPersistentString(long folderId, String key, String value) {
        try {
            ContentValues values = new ContentValues();
            values.put("folder_id", folderId);
            values.put("data_key", key);
            values.put("data", value);
            // A plain insert: the table's ON CONFLICT REPLACE rule turns a second write of the
            // same key into a replacement. A failure to open is logged and the value is lost.
            getDb().insert(REMOTE_STORE_DATA_TABLE, null, values);
        } catch (MessagingException e) {
            VVMLog.e(TAG, "Unable to save persistent data " + key, e);
        }
    }

    /**
     * Where the remote store of the same account keeps its data on the device.
     */
    public Store.PersistentDataCallbacks getPersistentCallbacks() {
        // A new callback object is made on every call; each read and write goes to the database,
        // nothing is cached.
        return new Store.PersistentDataCallbacks() {
            @Override
            public void setPersistentString(String key, String value) {
                LocalStore.this.setPersistentString(STORE_DATA_FOLDER_ID, key, value);
            }

            @Override
            public String getPersistentString(String key, String defaultValue) {
                return LocalStore.this.getPersistentString(STORE_DATA_FOLDER_ID, key, defaultValue);
            }
        };
    }

    /**
     * A command that waits for the network, kept in the database until it has run.
     */
    public static class PendingCommand {
        /**
         * -1 until the command is stored or read back; removePendingCommand ignores a command
         * without a row id. Being transient keeps it out of serialization by Gson or Java.
         */
        transient long mId = -1;
        public String command;
        /**
         * Stored as one JSON array in the arguments column, so the order and the number of
         * arguments survive the round trip.
         */
        public String[] arguments;

        @Override
        public String toString() {
            return command + ": " + Arrays.toString(arguments);
        }
    }

    public void addPendingCommand(PendingCommand command) throws MessagingException {
        ContentValues values = new ContentValues();
        values.put("command", command.command);
        // A null array is stored as "[]", so reading it back gives an empty array and never null.
        values.put("arguments", new Gson().toJson(command.arguments == null ? new String[0] : command.arguments));
        long id = getDb().insert(PENDING_COMMANDS_TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure; that is raised here so a command is never
        // taken as queued without its row.
        if (id < 0) {
            throw new MessagingException("Unable to queue pending command " + command);
        }
        // Remembering the row id lets the same object be removed later without reading the queue
        // again.
        command.mId = id;
        VVMLog.d(TAG, "Pending command queued: " + command);
    }

    /**
     * The queued commands, oldest first.
     */
    public ArrayList<PendingCommand> getPendingCommands() throws MessagingException {
        ArrayList<PendingCommand> commands = new ArrayList<PendingCommand>();
        Gson gson = new Gson();
        // The AUTOINCREMENT id gives queue order, so commands come back in the order they were
        // added.
        Cursor cursor = getDb().rawQuery("SELECT id, command, arguments FROM " + PENDING_COMMANDS_TABLE
                + " ORDER BY id ASC", null);
        try {
            while (cursor.moveToNext()) {
                PendingCommand command = new PendingCommand();
                command.mId = cursor.getLong(0);
                command.command = cursor.getString(1);
                String arguments = cursor.getString(2);
                try {
                    // Arguments that cannot be parsed come back as an empty array; the command is
                    // still returned so it can be run or removed, rather than blocking the queue.
                    command.arguments = arguments == null ? new String[0] : gson.fromJson(arguments, String[].class);
                } catch (RuntimeException e) {
                    VVMLog.e(TAG, "Unreadable arguments of pending command " + command.command, e);
                    command.arguments = new String[0];
                }
                commands.add(command);
            }
        } finally {
            cursor.close();
        }
        return commands;
    }

    public void removePendingCommand(PendingCommand command) throws MessagingException {
        // Only commands with a row id are deleted; removing one that was never stored, or is
        // already removed, changes nothing.
        if (command.mId >= 0) {
            getDb().delete(PENDING_COMMANDS_TABLE, "id = ?", new String[] { Long.toString(command.mId) });
        }
    }

    /**
     * Adds the sender's number to the senders table with its contact name, when it is not there.
     */
    public void addSender(String phoneNumber) throws MessagingException {
        // Null and empty numbers are never stored.
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        Cursor cursor = getDb().rawQuery("SELECT sender_id FROM " + SENDERS_TABLE + " WHERE sender_id = ?",
                new String[] { phoneNumber });
        try {
            // A known sender is left alone, so its contact name is looked up only when it is first
            // seen; updateSenders refreshes all of them.
            if (cursor.moveToFirst()) {
                return;
            }
        } finally {
            cursor.close();
        }
        saveSender(phoneNumber);
    }

    /**
     * Looks every sender up in the contacts again and stores the names found.
     */
    public void updateSenders() throws MessagingException {
        SQLiteDatabase db = getDb();
        // Linked set: it collects numbers from both tables without duplicates and keeps the order
        // they were read in.
        Set<String> numbers = new LinkedHashSet<String>();
        // Every distinct sender ever stored in messages, including messages flagged deleted.
        Cursor cursor = db.rawQuery("SELECT DISTINCT " + MessageRecDao.Properties.Sender.columnName + " FROM "
                + MESSAGES_TABLE, null);
        try {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    numbers.add(cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
        // Senders still in the table but without messages are refreshed as well.
        cursor = db.rawQuery("SELECT sender_id FROM " + SENDERS_TABLE, null);
        try {
            while (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    numbers.add(cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
        // The app's own voicemails and messages without a sender are never looked up in the
        // contacts.
        numbers.remove(LOCAL_MESSAGE_SENDER);
        numbers.remove("");

        // Invalidating first makes the lookups below read the contacts again rather than return
        // the names cached before.
        ContactCache.getInstance(mContext).invalidate();
        // All the replacements below run in one transaction, so the table is never seen half
        // refreshed.
        db.beginTransaction();
        try {
            for (String number : numbers) {
                saveSender(number);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        VVMLog.d(TAG, "Senders updated: " + numbers.size());
    }

    private void saveSender(String number) throws MessagingException {
        String name = null;
        // Numbers that ContactUtility.isUnknown reports are stored without a lookup, with the
        // number as their name.
        if (!ContactUtility.isUnknown(number)) {
            try {
                ContactUtility.ContactInfo info = ContactCache.getInstance(mContext).get(number);
                // Only an existing contact with a non-empty display name counts; anything else
                // leaves the sender unnamed.
                if (info != null && info.isExistingContact() && !TextUtils.isEmpty(info.mDisplayName)) {
                    name = info.mDisplayName;
                }
            } catch (RuntimeException e) {
                // no contacts access or no contact: the sender stays unnamed
                VVMLog.d(TAG, "Contact lookup failed for a sender: " + e);
            }
        }
        ContentValues values = new ContentValues();
        values.put("sender_id", number);
        // The number is also its name when no contact was found, and no_name=1 marks that case;
        // for example "+1555..." without a contact is stored as ("+1555...", "+1555...", 1).
        values.put("sender_name", name != null ? name : number);
        values.put("no_name", name != null ? 0 : 1);
        // REPLACE overwrites the earlier row of the same sender_id, which is how updateSenders
        // refreshes names.
        getDb().insertWithOnConflict(SENDERS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The sender number kept for a message: the local part of its first From address ("+1555..."
     * for "+1555...@carrier"), or "" when it has none.
     */
    private static String getSenderNumber(Message message) throws MessagingException {
        Address[] from = message.getFrom();
        if (from == null || from.length == 0 || from[0] == null || from[0].getLocalPart() == null) {
            return "";
        }
        return from[0].getLocalPart();
    }

    /**
     * Copies transcriptions that were kept as text/plain attachments into their messages'
     * text_content, where the message views read them first.
     */
    public void migrateTranscriptions() throws MessagingException {
        // Both DAOs come from the same session, so they share the connection that getDb returned.
        AttachmentRecDao attachmentDao = getSession().getAttachmentRecDao();
        MessageRecDao messageDao = getSession().getMessageRecDao();
        // Only downloaded text attachments are read; the status is compared by ordinal, which is
        // how it is stored.
        List<AttachmentRec> textAttachments = attachmentDao.queryBuilder()
                .where(AttachmentRecDao.Properties.MimeType.eq("text/plain"),
                        AttachmentRecDao.Properties.Status.eq(AttachmentStatus.FINISHED.ordinal()))
                .list();
        int migrated = 0;
        for (AttachmentRec attachment : textAttachments) {
            // The message is loaded afresh for every attachment, so after its first text
            // attachment is copied, the next one for the same message sees non-empty text and is
            // skipped.
            MessageRec message = messageDao.load(attachment.getMessageId());
            // Messages that already have text keep it: the attachment never overwrites a
            // transcription stored in the message itself.
            if (message == null || !TextUtils.isEmpty(message.getTextContent())) {
                continue;
            }
            File file = getAttachmentFile(attachment.getId());
            // A record counted as finished whose file is gone is skipped silently.
            if (!file.exists()) {
                continue;
            }
            try {
                // The whole file is read into memory as UTF-8.
                String text = FileUtils.readFileToString(file, "UTF-8");
                ContentValues values = new ContentValues();
                values.put(MessageRecDao.Properties.TextContent.columnName, text);
                // 2 marks a stored transcription, as saveContent sets it.
                values.put(MessageRecDao.Properties.TranscriptionState.columnName, 2);
                getDb().update(MESSAGES_TABLE, values, "id = ?", new String[] { Long.toString(message.getId()) });
                migrated++;
            } catch (IOException e) {
                VVMLog.e(TAG, "Unable to read transcription " + file, e);
            }
        }
        VVMLog.d(TAG, "Transcriptions copied to the database: " + migrated);
    }

    /**
     * All downloaded attachments of the store with their content, for an export file.
     */
    public ArrayList<ExportAttachment> getExportAttachments() throws MessagingException {
        ArrayList<ExportAttachment> result = new ArrayList<ExportAttachment>();
        // Id order makes the export list stable from one run to the next.
        List<AttachmentRec> attachments = getSession().getAttachmentRecDao().queryBuilder()
                .where(AttachmentRecDao.Properties.Status.eq(AttachmentStatus.FINISHED.ordinal()))
                .orderAsc(AttachmentRecDao.Properties.Id)
                .list();
        for (AttachmentRec attachment : attachments) {
            File file = getAttachmentFile(attachment.getId());
            // Records whose file is missing are left out of the export, not sent with empty
            // content.
            if (!file.exists()) {
                continue;
            }
            ExportAttachment export = new ExportAttachment();
            // The message id is narrowed to int for the export record.
            export.setMessageId(attachment.getMessageId().intValue());
            // A null size falls back to the file length, cast to int.
            export.setSize(attachment.getSize() == null ? (int) file.length() : attachment.getSize());
            export.setName(attachment.getName());
            export.setMime_type(attachment.getMimeType());
            export.setStoreData(attachment.getStoreData());
            export.setContent_uri(attachment.getContentUri());
            // Missing encoding and status are exported as NONE and FINISHED; only finished
            // attachments get here anyway.
            export.setContentEncoding(attachment.getContentEncoding() == null
                    ? AttachmentEncoding.NONE.value : attachment.getContentEncoding());
            export.setStatus(attachment.getStatus() == null ? AttachmentStatus.FINISHED.ordinal() : attachment.getStatus());
            try {
                // The whole file is read into memory and encoded as one line (NO_WRAP); a file
                // that cannot be read aborts the whole export.
                export.setDataBase64(Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.NO_WRAP));
            } catch (IOException e) {
                throw new MessagingException("Unable to read attachment " + attachment.getId(), e);
            }
            result.add(export);
        }
        return result;
    }

    /**
     * Saves the attachments of an import. Each is given to the message it belonged to in the
     * export, as mapped by the last {@link LocalFolder#appendExportedMessages}; attachments of
     * messages that were not imported are skipped.
     */
    public void saveExportAttachments(ArrayList<ExportAttachment> attachments) throws MessagingException {
        if (attachments == null) {
            return;
        }
        HashMap<Long, Long> imported;
        // The map is copied and cleared under its lock, so one set of mappings is used by one call
        // only: a second call without a new appendExportedMessages saves nothing.
        synchronized (mImportedMessageIds) {
            imported = new HashMap<Long, Long>(mImportedMessageIds);
            mImportedMessageIds.clear();
        }
        int saved = 0;
        for (ExportAttachment export : attachments) {
            // The export's int message id is widened to the Long key that appendExportedMessages
            // put.
            Long messageId = imported.get((long) export.getMessageId());
            // Null means the message was not in the last import; -1 means it was skipped as a
            // duplicate, so its attachments are not added to the message already stored.
            if (messageId == null || messageId < 0) {
                VVMLog.d(VVMLog.VVM_IMPORT_TAG, "Attachment of message " + export.getMessageId() + " skipped, message not imported");
                continue;
            }
            // A record without data gives an empty file and size 0; Base64.DEFAULT decoding
            // accepts line breaks.
            byte[] data = export.getDataBase64() == null ? new byte[0] : Base64.decode(export.getDataBase64(), Base64.DEFAULT);
            // The record is inserted as not downloaded first because its file name is its row id,
            // which exists only after the insert; the exported content URI is not kept.
            AttachmentRec attachment = new AttachmentRec(null, messageId, data.length, export.getName(),
                    export.getMime_type(), export.getStoreData(), null, null, export.getContentEncoding(),
                    AttachmentStatus.NOT_DOWNLOADED.ordinal());
            AttachmentRecDao dao = getSession().getAttachmentRecDao();
            long id = dao.insert(attachment);
            try {
                FileUtils.writeByteArrayToFile(getAttachmentFile(id), data);
                attachment.setStatus(AttachmentStatus.FINISHED.ordinal());
                // The content URI is set to this store's provider URI for the new id, replacing
                // the one the export carried.
                attachment.setContentUri(getAttachmentUri(id).toString());
            } catch (IOException e) {
                VVMLog.e(VVMLog.VVM_IMPORT_TAG, "Unable to save imported attachment " + id, e);
                attachment.setStatus(AttachmentStatus.FAILED.ordinal());
            }
            // The update stores either FINISHED with the URI or FAILED; failed ones are counted as
            // saved too.
            dao.update(attachment);
            saved++;
        }
        VVMLog.d(VVMLog.VVM_IMPORT_TAG, "Imported attachments saved: " + saved);
        // a transcription kept as a text/plain attachment goes where the views read an imported message's text
        migrateTranscriptions();
    }

    /**
     * Puts the welcome voicemail in the inbox unless it is there already.
     */
    public void insertWelcomeVoicemail() throws MessagingException {
        // Nothing happens if a welcome voicemail exists already: insertInfoVoicemail keeps the
        // first one.
        insertInfoVoicemail(WELCOME_MESSAGE_ID, getWelcomeType(), mContext.getString(R.string.initial_voicemail_text));
    }

    /**
     * Points the welcome voicemail at the recording that fits the user's current subscription.
     */
    public void updateWelcomeVoicemail() throws MessagingException {
        // Nothing is inserted when the welcome voicemail is missing; only an existing one is
        // changed.
        MessageRec welcome = getInfoMessage(WELCOME_MESSAGE_ID);
        if (welcome == null) {
            return;
        }
        String type = getWelcomeType();
        // Each attachment gets the URI and the name of the recording that fits the current
        // subscription; its size and the message length are left as they were.
        for (AttachmentRec attachment : getSession().getAttachmentRecDao()._queryMessageRec_Attachments(welcome.getId())) {
            attachment.setContentUri(getInfoContentUri(type));
            attachment.setName(type + ".amr");
            getSession().getAttachmentRecDao().update(attachment);
        }
        ContentValues values = new ContentValues();
        // The text is written again as well, so it follows the current resource strings.
        values.put(MessageRecDao.Properties.TextContent.columnName, mContext.getString(R.string.initial_voicemail_text));
        getDb().update(MESSAGES_TABLE, values, "id = ?", new String[] { Long.toString(welcome.getId()) });
        VVMLog.d(TAG, "Welcome voicemail updated to " + type);
    }

    public void insertMultilineUpsellVoicemail() throws MessagingException {
        // The upsell text names the self-service portal, taken from Utility at the moment of
        // insertion.
        insertInfoVoicemail(UPSELL_MESSAGE_ID, VVM.WELCOME_UPSELL_MULTILINE,
                mContext.getString(R.string.initial_voicemail_upsell_message,
                        Utility.getSelfServicePortalNameString(mContext)));
    }

    public void insertInfoVoicemailForKitKatUsers() throws MessagingException {
        // This type has no bundled recording, so the message is stored with size and length 0.
        insertInfoVoicemail(KITKAT_INFO_MESSAGE_ID, KITKAT_INFO_TYPE,
                mContext.getString(R.string.kitkat_info_voicemail_text));
    }

    public long insertTrialCongratsVoicemail() throws MessagingException {
        // Returns the id of the existing message when one is already there.
        return insertInfoVoicemail(TRIAL_CONGRATS_MESSAGE_ID, VVM.TRIAL_TYPE_VM2T_CONGRATS,
                mContext.getString(R.string.trial_congrats_voicemail_text));
    }

    /**
     * @return the local id of the trial ending voicemail
     */
    public long insertTrialEndingVoicemail() throws MessagingException {
        return insertInfoVoicemail(TRIAL_ENDING_MESSAGE_ID, VVM.TRIAL_TYPE_VM2T_ENDING,
                mContext.getString(R.string.trial_ending_voicemail_text));
    }

    /**
     * @return the local id of the trial ended voicemail
     */
    public long insertTrialEndedVoicemail() throws MessagingException {
        return insertInfoVoicemail(TRIAL_ENDED_MESSAGE_ID, VVM.TRIAL_TYPE_VM2T_ENDED,
                mContext.getString(R.string.trial_ended_voicemail_text));
    }

    /**
     * The welcome recording for the user's subscription: none of VM2T in the brand, paid VM2T,
     * VM2T in a free or trial subscription, or no VM2T subscription.
     */
    private String getWelcomeType() {
        // The checks run in order: with VM2T disabled the subscription is not looked at, and a
        // paid user gets the paid recording even when isPVMSubscribed is also true.
        if (!VVM.VM2T_SUBSCRIPTION_ENABLED) {
            return VVM.WELCOME_TYPE_NO_VM2T;
        }
        Preferences preferences = Preferences.getPreferences(mContext);
        if (preferences.isPremiumPaidUser()) {
            return VVM.WELCOME_TYPE_PAID;
        }
        if (preferences.isPVMSubscribed()) {
            return VVM.WELCOME_TYPE_FREE_VM2T;
        }
        return VVM.WELCOME_TYPE_FREE_NO_VM2T;
    }

    /**
     * content://&lt;attachment authority&gt;/&lt;account&gt;/&lt;type&gt;: the player picks the bundled
     * recording by the type segment.
     */
    private String getInfoContentUri(String type) {
        // For example account "abc" and type T give CONTENT_URI + "/abc/T"; the type segment
        // selects the recording.
        return AttachmentProvider.CONTENT_URI.buildUpon().appendPath(mAccountUuid).appendPath(type).build().toString();
    }

    private MessageRec getInfoMessage(String infoId) throws MessagingException {
        // The lookup is by UID over all folders, newest row first, so the most recent copy wins
        // when there are several.
        List<MessageRec> found = getSession().getMessageRecDao().queryBuilder()
                .where(MessageRecDao.Properties.Uid.eq(infoId))
                .orderDesc(MessageRecDao.Properties.Id)
                .list();
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Inserts an unread informational voicemail from the app into the inbox, with the text shown
     * for it and an audio/amr attachment whose content URI names its bundled recording. An
     * informational voicemail of the same id that is already there is kept.
     *
     * @return the local id of the message
     */
    private long insertInfoVoicemail(String infoId, String type, String text) throws MessagingException {
        // Keeps a single message per info id: a second call returns the existing row id and
        // inserts nothing.
        MessageRec existing = getInfoMessage(infoId);
        if (existing != null) {
            VVMLog.d(TAG, "Informational voicemail already present: " + infoId);
            return existing.getId();
        }
        // The inbox row is resolved by name, and created if it is missing, before the record is
        // built.
        long folderId = getFolder(INBOX).getId();
        Date now = new Date();
        // A type with no recording gives size 0, so the length below is 0 seconds.
        int size = getInfoAudioSize(type);
        // Flagged fully downloaded so that it is listed like a voicemail whose content is present.
        String flags = Flag.X_DOWNLOADED_FULL.name();
        // UID and Message-ID are both the info id, which is what isInfoMessageId and
        // getInfoMessage match. The booleans make it unseen, not deleted and downloaded, and the
        // length is size / AMR_BYTES_PER_SECOND.
        MessageRec message = new MessageRec(null, infoId, infoId, folderId, INFO_MESSAGE_TYPE, now, now, flags,
                LOCAL_MESSAGE_SENDER, "", text, null, false, true, false, false, "", size / AMR_BYTES_PER_SECOND,
                size, 0, 0, 0, false);
        DaoSession session = getSession();
        SQLiteDatabase db = getDb();
        // Message and attachment are inserted in one transaction, so a message never exists
        // without its attachment.
        db.beginTransaction();
        try {
            long id = session.getMessageRecDao().insert(message);
            // Recorded as FINISHED even though no file is written: its content is the bundled
            // resource named by the content URI.
            AttachmentRec attachment = new AttachmentRec(null, id, size, type + ".amr", INFO_AUDIO_MIME_TYPE,
                    null, getInfoContentUri(type), null, AttachmentEncoding.NONE.value,
                    AttachmentStatus.FINISHED.ordinal());
            session.getAttachmentRecDao().insert(attachment);
            db.setTransactionSuccessful();
            VVMLog.d(TAG, "Informational voicemail inserted: " + infoId + " (" + type + "), id " + id);
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Size in bytes of the bundled recording of an informational voicemail, 0 when it has none.
     */
    private int getInfoAudioSize(String type) {
        // Resource id 0 means this type has no recording.
        int resourceId = getInfoAudioResource(type);
        if (resourceId == 0) {
            return 0;
        }
        InputStream in = null;
        try {
            in = mContext.getResources().openRawResource(resourceId);
            // Skipping to the end counts the bytes without keeping them; the long is cast to int.
            return (int) IOUtils.skip(in, Long.MAX_VALUE);
        } catch (Exception e) {
            VVMLog.w(TAG, "Unable to read recording of " + type + ": " + e);
            return 0;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Every type not listed here, such as the KitKat information type, has no recording and gives
     * 0.
     */
    private static int getInfoAudioResource(String type) {
        if (VVM.WELCOME_TYPE_PAID.equals(type)) {
            return R.raw.paid_welcome;
        } else if (VVM.WELCOME_TYPE_FREE_VM2T.equals(type)) {
            return R.raw.vm2t_welcome;
        } else if (VVM.WELCOME_TYPE_FREE_NO_VM2T.equals(type)) {
            return R.raw.no_vm2t_welcome;
        } else if (VVM.WELCOME_TYPE_NO_VM2T.equals(type)) {
            return R.raw.no_vm2t;
        } else if (VVM.TRIAL_TYPE_VM2T_CONGRATS.equals(type)) {
            return R.raw.vm2t_free_trial_congrats;
        } else if (VVM.TRIAL_TYPE_VM2T_ENDING.equals(type)) {
            return R.raw.vm2t_trial_five_days_left;
        } else if (VVM.TRIAL_TYPE_VM2T_ENDED.equals(type)) {
            return R.raw.vm2t_trial_ended;
        } else if (VVM.WELCOME_UPSELL_MULTILINE.equals(type)) {
            return R.raw.multiline_welcome;
        }
        return 0;
    }

    /**
     * True for the ids (UID and Message-ID) of the voicemails the app inserts itself.
     */
    static boolean isInfoMessageId(String id) {
        // Compared against the constants, so a null id gives false.
        return WELCOME_MESSAGE_ID.equals(id) || TRIAL_CONGRATS_MESSAGE_ID.equals(id)
                || TRIAL_ENDING_MESSAGE_ID.equals(id) || TRIAL_ENDED_MESSAGE_ID.equals(id)
                || KITKAT_INFO_MESSAGE_ID.equals(id) || UPSELL_MESSAGE_ID.equals(id);
    }

    /** Flags kept in a column of their own besides the flags list. */
    private static final Flag[] COLUMN_FLAGS = {
        Flag.SEEN, Flag.DELETED, Flag.X_DOWNLOADED_FULL, Flag.CNS_GREETING_ON, Flag.IMPORTED
    };

    private static boolean isColumnFlag(Flag flag) {
        for (Flag columnFlag : COLUMN_FLAGS) {
            if (columnFlag == flag) {
                return true;
            }
        }
        return false;
    }

    /**
     * The flags of a record: those of its flags list, overridden by its flag columns.
     */
    private static Set<Flag> readFlags(MessageRec rec) {
        // For example the list "SEEN,X_SEND_IN_PROGRESS" with flag_seen 0 gives only
        // X_SEND_IN_PROGRESS: a column flag in the list is dropped and only its column counts.
        Set<Flag> flags = new HashSet<Flag>();
        if (!TextUtils.isEmpty(rec.getFlags())) {
            for (String name : rec.getFlags().split(",")) {
                String trimmed = name.trim();
                if (trimmed.length() == 0) {
                    continue;
                }
                try {
                    // Names are matched exactly against the enum; unknown or misspelled ones are
                    // logged and skipped, not fatal.
                    Flag flag = Flag.valueOf(trimmed);
                    if (!isColumnFlag(flag)) {
                        flags.add(flag);
                    }
                } catch (IllegalArgumentException e) {
                    VVMLog.w(TAG, "Unknown flag in local store: " + trimmed);
                }
            }
        }
        // The columns are the source of truth for these five flags, whatever the list says.
        // X_DRIVING_MODE_GREETING is read from the list only, not from store_flag_2.
        if (rec.getFlagSeen()) {
            flags.add(Flag.SEEN);
        }
        if (rec.getFlagDeleted()) {
            flags.add(Flag.DELETED);
        }
        if (rec.getFlagDownloadedFull()) {
            flags.add(Flag.X_DOWNLOADED_FULL);
        }
        if (rec.getFlagGreetingOn()) {
            flags.add(Flag.CNS_GREETING_ON);
        }
        if (rec.getFlagImported()) {
            flags.add(Flag.IMPORTED);
        }
        return flags;
    }

    /**
     * Flags are written in Flag declaration order, joined by commas without spaces, so the same
     * set always gives the same text; an empty set gives "".
     */
    private static String joinFlags(Set<Flag> flags) {
        StringBuilder sb = new StringBuilder();
        for (Flag flag : Flag.values()) {
            if (flags.contains(flag)) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(flag.name());
            }
        }
        return sb.toString();
    }

    /**
     * Column values of a set of flags: the flags list and the flag columns.
     */
    private static ContentValues flagValues(Set<Flag> flags) {
        ContentValues values = new ContentValues();
        // The list holds every set flag, including the five that also have columns, and
        // X_DRIVING_MODE_GREETING, which also goes into store_flag_2.
        values.put(MessageRecDao.Properties.Flags.columnName, joinFlags(flags));
        values.put(MessageRecDao.Properties.FlagSeen.columnName, flags.contains(Flag.SEEN) ? 1 : 0);
        values.put(MessageRecDao.Properties.FlagDeleted.columnName, flags.contains(Flag.DELETED) ? 1 : 0);
        values.put(MessageRecDao.Properties.FlagDownloadedFull.columnName, flags.contains(Flag.X_DOWNLOADED_FULL) ? 1 : 0);
        values.put(MessageRecDao.Properties.FlagGreetingOn.columnName, flags.contains(Flag.CNS_GREETING_ON) ? 1 : 0);
        values.put(MessageRecDao.Properties.FlagImported.columnName, flags.contains(Flag.IMPORTED) ? 1 : 0);
        // store_flag_2 is not in the greenDAO model, so it is written only through these values.
        values.put(STORE_FLAG_2_COLUMN, flags.contains(Flag.X_DRIVING_MODE_GREETING) ? 1 : 0);
        return values;
    }

    /**
     * Asks the message for each declared flag, so the result holds exactly the flags set on that
     * object.
     */
    private static Set<Flag> flagsOf(Message message) {
        Set<Flag> flags = new HashSet<Flag>();
        for (Flag flag : Flag.values()) {
            if (message.isSet(flag)) {
                flags.add(flag);
            }
        }
        return flags;
    }

    /**
     * Deletes attachment records and files of a message.
     */
    private void deleteAttachments(long messageId) throws MessagingException {
        AttachmentRecDao dao = getSession().getAttachmentRecDao();
        // Attachments are read afresh from the database, not from a cached LocalMessage list.
        for (AttachmentRec attachment : dao._queryMessageRec_Attachments(messageId)) {
            File file = getAttachmentFile(attachment.getId());
            // The file is removed before its record; a file that cannot be deleted is logged and
            // its record is still deleted, leaving the file in the directory.
            if (file.exists() && !file.delete()) {
                VVMLog.w(TAG, "Unable to delete attachment file " + file);
            }
            dao.delete(attachment);
        }
    }

    /**
     * Deletes a message record with its attachments.
     */
    private void destroyMessage(long messageId) throws MessagingException {
        SQLiteDatabase db = getDb();
        // Attachment rows and the message row go in one transaction, so a failure leaves both in
        // place.
        db.beginTransaction();
        try {
            deleteAttachments(messageId);
            getSession().getMessageRecDao().deleteByKey(messageId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the content of a part as a new attachment of a message: the record first, its file
     * named by the record id, then the record completed. A part without content is recorded as
     * not downloaded. After saving, the part reads its content from the stored file.
     */
    private AttachmentRec saveAttachment(long messageId, Part part) throws MessagingException {
        String disposition = part.getDisposition();
        // The name comes from the Content-Disposition filename, or else from the name parameter of
        // the Content-Type, or stays null.
        String name = MimeUtility.getHeaderParameter(disposition, "filename");
        if (name == null) {
            name = MimeUtility.getHeaderParameter(part.getContentType(), "name");
        }
        // Only the first value of the store-data header is kept.
        String[] storeData = part.getHeader(MimeHeader.HEADER_ANDROID_ATTACHMENT_STORE_DATA);
        // The size given by the part is stored at first; it is replaced by the file length once
        // the content is written.
        AttachmentRec attachment = new AttachmentRec(null, messageId, part.getSize(), name, part.getMimeType(),
                storeData != null ? storeData[0] : null, null, part.getContentId(), AttachmentEncoding.NONE.value,
                AttachmentStatus.NOT_DOWNLOADED.ordinal());
        AttachmentRecDao dao = getSession().getAttachmentRecDao();
        // Inserting first gives the row id that names the file.
        long id = dao.insert(attachment);

        Body body = part.getBody();
        // A part without a body keeps this first record as it is: not downloaded, with no file and
        // no content URI.
        if (body != null) {
            File file = getAttachmentFile(id);
            InputStream in = null;
            OutputStream out = null;
            try {
                in = body.getInputStream();
                if (in == null) {
                    // A body without a stream is handled like a failed write and marks the
                    // attachment FAILED.
                    throw new IOException("Part has no content");
                }
                out = new FileOutputStream(file);
                IOUtils.copy(in, out);
                // Closed before the length is read, so everything written is flushed; setting it
                // to null keeps the finally block from closing it twice.
                out.close();
                out = null;
                attachment.setSize((int) file.length());
                attachment.setStatus(AttachmentStatus.FINISHED.ordinal());
                attachment.setContentUri(getAttachmentUri(id).toString());
                // The part now reads from the stored file, so its original stream is not needed
                // again.
                part.setBody(new LocalAttachmentBody(file));
            } catch (IOException e) {
                VVMLog.e(TAG, "Unable to save attachment " + id, e);
                attachment.setStatus(AttachmentStatus.FAILED.ordinal());
                // A partly written file is removed so that a FAILED record never has leftover
                // content.
                file.delete();
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
            // Stores either FINISHED with size and URI, or FAILED.
            dao.update(attachment);
        }
        return attachment;
    }

    /**
     * A folder of the local store. It works on its database rows whether it was opened or not;
     * open() creates the folder when it does not exist.
     */
    public class LocalFolder extends Folder {

        private final String mName;
        /**
         * -1 means the row id is not resolved yet; getId resolves it and caches it.
         */
        private long mFolderId = -1;
        /**
         * Null while the folder is closed.
         */
        private OpenMode mMode;

        public LocalFolder(String name) {
            this.mName = name;
        }

        @Override
        public String getName() {
            return mName;
        }

        /**
         * The folder's row id, creating the folder when it does not exist.
         */
        public long getId() throws MessagingException {
            // The id found first is cached, so a folder deleted later is noticed only through
            // getFolderRec.
            if (mFolderId < 0) {
                FolderRec folder = findFolder();
                if (folder == null) {
                    folder = new FolderRec(null, mName, null, 0, 0, VVM.VISIBLE_LIMIT_DEFAULT, null);
                    // The greenDAO insert fills in the record's id, which the line after the block
                    // caches.
                    getSession().getFolderRecDao().insert(folder);
                    VVMLog.d(TAG, "Local folder created: " + mName);
                }
                mFolderId = folder.getId();
            }
            return mFolderId;
        }

        private FolderRec findFolder() throws MessagingException {
            // Folders are matched by name only; when several rows have the same name, the first
            // one returned is used.
            List<FolderRec> folders = getSession().getFolderRecDao().queryBuilder()
                    .where(FolderRecDao.Properties.Name.eq(mName)).list();
            return folders.isEmpty() ? null : folders.get(0);
        }

        private FolderRec getFolderRec() throws MessagingException {
            // If the cached row is gone, the cache is cleared and the id resolved again by name,
            // which creates the folder again.
            FolderRec folder = getSession().getFolderRecDao().load(getId());
            if (folder == null) {
                mFolderId = -1;
                folder = getSession().getFolderRecDao().load(getId());
            }
            return folder;
        }

        /**
         * Only null, Long and Integer are accepted; any other value fails the cast to Integer.
         */
        private void updateFolder(String column, Object value) throws MessagingException {
            ContentValues values = new ContentValues();
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof Long) {
                values.put(column, (Long) value);
            } else {
                values.put(column, (Integer) value);
            }
            getDb().update(FolderRecDao.TABLENAME, values, "id = ?", new String[] { Long.toString(getId()) });
        }

        @Override
        public void open(OpenMode mode, PersistentDataCallbacks callbacks) throws MessagingException {
            // Reopening in the same mode does nothing; otherwise the id is looked up again, which
            // also creates a missing folder. The callbacks are not used.
            if (isOpen() && mMode == mode) {
                return;
            }
            mFolderId = -1;
            getId();
            mMode = mode;
        }

        @Override
        public boolean isOpen() {
            // Both a mode and a resolved row id are needed; close() clears only the mode.
            return mMode != null && mFolderId >= 0;
        }

        @Override
        public OpenMode getMode() throws MessagingException {
            return mMode;
        }

        @Override
        public void close(boolean expunge) throws MessagingException {
            // Only an open folder is expunged, and only when asked; the id stays cached after
            // close.
            if (expunge && isOpen()) {
                expunge();
            }
            mMode = null;
        }

        @Override
        public boolean exists() throws MessagingException {
            // Unlike getId, this only looks: it never creates the folder.
            return findFolder() != null;
        }

        /**
         * Where the remote folder of the same name keeps its data on the device.
         */
        public PersistentDataCallbacks getPersistentCallbacks() throws MessagingException {
            // The id is resolved, and the folder created if needed, when the callbacks are made,
            // not when they are used.
            final long folderId = getId();
            return new PersistentDataCallbacks() {
                @Override
                public void setPersistentString(String key, String value) {
                    LocalStore.this.setPersistentString(folderId, key, value);
                }

                @Override
                public String getPersistentString(String key, String defaultValue) {
                    return LocalStore.this.getPersistentString(folderId, key, defaultValue);
                }
            };
        }

        public int getVisibleLimit() throws MessagingException {
            Integer limit = getFolderRec().getVisibleLimit();
            // A NULL column reads as 0, here and in the getters below.
            return limit == null ? 0 : limit;
        }

        public void setVisibleLimit(int visibleLimit) throws MessagingException {
            updateFolder(FolderRecDao.Properties.VisibleLimit.columnName, visibleLimit);
        }

        /**
         * The unread count stored by the last sync.
         */
        public int getUnreadMessageCount() throws MessagingException {
            Integer count = getFolderRec().getUnreadCount();
            return count == null ? 0 : count;
        }

        public void setUnreadMessageCount(int unreadMessageCount) throws MessagingException {
            // Negative counts are stored as 0: setting -3 stores 0.
            updateFolder(FolderRecDao.Properties.UnreadCount.columnName, Math.max(0, unreadMessageCount));
        }

        /**
         * The count of messages that arrived since the user last looked.
         */
        public int getNewMessageCount() throws MessagingException {
            Integer count = getFolderRec().getNewCount();
            return count == null ? 0 : count;
        }

        public void setNewMessageCount(int newMessageCount) throws MessagingException {
            updateFolder(FolderRecDao.Properties.NewCount.columnName, Math.max(0, newMessageCount));
        }

        /**
         * Records the result of a sync of this folder, with the current time.
         */
        public void setLastSyncStatus(boolean successful) throws MessagingException {
            ContentValues values = new ContentValues();
            values.put(FolderRecDao.Properties.LastSyncStatus.columnName, successful ? 1 : 0);
            // Time of this call in milliseconds, stored as the folder's last update time.
            values.put(FolderRecDao.Properties.LastUpdated.columnName, System.currentTimeMillis());
            getDb().update(FolderRecDao.TABLENAME, values, "id = ?", new String[] { Long.toString(getId()) });
        }

        public boolean getLastSyncStatus() throws MessagingException {
            Integer status = getFolderRec().getLastSyncStatus();
            // Only the value 1 counts as successful; NULL or 0 give false.
            return status != null && status == 1;
        }

        /**
         * Time of the last recorded sync in milliseconds, 0 when there was none.
         */
        public long getLastSyncTime() throws MessagingException {
            Date time = getFolderRec().getLastUpdated();
            return time == null ? 0 : time.getTime();
        }

        private List<MessageRec> queryMessages() throws MessagingException {
            // Every message of the folder in id order, which is insertion order; messages flagged
            // deleted are included.
            return getSession().getMessageRecDao().queryBuilder()
                    .where(MessageRecDao.Properties.FolderId.eq(getId()))
                    .orderAsc(MessageRecDao.Properties.Id)
                    .list();
        }

        private LocalMessage[] toMessages(List<MessageRec> records, MessageRetrievalListener listener) {
            LocalMessage[] messages = new LocalMessage[records.size()];
            for (int i = 0; i < messages.length; i++) {
                MessageRec rec = records.get(i);
                // Each message is bracketed by started/finished calls with its index and the total
                // count.
                if (listener != null) {
                    listener.messageStarted(rec.getUid(), i, messages.length);
                }
                messages[i] = new LocalMessage(this, rec);
                if (listener != null) {
                    listener.messageFinished(messages[i], i, messages.length);
                }
            }
            return messages;
        }

        private LocalMessage lastOf(List<MessageRec> records) {
            // Queries sort by id ascending, so the last record is the newest one.
            return records.isEmpty() ? null : new LocalMessage(this, records.get(records.size() - 1));
        }

        @Override
        public int getMessageCount() throws MessagingException {
            // Counts by the flag_deleted column; informational voicemails are counted here, unlike
            // in the overload below.
            return (int) getSession().getMessageRecDao().queryBuilder()
                    .where(MessageRecDao.Properties.FolderId.eq(getId()),
                            MessageRecDao.Properties.FlagDeleted.eq(false))
                    .count();
        }

        /**
         * Counts the messages that have all required flags, none of the forbidden ones and an
         * attachment of the given MIME type. The app's informational voicemails are not counted.
         */
        public int getMessageCount(Flag[] requiredFlags, Flag[] forbiddenFlags, String mimeType) throws MessagingException {
            int count = 0;
            // Every message is read and filtered in memory; with a MIME type, each match also
            // costs one count query.
            for (MessageRec rec : queryMessages()) {
                if (isInfoMessageId(rec.getUid()) || isInfoMessageId(rec.getMessageId())) {
                    continue;
                }
                Set<Flag> flags = readFlags(rec);
                boolean matches = true;
                // A null array places no condition; all required flags must be set and none of the
                // forbidden ones.
                if (requiredFlags != null) {
                    for (Flag flag : requiredFlags) {
                        matches &= flags.contains(flag);
                    }
                }
                if (forbiddenFlags != null) {
                    for (Flag flag : forbiddenFlags) {
                        matches &= !flags.contains(flag);
                    }
                }
                if (matches && mimeType != null) {
                    matches = getSession().getAttachmentRecDao().queryBuilder()
                            .where(AttachmentRecDao.Properties.MessageId.eq(rec.getId()),
                                    AttachmentRecDao.Properties.MimeType.eq(mimeType))
                            .count() > 0;
                }
                if (matches) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public LocalMessage[] getMessages(MessageRetrievalListener listener) throws MessagingException {
            return toMessages(queryMessages(), listener);
        }

        /**
         * Messages by 1-based position in the order they were stored, start to end inclusive.
         */
        @Override
        public LocalMessage[] getMessages(int start, int end, MessageRetrievalListener listener)
                throws MessagingException {
            List<MessageRec> records = queryMessages();
            // For example start 1 and end 10 over 4 messages give indexes 0 to 4, all four; start
            // 5 gives an empty array; start 0 is treated as 1.
            int from = Math.max(0, start - 1);
            int to = Math.min(records.size(), end);
            if (from >= to) {
                return new LocalMessage[0];
            }
            return toMessages(records.subList(from, to), listener);
        }

        /**
         * @return the message with this UID (the last stored one if several have it), or null
         */
        @Override
        public LocalMessage getMessage(String uid) throws MessagingException {
            if (uid == null) {
                return null;
            }
            // The UID may repeat within a folder; then the newest row is returned.
            return lastOf(getSession().getMessageRecDao().queryBuilder()
                    .where(MessageRecDao.Properties.FolderId.eq(getId()), MessageRecDao.Properties.Uid.eq(uid))
                    .orderAsc(MessageRecDao.Properties.Id)
                    .list());
        }

        /**
         * @return the message with this Message-ID (the last stored one if several have it), or null
         */
        public LocalMessage getMessageWithMessageId(String messageId) throws MessagingException {
            if (messageId == null) {
                return null;
            }
            return lastOf(getSession().getMessageRecDao().queryBuilder()
                    .where(MessageRecDao.Properties.FolderId.eq(getId()),
                            MessageRecDao.Properties.MessageId.eq(messageId))
                    .orderAsc(MessageRecDao.Properties.Id)
                    .list());
        }

        /**
         * @param id the local row id as text (the MSG_ID of the provider)
         * @return the message of this folder with that id, or null
         */
        public LocalMessage getMessageWithLocalId(String id) throws MessagingException {
            long localId;
            try {
                // Null or non-numeric text gives null: a NullPointerException from trim is caught
                // as well.
                localId = Long.parseLong(id.trim());
            } catch (RuntimeException e) {
                return null;
            }
            MessageRec rec = getSession().getMessageRecDao().load(localId);
            // A row of another folder is not returned, even though the id exists.
            if (rec == null || rec.getFolderId() == null || rec.getFolderId() != getId()) {
                return null;
            }
            return new LocalMessage(this, rec);
        }

        /**
         * True when more than one message of this folder has this UID (UIDs are numbered per folder).
         */
        public boolean checkDuplicatesForMessageWithUid(String uid) throws MessagingException {
            if (TextUtils.isEmpty(uid)) {
                return false;
            }
            // True only for two or more rows with the UID; an empty UID is never a duplicate.
            return getSession().getMessageRecDao().queryBuilder()
                    .where(MessageRecDao.Properties.FolderId.eq(getId()), MessageRecDao.Properties.Uid.eq(uid)).count() > 1;
        }

        /**
         * The UID of the active greeting, or null when no greeting is active.
         */
        public String getActiveGreetingUid() throws MessagingException {
            List<MessageRec> active = getSession().getMessageRecDao().queryBuilder()
                    .where(MessageRecDao.Properties.FolderId.eq(getId()),
                            MessageRecDao.Properties.FlagGreetingOn.eq(true))
                    .orderAsc(MessageRecDao.Properties.Id)
                    .list();
            // When several messages have the greeting flag, the UID of the newest one is returned.
            return active.isEmpty() ? null : active.get(active.size() - 1).getUid();
        }

        /**
         * Local ids of the unread voicemails that the user sees (downloaded, not deleted, with audio).
         */
        public ArrayList<String> getNotSeenVoiceMailUids() throws MessagingException {
            ArrayList<String> ids = new ArrayList<String>();
            // The join yields one row per audio attachment, so DISTINCT keeps each message once.
            // The values returned are row ids as text, not UIDs, and the attachment status is not
            // checked.
            Cursor cursor = getDb().rawQuery("SELECT DISTINCT m.id FROM " + MESSAGES_TABLE + " m JOIN "
                    + ATTACHMENTS_TABLE + " a ON m.id = a.message_id WHERE m.folder_id = ? AND m.flag_seen = 0"
                    + " AND m.flag_deleted = 0 AND m.flag_downloaded_full = 1 AND a.mime_type LIKE 'audio/%'"
                    + " ORDER BY m.id", new String[] { Long.toString(getId()) });
            try {
                while (cursor.moveToNext()) {
                    ids.add(Long.toString(cursor.getLong(0)));
                }
            } finally {
                cursor.close();
            }
            return ids;
        }

        /**
         * Id of the newest message of the store, 0 when it is empty. Messages built for an
         * import take the ids after it.
         */
        public long getLastId() {
            try {
                // The maximum over the whole messages table, not only this folder.
                Cursor cursor = getDb().rawQuery("SELECT MAX(id) FROM " + MESSAGES_TABLE, null);
                try {
                    // MAX over an empty table returns one NULL row, which gives 0.
                    return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
                } finally {
                    cursor.close();
                }
            } catch (MessagingException e) {
                VVMLog.e(TAG, "Unable to read the last message id", e);
                return 0;
            }
        }

        /**
         * Names of the files that messages of this folder were imported from.
         */
        public ArrayList<String> getImportedFileNamesFromDb() throws MessagingException {
            ArrayList<String> names = new ArrayList<String>();
            // Names of attachments of messages flagged imported in this folder, as stored, with
            // duplicates kept.
            Cursor cursor = getDb().rawQuery("SELECT a.name FROM " + ATTACHMENTS_TABLE + " a JOIN " + MESSAGES_TABLE
                    + " m ON m.id = a.message_id WHERE m.folder_id = ? AND m.flag_imported = 1 AND a.name IS NOT NULL",
                    new String[] { Long.toString(getId()) });
            try {
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
            // Then the file name kept in each imported message's extended headers, added only when
            // not already listed.
            for (MessageRec rec : queryMessages()) {
                if (rec.getFlagImported() && !TextUtils.isEmpty(rec.getExtendedHeaders())) {
                    String name = ExportMessage.importedFileNameOf(rec.getExtendedHeaders());
                    if (name != null && !names.contains(name)) {
                        names.add(name);
                    }
                }
            }
            return names;
        }

        /**
         * Loads what the profile asks for: the body (BODY, BODY_SANE, STRUCTURE) is built from the
         * stored text and attachment files. Flags and envelope are always loaded.
         */
        @Override
        public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
                throws MessagingException {
            // Body items load the stored content; any other profile item is already present
            // because the constructor reads flags and envelope.
            boolean body = fp != null && (fp.contains(FetchProfile.Item.BODY) || fp.contains(FetchProfile.Item.BODY_SANE)
                    || fp.contains(FetchProfile.Item.STRUCTURE));
            for (int i = 0; i < messages.length; i++) {
                Message message = messages[i];
                if (listener != null) {
                    listener.messageStarted(message.getUid(), i, messages.length);
                }
                // Only LocalMessage objects can build their body from the store; other messages
                // just get the listener calls.
                if (body && message instanceof LocalMessage) {
                    ((LocalMessage) message).loadBody();
                }
                if (listener != null) {
                    listener.messageFinished(message, i, messages.length);
                }
            }
        }

        /**
         * Stores messages in this folder: a message whose UID the folder has already is updated,
         * others are added. A message without UID gets a local one ("Local" + random id), and
         * one without Message-ID gets a new one. Text parts become the message text and other
         * parts attachments when the message has a body.
         */
        @Override
        public void appendMessages(Message[] messages) throws MessagingException {
            for (Message message : messages) {
                if (!(message instanceof MimeMessage)) {
                    // A non-MIME message aborts the call; the messages before it stay stored.
                    throw new MessagingException("LocalStore can only store MimeMessages");
                }
                MimeMessage mimeMessage = (MimeMessage) message;
                if (message.getUid() == null) {
                    // A message without UID is given "Local" followed by a random UUID, the prefix
                    // that deleteUnsentLocalMessages looks for.
                    message.setUid("Local" + UUID.randomUUID().toString());
                }
                // Message-IDs are generated only for local UIDs; a server message without one
                // keeps the stored Message-ID or none.
                if (mimeMessage.getMessageId() == null && message.getUid().startsWith("Local")) {
                    mimeMessage.setMessageId(MimeMessage.generateMessageId());
                }
                storeMessage(mimeMessage);
            }
        }

        private void storeMessage(MimeMessage message) throws MessagingException {
            // A message is matched by UID in this folder; the newest row with that UID is the one
            // updated.
            LocalMessage existing = getMessage(message.getUid());
            Set<Flag> flags = flagsOf(message);
            if (existing != null) {
                // states only the device knows stay: a delete waiting for the server, an import,
                // an upload in progress
                for (Flag local : new Flag[] { Flag.DELETED, Flag.IMPORTED, Flag.X_SEND_IN_PROGRESS }) {
                    if (existing.isSet(local)) {
                        flags.add(local);
                    }
                }
                // header-only copy of a message that is stored: what was downloaded stays
                if (message.getBody() == null && existing.isSet(Flag.X_DOWNLOADED_FULL)) {
                    flags.add(Flag.X_DOWNLOADED_FULL);
                }
            }

            Date sentDate = message.getSentDate();
            Date internalDate = message.getInternalDate();
            Date now = new Date();
            String sender = getSenderNumber(message);
            Address[] to = message.getRecipients(Message.RecipientType.TO);
            String recipient = Address.toString(to);
            int length = message.getMessageLength();
            String extendedHeaders = message.getExtendedHeaders();

            SQLiteDatabase db = getDb();
            db.beginTransaction();
            long id;
            try {
                MessageRecDao dao = getSession().getMessageRecDao();
                // The row is loaded afresh so that fields the new message lacks can be taken from
                // what is stored.
                MessageRec old = existing != null ? dao.load(existing.getId()) : null;
                // The date is the sent date, or the internal date, or the stored date, or the
                // current time, in that order.
                Date date = sentDate != null ? sentDate
                        : (internalDate != null ? internalDate : (old != null && old.getDate() != null ? old.getDate() : now));
                String subject = message.getSubject();
                // A missing subject or Message-ID keeps the stored one rather than erasing it.
                if (subject == null && old != null) {
                    subject = old.getSubject();
                }
                String messageId = message.getMessageId();
                if (messageId == null && old != null) {
                    messageId = old.getMessageId();
                }
                // Only positive values replace what is stored; for example length 0 with a stored
                // 35 keeps 35, and with no row it stores 0.
                Integer recLength = length > 0 ? Integer.valueOf(length)
                        : (old != null && old.getLength() != null ? old.getLength() : Integer.valueOf(0));
                Integer recSize = message.getSize() > 0 ? Integer.valueOf(message.getSize())
                        : (old != null && old.getSize() != null ? old.getSize() : Integer.valueOf(0));
                // Stored text and HTML are carried over here; saveContent replaces them when the
                // message has a body. Transcription state, locked and delete-pending values are
                // kept from the old row.
                MessageRec rec = new MessageRec(old != null ? old.getId() : null, message.getUid(), messageId, getId(),
                        subject, date, internalDate != null ? internalDate : date, joinFlags(flags), sender,
                        recipient != null ? recipient : "",
                        old != null ? old.getTextContent() : null, old != null ? old.getHtmlContent() : null,
                        flags.contains(Flag.CNS_GREETING_ON), flags.contains(Flag.X_DOWNLOADED_FULL),
                        flags.contains(Flag.DELETED), flags.contains(Flag.SEEN),
                        extendedHeaders != null ? extendedHeaders : "", recLength, recSize,
                        old != null && old.getTranscriptionState() != null ? old.getTranscriptionState() : Integer.valueOf(0),
                        old != null && old.getLocked() != null ? old.getLocked() : Integer.valueOf(0),
                        old != null && old.getDeletePending() != null ? old.getDeletePending() : Integer.valueOf(0),
                        flags.contains(Flag.IMPORTED));
                // An existing row is updated in place, so its id, and the id its attachment
                // records point to, stays the same.
                if (old != null) {
                    dao.update(rec);
                    id = old.getId();
                } else {
                    id = dao.insert(rec);
                }
                // the flag columns outside the model (store_flag_2)
                db.update(MESSAGES_TABLE, flagValues(flags), "id = ?", new String[] { Long.toString(id) });
                if (message.getBody() != null) {
                    // On an update the old attachments are replaced; content is saved only when
                    // the message has a body.
                    saveContent(id, message, old != null);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // The sender is added after the commit, outside the transaction; a message without
            // sender adds nothing.
            addSender(sender);
        }

        /**
         * Stores the text and attachments of a message with a body, replacing those it had.
         */
        private void saveContent(long id, Message message, boolean replace) throws MessagingException {
            ArrayList<Part> viewables = new ArrayList<Part>();
            ArrayList<Part> attachments = new ArrayList<Part>();
            // Parts are split into viewable text parts and attachments.
            MimeUtility.collectParts(message, viewables, attachments);

            StringBuilder text = new StringBuilder();
            StringBuilder html = new StringBuilder();
            // Several text parts are joined without a separator; HTML parts go to the HTML column,
            // all others to the text column.
            for (Part viewable : viewables) {
                String content = MimeUtility.getTextFromPart(viewable);
                if (content == null) {
                    continue;
                }
                if (MimeUtility.mimeTypeMatches(viewable.getMimeType(), "text/html")) {
                    html.append(content);
                } else {
                    text.append(content);
                }
            }

            // Old records and files go first, so a re-download does not duplicate attachments.
            if (replace) {
                deleteAttachments(id);
            }
            // A finished text/plain attachment counts as a transcription too, like text in the
            // message body.
            boolean transcription = text.length() > 0;
            for (Part attachment : attachments) {
                AttachmentRec saved = saveAttachment(id, attachment);
                if ("text/plain".equalsIgnoreCase(saved.getMimeType())
                        && saved.getStatus() != null && saved.getStatus() == AttachmentStatus.FINISHED.ordinal()) {
                    transcription = true;
                }
            }

            ContentValues values = new ContentValues();
            // Columns are set to NULL when there is no text, so stale text from an earlier version
            // of the message is cleared.
            if (text.length() > 0) {
                values.put(MessageRecDao.Properties.TextContent.columnName, text.toString());
            } else {
                values.putNull(MessageRecDao.Properties.TextContent.columnName);
            }
            if (html.length() > 0) {
                values.put(MessageRecDao.Properties.HtmlContent.columnName, html.toString());
            } else {
                values.putNull(MessageRecDao.Properties.HtmlContent.columnName);
            }
            // 2: a transcription is stored for the message (in its text or as a text attachment)
            values.put(MessageRecDao.Properties.TranscriptionState.columnName, transcription ? 2 : 0);
            int length = message.getMessageLength();
            // A length of 0 leaves the stored length untouched.
            if (length > 0) {
                values.put(MessageRecDao.Properties.Length.columnName, length);
            }
            getDb().update(MESSAGES_TABLE, values, "id = ?", new String[] { Long.toString(id) });
        }

        /**
         * Stores the content of a downloaded message (its text and attachments) for the local
         * message of the same Message-ID, replacing the content that one had.
         */
        public void updateAttachments(Message message, LocalMessage localMessage) throws MessagingException {
            // Missing message or local copy: nothing is stored.
            if (message == null || localMessage == null) {
                return;
            }
            SQLiteDatabase db = getDb();
            db.beginTransaction();
            try {
                // The downloaded message's parts are written under the local row id, replacing its
                // old attachments, in one transaction.
                saveContent(localMessage.getId(), message, true);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // The cached attachment list of the local object is stale now; it is read again on
            // next use.
            localMessage.resetAttachments();
        }

        /**
         * Stores the subject the local message has now.
         */
        public void updateMessageSubject(LocalMessage message) throws MessagingException {
            ContentValues values = new ContentValues();
            // A null subject stores NULL.
            values.put(MessageRecDao.Properties.Subject.columnName, message.getSubject());
            getDb().update(MESSAGES_TABLE, values, "id = ?", new String[] { Long.toString(message.getId()) });
        }

        /**
         * Stores the UID the message has now (after the server assigned one).
         */
        public void changeUid(LocalMessage message) throws MessagingException {
            ContentValues values = new ContentValues();
            values.put(MessageRecDao.Properties.Uid.columnName, message.getUid());
            // The row keeps its id, so its attachments stay linked after the UID changes.
            getDb().update(MESSAGES_TABLE, values, "id = ?", new String[] { Long.toString(message.getId()) });
        }

        @Override
        public void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException {
            // The folder writes nothing itself: each message applies the change, and
            // LocalMessage.setFlag is where flags are stored.
            for (Message message : messages) {
                message.setFlags(flags, value);
            }
        }

        /**
         * Removes the messages flagged DELETED with their attachments.
         */
        @Override
        public Message[] expunge() throws MessagingException {
            ArrayList<Message> expunged = new ArrayList<Message>();
            // The flag comes from the rows as loaded now; each message is removed in its own
            // transaction.
            for (LocalMessage message : getMessages(null)) {
                if (message.isSet(Flag.DELETED)) {
                    destroyMessage(message.getId());
                    expunged.add(message);
                }
            }
            return expunged.toArray(new Message[expunged.size()]);
        }

        /**
         * Removes every message of the folder with its attachments.
         */
        public void deleteAll() throws MessagingException {
            // Each message goes in its own transaction, so a failure stops the loop with the
            // earlier messages already removed.
            for (MessageRec rec : queryMessages()) {
                destroyMessage(rec.getId());
            }
        }

        /**
         * Removes greetings recorded here that never reached the server.
         */
        public void deleteUnsentLocalMessages() throws MessagingException {
            for (LocalMessage message : getMessages(null)) {
                // Only messages whose UID still has the local prefix and that are still marked as
                // being sent are removed.
                if (message.getUid() != null && message.getUid().startsWith("Local")
                        && message.isSet(Flag.X_SEND_IN_PROGRESS)) {
                    VVMLog.d(TAG, "Deleting unsent local message " + message.getId());
                    destroyMessage(message.getId());
                }
            }
        }

        /**
         * Removes imported messages that the user deleted: they exist on the device only.
         */
        public void deleteImportedMessagesMarkedAsDeleted() throws MessagingException {
            // Selected by the flag columns, so only messages that are both imported and deleted
            // go.
            List<MessageRec> records = getSession().getMessageRecDao().queryBuilder()
                    .where(MessageRecDao.Properties.FolderId.eq(getId()),
                            MessageRecDao.Properties.FlagImported.eq(true),
                            MessageRecDao.Properties.FlagDeleted.eq(true))
                    .list();
            for (MessageRec rec : records) {
                VVMLog.d(VVMLog.VVM_IMPORT_TAG, "Deleting imported message " + rec.getId());
                destroyMessage(rec.getId());
            }
        }

        /**
         * Deletes the attachments (records and files) of a message.
         */
        public void deleteAttachmentFilesForMessage(LocalMessage message) throws MessagingException {
            // The message row stays; only its attachment records and files are removed.
            deleteAttachments(message.getId());
        }

        public ExportMessage createEmptyExportMessage(long id) {
            // The id is kept as given; saveExportAttachments matches attachment records against
            // it.
            return new ExportMessage(id, mName);
        }

        /**
         * The messages of the folder as export records (their attachments are exported apart).
         */
        public ExportMessage[] getExportedMessages() throws MessagingException {
            List<MessageRec> records = queryMessages();
            ExportMessage[] messages = new ExportMessage[records.size()];
            for (int i = 0; i < messages.length; i++) {
                // Each record is converted with the folder's name; its attachments are not loaded.
                messages[i] = ExportMessage.fromRecord(records.get(i), mName);
            }
            return messages;
        }

        /**
         * Adds imported messages to the folder, flagged IMPORTED. A message whose Message-ID the
         * folder has already is skipped. The new ids are remembered for the attachments that
         * {@link LocalStore#saveExportAttachments} saves next.
         */
        public void appendExportedMessages(ExportMessage[] messages) throws MessagingException {
            if (messages == null) {
                return;
            }
            long folderId = getId();
            for (ExportMessage message : messages) {
                String messageId = message.getMessageId();
                // Duplicates are found by Message-ID within this folder only; they are mapped to
                // -1 so their attachments are skipped.
                if (messageId != null && getMessageWithMessageId(messageId) != null) {
                    VVMLog.d(VVMLog.VVM_IMPORT_TAG, "Message " + messageId + " is already in " + mName);
                    synchronized (mImportedMessageIds) {
                        mImportedMessageIds.put(message.getId(), -1L);
                    }
                    continue;
                }
                if (messageId == null) {
                    // A message without Message-ID always gets a new one, so it is never treated
                    // as a duplicate.
                    messageId = MimeMessage.generateMessageId();
                }
                // A missing UID becomes a local one, as in appendMessages.
                String uid = message.getUid() != null ? message.getUid() : "Local" + UUID.randomUUID().toString();
                Set<Flag> flags = flagsOf(message);
                // IMPORTED is always set, which keeps the message out of isCorrupted and lets
                // deleteImportedMessagesMarkedAsDeleted remove it.
                flags.add(Flag.IMPORTED);
                Date now = new Date();
                Date sentDate = message.getSentDate();
                Date internalDate = message.getInternalDate();
                String sender = getSenderNumber(message);
                String recipient = Address.toString(message.getRecipients(Message.RecipientType.TO));
                String extendedHeaders = message.getExtendedHeaders();
                // Missing dates become the current time, missing text becomes "", delete-pending
                // is 0 and the imported column is true.
                MessageRec rec = new MessageRec(null, uid, messageId, folderId, message.getSubject(),
                        sentDate != null ? sentDate : now, internalDate != null ? internalDate : now,
                        joinFlags(flags), sender, recipient != null ? recipient : "",
                        message.getTextContent() != null ? message.getTextContent() : "",
                        message.getHtmlContent(), flags.contains(Flag.CNS_GREETING_ON),
                        flags.contains(Flag.X_DOWNLOADED_FULL), flags.contains(Flag.DELETED), flags.contains(Flag.SEEN),
                        extendedHeaders != null ? extendedHeaders : "", message.getMessageLength(), message.getSize(),
                        message.getTranscriptionState(), message.getLocked(), 0, true);
                // Each insert stands alone, with no transaction: a failure part way leaves the
                // messages before it imported.
                long id = getSession().getMessageRecDao().insert(rec);
                synchronized (mImportedMessageIds) {
                    // Export id to new row id, read by the next saveExportAttachments.
                    mImportedMessageIds.put(message.getId(), id);
                }
                // Senders of imported messages are added to the senders table as well.
                addSender(sender);
            }
            VVMLog.d(VVMLog.VVM_IMPORT_TAG, "Imported " + messages.length + " message(s) into " + mName);
        }
    }

    /**
     * A message stored in a local folder. Flag changes are written to the database at once;
     * X_DESTROYED removes the message with its attachments.
     */
    public class LocalMessage extends MimeMessage {

        /**
         * Fixed to the row the message was read from; every write of this object uses it.
         */
        private final long mId;
        /**
         * Stored length in seconds; null or 0 falls back to the headers.
         */
        private final Integer mLength;
        private final String mTextContent;
        /**
         * Loaded lazily and then cached; resetAttachments clears it.
         */
        private List<AttachmentRec> mAttachments;

        LocalMessage(LocalFolder folder, MessageRec rec) {
            // The fields of the parent message are filled directly from the row.
            this.mFolder = folder;
            this.mId = rec.getId();
            this.mUid = rec.getUid();
            this.mInternalDate = rec.getInternalDate();
            this.mLength = rec.getLength();
            this.mTextContent = rec.getTextContent();
            this.mSize = rec.getSize() == null ? 0 : rec.getSize();
            // Flags are read once here; later changes to the row by others are not seen by this
            // object.
            this.mFlags.addAll(readFlags(rec));
            // The header setters can fail; the message is then kept with the fields read so far.
            try {
                if (rec.getMessageId() != null) {
                    setMessageId(rec.getMessageId());
                }
                if (rec.getSubject() != null) {
                    setSubject(rec.getSubject());
                }
                if (rec.getDate() != null) {
                    setSentDate(rec.getDate());
                }
                if (!TextUtils.isEmpty(rec.getSender())) {
                    // Only the stored sender number is known, so From has that single address.
                    setFrom(new Address(rec.getSender()));
                }
                if (!TextUtils.isEmpty(rec.getRecipient())) {
                    setRecipients(RecipientType.TO, Address.parse(rec.getRecipient()));
                }
                if (!TextUtils.isEmpty(rec.getExtendedHeaders())) {
                    setExtendedHeaders(rec.getExtendedHeaders());
                }
            } catch (MessagingException e) {
                VVMLog.w(TAG, "Unable to read message " + mId + " completely: " + e.getMessage());
            }
        }

        /**
         * The local row id.
         */
        public long getId() {
            return mId;
        }

        public String getTextContent() {
            return mTextContent;
        }

        @Override
        public int getMessageLength() throws MessagingException {
            // A positive stored length wins; otherwise the parent derives it from the headers.
            if (mLength != null && mLength > 0) {
                return mLength;
            }
            return super.getMessageLength();
        }

        /**
         * The flags that are set, in declaration order.
         */
        public Flag[] getFlags() {
            ArrayList<Flag> flags = new ArrayList<Flag>();
            // Flags are copied in declaration order, so the result is the same for the same set.
            for (Flag flag : Flag.values()) {
                if (mFlags.contains(flag)) {
                    flags.add(flag);
                }
            }
            return flags.toArray(new Flag[flags.size()]);
        }

        /**
         * Sets or clears a flag and stores it. Setting X_DESTROYED removes the message from the
         * store together with its attachments.
         */
        @Override
        public void setFlag(Flag flag, boolean set) throws MessagingException {
            // The in-memory set is changed first, so what is written below already includes this
            // change.
            super.setFlag(flag, set);
            // Destroying deletes the row and its attachment files; nothing is written after that.
            if (flag == Flag.X_DESTROYED && set) {
                VVMLog.d(TAG, "Destroying local message " + mId);
                destroyMessage(mId);
                return;
            }
            // The whole set is written, the list and every flag column, from a copy of mFlags.
            getDb().update(MESSAGES_TABLE, flagValues(new HashSet<Flag>(mFlags)), "id = ?",
                    new String[] { Long.toString(mId) });
        }

        /**
         * Sets or clears a flag of this object only, without storing it.
         */
        public void setFlagInternal(Flag flag, boolean set) throws MessagingException {
            // Used when the database must not be written, for example while a change is only being
            // prepared.
            super.setFlag(flag, set);
        }

        private List<AttachmentRec> getAttachments() throws MessagingException {
            // The list may be stale after content is replaced elsewhere; updateAttachments resets
            // it.
            if (mAttachments == null) {
                mAttachments = getSession().getAttachmentRecDao()._queryMessageRec_Attachments(mId);
            }
            return mAttachments;
        }

        void resetAttachments() {
            mAttachments = null;
        }

        private boolean hasDownloaded(String mimeTypePattern) throws MessagingException {
            for (AttachmentRec attachment : getAttachments()) {
                // MIME pattern match; only finished records count, and the file itself is not
                // checked.
                if (MimeUtility.mimeTypeMatches(attachment.getMimeType(), mimeTypePattern)
                        && attachment.getStatus() != null
                        && attachment.getStatus() == AttachmentStatus.FINISHED.ordinal()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when a voice recording of the message is stored.
         */
        public boolean hasAudio() throws MessagingException {
            return hasDownloaded("audio/*");
        }

        /**
         * True when a fax image (image or PDF) of the message is stored.
         */
        public boolean hasImage() throws MessagingException {
            // PDF is counted as a fax image along with image types.
            return hasDownloaded("image/*") || hasDownloaded("application/pdf");
        }

        /**
         * True for a message counted as downloaded whose recording or fax content is missing from
         * the attachments directory, so it has to be downloaded again.
         */
        public boolean isCorrupted() throws MessagingException {
            // Messages not downloaded, the app's own voicemails (whose content is bundled) and
            // imported ones are never corrupted.
            if (!isSet(Flag.X_DOWNLOADED_FULL) || isInfoMessageId(mUid) || isSet(Flag.IMPORTED)) {
                return false;
            }
            for (AttachmentRec attachment : getAttachments()) {
                String mimeType = attachment.getMimeType();
                boolean content = MimeUtility.mimeTypeMatches(mimeType, "audio/*")
                        || MimeUtility.mimeTypeMatches(mimeType, "image/*")
                        || MimeUtility.mimeTypeMatches(mimeType, "application/pdf");
                if (content && attachment.getStatus() != null
                        && attachment.getStatus() == AttachmentStatus.FINISHED.ordinal()) {
                    File file = getAttachmentFile(attachment.getId());
                    // One finished audio, image or PDF attachment whose file exists and is
                    // non-empty is enough to make the message intact.
                    if (file.exists() && file.length() > 0) {
                        return false;
                    }
                }
            }
            // Reaching here includes a downloaded message with no audio, image or PDF attachment
            // at all, which also counts as corrupted.
            return true;
        }

        /**
         * Builds the body from the stored content: a multipart with the text (when there is
         * some) and one base64 part per downloaded attachment.
         */
        void loadBody() throws MessagingException {
            // A new multipart every time, replacing any body that was set before.
            MimeMultipart multipart = new MimeMultipart();
            if (!TextUtils.isEmpty(mTextContent)) {
                MimeBodyPart text = new MimeBodyPart(new TextBody(mTextContent), "text/plain; charset=utf-8");
                // The text is labelled base64 for transfer; TextBody receives it as a plain
                // string.
                text.setHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING, "base64");
                multipart.addBodyPart(text);
            }
            for (AttachmentRec attachment : getAttachments()) {
                File file = getAttachmentFile(attachment.getId());
                // Unfinished records and finished ones whose file is gone are left out of the
                // body.
                if (attachment.getStatus() == null || attachment.getStatus() != AttachmentStatus.FINISHED.ordinal()
                        || !file.exists()) {
                    continue;
                }
                // Missing type and name fall back to application/octet-stream and the file name,
                // that is the record id.
                String mimeType = attachment.getMimeType() != null ? attachment.getMimeType() : "application/octet-stream";
                String name = attachment.getName() != null ? attachment.getName() : file.getName();
                MimeBodyPart part = new MimeBodyPart(new LocalAttachmentBody(file));
                // For example "audio/amr;\n name=\"a.amr\""; the name is inserted without
                // escaping.
                part.setHeader(MimeHeader.HEADER_CONTENT_TYPE, String.format("%s;\n name=\"%s\"", mimeType, name));
                part.setHeader(MimeHeader.HEADER_CONTENT_TRANSFER_ENCODING, "base64");
                part.setHeader(MimeHeader.HEADER_CONTENT_DISPOSITION,
                        String.format("attachment;\n filename=\"%s\";\n size=%d", name, file.length()));
                // Content-IDs that begin with "http" are not set as a Content-ID header.
                if (attachment.getContentId() != null && !attachment.getContentId().startsWith("http")) {
                    part.setHeader(MimeHeader.HEADER_CONTENT_ID, "<" + attachment.getContentId() + ">");
                }
                if (attachment.getStoreData() != null) {
                    part.setHeader(MimeHeader.HEADER_ANDROID_ATTACHMENT_STORE_DATA, attachment.getStoreData());
                }
                // The size is the actual file length, not the stored value.
                part.setSize((int) file.length());
                multipart.addBodyPart(part);
            }
            setBody(multipart);
        }
    }

    /**
     * A message as it is written to or read from an export file (Gson), or built from an imported
     * recording. Its attachments travel apart as ExportAttachment records; {@link #getId()} is the
     * local id the message had (or is planned to have), which those records name.
     */
    public static class ExportMessage extends MimeMessage {

        /** Extended header naming the file a message was imported from. */
        static final String IMPORTED_FILE_HEADER = "X-VVM-Imported-File";

        /**
         * Export id: the local row id when exported; for an import built in the app, the id
         * planned for it, which its attachment records name.
         */
        private long mId;
        private String mFolderName;
        /**
         * Text and HTML are carried here because an export has no MIME body.
         */
        private String mTextContent;
        private String mHtmlContent;
        private int mMessageLength;
        /**
         * Nullable: the getters give 0 when they were never set.
         */
        private Integer mTranscriptionState;
        private Integer mLocked;
        /**
         * Kept along with the extended header it is written to.
         */
        private String mImportedFileName;
        private ExportAttachment mExportAttachment;

        public ExportMessage() {
        }

        public ExportMessage(long id, String folderName) {
            this.mId = id;
            this.mFolderName = folderName;
        }

        static ExportMessage fromRecord(MessageRec rec, String folderName) throws MessagingException {
            // Fields are copied directly, as in the LocalMessage constructor.
            ExportMessage message = new ExportMessage(rec.getId(), folderName);
            message.mUid = rec.getUid();
            message.mInternalDate = rec.getInternalDate();
            message.mFlags.addAll(readFlags(rec));
            if (rec.getMessageId() != null) {
                message.setMessageId(rec.getMessageId());
            }
            if (rec.getSubject() != null) {
                message.setSubject(rec.getSubject());
            }
            if (rec.getDate() != null) {
                message.setSentDate(rec.getDate());
            }
            if (!TextUtils.isEmpty(rec.getSender())) {
                message.setFrom(new Address(rec.getSender()));
            }
            if (!TextUtils.isEmpty(rec.getRecipient())) {
                message.setRecipients(RecipientType.TO, Address.parse(rec.getRecipient()));
            }
            if (!TextUtils.isEmpty(rec.getExtendedHeaders())) {
                try {
                    // The file name is read back from the extended headers just parsed; a failure
                    // leaves the headers, and the name, out of the export.
                    message.setExtendedHeaders(rec.getExtendedHeaders());
                    message.mImportedFileName = message.getExtendedHeader(IMPORTED_FILE_HEADER);
                } catch (MessagingException e) {
                    VVMLog.w(TAG, "Extended headers of message " + rec.getId() + " not exported: " + e.getMessage());
                }
            }
            message.mSize = rec.getSize() == null ? 0 : rec.getSize();
            // Null stored values become 0, so getMessageLength then falls back to the headers.
            message.mMessageLength = rec.getLength() == null ? 0 : rec.getLength();
            message.mTextContent = rec.getTextContent();
            message.mHtmlContent = rec.getHtmlContent();
            message.mTranscriptionState = rec.getTranscriptionState();
            message.mLocked = rec.getLocked();
            return message;
        }

        static String importedFileNameOf(String extendedHeaders) {
            try {
                // A throwaway message parses the header text; any parse failure gives null.
                ExportMessage message = new ExportMessage();
                message.setExtendedHeaders(extendedHeaders);
                return message.getExtendedHeader(IMPORTED_FILE_HEADER);
            } catch (MessagingException e) {
                return null;
            }
        }

        public long getId() {
            return mId;
        }

        /**
         * Sets or clears a flag of the export record.
         */
        public void setFlagInternal(Flag flag, boolean set) throws MessagingException {
            super.setFlag(flag, set);
        }

        public void setMessageLength(int messageLength) {
            this.mMessageLength = messageLength;
        }

        /**
         * The length in seconds that was set or exported, else the one named in the headers.
         */
        @Override
        public int getMessageLength() throws MessagingException {
            // A positive value that was set or exported wins over the value derived from the
            // headers.
            return mMessageLength > 0 ? mMessageLength : super.getMessageLength();
        }

        public String getTextContent() {
            return mTextContent;
        }

        public void setTextContent(String textContent) {
            this.mTextContent = textContent;
        }

        public String getHtmlContent() {
            return mHtmlContent;
        }

        /**
         * 0 when not set.
         */
        public int getTranscriptionState() {
            return mTranscriptionState == null ? 0 : mTranscriptionState;
        }

        /**
         * 0 when not set.
         */
        public int getLocked() {
            return mLocked == null ? 0 : mLocked;
        }

        /**
         * Names the file the message is imported from; it is kept with the message so the same
         * file is not imported twice.
         */
        public void setImportedFileName(String importedFileName) throws MessagingException {
            this.mImportedFileName = importedFileName;
            // Also written as an extended header, so it is stored with the message on import and
            // found later by getImportedFileNamesFromDb.
            setExtendedHeader(IMPORTED_FILE_HEADER, importedFileName);
        }

        public void setExportAttachment(ExportAttachment exportAttachment) {
            this.mExportAttachment = exportAttachment;
        }
    }

    /**
     * The content of a stored attachment file, written base64 encoded.
     */
    public static class LocalAttachmentBody implements Body {
        private final File mFile;

        public LocalAttachmentBody(File file) {
            // The file is not opened until a stream is asked for.
            this.mFile = file;
        }

        @Override
        public InputStream getInputStream() throws MessagingException {
            try {
                // A new stream is opened on every call; the caller must close it.
                return new FileInputStream(mFile);
            } catch (FileNotFoundException e) {
                throw new MessagingException("Attachment content not found: " + mFile, e);
            }
        }

        @Override
        public void writeTo(OutputStream out) throws IOException, MessagingException {
            // writeBase64 closes the file stream and leaves out open.
            writeBase64(getInputStream(), out);
        }
    }

    /**
     * A recorded greeting file, written base64 encoded.
     */
    public static class GreetingFileBody implements Body {
        private final Uri mUri;
        private final Context mContext;

        public GreetingFileBody(Uri uri, Context context) {
            this.mUri = uri;
            this.mContext = context;
        }

        @Override
        public InputStream getInputStream() throws MessagingException {
            try {
                // A URI without scheme or with "file" is opened as a path; any other scheme goes
                // through the ContentResolver.
                if (mUri.getScheme() == null || "file".equals(mUri.getScheme())) {
                    return new FileInputStream(new File(mUri.getPath()));
                }
                InputStream in = mContext.getContentResolver().openInputStream(mUri);
                // A null stream from the resolver is reported like a missing file.
                if (in == null) {
                    throw new MessagingException("Greeting not found: " + mUri);
                }
                return in;
            } catch (FileNotFoundException e) {
                throw new MessagingException("Greeting not found: " + mUri, e);
            }
        }

        @Override
        public void writeTo(OutputStream out) throws IOException, MessagingException {
            writeBase64(getInputStream(), out);
        }
    }

    /**
     * Copies the stream base64 encoded in lines of 76 characters and closes it; out stays open.
     */
    private static void writeBase64(InputStream in, final OutputStream out) throws IOException {
        // Wraps out so that closing the encoder does not close the caller's stream.
        OutputStream notClosing = new java.io.FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Array writes go straight to out instead of through FilterOutputStream's
                // byte-by-byte loop.
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // Closing only flushes, which leaves the caller's stream open.
                flush();
            }
        };
        // Encodes (true) in lines of 76 characters, each ended by CR LF.
        Base64OutputStream base64Out = new Base64OutputStream(notClosing, true, 76, new byte[] { '\r', '\n' });
        try {
            IOUtils.copy(in, base64Out);
        } finally {
            // Closing the encoder writes the last partial group and its padding; without it the
            // output would be cut short.
            base64Out.close();
            in.close();
        }
    }
}

/*
 * Maps MessageRec entities to rows of the "messages" table and back, for greenDAO. Four places
 * describe the same 23 columns: the Properties ordinals, the column order in createTable, the
 * 1-based bind positions in bindValues and the 0-based cursor positions in readEntity. A column is
 * therefore added or moved in all four together, with bind position n matching cursor offset n-1.
 * Nullable objects are written as SQL NULL by leaving their parameter unbound, and are read back
 * as null; the five booleans sit in NOT NULL columns as 1 or 0. After an insert, the row id SQLite
 * assigns becomes the entity's key, and loaded entities are given the DaoSession this DAO was
 * built with.
 */
package com.valsaro.vvm.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

/** 
 * DAO for table "messages".
 * <p>
 * The table and column names are those of the local store's SQL schema ("messages" joined with
 * "attachments" and "senders"), which VoiceMailContentProvider and LocalStore also read directly;
 * CNS_GREETING_ON is kept in store_flag_1 and the sender in sender_list.
 * Columns that the NMS converter may leave unset are bound and read as nullable.
 */
public class MessageRecDao extends AbstractDao<MessageRec, Long> {

    /**
     * greenDAO builds its SQL from this name, while createTable writes the same name literally, so
     * both must change together.
     */
    public static final String TABLENAME = "messages";

    /**
     * Properties of entity MessageRec.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position in the cursor and must equal the offset
         * readEntity uses for it. The last argument is the SQL column name, which can differ from
         * the Java name. Only Id is flagged as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Uid = new Property(1, String.class, "uid", false, "uid");
        public final static Property MessageId = new Property(2, String.class, "messageId", false, "message_id");
        public final static Property FolderId = new Property(3, Long.class, "folderId", false, "folder_id");
        public final static Property Subject = new Property(4, String.class, "subject", false, "subject");
        public final static Property Date = new Property(5, java.util.Date.class, "date", false, "date");
        public final static Property InternalDate = new Property(6, java.util.Date.class, "internalDate", false, "internal_date");
        public final static Property Flags = new Property(7, String.class, "flags", false, "flags");
        /**
         * The Java name differs from the column: queries on Sender match sender_list.
         */
        public final static Property Sender = new Property(8, String.class, "sender", false, "sender_list");
        public final static Property Recipient = new Property(9, String.class, "recipient", false, "to_list");
        public final static Property TextContent = new Property(10, String.class, "textContent", false, "text_content");
        public final static Property HtmlContent = new Property(11, String.class, "htmlContent", false, "html_content");
        /**
         * The greeting flag is kept in store_flag_1. The primitive boolean type matches the NOT
         * NULL column, so a read never yields null here.
         */
        public final static Property FlagGreetingOn = new Property(12, boolean.class, "flagGreetingOn", false, "store_flag_1");
        public final static Property FlagDownloadedFull = new Property(13, boolean.class, "flagDownloadedFull", false, "flag_downloaded_full");
        public final static Property FlagDeleted = new Property(14, boolean.class, "flagDeleted", false, "flag_deleted");
        public final static Property FlagSeen = new Property(15, boolean.class, "flagSeen", false, "flag_seen");
        public final static Property ExtendedHeaders = new Property(16, String.class, "extendedHeaders", false, "extended_headers");
        /**
         * Boxed Integer rather than int, here and in the four properties after it, because these
         * columns allow NULL.
         */
        public final static Property Length = new Property(17, Integer.class, "length", false, "length");
        public final static Property Size = new Property(18, Integer.class, "size", false, "size");
        public final static Property TranscriptionState = new Property(19, Integer.class, "transcriptionState", false, "transcription_state");
        public final static Property Locked = new Property(20, Integer.class, "locked", false, "locked");
        public final static Property DeletePending = new Property(21, Integer.class, "deletePending", false, "delete_pending");
        public final static Property FlagImported = new Property(22, boolean.class, "flagImported", false, "flag_imported");
    }

    /**
     * Set only by the two-argument constructor. When the DAO is built from a DaoConfig alone this
     * stays null, and attachEntity then hands null to each entity.
     */
    private DaoSession daoSession;

    public MessageRecDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps the session so that entities loaded or inserted through this DAO can be tied back to
     * it in attachEntity.
     */
    public MessageRecDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "messages" and does
        // nothing when the table exists. With false it fails if the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // In SQLite, "id" INTEGER PRIMARY KEY is an alias for the rowid. That is why an insert
        // without an id gets one assigned, which updateKeyAfterInsert then copies back.
        db.execSQL("CREATE TABLE " + constraint + "\"messages\" (" + //
                "\"id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"uid\" TEXT ," + // 1: uid
                "\"message_id\" TEXT ," + // 2: messageId
                "\"folder_id\" INTEGER ," + // 3: folderId
                "\"subject\" TEXT ," + // 4: subject
                "\"date\" INTEGER ," + // 5: date
                "\"internal_date\" INTEGER ," + // 6: internalDate
                "\"flags\" TEXT ," + // 7: flags
                "\"sender_list\" TEXT ," + // 8: sender
                "\"to_list\" TEXT ," + // 9: recipient
                "\"text_content\" TEXT ," + // 10: textContent
                "\"html_content\" TEXT ," + // 11: htmlContent
                "\"store_flag_1\" INTEGER NOT NULL ," + // 12: flagGreetingOn
                "\"flag_downloaded_full\" INTEGER NOT NULL ," + // 13: flagDownloadedFull
                "\"flag_deleted\" INTEGER NOT NULL ," + // 14: flagDeleted
                "\"flag_seen\" INTEGER NOT NULL ," + // 15: flagSeen
                "\"extended_headers\" TEXT ," + // 16: extendedHeaders
                "\"length\" INTEGER ," + // 17: length
                "\"size\" INTEGER ," + // 18: size
                "\"transcription_state\" INTEGER ," + // 19: transcriptionState
                "\"locked\" INTEGER ," + // 20: locked
                "\"delete_pending\" INTEGER ," + // 21: deletePending
                "\"flag_imported\" INTEGER NOT NULL);"); // 22: flagImported
    }

    /**
     * Fills an insert or update statement from the entity, positions 1 to 23 in column order. The
     * SQLiteStatement overload below does the same through the platform type, and the two must
     * stay identical.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, MessageRec entity) {
        // The statement may be reused for many entities. Clearing first makes every parameter
        // NULL, so a null field whose bind is skipped below does not keep the previous entity's
        // value.
        stmt.clearBindings();
 
        // A null id stays unbound, so the row goes in with NULL in the rowid alias and SQLite
        // picks the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(2, uid);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(3, messageId);
        }
 
        Long folderId = entity.getFolderId();
        if (folderId != null) {
            stmt.bindLong(4, folderId);
        }
 
        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(5, subject);
        }
 
        // Dates are stored as milliseconds since the epoch via getTime. readEntity rebuilds them
        // with new Date(millis), so a stored 1000 reads back as new Date(1000).
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(6, date.getTime());
        }
 
        java.util.Date internalDate = entity.getInternalDate();
        if (internalDate != null) {
            stmt.bindLong(7, internalDate.getTime());
        }
 
        String flags = entity.getFlags();
        if (flags != null) {
            stmt.bindString(8, flags);
        }
 
        String sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(9, sender);
        }
 
        String recipient = entity.getRecipient();
        if (recipient != null) {
            stmt.bindString(10, recipient);
        }
 
        String textContent = entity.getTextContent();
        if (textContent != null) {
            stmt.bindString(11, textContent);
        }
 
        String htmlContent = entity.getHtmlContent();
        if (htmlContent != null) {
            stmt.bindString(12, htmlContent);
        }
        // Booleans are always bound, true as 1 and false as 0. Their columns are NOT NULL, so an
        // unbound parameter would insert NULL and break the constraint.
        stmt.bindLong(13, entity.getFlagGreetingOn() ? 1L: 0L);
        stmt.bindLong(14, entity.getFlagDownloadedFull() ? 1L: 0L);
        stmt.bindLong(15, entity.getFlagDeleted() ? 1L: 0L);
        stmt.bindLong(16, entity.getFlagSeen() ? 1L: 0L);
 
        String extendedHeaders = entity.getExtendedHeaders();
        if (extendedHeaders != null) {
            stmt.bindString(17, extendedHeaders);
        }
 
        // Integer values are widened to long for bindLong; a null leaves the parameter NULL.
        Integer length = entity.getLength();
        if (length != null) {
            stmt.bindLong(18, length);
        }
 
        Integer size = entity.getSize();
        if (size != null) {
            stmt.bindLong(19, size);
        }
 
        Integer transcriptionState = entity.getTranscriptionState();
        if (transcriptionState != null) {
            stmt.bindLong(20, transcriptionState);
        }
 
        Integer locked = entity.getLocked();
        if (locked != null) {
            stmt.bindLong(21, locked);
        }
 
        Integer deletePending = entity.getDeletePending();
        if (deletePending != null) {
            stmt.bindLong(22, deletePending);
        }
        // The last parameter, 23, pairs with cursor offset 22 in readEntity.
        stmt.bindLong(23, entity.getFlagImported() ? 1L: 0L);
    }

    /**
     * Same binding as the overload above, on the platform SQLiteStatement; a change to one must be
     * made in the other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageRec entity) {
        // Drops any bindings left from a previous use, for the same reason as above.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(2, uid);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(3, messageId);
        }
 
        Long folderId = entity.getFolderId();
        if (folderId != null) {
            stmt.bindLong(4, folderId);
        }
 
        String subject = entity.getSubject();
        if (subject != null) {
            stmt.bindString(5, subject);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(6, date.getTime());
        }
 
        java.util.Date internalDate = entity.getInternalDate();
        if (internalDate != null) {
            stmt.bindLong(7, internalDate.getTime());
        }
 
        String flags = entity.getFlags();
        if (flags != null) {
            stmt.bindString(8, flags);
        }
 
        String sender = entity.getSender();
        if (sender != null) {
            stmt.bindString(9, sender);
        }
 
        String recipient = entity.getRecipient();
        if (recipient != null) {
            stmt.bindString(10, recipient);
        }
 
        String textContent = entity.getTextContent();
        if (textContent != null) {
            stmt.bindString(11, textContent);
        }
 
        String htmlContent = entity.getHtmlContent();
        if (htmlContent != null) {
            stmt.bindString(12, htmlContent);
        }
        // Same 1/0 encoding for the NOT NULL flag columns.
        stmt.bindLong(13, entity.getFlagGreetingOn() ? 1L: 0L);
        stmt.bindLong(14, entity.getFlagDownloadedFull() ? 1L: 0L);
        stmt.bindLong(15, entity.getFlagDeleted() ? 1L: 0L);
        stmt.bindLong(16, entity.getFlagSeen() ? 1L: 0L);
 
        String extendedHeaders = entity.getExtendedHeaders();
        if (extendedHeaders != null) {
            stmt.bindString(17, extendedHeaders);
        }
 
        Integer length = entity.getLength();
        if (length != null) {
            stmt.bindLong(18, length);
        }
 
        Integer size = entity.getSize();
        if (size != null) {
            stmt.bindLong(19, size);
        }
 
        Integer transcriptionState = entity.getTranscriptionState();
        if (transcriptionState != null) {
            stmt.bindLong(20, transcriptionState);
        }
 
        Integer locked = entity.getLocked();
        if (locked != null) {
            stmt.bindLong(21, locked);
        }
 
        Integer deletePending = entity.getDeletePending();
        if (deletePending != null) {
            stmt.bindLong(22, deletePending);
        }
        stmt.bindLong(23, entity.getFlagImported() ? 1L: 0L);
    }

    /**
     * Lets the base class register the entity first, then gives it this DAO's session. The session
     * is null if the one-argument constructor was used.
     */
    @Override
    protected final void attachEntity(MessageRec entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /**
     * The key is the first of this entity's columns. offset is where those columns start in the
     * cursor, which lies past other tables' columns when a query reads joined rows.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Builds a new entity from 23 consecutive cursor columns starting at offset. Each nullable
     * column is tested with isNull first, so a NULL column comes back as null rather than as a
     * number.
     */
    @Override
    public MessageRec readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's column order. Booleans read with getShort count any
        // non-zero value as true: a stored 1 gives true, 0 gives false.
        MessageRec entity = new MessageRec( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // messageId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // folderId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // subject
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // date
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // internalDate
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // flags
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // sender
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // recipient
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // textContent
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // htmlContent
            cursor.getShort(offset + 12) != 0, // flagGreetingOn
            cursor.getShort(offset + 13) != 0, // flagDownloadedFull
            cursor.getShort(offset + 14) != 0, // flagDeleted
            cursor.getShort(offset + 15) != 0, // flagSeen
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // extendedHeaders
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // length
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // size
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // transcriptionState
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // locked
            cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // deletePending
            cursor.getShort(offset + 22) != 0 // flagImported
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing entity from the cursor, using the same offsets and
     * null handling as the method above.
     */
    @Override
    public void readEntity(Cursor cursor, MessageRec entity, int offset) {
        // The id is set too, so afterwards the entity's key is whatever the row holds.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMessageId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFolderId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setSubject(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDate(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setInternalDate(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setFlags(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSender(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setRecipient(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTextContent(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setHtmlContent(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        // The NOT NULL flags are read without an isNull check.
        entity.setFlagGreetingOn(cursor.getShort(offset + 12) != 0);
        entity.setFlagDownloadedFull(cursor.getShort(offset + 13) != 0);
        entity.setFlagDeleted(cursor.getShort(offset + 14) != 0);
        entity.setFlagSeen(cursor.getShort(offset + 15) != 0);
        entity.setExtendedHeaders(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setLength(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setSize(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setTranscriptionState(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setLocked(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setDeletePending(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setFlagImported(cursor.getShort(offset + 22) != 0);
     }
    
    /**
     * SQLite's rowid for the new row, e.g. 42, becomes both the entity's id and the returned key.
     * The entity can then be updated or deleted by key.
     */
    @Override
    protected final Long updateKeyAfterInsert(MessageRec entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * A null entity gives a null key instead of throwing.
     */
    @Override
    public Long getKey(MessageRec entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * True once the entity has an id, whether set by the caller or by updateKeyAfterInsert.
     */
    @Override
    public boolean hasKey(MessageRec entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true permits update calls, which rewrite the row matched by id with the values
     * from bindValues.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}

/*
 * Moves AttachmentRec objects to and from rows of the attachments table. Each column has one
 * ordinal in Properties, and that ordinal must agree with the CREATE TABLE column order, the bind
 * index (ordinal plus one) in both bindValues overloads and the cursor position (offset plus
 * ordinal) in both readEntity overloads. Saving runs bindValues and then updateKeyAfterInsert,
 * which copies the new row id back. Loading runs readEntity and then attachEntity, which lets the
 * entity delete, refresh and update itself. The cached query serves MessageRec's attachments
 * relation.
 */
package com.valsaro.vvm.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "attachments".
 */
public class AttachmentRecDao extends AbstractDao<AttachmentRec, Long> {

    public static final String TABLENAME = "attachments";

    /**
     * Properties of entity AttachmentRec.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal used throughout, the boolean marks the primary
         * key and the last string is the SQL column name; moving one field's ordinal means moving
         * its bind index and cursor offset too.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property MessageId = new Property(1, Long.class, "messageId", false, "message_id");
        public final static Property Size = new Property(2, Integer.class, "size", false, "size");
        public final static Property Name = new Property(3, String.class, "name", false, "name");
        public final static Property MimeType = new Property(4, String.class, "mimeType", false, "mime_type");
        public final static Property StoreData = new Property(5, String.class, "storeData", false, "store_data");
        public final static Property ContentUri = new Property(6, String.class, "contentUri", false, "content_uri");
        public final static Property ContentId = new Property(7, String.class, "contentId", false, "content_id");
        public final static Property ContentEncoding = new Property(8, Integer.class, "contentEncoding", false, "content_encoding");
        public final static Property Status = new Property(9, Integer.class, "status", false, "status");
    }

    private DaoSession daoSession;
    /**
     * Built on first use and then shared by all threads; see the synchronized block below.
     */
    private Query<AttachmentRec> messageRec_AttachmentsQuery;

    /**
     * Without a session, attachEntity hands null to the entity, so its own delete, refresh and
     * update throw DaoException.
     */
    public AttachmentRecDao(DaoConfig config) {
        super(config);
    }
    
    public AttachmentRecDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With IF NOT EXISTS the statement does nothing on an existing table; without it, a second
        // call fails.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite never hand out an id again once its row is deleted.
        db.execSQL("CREATE TABLE " + constraint + "\"attachments\" (" + //
                "\"id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"message_id\" INTEGER NOT NULL ," + // 1: messageId
                "\"size\" INTEGER ," + // 2: size
                "\"name\" TEXT ," + // 3: name
                "\"mime_type\" TEXT ," + // 4: mimeType
                "\"store_data\" TEXT ," + // 5: storeData
                "\"content_uri\" TEXT ," + // 6: contentUri
                "\"content_id\" TEXT ," + // 7: contentId
                "\"content_encoding\" INTEGER ," + // 8: contentEncoding
                "\"status\" INTEGER);"); // 9: status
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AttachmentRec entity) {
        // The statement is reused across entities, so old bindings are cleared first; a null field
        // then stays unbound and is written as NULL rather than the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // An unbound id is NULL, which lets SQLite pick the next id on insert.
            stmt.bindLong(1, id);
        }
 
        Long messageId = entity.getMessageId();
        if (messageId != null) {
            // A null messageId stays unbound, and the NOT NULL column then makes the insert fail.
            stmt.bindLong(2, messageId);
        }
 
        Integer size = entity.getSize();
        if (size != null) {
            stmt.bindLong(3, size);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(5, mimeType);
        }
 
        String storeData = entity.getStoreData();
        if (storeData != null) {
            stmt.bindString(6, storeData);
        }
 
        String contentUri = entity.getContentUri();
        if (contentUri != null) {
            stmt.bindString(7, contentUri);
        }
 
        String contentId = entity.getContentId();
        if (contentId != null) {
            stmt.bindString(8, contentId);
        }
 
        Integer contentEncoding = entity.getContentEncoding();
        if (contentEncoding != null) {
            // Stored exactly as given, for example BASE64's value 0.
            stmt.bindLong(9, contentEncoding);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(10, status);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AttachmentRec entity) {
        // Same binding for the framework statement type; any change to the column layout must be
        // made in both overloads.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindLong(2, messageId);
        }
 
        Integer size = entity.getSize();
        if (size != null) {
            stmt.bindLong(3, size);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
 
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(5, mimeType);
        }
 
        String storeData = entity.getStoreData();
        if (storeData != null) {
            stmt.bindString(6, storeData);
        }
 
        String contentUri = entity.getContentUri();
        if (contentUri != null) {
            stmt.bindString(7, contentUri);
        }
 
        String contentId = entity.getContentId();
        if (contentId != null) {
            stmt.bindString(8, contentId);
        }
 
        Integer contentEncoding = entity.getContentEncoding();
        if (contentEncoding != null) {
            stmt.bindLong(9, contentEncoding);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(10, status);
        }
    }

    @Override
    protected final void attachEntity(AttachmentRec entity) {
        // After the base class call, the entity gets this DAO's session, which its own delete,
        // refresh and update rely on.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns; a NULL id reads as null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public AttachmentRec readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward, so the entity can start mid-row; with offset 0,
        // name is column 3 and status is column 9. Each column is checked for NULL first, because
        // getInt and getLong would read NULL as 0.
        AttachmentRec entity = new AttachmentRec( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // messageId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // size
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // mimeType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // storeData
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // contentUri
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // contentId
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // contentEncoding
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9) // status
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, AttachmentRec entity, int offset) {
        // Overwrites every field of an existing instance in place, NULL columns included, so a
        // reloaded entity keeps no stale values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMessageId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setSize(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMimeType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStoreData(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setContentUri(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContentId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setContentEncoding(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setStatus(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(AttachmentRec entity, long rowId) {
        // The insert's row id is the id column itself, because that column is the INTEGER PRIMARY
        // KEY.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(AttachmentRec entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AttachmentRec entity) {
        // Unlike getKey, this dereferences the entity, so null input throws NullPointerException.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "attachments" to-many relationship of MessageRec. */
    public List<AttachmentRec> _queryMessageRec_Attachments(Long messageId) {
        // Locks on the DAO so two threads cannot both build the query; once built, it is reused.
        synchronized (this) {
            if (messageRec_AttachmentsQuery == null) {
                QueryBuilder<AttachmentRec> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0, which is filled on each call below.
                queryBuilder.where(Properties.MessageId.eq(null));
                messageRec_AttachmentsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own copy, so setting the parameter here cannot
        // change a query another thread is running.
        Query<AttachmentRec> query = messageRec_AttachmentsQuery.forCurrentThread();
        // For messageId 42 the list holds every row with message_id 42; a null messageId compares
        // with NULL in SQL and matches no row.
        query.setParameter(0, messageId);
        return query.list();
    }


}

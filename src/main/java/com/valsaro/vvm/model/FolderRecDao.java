/*
 * Moves FolderRec objects to and from rows of the folders table in the same way as the attachments
 * DAO: each Properties ordinal fixes the bind index (ordinal plus one) and the cursor position
 * (offset plus ordinal). The lastUpdated Date is stored as epoch milliseconds and turned back into
 * a Date when read. There is no relation query here, and the id column has no AUTOINCREMENT.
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
 * DAO for table "folders".
 */
public class FolderRecDao extends AbstractDao<FolderRec, Long> {

    public static final String TABLENAME = "folders";

    /**
     * Properties of entity FolderRec.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Name = new Property(1, String.class, "name", false, "name");
        /**
         * Declared as Date although the column is INTEGER; bindValues and readEntity do the
         * conversion.
         */
        public final static Property LastUpdated = new Property(2, java.util.Date.class, "lastUpdated", false, "last_updated");
        public final static Property UnreadCount = new Property(3, Integer.class, "unreadCount", false, "unread_count");
        public final static Property NewCount = new Property(4, Integer.class, "newCount", false, "new_count");
        public final static Property VisibleLimit = new Property(5, Integer.class, "visibleLimit", false, "visible_limit");
        public final static Property LastSyncStatus = new Property(6, Integer.class, "lastSyncStatus", false, "last_sync_status");
    }

    /**
     * Stays null when the single-argument constructor is used, and attachEntity then passes null
     * to each entity.
     */
    private DaoSession daoSession;

    public FolderRecDao(DaoConfig config) {
        super(config);
    }
    
    public FolderRecDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS turns a repeated call on an existing table into a no-op.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Without AUTOINCREMENT, SQLite may reuse the id of a deleted highest row; the name column
        // rejects NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"folders\" (" + //
                "\"id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"name\" TEXT NOT NULL ," + // 1: name
                "\"last_updated\" INTEGER ," + // 2: lastUpdated
                "\"unread_count\" INTEGER ," + // 3: unreadCount
                "\"new_count\" INTEGER ," + // 4: newCount
                "\"visible_limit\" INTEGER ," + // 5: visibleLimit
                "\"last_sync_status\" INTEGER);"); // 6: lastSyncStatus
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FolderRec entity) {
        // Clearing the reused statement keeps a null field from inheriting the previous folder's
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, and SQLite assigns the next row id on insert.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            // A null name leaves the parameter unbound, and the NOT NULL column then fails the
            // insert.
            stmt.bindString(2, name);
        }
 
        java.util.Date lastUpdated = entity.getLastUpdated();
        if (lastUpdated != null) {
            // Stored as milliseconds since the epoch; a Date one second after the epoch is written
            // as 1000.
            stmt.bindLong(3, lastUpdated.getTime());
        }
 
        Integer unreadCount = entity.getUnreadCount();
        if (unreadCount != null) {
            stmt.bindLong(4, unreadCount);
        }
 
        Integer newCount = entity.getNewCount();
        if (newCount != null) {
            stmt.bindLong(5, newCount);
        }
 
        Integer visibleLimit = entity.getVisibleLimit();
        if (visibleLimit != null) {
            stmt.bindLong(6, visibleLimit);
        }
 
        Integer lastSyncStatus = entity.getLastSyncStatus();
        if (lastSyncStatus != null) {
            stmt.bindLong(7, lastSyncStatus);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, FolderRec entity) {
        // Same mapping for the framework statement type; keep both overloads in step when a column
        // changes.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        java.util.Date lastUpdated = entity.getLastUpdated();
        if (lastUpdated != null) {
            stmt.bindLong(3, lastUpdated.getTime());
        }
 
        Integer unreadCount = entity.getUnreadCount();
        if (unreadCount != null) {
            stmt.bindLong(4, unreadCount);
        }
 
        Integer newCount = entity.getNewCount();
        if (newCount != null) {
            stmt.bindLong(5, newCount);
        }
 
        Integer visibleLimit = entity.getVisibleLimit();
        if (visibleLimit != null) {
            stmt.bindLong(6, visibleLimit);
        }
 
        Integer lastSyncStatus = entity.getLastSyncStatus();
        if (lastSyncStatus != null) {
            stmt.bindLong(7, lastSyncStatus);
        }
    }

    @Override
    protected final void attachEntity(FolderRec entity) {
        // After the base class call, the folder gets the session, which its own delete, refresh
        // and update need.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL id reads as null, not as the 0 that getLong would give.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public FolderRec readEntity(Cursor cursor, int offset) {
        // Columns start at offset, so with offset 0 name is column 1 and lastSyncStatus is column
        // 6; each NULL becomes a null field instead of 0.
        FolderRec entity = new FolderRec( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // lastUpdated
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // unreadCount
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // newCount
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // visibleLimit
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6) // lastSyncStatus
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, FolderRec entity, int offset) {
        // Refills an existing folder in place, setting null wherever a column is NULL so no old
        // value survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // A stored 1000 comes back as a Date one second after the epoch.
        entity.setLastUpdated(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setUnreadCount(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setNewCount(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setVisibleLimit(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setLastSyncStatus(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(FolderRec entity, long rowId) {
        // The insert's row id equals the id column, which is the table's INTEGER PRIMARY KEY.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(FolderRec entity) {
        // Null input gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(FolderRec entity) {
        // Dereferences the entity, so unlike getKey it throws on null input.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets existing folder rows be rewritten through update, including an entity's own update.
        return true;
    }
    

}

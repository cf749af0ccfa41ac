package com.valsaro.vvm.model;

import java.util.Date;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.NotNull;
import org.greenrobot.greendao.annotation.Property;

/**
 * A local mail folder (INBOX, Greetings) with its counters and last sync state.
 */
@Entity(nameInDb = "folders")
public class FolderRec {

    @Id
    @Property(nameInDb = "id")
    Long id;

    @NotNull
    @Property(nameInDb = "name")
    String name;

    /** Time of the last sync attempt recorded with {@link #lastSyncStatus}. */
    @Property(nameInDb = "last_updated")
    Date lastUpdated;

    @Property(nameInDb = "unread_count")
    Integer unreadCount;

    @Property(nameInDb = "new_count")
    Integer newCount;

    @Property(nameInDb = "visible_limit")
    Integer visibleLimit;

    /** 1 when the last sync succeeded, 0 when it failed. */
    @Property(nameInDb = "last_sync_status")
    Integer lastSyncStatus;

    /** Used to resolve relations */
    @Generated
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    @Generated
    private transient FolderRecDao myDao;

    @Generated
    public FolderRec(Long id, @NotNull String name, Date lastUpdated, Integer unreadCount,
            Integer newCount, Integer visibleLimit, Integer lastSyncStatus) {
        this.id = id;
        this.name = name;
        this.lastUpdated = lastUpdated;
        this.unreadCount = unreadCount;
        this.newCount = newCount;
        this.visibleLimit = visibleLimit;
        this.lastSyncStatus = lastSyncStatus;
    }

    @Generated
    public FolderRec() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }

    public Integer getNewCount() {
        return newCount;
    }

    public void setNewCount(Integer newCount) {
        this.newCount = newCount;
    }

    public Integer getVisibleLimit() {
        return visibleLimit;
    }

    public void setVisibleLimit(Integer visibleLimit) {
        this.visibleLimit = visibleLimit;
    }

    public Integer getLastSyncStatus() {
        return lastSyncStatus;
    }

    public void setLastSyncStatus(Integer lastSyncStatus) {
        this.lastSyncStatus = lastSyncStatus;
    }

    @Override
    public String toString() {
        return "FolderRec {id='" + id + "', name='" + name + "', unreadCount='" + unreadCount
                + "', newCount='" + newCount + "', lastSyncStatus='" + lastSyncStatus + "'}";
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getFolderRecDao() : null;
    }
}

package com.valsaro.vvm.model;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.NotNull;
import org.greenrobot.greendao.annotation.Property;

/**
 * One attachment of a message. Its content is a file named by the attachment id in the local
 * store's attachments directory, served through the attachment provider at {@link #contentUri}.
 */
@Entity(nameInDb = "attachments")
public class AttachmentRec {

    @Id(autoincrement = true)
    @Property(nameInDb = "id")
    Long id;

    /** Id of the owning {@link MessageRec} (its "attachments" to-many relation). */
    @NotNull
    @Property(nameInDb = "message_id")
    Long messageId;

    @Property(nameInDb = "size")
    Integer size;

    @Property(nameInDb = "name")
    String name;

    @Property(nameInDb = "mime_type")
    String mimeType;

    /** Where the content came from: an IMAP part id, an import path or similar. */
    @Property(nameInDb = "store_data")
    String storeData;

    @Property(nameInDb = "content_uri")
    String contentUri;

    /** Content-ID of the part, or the NMS payload href it was downloaded from. */
    @Property(nameInDb = "content_id")
    String contentId;

    /** An {@link AttachmentEncoding#value}. */
    @Property(nameInDb = "content_encoding")
    Integer contentEncoding;

    /** Download status, see LocalStore.AttachmentStatus. */
    @Property(nameInDb = "status")
    Integer status;

    /** Used to resolve relations */
    @Generated
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    @Generated
    private transient AttachmentRecDao myDao;

    @Generated
    public AttachmentRec(Long id, @NotNull Long messageId, Integer size, String name, String mimeType,
            String storeData, String contentUri, String contentId, Integer contentEncoding,
            Integer status) {
        this.id = id;
        this.messageId = messageId;
        this.size = size;
        this.name = name;
        this.mimeType = mimeType;
        this.storeData = storeData;
        this.contentUri = contentUri;
        this.contentId = contentId;
        this.contentEncoding = contentEncoding;
        this.status = status;
    }

    @Generated
    public AttachmentRec() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getStoreData() {
        return storeData;
    }

    public void setStoreData(String storeData) {
        this.storeData = storeData;
    }

    public String getContentUri() {
        return contentUri;
    }

    public void setContentUri(String contentUri) {
        this.contentUri = contentUri;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public Integer getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(Integer contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "AttachmentRec {id='" + id + "', messageId='" + messageId + "', mimeType='" + mimeType
                + "', size='" + size + "', contentId='" + contentId + "', contentUri='" + contentUri
                + "', status='" + status + "'}";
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
        myDao = daoSession != null ? daoSession.getAttachmentRecDao() : null;
    }
}

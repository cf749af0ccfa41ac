package com.valsaro.vvm.model;

import android.text.TextUtils;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.VVMLog;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.NotNull;
import org.greenrobot.greendao.annotation.ToMany;
import org.greenrobot.greendao.annotation.ToOne;

@Entity
public class MessageRec {

    public static final String ANALYTICS_LOG_TAG = "VVM_Analytics";

    @Id
    Long id;

    @NotNull
    String uid;

    @NotNull
    String messageId;

    @NotNull
    Long folderId;

    String subject;

    @NotNull
    Date date;

    @NotNull
    Date internalDate;

    @NotNull
    String flags;

    @NotNull
    String sender;

    @NotNull
    String recipient;

    String textContent;
    String htmlContent;
    @NotNull
    boolean flagGreetingOn;
    @NotNull
    boolean flagDownloadedFull;
    @NotNull
    boolean flagDeleted;
    @NotNull
    boolean flagSeen;

    @NotNull
    String extendedHeaders;
    Integer length;

    @NotNull
    Integer size;

    Integer transcriptionState;
    Integer locked;
    Integer deletePending;

    @ToOne(joinProperty = "folderId")
    FolderRec folder;

    @ToMany(referencedJoinProperty = "messageId")
    List<AttachmentRec> attachments;
    /**
     * Used to resolve relations
     */
    @Generated(hash = 2040040024)
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    @Generated(hash = 1826460768)
    private transient MessageRecDao myDao;

    /** Used to resolve relations */
    @Generated(hash = 1941249817)
    private transient Long folder__resolvedKey;


    @Generated(hash = 1661747620)
    public MessageRec(Long id, @NotNull String uid, @NotNull String messageId,
            @NotNull Long folderId, String subject, @NotNull Date date,
            @NotNull Date internalDate, @NotNull String flags,
            @NotNull String sender, @NotNull String recipient,
            String textContent, String htmlContent, boolean flagGreetingOn,
            boolean flagDownloadedFull, boolean flagDeleted, boolean flagSeen,
            @NotNull String extendedHeaders, Integer length,
            @NotNull Integer size, Integer transcriptionState, Integer locked,
            Integer deletePending, boolean flagImported) {
        this.id = id;
        this.uid = uid;
        this.messageId = messageId;
        this.folderId = folderId;
        this.subject = subject;
        this.date = date;
        this.internalDate = internalDate;
        this.flags = flags;
        this.sender = sender;
        this.recipient = recipient;
        this.textContent = textContent;
        this.htmlContent = htmlContent;
        this.flagGreetingOn = flagGreetingOn;
        this.flagDownloadedFull = flagDownloadedFull;
        this.flagDeleted = flagDeleted;
        this.flagSeen = flagSeen;
        this.extendedHeaders = extendedHeaders;
        this.length = length;
        this.size = size;
        this.transcriptionState = transcriptionState;
        this.locked = locked;
        this.deletePending = deletePending;
        this.flagImported = flagImported;
    }

    @Generated(hash = 440168724)
    public MessageRec() {
    }

    public Long getId() {
        return id;
    }

    public void setId( Long id ) {
        if( id == 0 ) {
            logMissingElement("id");
        }

        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid( String uid ) {
        if( TextUtils.isEmpty(uid)) {
            logMissingElement("uid");
        }

        this.uid = uid;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId( String messageId ) {
        if( TextUtils.isEmpty(messageId)) {
            logMissingElement("messageId");
        }

        this.messageId = messageId;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId( Long folderId ) {
        if( folderId == 0 ) {
            logMissingElement("folderId");
        }

        this.folderId = folderId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject( String subject ) {
        this.subject = subject;
    }

    public Date getDate() {
        return date;
    }

    public void setDate( Date date ) {
        if( date == null ) {
            logMissingElement("date");
        }

        this.date = date;
    }

    public Date getInternalDate() {
        return internalDate;
    }

    public void setInternalDate( Date internalDate ) {
        if( internalDate == null ) {
            logMissingElement("internalDate");
        }

        this.internalDate = internalDate;
    }

    public String getFlags() {
        return flags;
    }

    public void setFlags( String flags ) {
        if( TextUtils.isEmpty(flags)) {
            logMissingElement("flags");
        }

        this.flags = flags;
    }

    public String getSender() {
        return sender;
    }

    public void setSender( String sender ) {
        if( TextUtils.isEmpty(sender)) {
            logMissingElement("sender");
        }

        this.sender = sender;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient( String recipient ) {
        if( TextUtils.isEmpty(recipient)) {
            logMissingElement("recipient");
        }

        this.recipient = recipient;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent( String textContent ) {
        if( TextUtils.isEmpty(textContent)) {
            logMissingElement("textContent");
        }

        this.textContent = textContent;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent( String htmlContent ) {
        if( TextUtils.isEmpty(htmlContent)) {
            logMissingElement("htmlContent");
        }

        this.htmlContent = htmlContent;
    }

    public boolean getFlagGreetingOn() {
        return flagGreetingOn;
    }

    public void setFlagGreetingOn(boolean flagGreetingOn) {
        this.flagGreetingOn = flagGreetingOn;
    }

    public boolean getFlagDownloadedFull() {
        return flagDownloadedFull;
    }

    public void setFlagDownloadedFull(boolean flagDownloadedFull) {
        this.flagDownloadedFull = flagDownloadedFull;
    }

    public boolean getFlagDeleted() {
        return flagDeleted;
    }

    public void setFlagDeleted(boolean flagDeleted) {
        this.flagDeleted = flagDeleted;
    }

    public boolean getFlagSeen() {
        return flagSeen;
    }

    public void setFlagSeen(boolean flagSeen) {
        this.flagSeen = flagSeen;
    }

    public String getExtendedHeaders() {
        return extendedHeaders;
    }

    public void setExtendedHeaders( String extendedHeaders ) {
        if( TextUtils.isEmpty(extendedHeaders)) {
            logMissingElement("extendedHeaders");
        }

        this.extendedHeaders = extendedHeaders;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength( Integer length ) {
        this.length = length;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        if( size == 0 ) {
            logMissingElement("size");
        }

        this.size = size;
    }

    public Integer getTranscriptionState() {
        return transcriptionState;
    }

    public void setTranscriptionState( Integer transcriptionState ) {
        if( transcriptionState == null || transcriptionState == 0 ) {
            logMissingElement("transcriptionState");
        }

        this.transcriptionState = transcriptionState;
    }

    public Integer getLocked() {
        return locked;
    }

    public void setLocked( Integer locked ) {
        if( locked == null || locked == 0 ) {
            logMissingElement("locked");
        }

        this.locked = locked;
    }

    public Integer getDeletePending() {
        return deletePending;
    }

    public void setDeletePending( Integer deletePending ) {
        this.deletePending = deletePending;
    }


    protected static void logMissingElement( String elementName ) {

        String message = "Missing element of Message: " + elementName;

        String tag = "ExternalLogger";

        VVMLog.w( ANALYTICS_LOG_TAG, tag + ": " + message );
        ExternalLogger.logEvent( message );
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "MessageRec {" +
                "id='%d', " +
                "subject='%s', " +
                "date='%s', " +
                "messageId='%s', " +
                "uid='%s', " +
                "sender='%s', " +
                "recipient='%s'}",
                id, subject, date, messageId, uid, sender, recipient);
    }


    /**
     * To-one relationship, resolved on first access.
     */
    @Generated(hash = 2700580)
    public FolderRec getFolder() {
        Long __key = this.folderId;
        if (folder__resolvedKey == null || !folder__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            FolderRecDao targetDao = daoSession.getFolderRecDao();
            FolderRec folderNew = targetDao.load(__key);
            synchronized (this) {
                folder = folderNew;
            	folder__resolvedKey = __key;
            }
        }
        return folder;
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated(hash = 1763164808)
    public void setFolder(FolderRec folder) {
        synchronized (this) {
            this.folder = folder;
            folderId = folder == null ? null : folder.getId();
            folder__resolvedKey = folderId;
        }
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    @Generated(hash = 1131020233)
    public List<AttachmentRec> getAttachments() {
        if (attachments == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AttachmentRecDao targetDao = daoSession.getAttachmentRecDao();
            List<AttachmentRec> attachmentsNew = targetDao
                    ._queryMessageRec_Attachments(id);
            synchronized (this) {
                if (attachments == null) {
                    attachments = attachmentsNew;
                }
            }
        }
        return attachments;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    @Generated(hash = 544993132)
    public synchronized void resetAttachments() {
        attachments = null;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    @Generated(hash = 128553479)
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
    @Generated(hash = 1942392019)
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
    @Generated(hash = 713229351)
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    boolean flagImported;

    public boolean getFlagImported() {
        return flagImported;
    }

    public void setFlagImported(boolean flagImported) {
        this.flagImported = flagImported;
    }

    /** called by internal mechanisms, do not call yourself. */
    @Generated(hash = 2027939582)
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMessageRecDao() : null;
    }
}

/*
 * Gives each entity class one DAO for the lifetime of a session. The constructor copies the
 * master's configs, starts an identity scope of the requested type in each copy, builds the DAOs
 * on those copies and registers them by entity class. Sessions from one master therefore keep
 * separate caches, and clear empties this session's caches.
 */
package com.valsaro.vvm.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.valsaro.vvm.model.AttachmentRec;
import com.valsaro.vvm.model.FolderRec;
import com.valsaro.vvm.model.MessageRec;

import com.valsaro.vvm.model.AttachmentRecDao;
import com.valsaro.vvm.model.FolderRecDao;
import com.valsaro.vvm.model.MessageRecDao;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig attachmentRecDaoConfig;
    private final DaoConfig folderRecDaoConfig;
    private final DaoConfig messageRecDaoConfig;

    private final AttachmentRecDao attachmentRecDao;
    private final FolderRecDao folderRecDao;
    private final MessageRecDao messageRecDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from other sessions; a DAO class that
        // DaoMaster did not register gives null here, and the constructor fails.
        attachmentRecDaoConfig = daoConfigMap.get(AttachmentRecDao.class).clone();
        attachmentRecDaoConfig.initIdentityScope(type);

        folderRecDaoConfig = daoConfigMap.get(FolderRecDao.class).clone();
        folderRecDaoConfig.initIdentityScope(type);

        messageRecDaoConfig = daoConfigMap.get(MessageRecDao.class).clone();
        messageRecDaoConfig.initIdentityScope(type);

        // Passing this session lets each DAO attach it to the entities it loads.
        attachmentRecDao = new AttachmentRecDao(attachmentRecDaoConfig, this);
        folderRecDao = new FolderRecDao(folderRecDaoConfig, this);
        messageRecDao = new MessageRecDao(messageRecDaoConfig, this);

        // Registering by entity class lets the session's generic calls find the right DAO for an
        // object.
        registerDao(AttachmentRec.class, attachmentRecDao);
        registerDao(FolderRec.class, folderRecDao);
        registerDao(MessageRec.class, messageRecDao);
    }
    
    public void clear() {
        // Only the caches are cleared: later loads build new objects, while objects already handed
        // out keep their DAO and still work.
        attachmentRecDaoConfig.clearIdentityScope();
        folderRecDaoConfig.clearIdentityScope();
        messageRecDaoConfig.clearIdentityScope();
    }

    public AttachmentRecDao getAttachmentRecDao() {
        return attachmentRecDao;
    }

    public FolderRecDao getFolderRecDao() {
        return folderRecDao;
    }

    public MessageRecDao getMessageRecDao() {
        return messageRecDao;
    }

}

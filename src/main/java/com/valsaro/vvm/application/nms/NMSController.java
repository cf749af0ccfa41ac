/*
 * Keeps a local voicemail store in step with a remote message service reached through
 * NMSServiceFactory, on top of the MessagingController base. A full folder sync maps local records
 * by message id, fetches the remote folder listing, converts and stores each remote message, and
 * downloads its accepted attachments. It then recomputes unread and new counters and the quota
 * percentage, and reports them to listeners. Single-message pushes and transcription bundles reuse
 * the same storeMessage path. Read/unread marking, greeting upload and toggling, pin change,
 * profile update and pending trash commands call the remote service after checkIfNMSInitialized.
 * Results go to the shared listener set, always iterated while holding its lock.
 */
package com.valsaro.vvm.application.nms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.MessagingController;
import com.valsaro.vvm.application.MessagingControllerListeners;
import com.valsaro.vvm.application.MessagingListener;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.VVMSession;
import com.valsaro.vvm.application.activity.VoicemailsUtility;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.brands.BrandInfo;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.gcm.json.Message;
import com.valsaro.vvm.application.mail.Flag;
import com.valsaro.vvm.application.mail.Folder;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.StoreSynchronizer;
import com.valsaro.vvm.application.mail.store.LocalStore;
import com.valsaro.vvm.application.nms.converters.MessageObjectToMessageRecConverter;
import com.valsaro.vvm.application.nms.converters.MessageRecToMessageObjectConverter;
import com.valsaro.vvm.application.provider.AttachmentProvider;
import com.valsaro.vvm.application.utils.PathHelperForWindows;
import com.valsaro.vvm.application.widget.VVMWidget;
import com.valsaro.vvm.dao.DaoLoggingAdapter;
import com.valsaro.vvm.model.AttachmentEncoding;
import com.valsaro.vvm.model.AttachmentRec;
import com.valsaro.vvm.model.FolderRec;
import com.valsaro.vvm.model.MessageRec;
import com.valsaro.vvm.nms.model.ModelUtils;
import com.valsaro.vvm.nms.model.VVMQuotaStatusResponse;
import com.valsaro.vvm.nms.model.json.AttributeNames;
import com.valsaro.vvm.nms.model.json.Attributes;
import com.valsaro.vvm.nms.model.json.BooleanResponse;
import com.valsaro.vvm.nms.model.json.MessageObject;
import com.valsaro.vvm.nms.model.json.PayloadPart;
import com.valsaro.vvm.nms.rest.SITAuthenticator;
import com.valsaro.vvm.nms.rest.json.VVMServiceProfile;
import com.valsaro.vvm.nms.rest.json.VVMServiceProfileWrapper;
import com.valsaro.vvm.sit.BaseIamController;
import com.valsaro.vvm.sit.SITController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

import retrofit2.Response;

public class NMSController extends MessagingController {

    public static final String TAG = NMSController.class.getCanonicalName();
    /**
     * Status values written to AttachmentRec: setAttachmentFields stores READY for each new or
     * refreshed record, and downloadAttachments switches a record to INVALID when its file cannot
     * be written.
     */
    public static final int ATTACHMENT_INVALID = 0;
    public static final int ATTACHMENT_READY = 1;
    /**
     * Passed as the response code to logUnsuccessfulGetQuota when the quota call returns no
     * response object at all, so there is no HTTP code to report.
     */
    private static final int INVALID_QUOTA_CODE = 0;

    public NMSController(Context context) {
        super(context);
    }

    /**
     * Left empty, so closing a session through this controller has no effect.
     */
    @Override
    public void closeSession(Account account) {

    }

    /**
     * Resolves the account's LocalStore from its store URI and opens the named folder read-write,
     * but returns the store rather than the folder; callers depend on the open side effect before
     * touching the database or the attachments directory.
     */
    private LocalStore openStore(Account account, String folderName) throws MessagingException {
        LocalStore store = (LocalStore)Store.getInstance(account.getLocalStoreUri(), mContext, null);
        LocalStore.LocalFolder folder = (LocalStore.LocalFolder)store.getFolder(folderName);
        folder.open(Folder.OpenMode.READ_WRITE, null);
        return store;
    }

    /**
     * Each call reopens the folder before building the logging DAO over the store's database, so
     * every DAO use in this class goes through a fresh folder open.
     */
    public DaoLoggingAdapter getDaoAdapterAndOpenFolder(Account account, String folderName) throws MessagingException {
        LocalStore store = openStore(account, folderName);
        return DaoLoggingAdapter.getInstanceAndInitialize(store.getDb());
    }

    /**
     * Saving and reading attachment files both resolve the directory through this method, so the
     * two always agree on where files live.
     */
    private File getAttachmentsDir(Account account, String folderName) throws MessagingException {
        LocalStore store = openStore(account, folderName);
        File attachmentDir = store.getAttachmentsDir();

        // In debug builds the store's directory is swapped for the alternate path that
        // PathHelperForWindows creates and returns.
        if (VVM.isDebugBuild()) {
            attachmentDir = PathHelperForWindows.alternateAttachmentsPathAndCreateIt(attachmentDir);
        }

        return attachmentDir;
    }

    @Override
    protected void executeSynchronizeMailbox(Account account, String folderName) throws MessagingException {
        // The SYNC_INBOX broadcast is sent for every folder, before any remote call is made.
        VVMLog.d("VVM", "synchronizeMailbox synchronizeTry=" + mSynchronizeTry);
        mContext.sendBroadcast(new Intent("com.valsaro.vvm.intent.action.SYNC_INBOX"));

        // If the generic sync throws, neither the last-sync status nor the retry schedule below is
        // touched, and the exception reaches the caller.
        StoreSynchronizer.SyncResults syncResults = synchronizeMailboxGeneric(account, folderName);

        updateLastSyncStatus(account, folderName, syncResults);
        updateRetrySchedule(account, folderName, syncResults);
    }

    /**
     * A partial result clears mSynchronizeResult and may schedule a retry; a complete result
     * resets the retry counter and cancels the alarm for this folder.
     */
    private void updateRetrySchedule(Account account, String folderName, StoreSynchronizer.SyncResults syncResults) {
        if (syncResults.mIsPartial) {
            mSynchronizeResult = false;
            // Only Inbox syncs are rescheduled; other folders cancel their retry alarm.
            if (folderName.equalsIgnoreCase("INBOX")) {
                retrySynchronizeMailbox(account, folderName);
            } else {
                cancelRetryAlarm(folderName);
            }
        } else {
            resetSynchronizeRetryCounter();
            cancelRetryAlarm(folderName);
        }
    }

    /**
     * Runs only after a sync that returned normally, which is why the status is stored as
     * successful, stamped with the current wall-clock time in milliseconds.
     */
    private void updateLastSyncStatus(Account account, String folderName, StoreSynchronizer.SyncResults syncResults) throws MessagingException {

        DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);
        dao.setLastSyncStatus(folderName, true, System.currentTimeMillis());

        Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
        // The listener set is shared across the controller, so every loop over it in this class
        // holds the set's lock for the whole iteration.
        synchronized (listeners) {
            for (MessagingListener listener : listeners) {
                listener.synchronizeMailboxFinished(account, folderName, syncResults.mTotalMessages, syncResults.mUnreadMessages, syncResults.mNewMessages, syncResults.mUsedSpace, syncResults.mHasNewMessage);
            }
        }
    }

    @Override
    protected void logSuccessfulSync() {
        ExternalLogger.logEvent("NMS synchronization successful");
        VVMLog.d("VVM_Analytics", "ExternalLogger: NMS sync successful");
    }

    /**
     * Analytics hooks for quota requests; the folder name appears only in the debug log, not in
     * the logged event.
     */
    protected void logSuccessGetQuota(String folder) {
        ExternalLogger.logEvent("NMS Get Quota successful");
        VVMLog.d("VVM_Analytics", "ExternalLogger: NMS Get " + folder + " Quota successful");
    }

    protected void logUnsuccessfulGetQuota(int httpResponseCode, String folder) {
        Map<String, String> params = new HashMap<>();
        // The response code is sent as a string parameter; a value of 0 means the quota call
        // returned no response object.
        params.put("HTTP response", Integer.toString(httpResponseCode));
        ExternalLogger.logEvent("NMS Get Quota failed", params);
        VVMLog.d("VVM_Analytics", "ExternalLogger: NMS Get " + folder + " Quota unsuccessful");
    }

    @Override
    protected void logUnsuccessfulSyncByServerError(Exception exception) {
        // The exception's toString, class name plus message, is sent as the event parameter.
        Map<String, String> params = new HashMap<>();
        params.put("exception", exception.toString());
        ExternalLogger.logEvent("NMS synchronization failed", params);
        VVMLog.d("VVM_Analytics", "ExternalLogger: NMS sync unsuccessful, exception: " + exception.toString());
    }


    /**
     * Builds a SITController for a fixed brand name with the current GID-check feature flag and
     * asks SITAuthenticator to refresh the token; the listener here only logs the token it is
     * given.
     */
    private void refreshSitToken() {
        BrandInfo brandInfo = new BrandInfo(
                "gardeza",
                BrandFeatures.getInstance().isGIDCheckEnabled());
        SITController sitcontroller = new SITController(mContext, brandInfo);
        SITAuthenticator.Listener nListener = new SITAuthenticator.Listener() {
            @Override
            public void onNewSITToken(String sitToken) {
                VVMLog.d(TAG, "New SIT Token got from server: " + sitToken);
            }
        };
        SITAuthenticator authector = new SITAuthenticator(sitcontroller, nListener);
        authector.refreshSitToken();

    }

    @Override
    public StoreSynchronizer.SyncResults synchronizeMailboxGeneric(final Account account, final String folderName) throws MessagingException {
        VVMLog.d("VVM", "SITKO:NMS synchronizeMailboxGeneric");
        VVMLog.d("VVM", "MSISDN is: " + account.getAccountNumber());
        try {
            // An initialization failure first reports a SIT error and starts a token refresh, then
            // rethrows so no local or remote sync work happens on this attempt.
            checkIfNMSInitialized();
        } catch (MessagingException me) {
            updateLatestError();
            VVMLog.d(TAG, "Refreshing SIT Token because previous was null or empty");
            refreshSitToken();
            throw me;
        }

        // The unread count is taken before any record is stored, so the delta computed after the
        // sync reflects only this run's changes.
        int oldUnreadCount = getLocalUnreadCount(account, folderName);
        DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);
        List<MessageRec> localMsgs = dao.getMessages(folderName);
        final HashMap<String, MessageRec> msgs = new HashMap<>();

        // Informational voicemails are kept out of the map, so no remote object can ever be
        // matched against them; with duplicate message ids the later record replaces the earlier
        // one.
        for (MessageRec msg : localMsgs) {
            VVMLog.d("VVM", "Checking message " + msg.getMessageId());
            if (VoicemailsUtility.isVvmInfoMessage(msg.getMessageId())) {
                continue;
            }
            msgs.put(msg.getMessageId(), msg);
        }

        // Filled in by storeMessage for every remote object; only newCount is used afterwards, to
        // decide on the push-token refresh.
        final MessageCounters mc = new MessageCounters();
        try {
            String syncFolderId = NMSUtils.getNMSFolderId(folderName);

            List<MessageObject> messageObjects = NMSServiceFactory.getNMSServiceInstance().getMessagesInFolder(syncFolderId, 0L);

            // A null list means the request failed, unlike an empty list; the message text depends
            // on whether the service saw the not-active reason phrase.
            if (messageObjects == null) {
                String msg = "NMS sync returned null messages";
                if (NMSServiceFactory.getNMSServiceInstance().wasReasonPhraseVVMNotActive())
                    msg = "NMS sync failed due to \"VVM Not Active\"";
                throw new MessagingException(msg);
            }
            VVMLog.d("VVM", String.format(Locale.US, "Folder '%s' contains %d message(s).", folderName, messageObjects.size()));

            for (MessageObject o : messageObjects) {
                syncMessage(account, folderName, o, msgs, mc);
            }
        } catch (Exception e) {
            throw new MessagingException("NMS sync error: " + e.getMessage(), e);
        }

        int newUnreadCount = getLocalUnreadCount(account, folderName);
        // For example, 3 unread before and 5 after gives a delta of 2; the delta is negative when
        // messages became read elsewhere.
        int unreadDelta = newUnreadCount - oldUnreadCount;
        int updateNewCount = updateCounters(account, folderName, newUnreadCount, unreadDelta);

        int usedSpace;
        // The comparison is case-sensitive and any other folder name, not just Greetings, takes
        // the greetings quota path.
        if ("INBOX".equals(folderName)) {
            usedSpace = getUsedInboxSpace(account);
        } else {
            usedSpace = getUsedGreetingsSpace(account);
        }

        // Uses the count of remote messages that had no local match, not the counter value from
        // updateCounters.
        forceGcmUpdateOnNewMessages(mc.newCount);

        // The total is read after all messages were stored, so it includes newly appended records;
        // hasNewMessage is true whenever the returned new count is positive.
        StoreSynchronizer.SyncResults syncResults = new StoreSynchronizer.SyncResults(
                getDaoAdapterAndOpenFolder(account, folderName).getMessagesCount(folderName),
                newUnreadCount,
                updateNewCount,
                usedSpace,
                updateNewCount > 0,
                false);

        return syncResults;
    }

    private void updateLatestError() {
        // Reports the SIT failure through a fresh BaseIamController bound to this context.
        BaseIamController iamController = new BaseIamController();
        iamController.setContext(mContext);
        iamController.notifySitError();
    }

    protected int updateCounters(Account account, String folderName, int newUnreadCount, int unreadDelta) throws MessagingException {

        // The folder record must already exist, since its id is read without a null check.
        DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);
        FolderRec f = dao.getFolderByName(folderName);
        /**
         * Update unread count
         */
        int folderId = f.getId().intValue();
        dao.updateUnreadCount(folderId, newUnreadCount);
        // Starts from the delta, so when the session has not ended the method returns the delta
        // alone and stores no new count.
        int updateNewCount = unreadDelta;

        /**
         * Update new count
         */
        if (isSessionEnded()) {
            // With a stored new count of 4 and a delta of 2, the value 6 is saved and returned; a
            // null stored count is treated as 0.
            updateNewCount += (f.getNewCount() == null) ? 0 : f.getNewCount().intValue();
            dao.updateNewCount(folderId, updateNewCount);
            VVMLog.v("VVM", String.format("Sync finished, " + folderName + " updated, new counter to: %3d", updateNewCount));
        }
        VVMLog.v("VVM", String.format("Sync finished, " + folderName + " updated, statistics to: unread %3d, new %3d", newUnreadCount, updateNewCount));

        return updateNewCount;
    }

    protected void forceGcmUpdateOnNewMessages(int newCount) {

        // The token refresh runs only when this sync found new messages and the preference asks
        // for it, and the flag is cleared afterwards so it happens once until something sets it
        // again.
        if (newCount > 0 && Preferences.getPreferences(mContext).shouldRefreshGcmToken()) {
            VVMLog.v("VVM", "GCM periodic check found new message, refreshing GCM token");
            Utility.forceManagePushToken(mContext);
            Preferences.getPreferences(mContext).setShouldRefreshGcmToken(false);
        }
    }

    public int getLocalUnreadCount(Account account, String folderName) throws MessagingException {
        List<String> ignoreFlags = new ArrayList<>();
        // Informational messages are left out of the unread count
        ignoreFlags.add("trial-congrats-voicemail");
        ignoreFlags.add("trial-ending-voicemail");
        ignoreFlags.add("trial-ended-voicemail");
        ignoreFlags.add("kitkat-info-voicemail");
        ignoreFlags.add("welcome-voicemail");

        // The ignore list is passed by flag name to the DAO query, which decides how those names
        // are matched.
        DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);
        long myLong = dao.getUnreadMessagesCount(folderName, ignoreFlags);
        // The DAO returns a long count, narrowed to int here.
        return (int) myLong;
    }

    /**
     * Unlike updateCounters, this takes absolute counts from the counters object and writes the
     * unread count as given.
     */
    protected void updateFolderCounters(Account account, String folderName, MessageCounters mc) throws MessagingException {
        VVMLog.v("VVM", String.format("Sync finished unread %3d new %3d", mc.unreadCount, mc.newCount));
        DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);
        FolderRec f = dao.getFolderByName(folderName);
        int folderId = f.getId().intValue();
        dao.updateUnreadCount(folderId, mc.unreadCount);

        if (isSessionEnded()) {
            // As in updateCounters, a null stored new count counts as 0.
            mc.newCount += (f.getNewCount() == null) ? 0 : f.getNewCount().intValue();
            // mc.newCount is changed in place to the summed value, so the caller's object
            // afterwards holds the stored total.
            dao.updateNewCount(folderId, mc.newCount);
        }
    }

    protected boolean isSessionEnded() {
        // Delegates to the static VVMSession state; being protected, subclasses can replace this
        // check.
        return VVMSession.isSessionEnded();
    }

    @Override
    protected void markMessage(final Account account, final String folderName, String messageId, boolean isRead) {
        // Every failure, including a non-numeric id, is caught and only logged, so callers never
        // see an exception from marking.
        try {
            // This also returns true when no record exists for the id, which sends a missing
            // message down the local-only path where nothing is found to update.
            if (checkIfMessageIsWelcomeMessage(account, folderName, messageId)) {
                markMessageLocally(account, folderName, messageId, isRead);
                // notify logic associated with marking a message as read/unread
                MessagingControllerListeners.notifyMarkReadUnread(isRead, account, folderName, messageId);
                return;
            }

            // When the connection is ready the server is called first; otherwise the change is
            // applied locally and a pending command is queued for later.
            if (mConnEngine.isReadyToSync()) {
                VVMLog.d("VVM", "Marking message as " + (isRead ? "read" : "unread"));
                // A failed initialization throws here and ends up in the catch below, so nothing
                // is marked in that case.
                checkIfNMSInitialized();
                boolean markedServerOK = baseMarkMessage(account, folderName, messageId, isRead);
                if (markedServerOK) {
                    // notify logic associated with marking a message as read/unread
                    MessagingControllerListeners.notifyMarkReadUnread(isRead, account, folderName, messageId);
                } else {
                    VVMLog.d("VVM", "Setting SEEN flag for message id = " + messageId + " failed!");
                }
            } else {
                VVMLog.d("VVM", "Network is not ready for sync. Scheduling a connectivity update & register a listener to wait for completion.");
                markMessageAndQueueServerCall(account, folderName, messageId, isRead);
            }
        } catch (Exception ex) {
            VVMLog.d("VVM", "Exception occurred while marking message: " + ex.getMessage(), ex);
        }
    }

    private void markMessageLocally(Account account, String folderName, String messageId, boolean isRead) throws MessagingException {
        DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);
        // The id string is parsed as the local row id; a missing record leaves everything
        // unchanged.
        MessageRec m = dao.getMessageById(Long.parseLong(messageId));
        if (m != null) {
            VVMLog.d("VVM", "Marking message as " + (isRead ? "read" : "unread") + " for message id = " + messageId);
            m.setFlagSeen(isRead);
            dao.updateMessage(m);
        }
    }

    /**
     * @return Returns {@code true} if the message was marked, {@code false}
     * if marking failed.
     */
    private boolean baseMarkMessage(Account account, String folderName, String messageId, boolean isRead) {
        try {
            // The whole body runs inside one try, so any exception, such as a null UID or a null
            // server response, makes the method return false without marking locally.
            DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);
            MessageRec m = dao.getMessageById(Long.parseLong(messageId));
            if (m == null) {
                VVMLog.d("VVM", "Unable to find local message for message id = " + messageId);
                return false;
            }

            // Stays null when the message is marked only locally, which the checks after the
            // branch rely on.
            BooleanResponse response = null;
            String uid = m.getUid();
            // Messages with a local or malformed UID are marked only locally.
            if (uid.startsWith("Local") || HttpUrl.parse(uid) == null) {
                VVMLog.d("VVM", "Invalid remote message UID, marking message only locally");
            } else {
                if (isRead) {
                    response = callSetFlag(uid, Flag.SEEN.getLabel());
                } else {
                    response = callClearFlag(uid, Flag.SEEN.getLabel());
                }
                // A 404 is only logged here; invalidMarkResponse below lets it through, so the
                // local record is still updated.
                if (isMarkResponse404(response)) {
                    VVMLog.d("VVM", "Server object does not exists, marking message on Server failed");
                }

                // A response counts as invalid when it is null, or when its result is false with
                // any code except 404; a true result or a 404 goes on.
                if (invalidMarkResponse(response)) {
                    VVMLog.d("VVM", "Unable to mark message as read/unread on Server, not marking locally");
                    return false;
                }

                VVMLog.d("VVM", "Successfully marked message as " + (isRead ? "read" : "unread") + " on Server");
            }

            // We mark locally even in the case of 404 response.
            String markedStatus = isRead ? "read" : "unread";
            // A null response here can only come from the local-only branch above.
            if (response != null && isMarkResponse404(response)) {
                VVMLog.d("VVM", "Server object does not exists, marking message only locally");
            } else {
                VVMLog.d("VVM", "Successfully marked message as " + markedStatus);
            }
            m.setFlagSeen(isRead);
            dao.updateMessage(m);
            // The widget is refreshed only after the local record has been saved.
            VVMWidget.updateWidget(mContext);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Protected wrappers around the service's flag calls, so subclasses can replace the server
     * call.
     */
    protected BooleanResponse callSetFlag(String uid, String flag) throws IOException {
        return NMSServiceFactory.getNMSServiceInstance().setFlag(uid, flag);
    }

    protected BooleanResponse callClearFlag(String uid, String flag) throws IOException {
        return NMSServiceFactory.getNMSServiceInstance().clearFlag(uid, flag);
    }

    private boolean invalidMarkResponse(BooleanResponse response) {
        // Examples: null gives true; result false with code 500 gives true; result false with code
        // 404 gives false; result true gives false.
        return response == null || (!response.result && !isMarkResponse404(response));
    }

    private boolean isMarkResponse404(BooleanResponse response) {
        // Dereferences the response, so callers must pass a non-null one.
        return response.code == 404;
    }

    private void markMessageAndQueueServerCall(Account account, String folderName, String messageId, boolean isRead) throws MessagingException {
        // The local record and widget change first and listeners are told right away, while the
        // server update waits in the queued pending command.
        markMessageLocally(account, folderName, messageId, isRead);
        VVMWidget.updateWidget(mContext);
        queuePendingToggleUnreadCommand(account, folderName, messageId, isRead);
        MessagingControllerListeners.notifyMarkReadUnread(isRead, account, folderName, messageId);
    }

    /**
     * Returns true when no record exists for the id, or when either the UID or the message id
     * equals the welcome marker; a MessagingException gives false.
     */
    private boolean checkIfMessageIsWelcomeMessage(Account account, String folderName, final String messageId) {
        try {
            DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);
            MessageRec m = dao.getMessageById(Long.parseLong(messageId));
            if (m == null) {
                return true;
            }

            if (m.getUid() != null && m.getUid().equals("welcome-voicemail")) {
                return true;
            }

            if (m.getMessageId() != null && m.getMessageId().equals("welcome-voicemail")) {
                return true;
            }
        } catch (MessagingException e) {
            VVMLog.d("VVM", e.toString(), e);
            return false;
        }

        return false;
    }

    @Override
    public boolean syncMessage(Account account, String resourceURL) {
        // Stays false when the fetch fails; an exception is also stored in mSynchronizeResult and
        // mSynchronizeException for the base class to read.
        boolean syncResult = false;

        try {
            syncResult = syncSingleMessage(account, resourceURL);
        } catch (Exception e) {
            VVMLog.e("VVM", "Execute message mailbox failed for url " + resourceURL, e);
            mSynchronizeResult = false;
            mSynchronizeException = e;
        }

        return syncResult;
    }

    private boolean syncSingleMessage(Account account, String resourceURL) throws IOException, MessagingException {
        checkIfNMSInitialized();

        // The resource URL is used both to fetch the remote object and, below, as the local UID to
        // look up.
        MessageObject messageObject = NMSServiceFactory.getNMSServiceInstance().getMessage(resourceURL);

        if (messageObject == null) {
            VVMLog.d("VVM", "Failed to downloaded message for url " + resourceURL);
            return false;
        }

        VVMLog.d("VVM", "Sync single message downloaded resourceURL=" + messageObject.resourceURL);
        // The target folder comes from the remote parentFolder URL, not from the caller.
        String folderName = NMSUtils.getFolderNameFromUrl(messageObject.parentFolder);

        DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);
        // Matched by UID here, whereas the full folder sync matches by correlationId against local
        // message ids.
        MessageRec local = dao.getMessageByUid(resourceURL);

        VVMLog.d("VVM", "Sync single message, local is " + local);

        MessageCounters localMessageCounter = new MessageCounters();

        storeMessage(account, folderName, messageObject, localMessageCounter, local);

        addSender(account, messageObject, folderName);

        // Listeners and counters are updated even when the message already existed locally.
        notifyListenersAboutSynchronization(account, folderName);

        // True only when no local record existed and the message was stored; deleted or
        // payload-less messages leave newCount at 0, so they return false.
        return (localMessageCounter.newCount > 0 ? true : false);
    }

    private void addSender(Account account, MessageObject o, String folderName) throws MessagingException {
        // Only the first FROM value is used; with no FROM attribute no sender is recorded.
        String[] fromField = ModelUtils.getAttributeValues(o.attributes, AttributeNames.FROM.toString());

        if (fromField != null && fromField.length > 0) {
            String senderPhoneNumber = NMSUtils.getSenderPhoneNumber(fromField[0]);
            LocalStore store = openStore(account, folderName);
            store.addSender(senderPhoneNumber);
        }
    }

    private void notifyListenersAboutSynchronization(Account account, String folderName) throws MessagingException {

        Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();

        synchronized (listeners) {
            for (MessagingListener listener : listeners) {
                // A null message is passed, so listeners learn only that the folder gained a
                // message, not which one.
                listener.synchronizeMailboxNewMessage(account, folderName, null);
            }
        }

        MessageCounters messageCounter = new MessageCounters();
        // Fixed at 1 whatever was stored; with the session ended, updateFolderCounters adds the
        // stored new count, for example 1 plus 2 stored gives 3.
        messageCounter.newCount = 1;

        int updatedUnreadCount = getLocalUnreadCount(account, folderName);
        messageCounter.unreadCount = updatedUnreadCount;

        updateFolderCounters(account, folderName, messageCounter);

        synchronized (listeners) {
            for (MessagingListener listener : listeners) {
                // The total and used-space arguments are 0 here and hasNewMessage is always true.
                listener.synchronizeMailboxFinished(account, folderName, 0, messageCounter.unreadCount, messageCounter.newCount, 0, true);
            }
        }
    }


    @Override
    public boolean syncMessage(Account account, Bundle bundleMessage) {
        boolean syncResult = false;

        try {
            // Same error bookkeeping as the URL variant; the log reads the resourceURL from the
            // bundle, or "null" when there is no bundle.
            syncResult = saveTranscriptionMessage(account, bundleMessage);
        } catch (Exception e) {
            VVMLog.e("VVM", "Execute message mailbox failed for url " +
                    ((bundleMessage != null) ? bundleMessage.getString("resourceURL") : "null"), e);
            mSynchronizeResult = false;
            mSynchronizeException = e;
        }

        return syncResult;
    }

    private boolean saveTranscriptionMessage(Account account, Bundle bundle) throws IOException, MessagingException {
        // Initialization is checked before the bundle, so an uninitialized service throws even for
        // a null bundle.
        checkIfNMSInitialized();

        if (bundle == null) {
            VVMLog.d("VVM", "Bundle message is null!");
            return false;
        }

        final String resourceURL = bundle.getString("resourceURL");

        if (resourceURL == null) {
            VVMLog.d("VVM", "Invalid resource URL!");
            return false;
        }

        VVMLog.d("VVM", "Sync single transcription with uri=" + resourceURL);

        final String folderName = NMSUtils.getFolderNameFromUrl(bundle.getString("parentFolder"));
        // The bundle is expected to carry a push Message with content under this key whenever a
        // local record is found.
        final Message pushMessage = (Message) bundle.getSerializable("pushMessage");

        final DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);
        // The local record is looked up by message id equal to the resource URL.
        MessageRec messageRec = dao.getMessageByMessageId(resourceURL);

        if (messageRec == null) {
            // Without a local record the whole message is fetched from the server, and that result
            // is returned.
            return syncSingleMessage(account, resourceURL);
        } else {
            // The test is case-sensitive: "base64" matches but "BASE64" does not, and non-matching
            // content is stored as is.
            if (pushMessage.content.contentTransferEncoding.contains("base64")) {
                messageRec.setTextContent(new String(Base64.decodeBase64(pushMessage.content.content)));
            } else {
                messageRec.setTextContent(pushMessage.content.content);
            }

            // The transcription state is set to 1 whenever push text is stored.
            messageRec.setTranscriptionState(1);

            updateLocalMessage(account, folderName, messageRec);
        }

        // Returns false after updating an existing record, so true only ever comes from the
        // fallback fetch.
        return false;
    }

    /**
     * Saves the record and tells listeners the folder changed, without touching the unread or new
     * counters.
     */
    private void updateLocalMessage(Account account, String folderName, MessageRec messageRec) throws MessagingException {
        DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);

        // update local message
        dao.updateMessage(messageRec);

        Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();

        synchronized (listeners) {
            for (MessagingListener listener : listeners) {
                listener.synchronizeMailboxNewMessage(account, folderName, null);
            }
        }
    }


    private void syncMessage(
            Account account,
            String folderName,
            MessageObject messageObject,
            HashMap<String, MessageRec> msgs,
            MessageCounters mc) throws MessagingException {
        // The map is keyed by local message id, so a remote correlationId is what links it to a
        // local record.
        MessageRec local = msgs.get(messageObject.correlationId);
        VVMLog.v("VVM", "sync message with id = " + messageObject.correlationId);
        VVMLog.v("VVM", "local for this id = " + local);
        storeMessage(account, folderName, messageObject, mc, local);
    }

    private void storeMessage(Account account,
                              String folderName,
                              MessageObject messageObject,
                              MessageCounters mc,
                              MessageRec local) throws MessagingException {
        // Payload-less and deleted objects are skipped entirely: no record, no attachment, no
        // sender, no counter change.
        if (messageObject.payloadPart == null) {
            VVMLog.w("VVM", "WSG error - message is missing payload part");
            return;
        }

        if (messageObject.hasFlag(Flag.DELETED)) {
            VVMLog.d("VVM_MVVM", "Message is deleted, do not fetch content");
            return;
        }

        // The id returned by the append is used below to find and attach the attachment records.
        long messageId = storeMessage(account, folderName, messageObject, local);

        downloadAttachments(account, folderName, messageObject, messageId, local);

        addSender(account, messageObject, folderName);

        // A new record counts as new, and as unread unless the remote copy is SEEN; an existing
        // record counts as unread by its local seen flag, even if the remote copy is SEEN.
        if (local == null) {
            mc.newCount++;

            if (!messageObject.hasFlag(Flag.SEEN)) {
                mc.unreadCount++;
            }
        } else if (!local.getFlagSeen()) {
            mc.unreadCount++;
        }
    }

    private void downloadAttachments(Account account,
                                     String folderName,
                                     MessageObject message,
                                     long messageId,
                                     MessageRec local) throws MessagingException {
        // Existing attachment records are loaded only for messages that already had a local
        // record, so for new messages every accepted part is downloaded.
        List<AttachmentRec> attachmentRecs = null;
        if (local != null) {
            attachmentRecs = getDaoAdapterAndOpenFolder(account, folderName).getAttachmentsByMessageId(messageId);
        }

        for (PayloadPart payloadPart : message.payloadPart) {
            // Parts whose content type is not accepted are skipped with a warning, and the
            // remaining parts are still processed.
            if (!NMSUtils.ACCEPTED_ATTACHMENT_TYPES.contains(payloadPart.contentType)) {
                VVMLog.w("VVM", "Unsupported attachment type '" + payloadPart.contentType + "' in message with resourceURL=" + message.resourceURL);
                continue;
            }

            // For greetings, when the first stored attachment belongs to this message it is
            // refreshed in place and the method returns, so later parts are not processed.
            if (folderName.equals("Greetings")) {
                if (verifyAndUpdateExistingAttachment(messageId, attachmentRecs, payloadPart)) {
                    return;
                }
            }

            File attachmentsDir = getAttachmentsDir(account, folderName);
            // Returns the stored file's bytes when a record with the same href exists and its file
            // can be read; otherwise null, which leads to a download.
            byte[] attachmentContent = existingAttachment(attachmentRecs, attachmentsDir, payloadPart);

            if (attachmentContent != null) {
                // Already stored for this message, so no new record or file is needed.
                continue;
            }

            // Do we have the attachment locally?
            if (attachmentContent == null) {
                VVMLog.d("VVM", "Downloading attachment " + payloadPart.href + " for message id = " + messageId);
                attachmentContent = NMSServiceFactory.getNMSServiceInstance().downloadContent(payloadPart.href, payloadPart.contentType);
            }

            if (attachmentContent == null) {
                VVMLog.d("VVM", "Failed to download attachment " + payloadPart.href + " for message id = " + messageId);
            } else {
                // The record is saved first because its id names the file written next.
                long attachmentId = saveAttachment(account, folderName, payloadPart, messageId);

                try {
                    // The file is written before the content URI is set, so a record is only given
                    // a URI once its file exists.
                    saveAttachmentFile(attachmentsDir, attachmentContent, attachmentId);

                    AttachmentRec attachmentRec = getDaoAdapterAndOpenFolder(account, folderName).getAttachmentById(attachmentId);
                    String contentUri = AttachmentProvider.getAttachmentUri(account, attachmentId).toString();
                    attachmentRec.setContentUri(contentUri);
                    attachmentRec.update();
                } catch (IOException e) {
                    VVMLog.e("VVM", "Unable to save attachment: " + e.getMessage());

                    AttachmentRec attachmentRec = getDaoAdapterAndOpenFolder(account, folderName).getAttachmentById(attachmentId);
                    if (attachmentRec != null) {
                        // A failed write leaves the record in place but marks it INVALID.
                        attachmentRec.setStatus(ATTACHMENT_INVALID);
                        attachmentRec.update();
                    }
                }
            }
        }
    }

    private boolean verifyAndUpdateExistingAttachment(long messageId, List<AttachmentRec> attachmentRecs, PayloadPart payloadPart) {
        /* Updates the first stored attachment in place with the new
        attributes when it belongs to this message. */
        if (attachmentRecs == null || attachmentRecs.size() <= 0) {
            return false;
        }

        // Only the first stored record is examined, whatever the number of parts.
        AttachmentRec attachmentRec = attachmentRecs.get(0);

        if (attachmentRec.getMessageId() == messageId) {
            setAttachmentFields(attachmentRec, payloadPart, messageId);
            attachmentRec.update();
            return true;
        }

        return false;
    }

    /**
     * Creates a new attachment record for the part and returns its database id.
     */
    private long saveAttachment(Account account, String folderName, PayloadPart payloadPart, long messageId) throws MessagingException {
        AttachmentRec attachment = new AttachmentRec();
        setAttachmentFields(attachment, payloadPart, messageId);

        DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);
        return dao.saveAttachment(attachment);
    }

    private void setAttachmentFields(AttachmentRec attachment, PayloadPart payloadPart, long messageId) {
        // The part's size is narrowed to int; the encoding string is mapped through
        // AttachmentEncoding, and the record is marked READY even when refreshed in place.
        attachment.setSize((int) payloadPart.size);
        attachment.setMimeType(payloadPart.contentType);
        attachment.setContentEncoding(AttachmentEncoding.valueOfString(payloadPart.contentEncoding).value);
        attachment.setContentId(payloadPart.href);
        attachment.setMessageId(messageId);
        attachment.setStatus(ATTACHMENT_READY);
    }

    private void saveAttachmentFile(File attachmentsDir, byte[] attachmentContent, long id) throws IOException {
        // The file is named by the decimal record id, for example 42 gives "42", and an existing
        // file with that name is overwritten.
        File file = new File(attachmentsDir, Long.toString(id));
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        IOUtils.write(attachmentContent, fileOutputStream);
        fileOutputStream.close();
    }

    /**
     * Converts the remote message and stores it locally.
     *
     * @param local existing local record, if any
     * @return the id of the stored message
     */
    private long storeMessage(Account account,
                              String folderName,
                              MessageObject messageObject,
                              MessageRec local) throws MessagingException {

        VVMLog.v("VVM", "store message uid = " + messageObject.resourceURL);

        // The record is rebuilt from the remote object each time, then appended through the DAO.
        MessageObjectToMessageRecConverter converter = new MessageObjectToMessageRecConverter();
        MessageRec converted = converter.convert(account, messageObject);

        // Case-insensitive here, while downloadAttachments compares "Greetings" exactly.
        if (!folderName.equalsIgnoreCase("Greetings")) {
            preserveLocalStates(converted, local);
        } else {
            handleEmptySubject(account, folderName, converted);
        }

        DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);
        return dao.appendMessage(converted);
    }

    /**
     * Only the locked state survives from the local record; every other field comes from the
     * remote conversion, and a missing record on either side leaves it unchanged.
     */
    private void preserveLocalStates(MessageRec converted, MessageRec local) {
        if (converted == null || local == null) {
            return;
        }

        converted.setLocked(local.getLocked());
    }

    private void handleEmptySubject(Account account, String folderName, MessageRec converted) throws MessagingException {
        // Treat empty subjects for greeting records
        MessageRec localGreeting = null;
        // try with UID first
        if (!TextUtils.isEmpty(converted.getUid())) {
            // The lookup uses the UID when there is one, and the message id only when the UID is
            // empty.
            DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);
            localGreeting = dao.getMessageByUid(converted.getUid());
        } else if (!TextUtils.isEmpty(converted.getMessageId())) { // otherwise try with messageId
            DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);
            localGreeting = dao.getMessageByMessageId(converted.getMessageId());
        }

        // If the remote copy has no subject and the local one has, the local subject is restored;
        // if neither the remote copy nor any local record has one, a default label is assigned; a
        // remote subject is always kept.
        if (copySubjectToResponseObject(converted, localGreeting)) {
            // Local subject was saved, store the greeting and exit
            return;
        } else if ((localGreeting == null) || (TextUtils.isEmpty(localGreeting.getSubject()))) {
            // Local subject didn't exist, create an artificial subject/label
            setDefaultSubject(converted);
        }
    }

    /**
     * Restores missing greeting label from Local storage
     *
     * @return true if the local subject was copied
     */
    private boolean copySubjectToResponseObject(MessageRec converted, MessageRec localGreeting) {
        // For example, an empty remote subject with a local subject "Work" makes the converted
        // record's subject "Work" and returns true.
        if (localGreeting != null && TextUtils.isEmpty(converted.getSubject()) && !TextUtils.isEmpty(localGreeting.getSubject())) {
            // Restore local subject
            converted.setSubject(localGreeting.getSubject());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates an Automatic Label for the Greeting,
     * based on a counter of greetings known to the app.
     */
    public void setDefaultSubject(MessageRec converted) {
        // Records that already have a subject are left unchanged and the counter is not advanced.
        if (!TextUtils.isEmpty(converted.getSubject())) {
            return;
        }

        // Treat this greeting with an automatic label/subject
        int greetingsCounter = Preferences.getPreferences(mContext).getGreetingLabelCounter();
        // With a stored counter of 2, the label is formatted with 3 and 3 is saved, so each call
        // uses a number one higher than the last.
        String defaultSubject = String.format(NMSController.DEFAULT_GREETING_LABEL, greetingsCounter + 1);
        converted.setSubject(defaultSubject);
        VVMLog.v("VVM", "Greeting with empty subject found. Setting default subject: " + defaultSubject);

        // Now increase counter to prepare for another label, if needed
        Preferences.getPreferences(mContext).setGreetingLabelCounter(greetingsCounter + 1);
    }

    /**
     * Assigns default subjects to stored greetings that have none.
     */
    public void handleGreetingsWithEmptySubject() {

        // Works on the default account; each greeting without a subject gets the next label in
        // list order, advancing the counter once per greeting.
        try {
            DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(Account.getDefaultAccount(mContext), "Greetings");
            List<MessageRec> greetings = dao.getMessages("Greetings");

            for (MessageRec m : greetings) {
                if (TextUtils.isEmpty(m.getSubject())) {
                    setDefaultSubject(m);
                    dao.updateMessage(m);
                }
            }
        } catch (MessagingException e) {
            // Only MessagingException is caught here; any other exception reaches the caller.
            VVMLog.e("VVM", e.toString(), e);
        }
    }

    private byte[] existingAttachment(List<AttachmentRec> attachmentRecs, File attachmentsDir, PayloadPart payloadPart) {
        // A null list means there is nothing to reuse; the first record whose contentId equals the
        // part's href is the only one read.
        if (attachmentRecs == null) {
            return null;
        }

        for (AttachmentRec attachmentRec : attachmentRecs) {
            if (attachmentRec.getContentId() != null && attachmentRec.getContentId().equals(payloadPart.href)) {
                try {
                    File file = new File(attachmentsDir, Long.toString(attachmentRec.getId()));
                    FileInputStream fileInputStream = new FileInputStream(file);
                    byte[] attachmentData = IOUtils.toByteArray(fileInputStream);
                    fileInputStream.close();
                    return attachmentData;
                } catch (IOException e) {
                    VVMLog.e("VVM",
                            "Cannot read attachment id = " + attachmentRec.getId()
                                    + ", contentId = " + attachmentRec.getContentId()
                                    + ", messageId = " + attachmentRec.getMessageId()
                                    + ", attachmentRec = " + attachmentRec, e);
                    // A read failure returns null, so the caller downloads the part again and
                    // saves a new record.
                    return null;
                }
            }
        }

        return null;
    }

    @Override
    protected boolean shouldBeUploaded(com.valsaro.vvm.application.mail.Message message) {
        // Messages whose UID is not an http or https URL, such as local greetings, are the ones
        // uploaded; the prefix test is case-sensitive.
        return !isRemoteMessage(message);
    }

    private boolean isRemoteMessage(com.valsaro.vvm.application.mail.Message message) {
        return message.getUid().startsWith("https://") || message.getUid().startsWith("http://");
    }

    private void checkIfNMSInitialized() throws MessagingException {
        // Initialization is attempted on every check; it can throw by itself, and an attempt that
        // completes without initializing the service throws here.
        NMSServiceFactory.initializeNMSService(mContext);

        if (!NMSServiceFactory.isNMSServiceInitialized()) {
            throw new MessagingException("NMS is not initialized");
        }
    }

    @Override
    protected void processPendingAppend(LocalStore.PendingCommand command, Account account) throws MessagingException {
        VVMLog.logMethod();

        checkIfNMSInitialized();

        // Arguments are folder name, UID and, for greetings, the active state as text.
        String folderName = command.arguments[0];
        String uid = command.arguments[1];

        // The lookup always uses the Greetings folder, whatever folder the command names.
        DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, "Greetings");
        MessageRec message = dao.getMessageByUid(uid);

        if (message == null) {
            VVMLog.w("VVM", "Pending command points to non-existent message " + uid);
            return;
        }

        if (folderName.equalsIgnoreCase("Greetings")) {
            // Boolean.parseBoolean gives true only for "true" in any letter case, and false for
            // everything else, including null.
            boolean isGreetingActive = Boolean.parseBoolean(command.arguments[2]);
            message.setFlagGreetingOn(isGreetingActive);
        }

        MessageRecToMessageObjectConverter converter = new MessageRecToMessageObjectConverter();
        MessageObject messageObject = converter.convert(message);

        try {
            // A null UID from the server counts as failure and is rethrown through the catch
            // below.
            String newUid = NMSServiceFactory.getNMSServiceInstance().depositGreeting(messageObject);

            if (newUid == null) {
                throw new MessagingException("Error uploading greeting");
            }

            // The server UID replaces the local one, and the send-in-progress flag is removed
            // before the record is saved.
            message.setUid(newUid);
            message.setFlags(NMSUtils.removeFlag(Flag.X_SEND_IN_PROGRESS, message.getFlags()));
            message.update();

            Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();

            synchronized (listeners) {
                for (MessagingListener l : listeners) {
                    l.setActiveGreetingCompleted(account);
                    // Each listener hears both the active and the rename completion, with 1 passed
                    // for the rename.
                    l.renameGreetingCompleted(account, 1);
                }
            }
        } catch (Exception e) {
            // Listeners hear of the failure with 0 before the exception is rethrown for the
            // pending command handling.
            notifySetActiveGreetingFailed(account, 0);
            throw new MessagingException("Error uploading greeting", e);
        }
    }

    @Override
    protected void turnOnOffGreetingSynchronous(final Account account, final String messageId, final boolean isActive) {
        VVMLog.logMethod();

        try {
            checkIfNMSInitialized();

            DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, "Greetings");
            // The message id is parsed as the local row id in the Greetings folder.
            MessageRec m = dao.getMessageById(Long.parseLong(messageId));

            if (m == null) {
                notifyToggleActiveGreetingFailed(account);
                return;
            }

            Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();

            // When the greeting is already in the requested state, listeners get a completion and
            // no server call is made.
            if (isActive && m.getFlagGreetingOn()) {
                synchronized (listeners) {
                    for (MessagingListener l : listeners) {
                        l.toggleActiveGreetingCompleted(account);
                    }
                }

                return;
            } else if (!isActive && !m.getFlagGreetingOn()) {
                synchronized (listeners) {
                    for (MessagingListener l : listeners) {
                        l.toggleActiveGreetingCompleted(account);
                    }
                }

                return;
            }

            try {
                // Activating turns off the current active greeting first; if setting the new one
                // then fails, the old one stays off.
                if (isActive) {
                    turnOffCurrentActiveGreeting(account);
                }

                turnOnOffActiveFlag(m, isActive);
            } catch (Exception e) {
                throw new MessagingException("Error setting active flag", e);
            }

            synchronized (listeners) {
                for (MessagingListener l : listeners) {
                    l.toggleActiveGreetingCompleted(account);
                }
            }
        } catch (MessagingException e) {
            // Every failure here, including a missing record or a server error, ends in the
            // toggle-failed notification.
            VVMLog.d("VVM", e.toString(), e);
            notifyToggleActiveGreetingFailed(account);
        }
    }

    protected void turnOffCurrentActiveGreeting(Account account) throws MessagingException, IOException {
        VVMLog.logMethod();

        // The current active greeting is found first, then read again by its UID before its flag
        // is cleared.
        MessageRec activeGreeting = getDaoAdapterAndOpenFolder(account, "Greetings").getActiveGreetingMessage();

        if (activeGreeting != null && activeGreeting.getUid() != null) {
            String uid = activeGreeting.getUid();

            DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, "Greetings");
            MessageRec m = dao.getMessageByUid(uid);

            turnOnOffActiveFlag(m, false);
        }
    }

    protected void turnOnOffActiveFlag(MessageRec m, boolean isActive) throws IOException {
        VVMLog.logMethod();

        if (m != null) {
            // The server call comes first, so an IOException leaves the local flag unchanged; a
            // null record does nothing.
            NMSServiceFactory.getNMSServiceInstance().greetingFlag(m.getUid(), isActive);
            // we do not need setFlag/clearFlag here, because we have
            // special greeting flag

            m.setFlagGreetingOn(isActive);
            m.update();
        }
    }

    @Override
    public void changeTUIPassword(final Account account,
                                  final String oldPassword,
                                  final String newPassword,
                                  final MessagingListener listener) {
        VVMLog.logMethod();

        // Without a ready connection listeners get the generic failure at once and no
        // initialization is attempted.
        if (!mConnEngine.isReadyToSync()) {
            VVMLog.d("VVM", "changeTUIPassword: Network is not ready.");

            notifyChangeTUIPassFailed(account);

            return;
        }

        // An initialization error is only logged; the check that follows decides whether to go on.
        try {
            NMSServiceFactory.initializeNMSService(mContext);
        } catch (MessagingException e) {
            VVMLog.e(TAG, "Error trying to initialize NSM Service: " + e.getMessage(), e);
        }

        if (!NMSServiceFactory.isNMSServiceInitialized()) {
            VVMLog.d("VVM", "changeTUIPassword: NMS is not ready.");

            notifyChangeTUIPassFailed(account);

            return;
        }

        VVMLog.d("VVM", "The Network is ready for sync... Starting right away.");
        final VVMServiceProfileWrapper request =
                createVVMPINChangeRequest(oldPassword, newPassword);
        try {
            final Response<Void> response =
                    NMSServiceFactory.getNMSServiceInstance().updateVVMPIN(request);

            if (response.isSuccessful()) {
                VVMLog.d("VVM", "Change Password OK");
                notifyChangeTUIPassCompleted(account, newPassword);
            } else {
                VVMLog.d("VVM", "Change Password FAILED: "
                        + "Response not successful: NMS server error");

                // Only a 403 gets the specific incorrect-pin message, which includes the service's
                // reason phrase; other unsuccessful codes get the generic failure.
                if (responseCode403(response)) {
                    VVMLog.d("VVM", "403 error code returned. Incorrect PIN");
                    String reasonPhrase = NMSServiceFactory.getNMSServiceInstance()
                            .getReasonPhrase();
                    notifyChangeTUIPassFailed(account,
                            mContext.getString(R.string.incorrect_pin_message, reasonPhrase));
                } else {
                    notifyChangeTUIPassFailed(account);
                }
            }
        } catch (final Exception e) {
            VVMLog.d("VVM", "Change Password FAILED: "
                    + mContext.getString(R.string.account_setup_change_pin_network_issue), e);
            notifyChangeTUIPassFailed(account);
        }
    }

    private boolean responseCode403(final Response<Void> response) {
        return response.code() == 403;
    }

    @NonNull
    private VVMServiceProfileWrapper createVVMPINChangeRequest(final String oldPassword,
                                                               final String newPassword) {
        final VVMServiceProfileWrapper request = new VVMServiceProfileWrapper();
        final VVMServiceProfile vvmServiceProfile = new VVMServiceProfile();
        vvmServiceProfile.attributes = new Attributes();
        // Each attribute holds a single-element array: PWD carries the new pin and OLD_PWD the old
        // one.
        vvmServiceProfile.attributes.attribute = ModelUtils.createAttributes(MapBuilder.of("PWD", new Object[]{newPassword}).and("OLD_PWD", new Object[]{oldPassword}).immutable());
        request.vvmserviceProfile = vvmServiceProfile;
        return request;
    }

    @Override
    protected void closeNUT(Account account) {
        VVMLog.logMethod();
        try {
            NMSServiceFactory.initializeNMSService(mContext);
        } catch (MessagingException e) {
            VVMLog.e(TAG, "Error trying to initialize NSM Service: " + e.getMessage(), e);
        }
        // When the service is still not initialized, this is only logged and no listener is
        // notified.
        if (NMSServiceFactory.isNMSServiceInitialized()) {
            try {
                // A false response and an exception both notify closeNUTFailed; the exception case
                // passes its message text.
                if (!updateVVMServiceProfileResponse(createNUTSettingProfileRequest())) {
                    VVMLog.d("VVM", "Closing NUT failed! Response not successful: NMS server error");
                    broadcastNUTFailed(account, "Response not successful");
                } else {
                    Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
                    synchronized (listeners) {
                        for (MessagingListener l : listeners) {
                            l.closeNUTCompleted(account);
                        }
                    }
                }
            } catch (Exception e) {
                VVMLog.d("VVM", "Closing NUT failed! Response not successful: " + e.getMessage());
                broadcastNUTFailed(account, e.getMessage());
            }
        } else {
            VVMLog.d("VVM", "closeNUT failed: NMS is not ready.");
        }
    }

    public boolean updateVVMServiceProfileResponse(VVMServiceProfileWrapper vvmServiceProfile) throws IOException {
        // A null profile returns false without calling the server.
        if (vvmServiceProfile == null) {
            return false;
        } else {
            return NMSServiceFactory.getNMSServiceInstance().updateVVMServiceProfile(vvmServiceProfile);
        }
    }

    private void broadcastNUTFailed(Account account, String errorMessage) {
        Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
        synchronized (listeners) {
            for (MessagingListener l : listeners) {
                l.closeNUTFailed(account, errorMessage);
            }
        }
    }

    @NonNull
    public VVMServiceProfileWrapper createNUTSettingProfileRequest() {
        VVMServiceProfileWrapper request = new VVMServiceProfileWrapper();
        final VVMServiceProfile vvmServiceProfile = new VVMServiceProfile();
        vvmServiceProfile.attributes = new Attributes();
        // Builds a single NUT attribute set to the string "false".
        vvmServiceProfile.attributes.attribute = ModelUtils.createAttributes(new HashMap<String, Object[]>() {{
            put("NUT", new Object[]{"false"});
        }});
        request.vvmserviceProfile = vvmServiceProfile;
        return request;
    }

    @Override
    protected int getUsedInboxSpace(Account account) {
        // Device config values come first: inbox 1000 and used 200 give 100 * 200 / 1000 = 20,
        // computed in long before the int cast, and a zero inbox size gives 0.
        long inboxSpace = ConfigProviderManager.getDeviceConfig().inboxSpace(-1L);
        long usedInboxSpace = ConfigProviderManager.getDeviceConfig().usedInboxSpace(0L);
        int percents = (inboxSpace != 0) ? (int) (100 * usedInboxSpace / inboxSpace) : 0;

        // Config values are used only when the inbox size is positive and the used value is not
        // negative; otherwise the server quota is asked for.
        if (inboxSpace > 0 && usedInboxSpace >= 0) {
            VVMLog.d(TAG, "Using Inbox Space mock values, InboxSpace :" + inboxSpace + " and usedInboxSpace: " + usedInboxSpace);
        } else {
            try {
                VVMQuotaStatusResponse inboxQuota = NMSServiceFactory.getNMSServiceInstance().getInboxQuota();
                if (inboxQuota != null) {
                    if (inboxQuota.error == null) {
                        // The percentage is replaced only by a successful quota response; an error
                        // or null response keeps the config-derived value, and an exception sets
                        // 0.
                        percents = getUsedQuotaSpaceFromAttributes(inboxQuota.quota.attributes, "INBOX");
                        VVMLog.d(TAG, "User Inbox quota: " + percents + "%");
                        logSuccessGetQuota("INBOX");
                    } else {
                        logUnsuccessfulGetQuota(inboxQuota.code, "INBOX");
                    }
                } else {
                    logUnsuccessfulGetQuota(INVALID_QUOTA_CODE, "INBOX");
                }
            } catch (Exception e) {
                VVMLog.d("VVM", e.toString(), e);
                percents = 0;
            }
        }

        return percents;
    }

    protected int getUsedGreetingsSpace(Account account) {
        // Stays 0 unless the greetings quota response succeeds.
        int percents = 0;

        try {
            VVMQuotaStatusResponse greetingsQuota = NMSServiceFactory.getNMSServiceInstance().getGreetingsQuota();
            if (greetingsQuota != null) {
                if (greetingsQuota.error == null) {
                    percents = getUsedQuotaSpaceFromAttributes(greetingsQuota.quota.attributes, "Greetings");
                    VVMLog.d(TAG, "User Greetings quota: " + percents + "%");
                    logSuccessGetQuota("Greetings");
                } else {
                    logUnsuccessfulGetQuota(greetingsQuota.code, "Greetings");
                }
            } else {
                logUnsuccessfulGetQuota(INVALID_QUOTA_CODE, "Greetings");
            }


        } catch (Exception e) {
            VVMLog.d("VVM", e.toString(), e);
        }

        return percents;
    }

    public int getUsedQuotaSpaceFromAttributes(Attributes attributes, String folder) {
        int percentsTotalStorage = 0;
        int percentsOccupiedMessages = 0;

        // Greetings use NormalGreetingQuota and OccupiedStorage as the second pair; every other
        // folder uses VMMessagesQuota and VMOccupiedMessages.
        boolean isGreeting = folder.equals("Greetings");
        String[] totalStorageValues = ModelUtils.getAttributeValues(attributes, "TotalStorage");
        String[] occupiedStorageValues = ModelUtils.getAttributeValues(attributes, "OccupiedStorage");
        String[] vmMessagesQuotaValues = ModelUtils.getAttributeValues(attributes, (isGreeting) ? "NormalGreetingQuota" : "VMMessagesQuota");
        String[] vmOccupiedMessagesValues = ModelUtils.getAttributeValues(attributes, (isGreeting) ? "OccupiedStorage" : "VMOccupiedMessages");
        int totalStorage;
        int occupiedStorage;

        try {
            // Only the first value of each attribute is read; a missing, non-numeric or
            // out-of-range value leaves this percentage at 0.
            totalStorage = Integer.parseInt(totalStorageValues[0]);
            occupiedStorage = Integer.parseInt(occupiedStorageValues[0]);
            if ((totalStorage > 0) && (occupiedStorage >= 0)) {
                // Computed in double and truncated, so 1 of 3 gives 33; a zero or negative total
                // leaves 0.
                percentsTotalStorage = (int) ((occupiedStorage * 100D) / totalStorage);
            }
        } catch (NumberFormatException e) {
            VVMLog.w(TAG, "Quota Values (TotalStorage or OccupiedStorage) from VVMServiceProfile are not numbers", e);
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            VVMLog.w(TAG, "Quota Values (TotalStorage or OccupiedStorage) are missing", e);
        }

        int vmMessagesQuota;
        int vmOccupiedMessages;

        try {
            vmMessagesQuota = Integer.parseInt(vmMessagesQuotaValues[0]);
            vmOccupiedMessages = Integer.parseInt(vmOccupiedMessagesValues[0]);
            if ((vmMessagesQuota > 0) && (vmOccupiedMessages >= 0)) {
                percentsOccupiedMessages = (int) ((vmOccupiedMessages * 100D) / vmMessagesQuota);
            }
        } catch (NumberFormatException e) {
            VVMLog.w(TAG, "Quota Values (VMMessagesQuota or VMOccupiedMessages) from VVMServiceProfile" +
                    " are not numbers", e);
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            VVMLog.w(TAG, "Quota Values (VMMessagesQuota or VMOccupiedMessages) are missing", e);
        }

        // The larger of the two is returned: 250 of 1000 storage (25) and 30 of 40 messages (75)
        // give 75.
        return Math.max(percentsTotalStorage, percentsOccupiedMessages);
    }

    @Override
    public void deleteMessages(final Account account, final String folderName, List<LocalStore.LocalMessage> messages) {
        VVMLog.logMethod();
        VVMLog.d(TAG, "deleteMessages: init delete");

        // Only logs, then leaves the deletion to the base class.
        super.deleteMessages(account, folderName, messages);
    }

    @Override
    protected boolean processPendingTrash(LocalStore.PendingCommand command, Account account) throws MessagingException {
        VVMLog.logMethod();

        checkIfNMSInitialized();

        String folderName = command.arguments[0];
        String uid = command.arguments[1];

        long id = -1;
        // The local id is optional at index 3; a missing or unparsable value leaves -1.
        if (command.arguments.length >= 4)
            try {
                id = Long.parseLong(command.arguments[3]);
            } catch (Exception e) {
                VVMLog.e(TAG, "processPendingTrash: Can't get the ID argument for the message", e);
            }

        // For id 7 this logs "(id #7)"; id 0 is still logged, but the lookup below uses the UID
        // because it needs an id above 0.
        String logId = (id >= 0) ? "(id #" + id + ")" : "";
        VVMLog.d(TAG, String.format(Locale.US, "processPendingTrash: final delete '%s' message %s with uid %s", folderName, logId, uid));

        MessageObject messageObject = null;

        // Only URL-shaped UIDs that do not start with "Local" are fetched; a failed fetch leaves
        // the object null.
        if (!uid.startsWith("Local") && HttpUrl.parse(uid) != null) {
            try {
                messageObject = NMSServiceFactory.getNMSServiceInstance().getMessage(uid);
            } catch (IOException e) {
                VVMLog.d("VVM", "Failed to downloaded message for url: " + uid, e);
            }
        }

        boolean deleteMessage = true;

        // When the remote object still exists, the remote delete is skipped if other local records
        // share this UID.
        if (messageObject != null) {
            deleteMessage = !getDaoAdapterAndOpenFolder(account, folderName).checkDuplicatesForMessageWithUid(uid);
        }

        if (deleteMessage) {
            VVMLog.d("VVM", "Deleting remote message");

            // When the remote object was not fetched, including for local UIDs, the remote delete
            // is still attempted with the UID.
            boolean deleteMessageResult = deleteMessageResponse(uid);
            VVMLog.d("VVM", "Deleting message result: " + deleteMessageResult);

            // A failed remote delete returns false and leaves the local record and its files in
            // place.
            if (!deleteMessageResult) {
                return false;
            }
        }

        DaoLoggingAdapter dao = getDaoAdapterAndOpenFolder(account, folderName);
        MessageRec m = (id > 0) ? dao.getMessageById(id) : dao.getMessageByUid(uid);

        if (m != null) {
            VVMLog.d("VVM", "Deleting local message by " + ((id > 0) ? "ID" : "UID"));

            LocalStore store = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
            LocalStore.LocalFolder localFolder = (LocalStore.LocalFolder) store.getFolder(folderName);

            // Attachment files are removed through the local folder before the record itself is
            // deleted.
            LocalStore.LocalMessage localMessage = (LocalStore.LocalMessage) localFolder.getMessageWithLocalId(Long.toString(m.getId()));
            if (localMessage != null) {
                localFolder.deleteAttachmentFilesForMessage(localMessage);
            }

            m.delete();
        }

        // Listeners are notified even when no local record was found.
        MessagingControllerListeners.notifyDeleteLocalMessage(account, folderName);
        return true;
    }

    boolean deleteMessageResponse(String uid) {
        // A null UID returns false without a server call.
        if (uid == null) {
            return false;
        } else {
            return NMSServiceFactory.getNMSServiceInstance().deleteMessage(uid);
        }
    }
}

/*
 * Coordinates every operation that needs the remote mailbox and keeps each local folder in step
 * with its remote counterpart, with both stores obtained through Store.getInstance from the
 * account's URIs. Public actions first ask Connectivity whether a sync connection is ready; if it
 * is, they run at once, and if not, most of them store a PendingCommand in the local store and
 * report failure. processPendingCommandsSynchronous later replays those commands through the same
 * handlers. Outcomes reach the registered MessagingListeners, which are always iterated while
 * holding the lock on the listener set. The mSynchronize* fields are shared by all sync calls and
 * drive an AlarmManager retry schedule. The later methods add built-in local messages and contact
 * entries once, guarded by Preferences flags.
 */
package com.gardeza.service.vvm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.activity.VoicemailsUtility;
import com.gardeza.service.vvm.connectivity.Connectivity;
import com.gardeza.service.vvm.mail.FetchProfile;
import com.gardeza.service.vvm.mail.Flag;
import com.gardeza.service.vvm.mail.Folder;
import com.gardeza.service.vvm.mail.Folder.OpenMode;
import com.gardeza.service.vvm.mail.Message;
import com.gardeza.service.vvm.mail.MessageRetrievalListener;
import com.gardeza.service.vvm.mail.MessagingException;
import com.gardeza.service.vvm.mail.Part;
import com.gardeza.service.vvm.mail.Store;
import com.gardeza.service.vvm.mail.StoreSynchronizer;
import com.gardeza.service.vvm.mail.StoreSynchronizer.SyncResults;
import com.gardeza.service.vvm.mail.internet.MimeBodyPart;
import com.gardeza.service.vvm.mail.internet.MimeMessage;
import com.gardeza.service.vvm.mail.internet.MimeMultipart;
import com.gardeza.service.vvm.mail.internet.MimeUtility;
import com.gardeza.service.vvm.mail.store.ImapStore;
import com.gardeza.service.vvm.mail.store.LocalStore;
import com.gardeza.service.vvm.mail.store.LocalStore.LocalFolder;
import com.gardeza.service.vvm.mail.store.LocalStore.LocalMessage;
import com.gardeza.service.vvm.mail.store.LocalStore.PendingCommand;
import com.gardeza.service.vvm.provider.Util;
import com.gardeza.service.vvm.provider.VoiceMailContentProvider.VoiceMailContentProviderMessagingListener;
import com.gardeza.service.vvm.service.MailService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Runs the commands that require remote mailbox access and keeps the local
 * store in sync with the remote one.
 */
public class MessagingController {
    /**
     * Index of the next delay to use in retryPeriods. It goes up by one for each retry alarm that
     * is scheduled and is reset to 0 only after a non-partial sync. Because the controller is a
     * singleton, one counter serves every folder and every account.
     */
    private int mSynchronizeTry = 0;
    /**
     * The failure reported by handleSynchronizeFailure. It is assigned just before that handler is
     * reached, and the handler does nothing unless this field is non-null and mSynchronizeResult
     * is false.
     */
    private Exception mSynchronizeException = null;
    /**
     * Outcome of the most recent sync attempt. executeSynchronizeMailbox and the failure paths set
     * it, and synchronizeMailboxSynchronous reads it to decide whether to log success and request
     * a user status check.
     */
    private boolean mSynchronizeResult = false;
    /**
     * Retry delays in milliseconds, used in order: 60000 (1 min), 300000 (5 min), 900000 (15 min)
     * and 3600000 (60 min). With four entries, the fifth consecutive failure finds mSynchronizeTry
     * equal to 4, which is the array length, so it goes to the failure handler instead of
     * scheduling another alarm.
     */
    private static final int[] retryPeriods = new int[] {
        1000 * 60,
        1000 * 60 * 5,
        1000 * 60 * 15,
        1000 * 60 * 60,
    };

    /**
     * Lazily created singleton, filled in by getInstance under the class lock.
     */
    private static MessagingController inst = null;

    /**
     * Decides whether operations run immediately or are deferred. Each public entry point calls
     * isReadyToSync before it touches the remote store.
     */
    private Connectivity mConnEngine;
    /**
     * Being a HashSet, it ignores a second add of the same listener. All mutation and iteration
     * synchronize on the set itself, and callbacks are invoked inside that lock. A listener
     * therefore must not add or remove listeners from within a callback on the same thread,
     * because the set is being iterated at that moment.
     */
    private HashSet<MessagingListener> mListeners = new HashSet<MessagingListener>();

    /**
     * getInstance passes the application context, so the singleton never keeps a short-lived
     * component alive.
     */
    private Context mContext;
    
    /**
     * A static field filled by the instance constructor from a string resource.
     * synchronizeMailboxGeneric uses it as a String.format pattern, with the running greeting
     * counter as its only argument.
     */
    private static String DEFAULT_GREETING_LABEL;

    protected MessagingController(Context context) {
        mContext = context;
        // Resolved once when the singleton is built, so it follows the locale in effect at that
        // moment.
        DEFAULT_GREETING_LABEL =
            mContext.getString(R.string.default_greeting_label);
        mConnEngine = Connectivity.getInstance(context);
    }

    /**
     * Gets or creates the singleton instance of MessagingController.
     */
    public static MessagingController getInstance(Context context) {
        // Double-checked creation. The outer check skips locking once the instance exists, and the
        // inner check stops two threads that both saw null from each building an instance.
        if (inst == null) {
            synchronized (MessagingController.class) {
                if (inst == null) {
                    // Only the first caller's context is used. Every later call returns the
                    // existing instance and ignores its argument.
                    inst = new MessagingController(context.getApplicationContext());
                }
            }
        }
        return inst;
    }

    /**
     * Adding the same listener twice has no extra effect, and removing one that was never added is
     * harmless.
     */
    public void addListener(MessagingListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void removeListener(MessagingListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Synchronizes the given folder right away if the network is ready,
     * otherwise queues a pending synchronize command.
     *
     * @param account - account to synchronize
     * @param folder - the folder to synchronize
     */
    public void synchronizeMailbox(final Account account, final String folder,
                                   final MessagingListener listener) {

        // When the network is ready, the sync runs synchronously on the caller's thread. Otherwise
        // a syncMailbox command is stored for later replay and listeners get an immediate failure.
        if (mConnEngine.isReadyToSync()) {
            if (VVM.DEBUG) Log.d("VVM", "The Network is ready for sync... Starting right away.");
            synchronizeMailboxSynchronous(account, folder);
        } else {
            if (VVM.DEBUG) Log.d("VVM", "Network is not ready for sync. " +
                        "Scheduling a connectivity update & register a listener to wait for completion.");
            queuePendingSynchronizeMailboxCommand(account, folder);
            // The null exception marks a deferral rather than an error. handleSynchronizeFailure,
            // by contrast, always passes a non-null exception.
            notifySynchronizeMailboxFailed(account, folder, null);
        }

    }

    /**
     * Announces the start to listeners, then runs the sync only if Preferences reports enough
     * storage. An exception from executeSynchronizeMailbox sends the folder into the retry
     * schedule. A full storage check goes straight to the failure handler and sets no alarm.
     */
    private boolean synchronizeMailboxSynchronous(final Account account, final String folder) {
        synchronized (mListeners) {
            for (MessagingListener l : mListeners) {
                l.synchronizeMailboxStarted(account, folder);
            }
        }
        try {
        	boolean isStorageOK = Preferences.getPreferences(mContext).isStorageOk();
        	if (isStorageOK) {
        		executeSynchronizeMailbox(account, folder);
        	} else {
        		mSynchronizeResult = false;
        		// The exception wraps the localized storage-full title, so a listener that shows
        		// the message shows readable text.
        		mSynchronizeException = new Exception(mContext.getResources().getString(R.string.notification_storage_full_title));
        		handleSynchronizeFailure(account, folder);
        	}
        } catch (Exception e) {
            // Any exception counts as a failed attempt. The exception text is logged to Flurry and
            // to the log, and it is kept in mSynchronizeException for the failure handler that
            // retrySynchronizeMailbox may call.
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("exception", e.toString());
            FlurryAgent.logEvent("IMAP sync unsuccessful", parameters);
            Log.d("VVM_Analytics", "Flurry: IMAP sync unsuccessful, exception: " + e.toString());
            Log.e("VVM", "Execute synchronize mailbox failed", e);
            mSynchronizeResult = false;
            mSynchronizeException = e;
            retrySynchronizeMailbox(account, folder);
        }
        // Read after the try block, so it holds whatever the storage check, the catch block or
        // executeSynchronizeMailbox last stored.
        if (mSynchronizeResult) {
            //report successfull IMAP sync
            FlurryAgent.logEvent("IMAP sync successful");
            Log.d("VVM_Analytics", "Flurry: IMAP sync successful");
            // The user status check follows only a successful INBOX sync. The folder name is
            // compared without regard to case, so "Inbox" also qualifies.
            if (folder.equalsIgnoreCase("INBOX")) {
                if (VVM.DEBUG) Log.v("VVM", "synchronizeMailboxSynchronous: sync ok, request user status");
                MailService.actionRequestUserStatusCheck(mContext);
            }
        }
        return true;
    }

    /**
     * Schedules one wake-up alarm that starts MailService with the sync action.
     * ELAPSED_REALTIME_WAKEUP counts from boot, so changes to the wall clock do not move the
     * alarm, and it can wake the device. The intent and request code 0 are the same as in
     * cancelRetryAlarm, so AlarmManager treats them as one PendingIntent, and a new set replaces
     * any earlier alarm rather than adding a second one.
     */
    private void setRetryAlarm(final String folder, final long delayInMillis) {

        if (VVM.DEBUG) Log.v("VVM", "setRetryAlarm, delay " + delayInMillis);

        Intent i = new Intent();
        i.setClass(mContext, MailService.class);
        i.setAction("com.valsaro.vvm.intent.action.SYNC_INBOX");


        // FLAG_ONE_SHOT lets the PendingIntent be sent only once, which fits a single retry.
        PendingIntent pi = PendingIntent.getService(mContext, 0,
                i, PendingIntent.FLAG_ONE_SHOT);


        AlarmManager alarmManager =
                (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // Example: with mSynchronizeTry at 1, retrySynchronizeMailbox passes 300000, and the alarm
        // fires five minutes after the current elapsed time.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayInMillis,
                pi);
    }

    /**
     * Cancels a pending retry alarm for the sync.
     */
    private void cancelRetryAlarm(final String folder) {

        if (VVM.DEBUG) Log.v("VVM", "cancelRetryAlarm");

        Intent i = new Intent();
        i.setClass(mContext, MailService.class);
        i.setAction("com.valsaro.vvm.intent.action.SYNC_INBOX");


        PendingIntent pi = PendingIntent.getService(mContext, 0,
                i, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager =
                (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pi);
    }

    /**
     * Greetings never get an alarm and always go to the failure handler, which re-queues them as a
     * pending command. For other folders, failures are spaced 1, 5, 15 and 60 minutes apart. On
     * giving up, the counter is left at the array length, so later failures go straight to the
     * handler until a complete sync resets it to 0.
     */
    private void retrySynchronizeMailbox(final Account account, final String folder) {
        // if the retry limit hasn't been reached yet, do a retry; else fail and do nothing
        if ((mSynchronizeTry < retryPeriods.length)
                && !folder.equalsIgnoreCase("Greetings")) {
            // request a user status check, in case this failure resulted from user status issue
            if (VVM.DEBUG) Log.v("VVM", "retrySynchronizeMailbox: requesting user status");
            // Requested before the alarm is set, so a status check can run while the sync waits.
            MailService.actionRequestUserStatusCheck(mContext);

            // set an alarm to try again later
            if (VVM.DEBUG) Log.v("VVM", "retrySynchronizeMailbox: setting retry alarm");
            // The post-increment reads the current delay and moves on to the next one. A counter
            // of 0 gives 60000 ms and leaves it at 1.
            setRetryAlarm(folder, retryPeriods[mSynchronizeTry++]);
        } else {// else if the try count is exceeded, fall through to failure handler
            if (VVM.DEBUG) Log.v("VVM", "retrySynchronizeMailbox: calling failure handler");
            handleSynchronizeFailure(account, folder);
        }
    }

    /**
     * Records the failed sync on the local folder and tells listeners about it. It acts only when
     * the last attempt failed and an exception was stored, so a call after a partial sync that
     * threw nothing and left no exception changes nothing.
     */
    private void handleSynchronizeFailure(final Account account, final String folder) {

        // If we had a failure in synchronize, then mark folder as not sync'd
        // first.
        if (!mSynchronizeResult && mSynchronizeException != null) {

            if (VVM.DEBUG) {
                Log.v("VVM", "synchronizeMailbox failed with exception", mSynchronizeException);
            }
            try {

                // Opens the local store without callbacks, the same way every other local-store
                // access in this class does.
                LocalStore localStore = (LocalStore) Store.getInstance(
                        account.getLocalStoreUri(),
                        mContext,
                        null);

                LocalFolder localFolder = (LocalFolder)localStore.getFolder(folder);
                // if we had failure for this folder
                if (localFolder != null){
                    // A failure to write the status is only logged, so listeners are still told
                    // about the sync failure.
                    try {
                        localFolder.open(OpenMode.READ_WRITE , null);
                        localFolder.setLastSyncStatus(false);
                    } catch (MessagingException e) {
                        if (VVM.DEBUG) Log.e("VVM", "set last sync status fail", e);
                    }
                }

                // Listeners receive the stored exception, which may be the storage-full wrapper or
                // the exception caught during the sync.
                notifySynchronizeMailboxFailed(account, folder, mSynchronizeException);

                // queue another sync for greetings
                if (folder.equalsIgnoreCase("Greetings")) {
                    // For Greetings, this queued command is the only retry, and it runs when
                    // pending commands are next processed.
                    queuePendingSynchronizeMailboxCommand(account, folder);
                }
            } catch (MessagingException e) {
                // Covers failures of Store.getInstance or getFolder. In that case the failure is
                // only logged and listeners are not notified.
                if (VVM.DEBUG) Log.e("VVM", "synchronizeMailbox failed without exception!");
            }
        }
    }


    /**
     * Runs one sync. It uses the remote store's own StoreSynchronizer when the store provides one
     * and the generic routine otherwise. It then marks the local folder as synced and sends the
     * totals to listeners, and finally decides between success, a retry and cancelling a pending
     * alarm. Exceptions reach synchronizeMailboxSynchronous, which handles them.
     */
    private void executeSynchronizeMailbox(final Account account,
            final String folder) throws MessagingException, Exception {

        Log.d("VVM", "synchronizeMailbox synchronizeTry="+mSynchronizeTry);
        // Send a sync inbox broadcast message
        mContext.sendBroadcast(new Intent("com.valsaro.vvm.intent.action.SYNC_INBOX"));

        LocalStore localStore = (LocalStore)Store.getInstance(
                account.getLocalStoreUri(),
                mContext,
                null);

        // The remote store is built with the local store's persistent callbacks, the same pairing
        // used everywhere a remote store is opened in this class.
        Store remoteStore = Store.getInstance(
                account.getStoreUri(),
                mContext,
                localStore.getPersistentCallbacks());
        StoreSynchronizer customSync = remoteStore.getMessageSynchronizer();

        SyncResults results = null;
        // The two paths share no code. Listener callbacks during the sync come from whichever path
        // runs: the custom synchronizer gets the listener set directly, while the generic routine
        // notifies listeners itself.
        if (customSync == null) {
            results = synchronizeMailboxGeneric(account, folder);
        } else {
            results = customSync.SynchronizeMessagesSynchronous(account, folder,
                                                                mListeners, mContext);
        }

        LocalFolder localFolder = (LocalFolder)localStore.getFolder(folder);
        localFolder.open(OpenMode.READ_WRITE, null);

        // Set before results.mIsPartial is checked, so a partial sync is also recorded as
        // successful on the folder.
        localFolder.setLastSyncStatus(true);

        // send final results to the listeners:
        synchronized (mListeners) {
            for (MessagingListener l : mListeners) {
                // Every listener receives the totals even for a partial result, before any retry
                // is decided.
                l.synchronizeMailboxFinished(
                        account,
                        folder,
                        results.mTotalMessages,
                        results.mUnreadMessages,
                        results.mNewMessages,
                        results.mUsedSpace,
                        results.mHasNewMessage);

            }
        }

        // A partial result is not an exception, so the catch block in
        // synchronizeMailboxSynchronous does not run. INBOX enters the retry schedule, and any
        // other folder cancels the shared retry alarm instead.
        if (results.mIsPartial) {
            // Failure - set flag for failure handler
            mSynchronizeResult = false;
            // for inbox, register the retry, but not greetings
            if (folder.equalsIgnoreCase("INBOX")) {
                retrySynchronizeMailbox(account, folder);
            } else {
                // prevent unnecessary retry alarms from being set
                cancelRetryAlarm(folder);
            }
        }
        else {
            //we get here only if there is no exception
            mSynchronizeResult = true;
            // Only a complete sync resets the retry schedule, so the next failure starts again at
            // the one-minute delay.
            mSynchronizeTry = 0;
        }
    }


    /**
     * Syncs one folder when the remote store has no synchronizer of its own. It maps local
     * messages by Message-ID, fetches flags and envelopes for the newest visibleLimit remote
     * messages, and stores header-only copies of any message not fully present locally. It then
     * marks vanished local messages as destroyed, downloads structure and attachments for the new
     * ones, and recomputes the unread and new counts. Both folders are closed in finally whatever
     * the outcome.
     */
    private SyncResults synchronizeMailboxGeneric(
            final Account account,
            final String folder)
            throws MessagingException {
        Folder remoteFolder = null;
        // The separate reference exists because localFolder is declared inside the try block. It
        // is assigned before open, so the folder is closed even if open throws.
        LocalFolder localFolderForClose = null;
        SyncResults results;
        try {

            LocalStore localStore = (LocalStore)Store.getInstance(
                    account.getLocalStoreUri(),
                    mContext,
                    null);
            LocalFolder localFolder = (LocalFolder)localStore.getFolder(folder);
            localFolderForClose = localFolder;
            localFolder.open(OpenMode.READ_WRITE, null);

            // Load all local messages and build a table of message ids to
            // message objects.  We'll use that below to decide what to sync
            Message[] localMessages = localFolder.getMessages(null /* listener */);
            HashMap<String, Message> localMessageIdMap = new HashMap<String, Message>();
            int localUnreadCount = 0;
            for (Message message : localMessages) {
                Log.d("VVM", "Checking message " + ((MimeMessage)message).getMessageId());
                // Messages whose ID VoicemailsUtility classifies as an info message are left out
                // of the map and the unread baseline, so a remote message is never matched against
                // them.
                if (!VoicemailsUtility.isVvmInfoMessage(((MimeMessage) message).getMessageId())) {
                    // If two local messages share a Message-ID, the later one replaces the earlier
                    // one in the map.
                    localMessageIdMap.put(((MimeMessage)message).getMessageId(), message);
                    // The baseline counts only fully downloaded messages that are neither seen nor
                    // deleted, matching the filter used for unreadMessageCount further down, so
                    // that subtracting the two gives the recently arrived count.
                    if (!message.isSet(Flag.SEEN) && !message.isSet(Flag.DELETED)
                        && message.isSet(Flag.X_DOWNLOADED_FULL)) {
                        localUnreadCount = localUnreadCount+1;
                    }
                }
            }

            // ++ Mirror messages from the remote store that are not yet known to the local
            // store (i.e. create an empty local copy of each message that exists remotely)

            Store remoteStore = Store.getInstance(
                    account.getStoreUri(),
                    mContext,
                    localStore.getPersistentCallbacks());

            remoteFolder = remoteStore.getFolder(folder);
            remoteFolder.open(OpenMode.READ_WRITE,
                    localFolder.getPersistentCallbacks());

            int remoteMessageCount = remoteFolder.getMessageCount();

            int visibleLimit = localFolder.getVisibleLimit();

            // A stored limit of zero or less means none was set. The store type's default is used
            // and written back, so later syncs reuse it.
            if (visibleLimit <= 0) {
                Store.StoreInfo info = Store.StoreInfo.getStoreInfo(account.getStoreUri(), mContext);
                visibleLimit = info.mVisibleLimitDefault;
                localFolder.setVisibleLimit(visibleLimit);
            }

            Message[]          remoteMessages = new Message[0];
            ArrayList<Message> unsyncedMessages = new ArrayList<Message>();
            final HashMap<String, Message> remoteMessageIdMap = new HashMap<String, Message>();
            final ArrayList<Message> newMessages = new ArrayList<Message>();

            if (remoteMessageCount > 0) {
                // fetch the last visibleLimit messages
                int remoteStart = Math.max(0, remoteMessageCount - visibleLimit) + 1;
                int remoteEnd = remoteMessageCount;
                remoteMessages = remoteFolder.getMessages(remoteStart, remoteEnd, null);

                // Final aliases that the anonymous listener below can capture. The originals are
                // not declared final.
                final LocalFolder localFolder1 = localFolder;

                final HashMap<String, Message> localMessageIdMap1 = localMessageIdMap;
                final HashMap<String, Message> remoteMessageIdMap1 = remoteMessageIdMap;
                final ArrayList<Message> unsyncedMessages1 = unsyncedMessages;

                if (remoteMessages.length > 0) {
                    // Create a fetch profile for efficiently syncing headers
                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.FLAGS);
                    fp.add(FetchProfile.Item.ENVELOPE);
            
                    // messageFinished runs once for each remote message after its flags and
                    // envelope arrive. It fills remoteMessageIdMap and decides whether a local
                    // copy is needed.
                    remoteFolder.fetch(remoteMessages, fp,
                            new MessageRetrievalListener() {
                                @Override
                                public void messageFinished(Message message, int number, int ofTotal) {
                                    try {
                                        String messageId = ((MimeMessage)message).getMessageId();
                                        // remoteMessageIdMap is filled only here. If the remote
                                        // folder is empty or the fetch delivers nothing, it stays
                                        // empty, and the purge loop then treats every local
                                        // message as gone from the server.
                                        remoteMessageIdMap1.put(messageId, message);

                                        Message localMessage = localMessageIdMap1 .get(messageId);
                                        // A local copy is written when the message is missing
                                        // locally, was never fully downloaded, or is stored under
                                        // a different UID than the server now reports for the same
                                        // Message-ID. In each of these cases the message is also
                                        // queued for the structure download.
                                        if (localMessage == null ||
                                            !localMessage.isSet(Flag.X_DOWNLOADED_FULL) ||
                                            !localMessage.getUid().equals(message.getUid())) {
                                            // Store the updated message locally
                                            unsyncedMessages1.add(message);
                                            localFolder1.appendMessages(new Message[] {
                                                message
                                            });

                                            // The copy is looked up again by Message-ID because
                                            // appendMessages stores its own local object. The flag
                                            // is set on that stored copy, not on the remote
                                            // message.
                                            localMessage = localFolder1.getMessageWithMessageId(messageId);
                                            // only the headers are stored so far
                                            localMessage.setFlag(Flag.X_DOWNLOADED_PARTIAL, true);

                                            // Only messages the server reports as unseen are added
                                            // to newMessages.
                                            if (!message.isSet(Flag.SEEN)) {
                                                newMessages.add(message);
                                            }
                                        }
                                        //else localMessage is already marked as full X_DOWNLOADED!!
                                    } catch (Exception e) {
                                        Log.e("VVM", "Error while storing downloaded message.", e);
                                    }
                                }
            
                                @Override
                                public void messageStarted(String uid, int number, int ofTotal) {
                                }
                            }
                        );
                }
            }

            if (VVM.DEBUG) Log.d("VVM", "Fetch flags for message in local store we did not download");
            // Fetch our messages, asking for flags, so we can update local ones.
            {
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.FLAGS);
                // A second, flags-only fetch over the whole window, including messages already
                // complete locally, so the greeting loop below reads current server flags.
                remoteFolder.fetch(remoteMessages, fp, null);

                Flag[] permanentFlags = remoteFolder.getPermanentFlags();
                for (Flag flag : permanentFlags) {
                	if (flag == Flag.SEEN) {
                		}
                }

                // for greetings, copy the active flag from the server
                for(Message remoteMessage : remoteMessages) {
                    Message localMessage = localFolder.getMessageWithMessageId(((MimeMessage)remoteMessage).getMessageId());

                    if (localMessage != null){
                        if (folder.equalsIgnoreCase("Greetings")){
                            localMessage.setFlag(Flag.CNS_GREETING_ON, remoteMessage.isSet(Flag.CNS_GREETING_ON));
                        }
                    }
                }

            }

            if (VVM.DEBUG) Log.d("VVM", "unread message count localUnreadCount = " + localUnreadCount
                   + " newMessages.size() = " + newMessages.size());

            // Mark local messages that are no longer on the server as destroyed.
            for (Message localMessage : localMessages) {
                String messageId = ((MimeMessage)localMessage).getMessageId();
                if (folder.equalsIgnoreCase("INBOX")) {
                    // INBOX only destroys messages that were already flagged DELETED locally, so
                    // an unread message missing from the window stays in place.
                    if (remoteMessageIdMap.get(messageId) == null
                        && localMessage.isSet(Flag.DELETED)){
                        localMessage.setFlag(Flag.X_DESTROYED, true);
                    }
                } else if (folder.equalsIgnoreCase("Greetings")) {
                    // Greetings mirror the server exactly: any local greeting not seen in the
                    // window is destroyed.
                    if (remoteMessageIdMap.get(messageId) == null) {
                        // destroy all hard-deleted messages locally
                        localMessage.setFlag(Flag.X_DESTROYED, true);
                    }
                }
            } // end purging/hard-delete

            if (VVM.DEBUG) Log.d("VVM", "Fetch the actual content of messages");
            // Finally pull down the bare bones structure
            // Of the unsynced messages, fetch whatever we didn't already grab in the lean headers
            FetchProfile fp = new FetchProfile();
            

            // The profile is cleared before each use, because it is reused below for per-part
            // fetches.
            fp.clear();
            fp.add(FetchProfile.Item.STRUCTURE);

            // The structure is requested only for messages copied during this run. An empty list
            // becomes an empty array.
            remoteFolder.fetch(
                    unsyncedMessages.toArray(new Message[unsyncedMessages.size()]),
                    fp,
                    null);

            boolean needToScheduleNextSync = false;
            // Read for every folder but written back only for Greetings.
            int greetingLabelCount = Preferences.getPreferences(mContext).getGreetinglabelCounter(); 
            
            for (Message message : unsyncedMessages) {
                // A message whose structure produced no body is skipped entirely. It is neither
                // notified nor marked full, so the next sync picks it up again.
                if (message.getBody() != null) {
                    ArrayList<Part> viewables = new ArrayList<Part>();
                    ArrayList<Part> attachments = new ArrayList<Part>();
                    MimeUtility.collectParts(message, viewables, attachments);
    
                    for (Part part : attachments) {
                        // Parts with a Content-ID and an image/ type are skipped, so only real
                        // attachments are fetched.
                        if (!isInlineImage(part)) {
                            if (part.getBody() == null) {
                                //not present? fetch!
                                if (part.getMimeType().equalsIgnoreCase("text/plain")){
                                    fp.clear();
                                    fp.add(FetchProfile.Item.MIME_HEADER);
                                    fp.add(part);
                                    remoteFolder.fetch(new Message [] {message}, fp, null);
                                }
                                fp.clear();
                                fp.add(part);
                                remoteFolder.fetch(new Message [] {message}, fp, null);
                            }
                        }
                    }
                    if (VVM.DEBUG) Log.d("VVM", "Done fetching all attachments for message uid = " + message.getUid());
                    
                    Message localMessage = localFolder.getMessageWithMessageId(((MimeMessage)message).getMessageId());
                    // Only an untitled greeting gets the default label. Example: with a stored
                    // counter of 2, the pre-increment formats the label with 3, and 3 is saved
                    // after the loop.
                    if (TextUtils.isEmpty(message.getSubject()) && 
                            folder.equalsIgnoreCase("Greetings") ) {
                        localMessage.setSubject(String.format(DEFAULT_GREETING_LABEL, ++greetingLabelCount));
                        localFolder.updateMessageSubject((LocalMessage)localMessage);
                    }
                    
                    // Copies the attachment data just fetched on the remote message into the
                    // stored local message.
                    localFolder.updateAttachments(message, (LocalMessage)localMessage);
                    
                    // A message with audio or an image is complete. Any other message keeps only
                    // X_DOWNLOADED_PARTIAL, which makes the sync partial and makes the next sync
                    // select it again through the X_DOWNLOADED_FULL test.
                    if (((LocalMessage)localMessage).hasAudio() 
                            || ((LocalMessage)localMessage).hasImage()) {                        
                        localMessage.setFlag(Flag.X_DOWNLOADED_FULL, true);
                    } else {
                        needToScheduleNextSync = true;
                    }
                    if (!localMessage.isSet(Flag.SEEN)) {
                    }
                    // Listeners hear about every processed message, complete or not, and receive
                    // the local copy rather than the remote one.
                    synchronized (mListeners) {
                        for (MessagingListener lp : mListeners) {
                            lp.synchronizeMailboxNewMessage(account, folder, localMessage);
                        }
                    }
                }
            }

            if (folder.equalsIgnoreCase("Greetings")) {
                Preferences.getPreferences(mContext).setGreetingLabelCounter(greetingLabelCount);
            }
            
            // -1 means the figure is unknown: other folders never query it, and getUsedInboxSpace
            // also returns -1 when the query fails.
            int usedSpace = -1;
            if (folder.equalsIgnoreCase("INBOX")) {
                usedSpace = getUsedInboxSpace(account);
            }

            //needs to be fully downloaded
            int unreadVoiceMessageCount = localFolder.getMessageCount(
                    new Flag [] { Flag.X_DOWNLOADED_FULL },
                    new Flag [] { Flag.DELETED, Flag.SEEN }, "audio/amr");
            
            int unreadFaxMessageCount = localFolder.getMessageCount(
                    new Flag [] { Flag.X_DOWNLOADED_FULL },
                    new Flag [] { Flag.DELETED, Flag.SEEN }, "image/tiff");
            unreadFaxMessageCount += localFolder.getMessageCount(
                    new Flag [] { Flag.X_DOWNLOADED_FULL },
                    new Flag [] { Flag.DELETED, Flag.SEEN }, "image/pdf");
            unreadFaxMessageCount += localFolder.getMessageCount(
                    new Flag [] { Flag.X_DOWNLOADED_FULL },
                    new Flag [] { Flag.DELETED, Flag.SEEN }, "application/pdf");
            
            // Stored as the folder's unread total and also returned in the results.
            int unreadMessageCount = unreadVoiceMessageCount + unreadFaxMessageCount;
            localFolder.setUnreadMessageCount(unreadMessageCount);
            
            if (VVM.DEBUG) {
                Log.d("VVM", "=Report successful sync=");
                Log.d("VVM", "message_count=" + localFolder.getMessageCount()
                        + "\nfolder unread_count=" + localFolder.getUnreadMessageCount()
                        + "\nfully_downloaded count=" + unreadMessageCount
                        + "\nlocal_unread_count=" + localUnreadCount
                        + "\nexisting_new_count=" + localFolder.getNewMessageCount());
                Log.d("VVM", "=====report end=====");
            }
            
            //if app in background - count new messages which were found in the cache 
            int recentNewMessageCount = unreadMessageCount - localUnreadCount;
            Log.d("VVM", "recentNewMessageCount = " + recentNewMessageCount);
            // Only while the session has ended is the rise added to the stored new count, with
            // negatives clamped to 0. Example: a stored 3 plus 2 gives 5. In the foreground the
            // stored value is left as it is.
            if(VVMSession.isSessionEnded()) {
                Log.d("VVM", "app in background: updating new_message_count");
                int newMessageCount = (recentNewMessageCount >= 0 ? recentNewMessageCount : 0) + localFolder.getNewMessageCount();
                localFolder.setNewMessageCount(newMessageCount);
            } else {
                Log.d("VVM", "app in foreground: skipping new_message_count update");
            }
            
            if (VVM.DEBUG) Log.d("VVM", "UnreadMessageCount = " + unreadMessageCount + " & NewMessageCount = " + localFolder.getNewMessageCount());

            // Read after any update, so hasNewMessage in the results is true whenever the stored
            // new count is above zero, even if nothing arrived in this sync.
            int newMessageCount =  localFolder.getNewMessageCount();
            
            if (recentNewMessageCount > 0) {
                // Only the first recentNewMessageCount rows are checked for fax labels, which
                // assumes that the newest unseen rows are the ones that just arrived.
                int numberOfNewFaxMessages = getNumberOfNewFaxMessages(recentNewMessageCount);
                sendFaxFlurryEvent(numberOfNewFaxMessages);
            }
            
            results = new SyncResults(localFolder.getMessageCount(),
                   unreadMessageCount, newMessageCount, usedSpace, newMessageCount > 0, needToScheduleNextSync);
        }
        finally {
            // The remote folder is closed first and then the local one, on success and on
            // exception alike. Either may be null if the failure came before it was assigned.
            if (remoteFolder != null) {
                remoteFolder.close(false);
            }
            if (localFolderForClose != null) {
                localFolderForClose.close(false);
            }
        }
        return results;
    }



    /**
     * Save a pending command to the local store for an account.
     *
     *@param account the account to save the pending command to
     *@param command the pending command that should be saved
     */
    private void queuePendingCommand(Account account, PendingCommand command) {
        try {
            LocalStore localStore =
                (LocalStore) Store.getInstance(
                        account.getLocalStoreUri(),
                        mContext,
                        null);
            localStore.addPendingCommand(command);
        } catch (Exception e) {
            throw new RuntimeException("Unable to enqueue pending command", e);
        }
    }

    /**
     * Only MessagingException is caught and logged. A RuntimeException from a handler still
     * reaches the caller.
     */
    public void processPendingCommands(final Account account) {
        try {
            processPendingCommandsSynchronous(account);
        } catch (MessagingException me) {
            Log.v("VVM", "processPendingCommands", me);
        }
    }

    /**
     * Process deleting the specified (greeting) message (local and remote) for this account.
     * 
     * @param account
     * @param messageUid
     */
    public void deleteGreeting(final Account account, final String messageUid) {
        // Deletes through an in-memory trash command rather than a queued one. On success
        // listeners get both the delete and the rename callbacks with step 3, and on failure the
        // rename failure uses step 2. When offline, a deleteGreeting command is queued, and it
        // calls back into this method when replayed.
        if (mConnEngine.isReadyToSync()) {
            if (VVM.DEBUG) Log.d("VVM", "The Network is ready for sync... Starting right away.");
            try {
                deleteGreetingSynchronous(account, messageUid);
                synchronized (mListeners) {
                    for (MessagingListener listener : mListeners) {
                        listener.deleteGreetingCompleted(account);
                        listener.renameGreetingCompleted(account, 3);
                    }
                }
            } catch (MessagingException me) {
                synchronized (mListeners) {
                    for (MessagingListener listener : mListeners) {
                        listener.deleteGreetingFailed(account);
                        listener.renameGreetingFailed(account, 2);
                    }
                }
            }
        } else {
            if(VVM.DEBUG) Log.d("VVM", "Network is not ready for sync. " +
                    "Scheduling a connectivity update & register a listener to wait for completion.");
            queuePendingDeleteGreetingCommand(account, messageUid);
            notifyDeleteGreetingFailed(account);
        }
    }
    
    /**
     * The command exists only in memory and is never stored. It lists two arguments, so
     * processPendingTrash skips the Message-ID check. A false result becomes a MessagingException
     * with code 0.
     */
    private void deleteGreetingSynchronous(final Account account, final String messageUid) throws MessagingException {
        PendingCommand command = new PendingCommand();
        command.command = "com.valsaro.vvm.MessagingController.trash";
        command.arguments = new String [] { "Greetings", messageUid };
        
        if ( !processPendingTrash(command, account)) {
            throw new MessagingException(0);
        }
    }

    /**
     * Replays stored commands in the order the local store returns them. Each command is removed
     * only after its handler returns. If a handler throws MessagingException, the loop stops with
     * that command and all later ones still stored, so they run again on the next call.
     */
    private void processPendingCommandsSynchronous(Account account)
        throws MessagingException {
        LocalStore localStore =
            (LocalStore) Store.getInstance(
                    account.getLocalStoreUri(),
                    mContext,
                    null);
        ArrayList<PendingCommand> commands = localStore.getPendingCommands();

        for (PendingCommand command : commands) {
            // Commands are told apart by exact string match. A command name not listed here is
            // removed without any action.
            if ("com.valsaro.vvm.MessagingController.append".equals(command.command)) {
                processPendingAppend(command, account);
            } else if ("com.valsaro.vvm.MessagingController.markRead".equals(command.command)) {
                processPendingMarkRead(command, account);
            } else if ("com.valsaro.vvm.MessagingController.trash".equals(command.command)) {
                processPendingTrash(command, account);
            } else if ("com.valsaro.vvm.MessagingController.syncMailbox".equals(command.command)) {
                // A syncMailbox command carries only the folder name, as written by
                // queuePendingSynchronizeMailboxCommand.
                String folder = command.arguments[0];
                boolean result = synchronizeMailboxSynchronous(account, folder);
                
                //go no further
                if (!result && folder.equalsIgnoreCase("Greetings")) {
                    // continue skips the removal below, so this command would stay queued.
                    continue;
                }
            } else if ("com.valsaro.vvm.MessagingController.closeNUT".equals(command.command)) {
                closeNUT(account);
            } else if ("com.valsaro.vvm.MessagingController.uploadGreetings".equals(command.command)) {
                // Arguments follow the order written by queuePendingUploadGreetingCommand: uri,
                // turn-on, driving mode, label, old id. Null values were stored as empty strings,
                // so an empty id counts as "no replacement" through TextUtils.isEmpty, while an
                // empty label becomes an empty subject.
                String uri = command.arguments[0];
                boolean turnOnGreeting = Boolean.parseBoolean(command.arguments[1]);
                boolean drivingMode = Boolean.parseBoolean(command.arguments[2]);
                String label = command.arguments[3];
                String id = null;
                if (command.arguments.length >= 5) {
                    id = command.arguments[4];
                }
                uploadGreeting(account, uri, turnOnGreeting, drivingMode, label, id);
            } else if ("com.valsaro.vvm.MessagingController.toggleActiveGreeting".equals(command.command)) {
                String id = command.arguments[0];
                boolean turnOn = Boolean.parseBoolean(command.arguments[1]);
                // A queued toggle always replays with driveMode false, because the queued form
                // does not record it.
                turnOnOffGreeting(account, id, false, turnOn);
            } else if ("com.valsaro.vvm.MessagingController.deleteGreeting".equals(command.command)) {
                String uid = command.arguments[0];
                // deleteGreeting checks connectivity again. If the network is still not ready, it
                // queues a fresh command while this one is removed.
                deleteGreeting(account, uid);
            } else if ("com.valsaro.vvm.MessagingController.setPin".equals(command.command)) {
                String oldPassword = command.arguments[0];
                String newPassword = command.arguments[1];
                // A setPin command replays with no listener. Its result arrives only through the
                // registered listeners.
                changeTUIPassword(account, oldPassword, newPassword, null);
            }

            localStore.removePendingCommand(command);
        }
    }

    /**
     * Uploads one local message named by folder and UID. For Greetings a third argument says
     * whether it becomes active. The method returns without error when the local message, the
     * remote folder or read-write access is missing, so the caller still removes the command.
     */
    private void processPendingAppend(PendingCommand command, Account account)
            throws MessagingException {

            String folder = command.arguments[0];
            String uid = command.arguments[1];
            boolean turnOnGreeting = false;
            if (folder.equalsIgnoreCase("Greetings")) {
                turnOnGreeting = Boolean.parseBoolean(command.arguments[2]);
            }

            LocalStore localStore =
                (LocalStore) Store.getInstance(
                        account.getLocalStoreUri(),
                        mContext,
                        null);
            LocalFolder localFolder = (LocalFolder) localStore.getFolder(folder);
            LocalMessage localMessage = (LocalMessage)localFolder.getMessage(uid);

            if (localMessage == null) {
                return;
            }

            Store remoteStore =
                Store.getInstance(
                        account.getStoreUri(),
                        mContext,
                        localStore.getPersistentCallbacks());

            Folder remoteFolder = remoteStore.getFolder(folder);

            if (!remoteFolder.exists()) {
                return;
            }
            remoteFolder.open(OpenMode.READ_WRITE,
                    localFolder.getPersistentCallbacks());
            if (remoteFolder.getMode() != OpenMode.READ_WRITE) {
                return;
            }



            Message remoteMessage = null;
            // UIDs starting with "Local" or containing "-" are never looked up on the server,
            // because such messages count as not uploaded yet.
            if (!localMessage.getUid().startsWith("Local") &&
                !localMessage.getUid().contains("-")) {
                //always get from UID now if possible
                remoteMessage = remoteFolder.getMessage(localMessage.getUid());
            }

            // The message is not on the server: its body is loaded, it is uploaded, and changeUid
            // then gives the local copy the UID it now carries. Listeners receive the old and new
            // UID pair.
            if (remoteMessage == null) {
                // Message does not exist on server.
                // Upload it
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.BODY);
                localFolder.fetch(new Message[] { localMessage }, fp, null);
                if (folder.equalsIgnoreCase("Greetings")) {
                    // Every uploaded greeting gets this type header before it is appended.
                    localMessage.setHeader("X-CNS-Greeting-Type", "normal-greeting");
                }
                String oldUid = localMessage.getUid();

                remoteFolder.appendMessages(new Message[] {
                    localMessage
                });

                //new message with new uid, retain old might want to get rid of it
                localFolder.changeUid(localMessage);

                if (folder.equalsIgnoreCase("Greetings")) {
                    // Clearing the flag stops sendPendingMessagesSynchronous from uploading this
                    // greeting again.
                    localMessage.setFlag(Flag.X_SEND_IN_PROGRESS, false);

                    if (turnOnGreeting) {
                        //need to turn off the active greeting
                        turnOffCurrentActiveGreeting(localFolder, remoteFolder);

                        //now set the new one active
                        remoteMessage = remoteFolder.getMessage(localMessage.getUid());
                        turnOnOffActiveFlag(remoteMessage, localMessage, turnOnGreeting);

                    }
                }

                synchronized (mListeners) {
                    for (MessagingListener l : mListeners) {
                        l.messageUidChanged(account, folder, oldUid, localMessage.getUid());
                    }
                }
            } else {
                // There is already a message on the server.
                // This will compare the new and old to see which one
                // should be used

                // Load the message from the remote server
                // Create a fetch profile for efficiently syncing headers
                FetchProfile fp = new FetchProfile();
                // Only the envelope is needed to compare the two internal dates.
                fp.add(FetchProfile.Item.ENVELOPE);
                remoteFolder.fetch(new Message[] { remoteMessage }, fp, null);

                Date localDate = localMessage.getInternalDate();
                Date remoteDate = remoteMessage.getInternalDate();

                // A strictly later remote date wins, and the local copy is only flagged DELETED.
                // On equal dates, or when the local copy is later, the local copy is uploaded
                // again and the old remote copy is flagged DELETED without being expunged here.
                if (remoteDate.compareTo(localDate) > 0) {
                    //if the remote message is newer than our current message, skip it
                    localMessage.setFlag(Flag.DELETED, true);
                } else {
                    fp.clear();

                    FetchProfile bodyFetchProfile = new FetchProfile();
                    bodyFetchProfile.add(FetchProfile.Item.BODY);
                    localFolder.fetch(new Message[] { localMessage }, bodyFetchProfile, null);

                    String oldUid = localMessage.getUid();

                    remoteFolder.appendMessages(new Message[] { localMessage });

                    //new message with new uid, retain old might want to get rid of it
                    localFolder.changeUid(localMessage);

                    synchronized (mListeners) {
                        for (MessagingListener l : mListeners) {
                            l.messageUidChanged(account, folder, oldUid, localMessage.getUid());
                        }
                    }
                    remoteMessage.setFlag(Flag.DELETED, true);

                }
            }
            remoteFolder.close(false);
    }

    /**
     * Deletes one message on the server and returns whether it did so. It returns false when the
     * remote folder is missing or not read-write, when the UID starts with "Local", when the
     * server has no such message, or when an INBOX Message-ID check fails. For Greetings, the
     * local copy is destroyed as well and listeners are told.
     */
    private boolean processPendingTrash(PendingCommand command, Account account)
    throws MessagingException {
        String folder = command.arguments[0];
        String uid = command.arguments[1];

        LocalStore localStore =
            (LocalStore) Store.getInstance(
                    account.getLocalStoreUri(),
                    mContext,
                    null);
        LocalFolder localFolder = (LocalFolder) localStore.getFolder(folder);

        Store remoteStore =
            Store.getInstance(
                    account.getStoreUri(),
                    mContext,
                    localStore.getPersistentCallbacks());
        Folder remoteFolder = remoteStore.getFolder(folder);

        if (!remoteFolder.exists()) {
            return false;
        }
        remoteFolder.open(OpenMode.READ_WRITE,
                localFolder.getPersistentCallbacks());
        if (remoteFolder.getMode() != OpenMode.READ_WRITE) {
            remoteFolder.close(false);
            return false;
        }

        Message remoteMessage = null;
        // only messages without the "Local" prefix exist on the server
        if (!uid.startsWith("Local")) {
            remoteMessage = remoteFolder.getMessage(uid);
        }

        if (remoteMessage == null) {
            remoteFolder.close(false);
            return false;
        } else {
            // for inbox double check that it is the correct one by comparing the message-id
            if (folder.equalsIgnoreCase("INBOX")) {
                // deleteMessage always supplies the Message-ID as a third argument. The check
                // protects against a UID that now names a different message on the server.
                if (command.arguments.length >= 3) {
                    //only inbox needs checking
                    String messageId = command.arguments[2];
    
                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.ENVELOPE);
                    remoteFolder.fetch(new Message[] { remoteMessage }, fp, null);
    
                    if (!((MimeMessage)remoteMessage).getMessageId().equals(messageId)) {
                        remoteFolder.close(false);
                        return false;
                    }
                }
                else {
                    if(VVM.DEBUG) Log.d("VVM", "Fail to fetch message. " +
                            "Missing message id. command.arguments.length = " + command.arguments.length);
                }
            }


            // The message is flagged DELETED and then expunged, so the remote removal is final
            // before the folder is closed.
            remoteMessage.setFlag(Flag.DELETED, true);
            remoteFolder.expunge();
            remoteFolder.close(false);

            if (folder.equalsIgnoreCase("Greetings")) {
                // remove the greeting locally as well
                localFolder.open(OpenMode.READ_WRITE, null);
                Message message = localFolder.getMessage(uid);
                // Listeners are told even when the local greeting was not found, in which case
                // they receive null.
                if (message != null){
                    message.setFlag(Flag.X_DESTROYED, true);
                }

                synchronized (mListeners) {
                    for (MessagingListener l : mListeners) {
                        l.deleteLocalMessage(account, folder, message);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Processes a pending mark read or unread command.
     */
    private void processPendingMarkRead(PendingCommand command, Account account)
            throws MessagingException {
            String folder = command.arguments[0];
            String uid = command.arguments[1];
            boolean read = Boolean.parseBoolean(command.arguments[2]);

            LocalStore localStore = (LocalStore) Store.getInstance(
                    account.getLocalStoreUri(),
                    mContext,
                    null);
            LocalFolder localFolder = (LocalFolder) localStore.getFolder(folder);

            Store remoteStore =
                Store.getInstance(
                        account.getStoreUri(),
                        mContext,
                        localStore.getPersistentCallbacks());
            Folder remoteFolder = remoteStore.getFolder(folder);

            if (!remoteFolder.exists()) {
                return;
            }
            remoteFolder.open(OpenMode.READ_WRITE,
                    localFolder.getPersistentCallbacks());
            if (remoteFolder.getMode() != OpenMode.READ_WRITE) {
                return;
            }

            Message remoteMessage = null;
            // The same local-only UID rule as in processPendingAppend: such messages have no
            // server copy to flag.
            if (!uid.startsWith("Local") && !uid.contains("-")) {
                // Only message with no local or the "-" character is allowed
                remoteMessage = remoteFolder.getMessage(uid);
            }

            if (remoteMessage == null) {
                return;
            } else {
                remoteMessage.setFlag(Flag.SEEN, read);
            }
    }

    /**
     * Changes only the local SEEN flag and tells listeners, with no remote update. uid is the
     * local id, and it must name an existing message, since the result is used without a null
     * check. A MessagingException is rethrown unchecked.
     */
    public void markMessageRead(
            final Account account,
            final String folder,
            final String uid,
            final boolean read) {
        try {
            Store localStore = Store.getInstance(
                    account.getLocalStoreUri(),
                    mContext,
                    null);

            LocalFolder localFolder = (LocalFolder) localStore.getFolder(folder);
            localFolder.open(OpenMode.READ_WRITE, null);
            Message message = localFolder.getMessageWithLocalId(uid);
            message.setFlag(Flag.SEEN, read);

            synchronized (mListeners) {
                for (MessagingListener l : mListeners) {
                    l.markLocalMessageRead(account, folder, message);
                }
            }
        }
        catch (MessagingException me) {
            throw new RuntimeException(me);
        }
    }

    /**
     * Mirrors markMessageRead but reports through markLocalMessageUnread. The flag is set to seen
     * as passed, so false marks the message unseen.
     */
    public void markMessageUnread(
            final Account account,
            final String folder,
            final String uid,
            final boolean seen) {
        try {
            Store localStore = Store.getInstance(
                    account.getLocalStoreUri(),
                    mContext,
                    null);

            LocalFolder localFolder = (LocalFolder) localStore.getFolder(folder);
            localFolder.open(OpenMode.READ_WRITE, null);
            Message message = localFolder.getMessageWithLocalId(uid);
            message.setFlag(Flag.SEEN, seen);

            synchronized (mListeners) {
                for (MessagingListener l : mListeners) {
                    l.markLocalMessageUnread(account, folder, message);
                }
            }
        }
        catch (MessagingException me) {
            throw new RuntimeException(me);
        }
    }

    /**
     * Completes a message that is not yet fully local. When the store requires a structure
     * prefetch, the missing non-inline parts are fetched into the existing local object and saved
     * with updateMessage. Otherwise the whole message is fetched by UID with its body and appended
     * locally. Either way the result is reloaded, marked read and marked full, and listeners are
     * told. Every exception is caught here and turned into loadMessageForViewFailed.
     */
    private void loadMessageForViewRemote(final Account account, final String folder,
            final String uid, final MessagingListener listener) {
        try {
            LocalStore localStore = (LocalStore)Store.getInstance(
                    account.getLocalStoreUri(),
                    mContext,
                    null);
            LocalFolder localFolder = (LocalFolder)localStore.getFolder(folder);
            localFolder.open(OpenMode.READ_WRITE, null);
            Message message = localFolder.getMessageWithLocalId(uid);

            //if it was comletely downloaded, it is simple
            if (message.isSet(Flag.X_DOWNLOADED_FULL)){
                // An already complete message needs no network access: it is read and reported
                // from the local folder.
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.ENVELOPE);
                fp.add(FetchProfile.Item.BODY);
                localFolder.fetch(new Message[] { message }, fp, null);

                synchronized (mListeners) {
                    for (MessagingListener l : mListeners) {
                        l.loadMessageForViewBodyAvailable(account, folder, uid, message);
                    }
                }
                synchronized (mListeners) {
                    for (MessagingListener l : mListeners) {
                        l.loadMessageForViewFinished(account, folder, uid, message);
                    }
                }
                localFolder.close(false);
            }
            else {
            //Lets try to go after it from remote
                Store remoteStore = Store.getInstance(
                        account.getStoreUri(),
                        mContext,
                        localStore.getPersistentCallbacks());

                Folder remoteFolder = remoteStore.getFolder(folder);
                remoteFolder.open(OpenMode.READ_WRITE,
                    localFolder.getPersistentCallbacks());



                    // All missing parts go into one profile, so a single remote fetch requests
                    // them together.
                    if (remoteStore.requireStructurePrefetch()) {
                        FetchProfile fp = new FetchProfile();
                        fp.add(FetchProfile.Item.STRUCTURE);
                        localFolder.fetch(new Message[] { message }, fp, null);
                        ArrayList<Part> viewables = new ArrayList<Part>();
                        ArrayList<Part> attachments = new ArrayList<Part>();
                        MimeUtility.collectParts(message, viewables, attachments);
                        fp.clear();

                        for (Part part : attachments) {
                            if (!isInlineImage(part)) {
                                if (part.getBody() == null) {
                                    //not present? fetch!
                                    fp.add(part);
                                }
                            }
                        }
                        //get them all
                        remoteFolder.fetch(new Message [] {message}, fp, null);
                        
                        //update that into the database
                        localFolder.updateMessage((LocalMessage) message);
                    } else {

                        // Here the message variable switches to the remote object, which
                        // appendMessages then stores locally.
                        message = remoteFolder.getMessage(message.getUid());

                        FetchProfile fp = new FetchProfile();
                        fp.add(FetchProfile.Item.BODY);
                        remoteFolder.fetch(new Message[] { message }, fp, null);

                        localFolder.appendMessages(new Message[] {
                                message
                        });
                    }
                    //Reload the local message

                    message = localFolder.getMessageWithLocalId(uid);
                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.BODY);
                    localFolder.fetch(new Message[] { message }, fp, null);

                    if (!message.isSet(Flag.SEEN)) {
                        markMessageRead(account, folder, uid, true);
                    }

                    // Mark that this message is now fully synched
                    message.setFlag(Flag.X_DOWNLOADED_FULL, true);
                    
                    synchronized (mListeners) {
                        for (MessagingListener l : mListeners) {
                            l.loadMessageForViewBodyAvailable(account, folder, uid, message);
                        }
                    }


                    synchronized (mListeners) {
                        for (MessagingListener l : mListeners) {
                            l.loadMessageForViewFinished(account, folder, uid, message);
                        }
                    }

                    remoteFolder.close(false);
                    localFolder.close(false);
            }
            }catch (Exception e) {
                synchronized (mListeners) {
                    for (MessagingListener l : mListeners) {
                        l.loadMessageForViewFailed(account, folder, uid, e.getMessage());
                    }
                }
            }
    }

    /**
     * True only when the part has a Content-ID and an image/ MIME type. Example: image/png with a
     * Content-ID is inline and skipped, while image/tiff without one is fetched as an attachment.
     */
    private boolean isInlineImage(Part part) throws MessagingException {
        String contentId = part.getContentId();
        String mimeType = part.getMimeType();
        return (contentId != null && mimeType != null &&
                mimeType.startsWith("image/"));
    }
    
    /**
     * Loads the message with the given local id, downloading it from the
     * server if it is not fully downloaded yet, and reports the progress to
     * the listeners.
     */
    public void loadMessageForView(final Account account, final String folder,
            final String uid, final MessagingListener listener) {

        if (mConnEngine.isReadyToSync()) {
            if (VVM.DEBUG) Log.d("VVM", "The Network is ready for sync... Starting right away.");
        } else {
            if (VVM.DEBUG) Log.d("VVM", "Network is not ready for sync. " +
                        "Scheduling a connectivity update & register a listener to wait for completion.");
            notifyDownloadAttachmentFailed(account, null);
            return;
        }
        
        synchronized (mListeners) {
            for (MessagingListener l : mListeners) {
                l.loadMessageForViewStarted(account, folder, uid);
            }
        }
        LocalFolder localFolder = null;
        try {
            Store localStore = Store.getInstance(
                    account.getLocalStoreUri(),
                    mContext,
                    null);

            localFolder = (LocalFolder)localStore.getFolder(folder);
            localFolder.open(OpenMode.READ_WRITE, null);

            localFolder.updateAttachmentStatus(uid, LocalStore.AttachmentStatus.STARTED);

            Message message = localFolder.getMessageWithLocalId(uid);
            // we have envelope at this point - show it!
            synchronized (mListeners) {
                for (MessagingListener l : mListeners) {
                    l.loadMessageForViewHeadersAvailable(account, folder, uid, message);
                }
            }

            // loadMessageForViewRemote catches and reports its own exceptions, so its failures
            // never reach the catch block below and never set the FAILED status.
            if (!message.isSet(Flag.X_DOWNLOADED_FULL)){
                loadMessageForViewRemote(account, folder, uid, listener);
                //we need to close it
                localFolder.close(false);
                return;
            } else {
                if (!message.isSet(Flag.SEEN)) {
                    // Viewing a message marks it read through the public method, which reopens the
                    // folder by local id and notifies listeners.
                    markMessageRead(account, folder, uid, true);
                }
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.ENVELOPE);
                fp.add(FetchProfile.Item.BODY);
                localFolder.fetch(new Message[] { message }, fp, null);

                localFolder.updateAttachmentStatus(uid, LocalStore.AttachmentStatus.FINISHED);
                
                synchronized (mListeners) {
                    for (MessagingListener l : mListeners) {
                        l.loadMessageForViewBodyAvailable(account, folder, uid, message);
                    }
                }
                synchronized (mListeners) {
                    for (MessagingListener l : mListeners) {
                        l.loadMessageForViewFinished(account, folder, uid, message);
                    }
                }
                //final cleanup
                localFolder.close(false);
            }
        }
        catch (Exception e) {
            // If the status update fails as well, that failure is ignored and listeners still
            // receive the original error text.
            try {
                if (localFolder != null)
                    localFolder.updateAttachmentStatus(uid, LocalStore.AttachmentStatus.FAILED);
            }
            catch (MessagingException ex) {
                // could not update the attachment status
            }

            synchronized (mListeners) {
                for (MessagingListener l : mListeners) {
                    l.loadMessageForViewFailed(account, folder, uid, e.getMessage());
                }
            }
        }
    }

    /**
     * Stores the given greeting message locally and uploads all greetings
     * that are waiting to be sent.
     *
     * @param account
     * @throws MessagingException
     */
    public void sendMessage(Account account,
            Message message, MessagingListener listener,
            boolean turnOnGreeting, boolean drivingMode) throws MessagingException {

        if (message != null) {
            Store localStore = Store.getInstance(account.getLocalStoreUri(), mContext, null);
            //append the message to the folder with the appropriate uid
            LocalFolder localFolder = (LocalFolder)localStore.getFolder(account.getGreetingsFolderName());
            localFolder.open(OpenMode.READ_WRITE, null);

            localFolder.appendMessages(new Message[]{message});

            // Looked up again by UID so that the flags go on the stored copy rather than the
            // object passed in.
            Message localMessage = localFolder.getMessage(message.getUid());
            // mark it as waiting to be uploaded
            localMessage.setFlag(Flag.X_SEND_IN_PROGRESS, true);

            // the content is already local, no need to download it
            localMessage.setFlag(Flag.X_DOWNLOADED_FULL, true);
            if (drivingMode) {
                // identify the greeting as driving mode greeting
                turnOnOffDriveSmartFlag(localMessage, true);
            }

            localFolder.close(false);
        }
        // The single turnOnGreeting value applies to every waiting greeting uploaded by this call,
        // not only to the new one.
        sendPendingMessagesSynchronous(account, turnOnGreeting);
    }

    /**
     * Uploads each greeting that still has X_SEND_IN_PROGRESS by building an append command and
     * running it at once, without queueing it. A MessagingException on any message stops the loop
     * and reaches the caller, leaving the remaining greetings flagged for a later call.
     */
    public void sendPendingMessagesSynchronous(final Account account, boolean turnOnGreeting)
    throws MessagingException {

        Store localStore = Store.getInstance(
                account.getLocalStoreUri(),
                mContext,
                null);

        Folder localFolder =  localStore.getFolder(account.getGreetingsFolderName());

        if (!localFolder.exists()){
            return;
        }

        localFolder.open(OpenMode.READ_WRITE, null );
        // Load the message list
        Message[] localMessages = localFolder.getMessages(null);

        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(FetchProfile.Item.BODY);

        for (Message message : localMessages) {
            if (message.isSet(Flag.X_SEND_IN_PROGRESS)){
                // Envelope and body are loaded before the append, which needs them for the upload.
                localFolder.fetch(new Message[]{ message }, fp, null);
                PendingCommand command = new PendingCommand();
                command.command = "com.valsaro.vvm.MessagingController.append";
                command.arguments = new String[] { 
                        account.getGreetingsFolderName(), 
                        message.getUid(),
                        String.valueOf(turnOnGreeting)
                };
                processPendingAppend(command, account);
            }
        }
    }

    /**
     * For INBOX, the message is flagged DELETED locally and listeners are told. Other folders keep
     * their local copy. A remote removal is queued only under delete policy 2, and it carries the
     * Message-ID so processPendingTrash can confirm the match. It runs when pending commands are
     * next processed.
     */
    public void deleteMessage(
        final Account account, final String folder,
        final Message message,
        final MessagingListener listener,
        boolean synchronous) throws MessagingException {

            if (folder.equalsIgnoreCase("INBOX")) {
                message.setFlag(Flag.DELETED, true);
                synchronized (mListeners) {
                    for (MessagingListener l : mListeners) {
                        l.deleteLocalMessage(account, folder, message);
                    }
                }
            }

            if (account.getDeletePolicy() == 2) {
                PendingCommand command = new PendingCommand();
                command.command = "com.valsaro.vvm.MessagingController.trash";
                command.arguments = new String[] {
                        folder, message.getUid(), ((MimeMessage)message).getMessageId()};
                queuePendingCommand(account, command);
            }
    }

    /**
     * Upload (and/or activating) a greeting
     *
     * @param account active account
     * @param greetingUri uri of an audio file filed locally
     * @param turnOnGreeting true to set the newly created greeting to be active
     * @param drivingMode true to set driving mode greeting
     * @param label label/title, not used when an existing greeting is replaced
     * @param oldId local id of the greeting to replace
     */
    public void uploadGreeting(
            final Account account,
            final String greetingUri,
            final boolean turnOnGreeting,
            final boolean drivingMode,
            final String label,
            final String oldId) {

        if (account == null) {
            return;
        }

        if (mConnEngine.isReadyToSync()) {
            if (VVM.DEBUG) Log.d("VVM", "The Network is ready for sync... Starting right away.");
            uploadGreetingSynchronous(account, greetingUri, turnOnGreeting, drivingMode, label, oldId);
        } else {
            if (VVM.DEBUG) Log.d("VVM", "Network is not ready for sync. " +
                    "Scheduling a connectivity update & register a listener to wait for completion.");
            queuePendingUploadGreetingCommand(
                    account, greetingUri, turnOnGreeting, drivingMode, label, oldId);
            notifySetActiveGreetingFailed(account, 0);
        }
    }

    /**
     * Rename (and/or activating) a greeting
     *
     * @param account active account
     * @param greetingUri uri of an audio file filed locally
     * @param turnOnGreeting true to set the newly created greeting to be active
     * @param drivingMode true to set driving mode greeting
     * @param label label/title, not used when an existing greeting is replaced
     * @param oldId local id of the greeting to replace
     */
    public void renameGreeting(
            final Account account,
            final String greetingUri,
            final boolean turnOnGreeting,
            final boolean drivingMode,
            final String label,
            final String oldId) {

        if (account == null) {
            return;
        }

        if (mConnEngine.isReadyToSync()) {
            if (VVM.DEBUG) Log.d("VVM", "The Network is ready for sync... Starting right away.");
            uploadGreetingSynchronous(account, greetingUri, turnOnGreeting, drivingMode, label, oldId);
        } else {
            if (VVM.DEBUG) Log.d("VVM", "Network is not ready for sync. " +
                    "notifySetActiveGreetingFailed");
            notifySetActiveGreetingFailed(account, 0);
        }
    }
    
    /**
     * Uploads a new greeting and tidies up after it. When oldId names a local greeting, the new
     * one reuses its subject and the old one is deleted on the server and locally. Without a
     * replacement, a driving-mode upload removes the previous driving greeting or trims the list.
     * Success sends completion and rename step 1. A MessagingException removes unsent local
     * messages and reports failure step 0.
     */
    private void uploadGreetingSynchronous(
            final Account account,
            final String greetingUri,
            final boolean turnOnGreeting,
            final boolean drivingMode,
            final String label,
            final String oldId) {

        LocalFolder localFolder = null;
        try {
            LocalStore localStore = (LocalStore) Store.getInstance(
                    account.getLocalStoreUri(),
                    mContext,
                    null);
            if (localStore == null) {
                notifySetActiveGreetingFailed(account, 0);
                return;
            }

            localFolder = (LocalFolder)localStore.getFolder(account.getGreetingsFolderName());
            if (localFolder == null) {
                notifySetActiveGreetingFailed(account, 0);
            } else {
                // Remember what greeting was replaced
                Message oldMessage = null;
                if (!TextUtils.isEmpty(oldId)) {
                    localFolder.open(OpenMode.READ_WRITE, null);
                    // Checked only on the replacement path, right after opening.
                    if (!localFolder.exists()) {
                        notifySetActiveGreetingFailed(account, 0);
                        return;
                    }
                    oldMessage = localFolder.getMessageWithLocalId(oldId);
                }
                
                // Read before sendMessage so it names the driving greeting that existed before
                // this upload.
                String oldDriveGreetingUid = localFolder.getDrivingModeGreetingUid();

                //create the local message and append it correctly to the inbox
                MimeMessage message =
                    createMessage(greetingUri, oldMessage != null? oldMessage.getSubject() : label);

                //send the message
                getInstance(mContext).sendMessage(account, message, 
                        null, turnOnGreeting, drivingMode);

                // Delete the previous greeting
                if (oldMessage != null) {
                    // Runs the trash command directly, so a failure here raises a
                    // MessagingException and leads to the failure branch below.
                    deleteGreetingSynchronous(account, oldMessage.getUid());
                }
                else if (drivingMode) {
                    if (oldDriveGreetingUid != null) {
                        // delete the previous driving mode greeting
                        Message oldDrivesmartMessage = localFolder.getMessage(oldDriveGreetingUid);
                        if (oldDrivesmartMessage != null) {
                            // Goes through deleteMessage, so for Greetings the server deletion is
                            // only queued, and only under delete policy 2.
                            deleteMessage(account, "Greetings", oldDrivesmartMessage, null, true);
                        }
                    } else {
                        // delete one non-active greeting if there are more than five
                        int numOfGreetings = localFolder.getMessageCount(new Flag[]{Flag.X_DOWNLOADED_FULL}, new Flag[]{Flag.DELETED});
                        // Deletes at most one greeting per upload. Example: 6 complete,
                        // non-deleted greetings delete the first non-active one, while 5 delete
                        // none.
                        if (numOfGreetings > 5) {
                            Message[] nonActiveGreetings = localFolder.getMessages(new Flag [] { Flag.X_DOWNLOADED_FULL },
                                         new Flag [] { Flag.DELETED, Flag.CNS_GREETING_ON }, null);
                            if (nonActiveGreetings != null && nonActiveGreetings.length > 0 && nonActiveGreetings[0] != null) {
                                deleteMessage(account, "Greetings", nonActiveGreetings[0], null, true);
                            }
                        }
                    }
                }

                synchronized (mListeners) {
                    for (MessagingListener l : mListeners) {
                        l.setActiveGreetingCompleted(account);
                        l.renameGreetingCompleted(account, 1);
                    }
                }
            }
        } catch (MessagingException me) {
            if (localFolder != null) {
                try {
                    localFolder.deleteUnsentLocalMessages();
                }
                catch (MessagingException e) {
                    Log.e("VVM", "Unable to delete unsent local messages: " + e);
                }
            }

            notifySetActiveGreetingFailed(account, 0);
        } finally {
            try {
                localFolder.close(false);
            } catch (MessagingException e) {
                Log.e("VVM", "Unable to close local folder: " + e);
            }
        }
    }

    /**
     * A null account is ignored. When the network is not ready, a toggle is queued without the
     * driveMode value and listeners are told it failed.
     */
    public void turnOnOffGreeting(final Account account, final String localId, boolean driveMode, final boolean turnOn) {
        if (account == null) {
            return;
        }

        if (mConnEngine.isReadyToSync()) {
            if (VVM.DEBUG) Log.d("VVM", "The Network is ready for sync... Starting right away.");
            turnOnOffGreetingSynchronous(account, localId, driveMode, turnOn);
        } else {
            if (VVM.DEBUG) Log.d("VVM", "Network is not ready for sync. " +
                    "Scheduling a connectivity update & register a listener to wait for completion.");
            queuePendingToggleActiveGreetingCommand(account, localId, turnOn);
            notifyToggleActiveGreetingFailed(account);
        }
    }

    /**
     * With driveMode set, only the local driving flag changes and the server is not contacted.
     * Otherwise, a request that matches the current state completes without contacting the server.
     * Switching on first switches off the currently active greeting on both sides. Any
     * MessagingException, including the ones thrown below, ends in the failure notification.
     */
    private void turnOnOffGreetingSynchronous(
            final Account account,
            final String localId,
            final boolean driveMode,
            final boolean turnOn) {

        try {
            LocalStore localStore = (LocalStore) Store.getInstance(
                    account.getLocalStoreUri(),
                    mContext,
                    null);

            //update the local folder setting this is the new active message
            LocalFolder localFolder = (LocalFolder)localStore.getFolder(account.getGreetingsFolderName());
            localFolder.open(OpenMode.READ_WRITE, null);

            if (!localFolder.exists()) {
                notifyToggleActiveGreetingFailed(account);
                return;
            }

            // localId is a local id, while the server lookup below uses the message's UID.
            Message message = localFolder.getMessageWithLocalId(localId);
            if (message == null) {
                localFolder.close(false);
                notifyToggleActiveGreetingFailed(account);
                return;
            } else {
                if (driveMode) {
                    // only set the driving flag
                    turnOnOffDriveSmartFlag(message, turnOn);
                } else {
                    if (turnOn) {
                        if (message.isSet(Flag.CNS_GREETING_ON)) {
                            localFolder.close(false);
                            synchronized (mListeners) {
                                for (MessagingListener l : mListeners) {
                                    l.toggleActiveGreetingCompleted(account);
                                }
                            }
                            return;
                        }
                    } else if (!message.isSet(Flag.CNS_GREETING_ON)) {
                        //the message isn't active to begin with - so leave
                        localFolder.close(false);
                        synchronized (mListeners) {
                            for (MessagingListener l : mListeners) {
                                l.toggleActiveGreetingCompleted(account);
                            }
                        }
                        return;
                    }
    
                    Store remoteStore = Store.getInstance(account.getStoreUri(),
                            mContext, localStore.getPersistentCallbacks());
                    Folder remoteFolder =  remoteStore.getFolder(account.getGreetingsFolderName());
                    remoteFolder.open(OpenMode.READ_WRITE, localFolder.getPersistentCallbacks());
    
                    if (remoteFolder.getMode() != OpenMode.READ_WRITE) {
                        remoteFolder.close(false);
                        notifyToggleActiveGreetingFailed(account);
                        return;
                    }
    
                    // get the actual remote message from the greetings folder
                    Message remoteMessage = remoteFolder.getMessage(message.getUid());
    
                    if (remoteMessage == null) {
                        remoteFolder.close(false);
                        // Thrown so the catch block below reports the failure.
                        throw new MessagingException(0);
                    }
    
                    // first set up the old message to be unset
                    if (turnOn) {
                        turnOffCurrentActiveGreeting(localFolder, remoteFolder);
                    }
                    turnOnOffActiveFlag(remoteMessage, message, turnOn);
                    remoteFolder.close(false);
                }
    

                localFolder.close(false);
                synchronized (mListeners) {
                    for (MessagingListener l : mListeners) {
                        l.toggleActiveGreetingCompleted(account);
                    }
                }
            }
        } catch (MessagingException me) {
            notifyToggleActiveGreetingFailed(account);
        }

    }

    /**
     * Switches off the greeting that the local folder reports as active, on both sides. With no
     * active UID it does nothing. If the server lacks that message, it closes the remote folder
     * and throws, which aborts the caller's activation.
     */
    private void turnOffCurrentActiveGreeting(LocalFolder localFolder, Folder remoteFolder)
        throws MessagingException {

        String activeMessageUid = localFolder.getActiveGreetingUid();
        if (activeMessageUid != null) {
            // get the actual remote message
            Message remoteMessage = remoteFolder.getMessage(activeMessageUid);

            if (remoteMessage == null) {
                remoteFolder.close(false);
                throw new MessagingException(0);
            } else {
                // Now turn off the remote side
                Message localMessage = localFolder.getMessage(activeMessageUid);
                turnOnOffActiveFlag(remoteMessage, localMessage, false);
            }
        }
    }

    /**
     * Accepts null for either side, so a greeting missing locally is still switched on the server.
     */
    private void turnOnOffActiveFlag(Message remoteMessage, Message localMessage, boolean turnOn)
        throws MessagingException {

        if (remoteMessage != null) {
            remoteMessage.setFlag(Flag.CNS_GREETING_ON, turnOn);
        }
        if (localMessage != null) {
            localMessage.setFlag(Flag.CNS_GREETING_ON, turnOn);
        }
    }
    
    /**
     * The driving-mode mark is kept only in the local store and is never sent to the server.
     */
    private void turnOnOffDriveSmartFlag(Message localMessage, boolean turnOn)
            throws MessagingException {

            if (localMessage != null) {
                localMessage.setFlag(Flag.X_DRIVING_MODE_GREETING, turnOn);
            }
    }

    /**
     * Builds a multipart message with a single base64 audio/amr attachment read from the given
     * file path. Both the name and the filename use the file's last path segment; example: a path
     * ending in greeting.amr gives name="greeting.amr".
     */
    private MimeMessage createMessage(String greetingUri, String label)
    throws MessagingException {
        MimeMessage message = new MimeMessage();
        // create the multi part
        MimeMultipart mp = new MimeMultipart();

        // add the body as the file and say what it is
        Uri uri = Uri.fromFile(new File(greetingUri));
        MimeBodyPart bp = new MimeBodyPart(new LocalStore.GreetingFileBody(uri, mContext));
        bp.setHeader("Content-Type", String.format("%s;\n name=\"%s\"",
                "audio/amr", uri.getLastPathSegment()));
        bp.setHeader("Content-Transfer-Encoding", "base64");
        bp.setHeader("Content-Disposition", String.format("attachment;\n filename=\"%s\"",
                uri.getLastPathSegment()));
        message.setHeader("MIME-Version", "1.0");
        mp.addBodyPart(bp);

        message.setBody(mp);

        // set the subject
        // If no label is specified then we'll defer setting the subject till we have an update from the server
        if (label != null) {
            message.setSubject(label);
        }
        // The sent date is the moment the message is built, not the file's age.
        message.setSentDate(new Date());

        return message;
    }

    /**
     * Change the password for the TUI interface
     *
     * @param account
     * @param oldPassword
     * @param newPassword
     */
    public void changeTUIPassword(final Account account, final String oldPassword
            , final String newPassword, final MessagingListener listener) {

        if (mConnEngine.isReadyToSync()) {
            if (VVM.DEBUG) Log.d("VVM", "The Network is ready for sync... Starting right away.");

            try {
                // The cast assumes the account's store URI produces an ImapStore.
                ImapStore store = (ImapStore) Store.getInstance(account.getStoreUri(), mContext, null);
                store.changeTUIPassword(oldPassword, newPassword);
                if (VVM.DEBUG) Log.d("VVM", "Change Password OK");
                synchronized (mListeners) {
                    for (MessagingListener l : mListeners) {
                        l.changeTUIPassCompleted(account, newPassword);
                    }
                }

            } catch (MessagingException me) {
                synchronized (mListeners) {
                    String errMsg = me.getUserFriendlyMessage();
                    if (errMsg != null) {
                        errMsg = errMsg.trim();
                        if (errMsg.equalsIgnoreCase("old password mismatch")) {
                            if (oldPassword.equals(Utility.getDefaultTuiPass(mContext))) {
                                if (VVM.DEBUG) {
                                    Log.d("VVM", "The old password is equal to the"
                                        + " 4 last digits of STATUS SMS MSISDN so we move on ");
                                }
                                // Locking the set again while already holding it is allowed, since
                                // Java monitors are reentrant.
                                synchronized (mListeners) {
                                    for (MessagingListener l : mListeners) {
                                        l.changeTUIPassCompleted(account, newPassword);
                                    }
                                }
                                return; // so we move on
                            }
                        }
                    }
                    if (VVM.DEBUG) Log.d("VVM", "Change Password FAILED: " + errMsg);
                    for (MessagingListener l : mListeners) {
                        l.changeTUIPassFailed(account, errMsg);
                    }
                }
            }
        } else {
            if(VVM.DEBUG) Log.d("VVM", "changeTUIPassword: Network is not ready.");
            notifyChangeTUIPassFailed(account);
        }

    }

    /**
     * Close the NUT
     * 
     * @param account
     */
    public void closeNUT(final Account account, final MessagingListener listener) {

        if (mConnEngine.isReadyToSync()) {
            if (VVM.DEBUG) Log.d("VVM", "The Network is ready for sync... Starting right away.");

            closeNUT(account);

        } else {
            if (VVM.DEBUG) Log.d("VVM", "Network is not ready for sync. " +
                    "Scheduling a connectivity update & register a listener to wait for completion.");
            queuePendingCloseNUTCommand(account);
            notifyCloseNUTFailed(account);
        }
    }


    /**
     * Performs the call on the server. Success or the exception message reaches the registered
     * listeners.
     */
    private void closeNUT(final Account account) {
        try {
            ImapStore store = (ImapStore) Store.getInstance(account.getStoreUri(), mContext, null);
            store.closeNUT();
            synchronized (mListeners) {
                for (MessagingListener l : mListeners) {
                    l.closeNUTCompleted(account);
                }
            }

        } catch (MessagingException me) {
            synchronized (mListeners) {
                for (MessagingListener l : mListeners) {
                    l.closeNUTFailed(account, me.getMessage());
                }
            }
        }
    }

    /**
     * Returns -1 when the store cannot be reached, which matches the "unknown" value
     * synchronizeMailboxGeneric uses for other folders.
     */
    private int getUsedInboxSpace(final Account account){
        int usedInboxSpace = -1;
        try {
            ImapStore store =
                (ImapStore) Store.getInstance(account.getStoreUri(), mContext, null);
            usedInboxSpace = store.getUsedInboxSpace();
        } catch (MessagingException e) {
            Log.e("VVM",e.getMessage());
        }


        return usedInboxSpace;
    }

    /**
     * The command name and argument order must match what processPendingCommandsSynchronous reads
     * back, here a single folder name at index 0.
     */
    private void queuePendingSynchronizeMailboxCommand(final Account account, final String folder) {
        PendingCommand command = new PendingCommand();
        command.command = "com.valsaro.vvm.MessagingController.syncMailbox";
        command.arguments = new String[] { folder };
        queuePendingCommand(account, command);
    }
    
    private void queuePendingCloseNUTCommand(final Account account) {
        PendingCommand command = new PendingCommand();
        command.command = "com.valsaro.vvm.MessagingController.closeNUT";
        command.arguments = new String[0];
        queuePendingCommand(account, command);
    }
    
    private void queuePendingUploadGreetingCommand(final Account account, final String greetingUri,
            final boolean turnOnGreeting, final boolean drivingMode,
            final String label, final String messageUid) {
        PendingCommand command = new PendingCommand();
        command.command = "com.valsaro.vvm.MessagingController.uploadGreetings";
        // Always five entries, with null label and id stored as "", because the replay reads index
        // 4 whenever at least five arguments exist.
        command.arguments = new String[] {
            greetingUri,
            Boolean.toString(turnOnGreeting),
            Boolean.toString(drivingMode),
            label == null ? "" : label,
            messageUid == null ? "" : messageUid
        };
        queuePendingCommand(account, command);
    }
    
    private void queuePendingToggleActiveGreetingCommand(final Account account,
            final String messageUid, boolean turnOnGreeting) {
        PendingCommand command = new PendingCommand();
        command.command = "com.valsaro.vvm.MessagingController.toggleActiveGreeting";
        // Stores the local id first and the switch-on state second, the two indexes the replay
        // reads. driveMode is not part of it.
        command.arguments = new String[] {
            messageUid,
            Boolean.toString(turnOnGreeting)
        };
        queuePendingCommand(account, command);
    }
    
    private void queuePendingDeleteGreetingCommand(final Account account, final String messageUid) {
        PendingCommand command = new PendingCommand();
        command.command = "com.valsaro.vvm.MessagingController.deleteGreeting";
        command.arguments = new String[] {
            messageUid
        };
        queuePendingCommand(account, command);
    }
    
    /**
     * A null exception tells listeners the sync was deferred, and a non-null one that it failed.
     */
    private void notifySynchronizeMailboxFailed(Account account, String folder, Exception e) {
        synchronized (mListeners) {
            for (MessagingListener l : mListeners) {
                l.synchronizeMailboxFailed(account, folder, e);
            }
        }
    }
    
    /**
     * Listener notification is always followed by a Flurry event.
     */
    private void notifyToggleActiveGreetingFailed(Account account) {
        synchronized (mListeners) {
            for (MessagingListener l : mListeners) {
                l.toggleActiveGreetingFailed(account);
            }
        }
        Log.d("VVM_Analytics", "MessagingController.java: reportEvent Set active greeting failed");
        FlurryAgent.logEvent("Set active greeting failed");
    }
    
    /**
     * The step is passed to renameGreetingFailed. Upload paths pass 0, while deletion reports 2 on
     * its own, and successes use 1 and 3.
     */
    private void notifySetActiveGreetingFailed(Account account, int step) {
        synchronized (mListeners) {
            for (MessagingListener l : mListeners) {
                l.setActiveGreetingFailed(account);
                l.renameGreetingFailed(account, step);
            }
        }
        Log.d("VVM_Analytics", "MessagingController.java: reportEvent Upload greeting failed");
        FlurryAgent.logEvent("Upload greeting failed");
    }
    
    private void notifyDeleteGreetingFailed(Account account) {
        synchronized (mListeners) {
            for (MessagingListener l : mListeners) {
                l.deleteGreetingFailed(account);
                l.renameGreetingFailed(account, 2);
            }
        }
    }
    
    private void notifyCloseNUTFailed(Account account) {
        synchronized (mListeners) {
            for (MessagingListener l : mListeners) {
                // The reason text is always the localized network-issue message, because this is
                // only called when the network was not ready.
                l.closeNUTFailed(account,
                    mContext.getString(R.string.account_setup_close_nut_failed_network_issue));
            }
        }
    }
    
    /**
     * The three arguments after the message are always null.
     */
    public void notifyDownloadAttachmentFailed(Account account, Message message) {
        synchronized (mListeners) {
            for (MessagingListener l : mListeners) {
                l.loadAttachmentFailed(account, message, null, null, null);
            }
        }
    }
    
    private void notifyChangeTUIPassFailed(Account account) {
        synchronized (mListeners) {
            for (MessagingListener l : mListeners) {
                l.changeTUIPassFailed(account,
                    mContext.getString(R.string.account_setup_change_pin_network_issue));
            }
        }
    }
    
    /**
     * Closes the remote store's connections. A failure is only printed.
     */
    public void closeSession(Account account) {
        try {
            ImapStore store = (ImapStore) Store.getInstance(account.getStoreUri(), mContext, null);
            if (store != null) {
                store.closeConnections();
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    public boolean routeTrafficViaCellular(String hostName) {
        return mConnEngine.routeTrafficViaCellular(hostName);
    }

    public void doneUsingNetwork() {
        mConnEngine.doneUsingSyncingConnection();
    }

    /**
     * For each Message-ID, keeps the message the local store lists last and destroys the earlier
     * ones. Example: three copies A1, A2, A3 in that order: A1 is destroyed when A2 maps, A2 when
     * A3 maps, and A3 remains.
     */
    public void resolveDuplicateMessages(Account account)
    {
        try {
            LocalFolder localFolder =
                (LocalFolder)((LocalStore)Store.getInstance(account.getLocalStoreUri(),
                        mContext, null)).getFolder("INBOX");
            localFolder.open(OpenMode.READ_WRITE, null);
            //we can query for messages now on this open connection
            
            //check for duplicates based on the message id and destroy all but the last one
            Message[] localMessages = localFolder.getMessages(null);
            HashMap<String, Message> localMessageIdMap = new HashMap<String, Message>();
            for (Message message : localMessages) {
                Message previousMappedMessage = localMessageIdMap.put(((MimeMessage)message).getMessageId(), message);
                if (previousMappedMessage != null){
                    previousMappedMessage.setFlag(Flag.X_DESTROYED, true);
                    if (VVM.DEBUG) Log.d("VVM", "duplicate message is deleted: " + ((LocalMessage)previousMappedMessage).getId());

                }
            }
            
               
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Clears X_DOWNLOADED_FULL on INBOX messages without audio, so the next generic sync downloads
     * them again through its X_DOWNLOADED_FULL test.
     */
    public void resolveCorruptedMessages(Account account) {
        try {
            LocalFolder localFolder =
                (LocalFolder)((LocalStore)Store.getInstance(account.getLocalStoreUri(),
                        mContext, null)).getFolder("INBOX");
            localFolder.open(OpenMode.READ_WRITE, null);
            //we can query for messages now on this open connection
            
            //reset the X_DOWNLOADED_FULL flag for messages that dont have the audio file
            Message[] localMessages = localFolder.getMessages(null);
            for (Message message : localMessages) {
                if (!((LocalMessage)message).hasAudio()) {
                    message.setFlag(Flag.X_DOWNLOADED_FULL, false);
                    if (VVM.DEBUG) Log.d("VVM", "fixing corrupted message: " + ((LocalMessage)message).getId());
                }
            }
            
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the sender data for the default account. The timestamp is recorded only on success,
     * yet the content-provider listeners are told either way. With no default account nothing
     * happens.
     */
    public void updateAllSenders() {
        Account account = Util.getDefaultAccount(mContext);
        if (account != null) {
            try {
                LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(),
                        mContext, null);
                localStore.updateSenders();
                Preferences.getPreferences(mContext).setSendersLastUpdate(System.currentTimeMillis());
            }
            catch (MessagingException e) {
                Log.e("VVM", e.getMessage());
            }
            
            // notify
            synchronized (mListeners) {
                for (MessagingListener listener : mListeners) {
                    if (listener instanceof VoiceMailContentProviderMessagingListener) {
                        ((VoiceMailContentProviderMessagingListener) listener).notifySendersDatabaseUpdateFinished("INBOX");
                    }
                }
            }
        }
        
    }

    /**
     * Asks the local store to migrate transcriptions for the given account.
     */
    public void copyTranscriptionsToDatabase(Account account) {
        LocalStore localStore = null;
        try {
            localStore = (LocalStore) Store.getInstance(
                    account.getLocalStoreUri(), mContext, null);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        
        localStore.migrateTranscriptions();
    }

    /**
     * Adds the welcome message only after the PVM status has been queried, and only once. The
     * added flag is set after a successful insert, so a failed insert is tried again on the next
     * call.
     */
    public void checkWelcomeVoicemail() {
    	Log.d("VVM", "checkWelcomeVoicemail");
        Preferences p = Preferences.getPreferences(mContext);
        if (!p.isPVMStatusQueried()) {
        	Log.d("VVM", "PVM status not queried, do not add welcome voicemail");
        	return;
        }
    	if (!p.isWelcomeVoicemailAdded()) {
            Account account = Util.getDefaultAccount(mContext);
            if (account != null) {
                try {
                    LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(),
                            mContext, null);
                    localStore.insertWelcomeVoicemail();
                    p.setWelcomeVoicemailAdded();
                } catch (MessagingException e) {
                    Log.e("VVM", e.getMessage());
                }
            }
        }
    }

    /**
     * The same once-only pattern as the welcome message, without the status precondition.
     */
    public void checkMultilineUpsellVoicemail() {
    	Log.d("VVM", "checkMultilineUpsellVoicemail");
        Preferences p = Preferences.getPreferences(mContext);
        if (!p.isMultilineUpsellVoicemailAdded()) {
            Account account = Util.getDefaultAccount(mContext);
            if (account != null) {
                try {
                    LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(),
                            mContext, null);
                    localStore.insertMultilineUpsellVoicemail();
                    p.setMultilineUpsellVoicemailAdded();
                } catch (MessagingException e) {
                    Log.e("VVM", e.getMessage());
                }
            }
        }
    }

    /**
     * Refreshes the welcome message only if it was added before. There is no flag to set here, so
     * it runs on every call.
     */
    public void updateWelcomeVoicemail() {
    	Log.d("VVM", "updateWelcomeVoicemail");
        Preferences p = Preferences.getPreferences(mContext);
        if (p.isWelcomeVoicemailAdded()) {
            Account account = Util.getDefaultAccount(mContext);
            if (account != null) {
                try {
                    LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(),
                            mContext, null);
                    localStore.updateWelcomeVoicemail();
                } catch (MessagingException e) {
                    Log.e("VVM", e.getMessage());
                }
            }
        }
    }

    /**
     * Limited to API level 19 and later, and inserted once. The flag is set only after a
     * successful insert.
     */
    public void checkKitKatInfoVoicemail() {
    	Log.d("VVM", "checkKitKatInfoVoicemail");
    	Preferences p = Preferences.getPreferences(mContext);
    	if (Build.VERSION.SDK_INT >= 19 && !p.isKitKatVoicemailAdded()) {
        	Account account = Util.getDefaultAccount(mContext);
        	if (account != null) {
        		try {
        			LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
        			localStore.insertInfoVoicemailForKitKatUsers();
        			p.setKitKatVoicemailAdded();
        		} catch (MessagingException e) {
        			Log.e("VVM", e.getMessage());
        		}
        	}
    	}
    }

    /**
     * Runs once on API level 19 and later, and the flag is set before any work, so a failure is
     * not retried. It checks whether each of the two numbers already matches a contact and finds
     * the contact whose display name equals the activation contact name. It then adds whichever
     * numbers are missing, to that contact or to a new one.
     */
    public void checkKitKatVVMContacts() {
    	Log.d("VVM", "checkKitKatVVMContacts");
    	boolean check122 = false;
        boolean check129 = false;
        int contactID = -1;
        Preferences p = Preferences.getPreferences(mContext);
        if (Build.VERSION.SDK_INT >= 19 && !p.isKitKatContactInfoAdded()) {
        	p.setKitKatContactInfoAdded();
        	Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode("122"));
        	Cursor cursor = mContext.getContentResolver().query(contactUri, null, null, null, null);
        	if (cursor != null) {
        		if (cursor.getCount() > 0) {
        			check122 = true;
        		}
        		cursor.close();
        	}
        	
        	contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode("129"));
        	cursor = mContext.getContentResolver().query(contactUri, null, null, null, null);
        	if (cursor != null) {
        		if (cursor.getCount() > 0) {
        			check129 = true;
        		}
        		cursor.close();
        	}

        	contactUri = ContactsContract.Contacts.CONTENT_URI;
        	// Takes the _id of the first contact with that display name. contactID stays -1 when
        	// there is none.
        	cursor = mContext.getContentResolver().query(contactUri, null, "display_name=?", new String[] { mContext.getString(R.string.activation_contact_name) }, null);
        	if (cursor != null) {
        		if (cursor.moveToNext()) {
        			contactID = cursor.getInt(cursor.getColumnIndex("_id"));
        		}
        		cursor.close();
        	}
        	
        	if (!check122) {
    			addContact("122", contactID);
    		}
    		// After the first number created a new contact, the lookup runs again, so the second
    		// number joins that contact instead of creating another one.
    		if ((contactID < 0) && !check122) {
                cursor = mContext.getContentResolver().query(contactUri, null, "display_name=?", new String[] { mContext.getString(R.string.activation_contact_name) }, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                            contactID = cursor.getInt(cursor.getColumnIndex("_id"));
                    }
                    cursor.close();
                }
            }
    		    		
    		if (!check129) {
    			addContact("129", contactID);
    		}
        }
    }
    
	/**
	 * Returns the id of the first raw contact belonging to the contact, or -1 if there is none.
	 */
	private long getRawContactId(final int contactID) {
		long rawContactId = -1;
		Cursor cursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID },
				ContactsContract.RawContacts.CONTACT_ID + "=?",
				new String[] { String.valueOf(contactID) }, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				rawContactId = cursor.getLong(0);
			}
			cursor.close();
		}
		return rawContactId;
	}

	/**
	 * Writes the number in one batch. With no contact, it inserts a raw contact with null account
	 * type and name, followed by a display-name row and a phone row that refer back to operation
	 * 0, the raw contact insert. With a contact, it only adds a phone row to that contact's first
	 * raw contact. data2 = 0 is the custom phone type. A batch failure is only logged.
	 */
	private void addContact(final String phoneNumber, final int contactID) {
		Log.d("VVM", "addContact(" + phoneNumber + ", " + contactID + ")");					
        ArrayList<ContentProviderOperation> add_contact = new ArrayList<ContentProviderOperation>();

        if (contactID < 0) {
        	add_contact.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
        			.withValue("account_type", null)
        			.withValue("account_name", null).build());
        	add_contact.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        			.withValueBackReference("raw_contact_id", 0)
        			.withValue("mimetype",
        					"vnd.android.cursor.item/name")
        					.withValue("data1", mContext.getString(R.string.activation_contact_name)).build());
        	add_contact.add(ContentProviderOperation
        			.newInsert(ContactsContract.Data.CONTENT_URI)
        			.withValueBackReference("raw_contact_id", 0)
        			.withValue("mimetype", "vnd.android.cursor.item/phone_v2")
        			.withValue("data1", phoneNumber)
        			.withValue("data2", Integer.valueOf(0))
        			.build());
        } else {
        	// For an existing contact, the number is added to a raw contact of the queried contact.
        	add_contact.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
        			.withValue("raw_contact_id", Long.valueOf(getRawContactId(contactID)))
        			.withValue("mimetype",
        					"vnd.android.cursor.item/phone_v2")
        					.withValue("data1", phoneNumber)
        					.withValue("data2", Integer.valueOf(0)).build());        	
        }

        try {
            mContext.getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, add_contact);
            android.util.Log.d("VVM", "contact saved");
        } catch(Exception e) {
            android.util.Log.e("VVM", e.getMessage());
            e.printStackTrace();
        }

	}
	
	/**
	 * If the user is in the trial period, include a "Congrats" voicemail in their mailbox.
	 */
	public void checkTrialCongratsVoicemail() {
		Log.d("VVM", "checkTrialCongratsVoicemail");
    	Preferences preferences = Preferences.getPreferences(mContext);
    	Account account = preferences.getDefaultAccount();
    	if (account != null) {
    	    if (preferences.isUserInTrial()) {
    	        if (preferences.shouldAddTrialCongratsVoicemail()) {
    	            try {
    	                LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
    	                localStore.insertTrialCongratsVoicemail();
    	                preferences.setShouldAddTrialCongratsVoicemail(false);
    	            } catch (MessagingException e) {
    	                Log.e("VVM", e.getMessage());
    	            }
    	        }
    	    }
    	}
	}
	
    /**
     * While in trial, it inserts the trial-ending message once and records its id. It then returns
     * the last stored id, or -1 when there is no account or no trial. The analytics event follows
     * the try block, so it is logged even when the insert fails and the flag remains set.
     */
    public long checkTrialEndingVoicemail() {
    	Log.d("VVM", "checkTrialEndingVoicemail");
    	long messageId = -1;
    	Preferences preferences = Preferences.getPreferences(mContext);
    	Account account = preferences.getDefaultAccount();
    	if (account != null) {
    		if (preferences.isUserInTrial()) {
        		if (preferences.shouldAddTrialEndingVoicemail()) {
        			try {
        				LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
        				long endingMsgId = localStore.insertTrialEndingVoicemail();
        				preferences.setShouldAddTrialEndingVoicemail(false);
        				preferences.setLastTrialEndingVoicemailId(endingMsgId);
        			} catch (MessagingException e) {
        				Log.e("VVM", e.getMessage());
        			}
        			Log.d("VVM_Analytics", "MessagingController.java: reportEvent Trial 1st reminder presented");
        			FlurryAgent.logEvent("Trial 1st reminder presented");
        		}

        		messageId = Preferences.getPreferences(mContext).getLastTrialEndingVoicemailId();
    		}
    	}

		Log.d("VVM", "checkTrialEndingVoicemail messageId: " + messageId);
		return messageId;
    }

    /**
     * Unlike the trial-ending check, this does not require the trial state. It inserts once while
     * its flag is set and returns the last stored id whenever a default account exists, or -1
     * otherwise.
     */
    public long checkTrialEndedVoicemail() {
    	Log.d("VVM", "checkTrialEndedVoicemail");
    	long messageId = -1;
    	Preferences preferences = Preferences.getPreferences(mContext);
    	Account account = preferences.getDefaultAccount();
    	if (account != null) {
        	if (preferences.shouldAddTrialEndedVoicemail()) {
        		try {
        			LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
        			long endedMsgId = localStore.insertTrialEndedVoicemail();
        			preferences.setShouldAddTrialEndedVoicemail(false);
    				preferences.setLastTrialEndedVoicemailId(endedMsgId);
        		} catch (MessagingException e) {
        			Log.e("VVM", e.getMessage());
        		}
        		Log.d("VVM_Analytics", "MessagingController.java: reportEvent Trial expired reminder presented");
        		FlurryAgent.logEvent("Trial expired reminder presented");
        	}

        	messageId = Preferences.getPreferences(mContext).getLastTrialEndedVoicemailId();
    	}
    	
    	Log.d("VVM", "checkTrialEndedVoicemail messageId: " + messageId);
    	return messageId;
    }
    
    /**
     * Queries unseen inbox rows from a fixed sender exclusion, newest first, and counts how many
     * of the first numberOfNewMessages rows carry the label "Fax message" (any case). Example:
     * with 3 and labels voice, Fax message, Fax message, the result is 2. The cursor is closed in
     * finally.
     */
    private int getNumberOfNewFaxMessages(int numberOfNewMessages) {
        Log.d("VVM", "getNumberOfNewFaxMessages()");
        int numberOfNewFaxMessages = 0;
        Cursor cursor = null;
        Uri uri = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
        try {

            cursor = mContext.getContentResolver().query(uri,
                    new String[] { "SENDER_NAME", "SENDER", "LABEL" },
                    "flag_seen = ? AND SENDER != \"GardeZa\"", new String[] { "0" },
                    "DATE DESC");
            
            if (cursor != null) {
                for (int i = 0 ; i < numberOfNewMessages ; i++) {
                    if (cursor.moveToNext()) {
                        String label = cursor.getString(cursor.getColumnIndex("LABEL"));
                        if (label.equalsIgnoreCase("Fax message")) {
                        	numberOfNewFaxMessages++;
                        }
                    }
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d("VVM", "numberOfNewFaxMessages = " + numberOfNewFaxMessages);
        return numberOfNewFaxMessages;
    }
    
	/**
	 * Sends flurry events for new fax messages
	 * @param newFaxMessageCount number of new fax messages
	 */
	private void sendFaxFlurryEvent(int newFaxMessageCount) {
		if (newFaxMessageCount == 1) {
			Log.d("VVM_Analytics", "FlurryAgent: logEvent Fax Notification Received");
			FlurryAgent.logEvent("Fax Notification Received");
		} else if (newFaxMessageCount > 1) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("number of new fax messages", String.valueOf(newFaxMessageCount));
			Log.d("VVM_Analytics", "FlurryAgent: logEvent Fax Notification Received " + parameters);
			FlurryAgent.logEvent("Fax Notification Received", parameters);
		}
	}
}

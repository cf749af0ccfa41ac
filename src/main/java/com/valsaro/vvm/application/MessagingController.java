package com.valsaro.vvm.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.common.util.ArrayUtils;
import com.valsaro.vvm.application.activity.VoicemailsUtility;
import com.valsaro.vvm.application.activity.utils.NetworkUtils;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.config.MockData;
import com.valsaro.vvm.application.connectivity.Connectivity;
import com.valsaro.vvm.application.errors.ApplicationRuntimeException;
import com.valsaro.vvm.application.mail.FetchProfile;
import com.valsaro.vvm.application.mail.Flag;
import com.valsaro.vvm.application.mail.Folder;
import com.valsaro.vvm.application.mail.Folder.OpenMode;
import com.valsaro.vvm.application.mail.Message;
import com.valsaro.vvm.application.mail.MessageRetrievalListener;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Part;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.Store.StoreInfo;
import com.valsaro.vvm.application.mail.StoreSynchronizer;
import com.valsaro.vvm.application.mail.StoreSynchronizer.SyncResults;
import com.valsaro.vvm.application.mail.internet.MimeBodyPart;
import com.valsaro.vvm.application.mail.internet.MimeMessage;
import com.valsaro.vvm.application.mail.internet.MimeMultipart;
import com.valsaro.vvm.application.mail.internet.MimeUtility;
import com.valsaro.vvm.application.mail.store.ImapStore;
import com.valsaro.vvm.application.mail.store.LocalStore;
import com.valsaro.vvm.application.mail.store.LocalStore.ExportMessage;
import com.valsaro.vvm.application.mail.store.LocalStore.GreetingFileBody;
import com.valsaro.vvm.application.mail.store.LocalStore.LocalFolder;
import com.valsaro.vvm.application.mail.store.LocalStore.LocalMessage;
import com.valsaro.vvm.application.mail.store.LocalStore.PendingCommand;
import com.valsaro.vvm.application.nms.NMSController;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackFlowController;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackMessagingController;
import com.valsaro.vvm.application.permissions.ResultListener;
import com.valsaro.vvm.application.preferences.HexErrorCodeGenerator;
import com.valsaro.vvm.application.provider.Util;
import com.valsaro.vvm.application.provider.VoiceMailContentProvider;
import com.valsaro.vvm.application.provider.VoiceMailContentProvider.VoiceMailContentProviderMessagingListener;
import com.valsaro.vvm.application.receivers.MailServiceReceiver;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.widget.VVMWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Central controller class for all mailbox actions.
 */
public class MessagingController {
	
    /**
     * Delays in milliseconds for successive sync retry alarms, indexed by mSynchronizeTry. With
     * two entries, the first failure waits 60000 ms and the second 300000 ms; a third failure
     * finds the index at 2 and goes straight to handleSynchronizeFailure.
     */
    private static final long[] retryPeriods = {
    	1*60*1000, 		// 1 min
    	5*60*1000		// 5 min
    };
    
    /**
     * Number of retry alarms scheduled since the last full sync. retrySynchronizeMailbox uses it
     * as the index into retryPeriods and then increments it; resetSynchronizeRetryCounter sets it
     * back to 0.
     */
    protected int mSynchronizeTry = 0;
    /**
     * Exception from the latest failed sync. handleSynchronizeFailure only updates folder status
     * and notifies listeners when this is non-null and mSynchronizeResult is false. A successful
     * sync does not clear it.
     */
    protected Exception mSynchronizeException = null;
    /**
     * Within this class only resetSynchronizeRetryCounter sets this to true.
     * synchronizeMailboxSynchronous reads it after execution to choose between success logging and
     * nothing, so any path that fails must set it to false first.
     */
    protected boolean mSynchronizeResult = false;
    
    /**
     * Command strings stored in PendingCommand.command. processPendingCommandsSynchronous matches
     * them with equals, and a queued command whose string matches no branch is still removed
     * without running. Changing a value therefore drops commands queued under the old string.
     */
    private static final String PENDING_COMMAND_APPEND = "com.valsaro.vvm.MessagingController.append";
    
    /**
     * TRASH is also built directly, without queuing, by deleteGreetingSynchronous and
     * deleteMessageSynchronous, which pass it straight to processPendingTrash.
     */
    private static final String PENDING_COMMAND_TRASH = "com.valsaro.vvm.MessagingController.trash";
    private static final String PENDING_COMMAND_SYNC_MAILBOX = "com.valsaro.vvm.MessagingController.syncMailbox";
    private static final String PENDING_COMMAND_CLOSE_NUT = "com.valsaro.vvm.MessagingController.closeNUT";
    private static final String PENDING_COMMAND_UPLOAD_GREETING = "com.valsaro.vvm.MessagingController.uploadGreetings";
    private static final String PENDING_COMMAND_TOGGLE_ACTIVE_GREETING = "com.valsaro.vvm.MessagingController.toggleActiveGreeting";
    private static final String PENDING_COMMAND_TOGGLE_UNREAD = "com.valsaro.vvm.MessagingController.toggleUnread";
    private static final String PENDING_COMMAND_DELETE_GREETING = "com.valsaro.vvm.MessagingController.deleteGreeting";
    private static final String PENDING_COMMAND_DELETE_MESSAGE = "com.valsaro.vvm.MessagingController.deleteMessage";
    private static final String PENDING_COMMAND_SET_PIN = "com.valsaro.vvm.MessagingController.setPin";
    
    /**
     * Static, yet assigned by every constructor call from a string resource.
     * synchronizeMailboxGeneric uses it as a format string with one integer to build subjects for
     * greetings that arrive without a message type.
     */
    protected static String DEFAULT_GREETING_LABEL;
    protected Context mContext;
    protected Connectivity mConnEngine;
    
    /**
     * Volatile, so a replacement made by getInstance on one thread is seen by getInstance calls on
     * other threads.
     */
    private static volatile MessagingController inst = null;
    
    /**
     * Only getInstance creates instances, always as one of the two subclasses. The default
     * greeting label has to be loaded before any greeting sync formats it, and the connectivity
     * engine must exist before the first isReadyToSync check.
     */
    protected MessagingController(Context cxt) {
        mContext = cxt;
        DEFAULT_GREETING_LABEL = mContext.getString(R.string.default_greeting_label);
        mConnEngine = Connectivity.getDefaultInternetConnectivity(mContext);
    }
    
	/**
	 * Gets or creates the singleton instance of MessagingController. Application is used to
	 * provide a Context to classes that need it.
	 */
	public static MessagingController getInstance(Context context) {
		// The subclass depends on the current flow type. If the cached instance is of the other
		// subclass, a new instance replaces it, and the retry counter and sync result held by the
		// old one are lost.
		if (VMASFallbackFlowController.getInstance(context).isFallbackFlowType()) {
			if (inst == null || !(inst instanceof VMASFallbackMessagingController)) {
				inst = new VMASFallbackMessagingController(context);
				VVMLog.d("VVM","SITKO using new NMS controller in Fallback mode");
			}
		}
		else {
			if (inst == null || !(inst instanceof NMSController)) {
				inst = new NMSController(context);
				VVMLog.d("VVM","SITKO using new NMS controller");
			}
		}

		return inst;
	}

	/**
	 * True only when the brand enables the feature and the preferences report MVVM as ready;
	 * either one false gives false.
	 */
	public static boolean isNMSEnabled(Context context) {
		boolean isNMSEnabled = BrandFeatures.getInstance().isNMSEnabled()
				&& Preferences.getPreferences(context).isMVVMReady();

		return isNMSEnabled;
	}
    
    /**
     * Start background synchronization of the specified folder.
     * @param account
     * @param folder
     */
    public void synchronizeMailbox(final Account account, String folder) {
		// With the network ready, the sync runs on the caller's thread. Otherwise the
		// data-restriction event is logged, a sync command for this folder is queued for the next
		// pending-command round, and listeners get a failure with a null exception.
		if (mConnEngine.isReadyToSync()) {
			VVMLog.d("VVM", "The Network is ready for sync... Starting right away.");
			synchronizeMailboxSynchronous(account, folder);
		}
		else {
			VVMLog.d("VVM",
					"Network is not ready for sync. Scheduling a connectivity update to wait for completion.");
			checkNetworkBackgroundRestricted();
			queuePendingSynchronizeMailboxCommand(account, folder);
			notifySynchronizeMailboxFailed(account, folder, null);
		}
    }
    
    /**
     * UI helper interface that synchronizes mailbox in synchronous mode
     * @param account account
     * @param folder folder name
     * @return true
     */
    protected boolean synchronizeMailboxSynchronous(final Account account, String folder) {

        // Listeners hear about the start before the storage check, so they also get a start event
        // for syncs that the storage check then rejects.
        Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
        synchronized (listeners) {
        	for (MessagingListener listener : listeners) {
        		listener.synchronizeMailboxStarted(account, folder);
        	}
        }
        
        try {
        	
        	// The stored storage flag is checked first. If it says storage is not OK,
        	// Utility.isStorageOK measures again; when space has come back, the
        	// VVM_ACTION_DEVICE_STORAGE_OK broadcast tells others before the sync runs.
        	if (Preferences.getPreferences(mContext).isStorageOk()) {
        		VVMLog.d("VVM", "Storage OK, allow synchronization");
    			executeSynchronizeMailbox(account, folder);
        	} else {
        		// check storage again (if ok, allow synchronization)
        		if (Utility.isStorageOK(mContext) ) {
        			VVMLog.d("VVM", "Storage OK according to VVM, allow synchronization");
        			mContext.sendBroadcast(new Intent("VVM_ACTION_DEVICE_STORAGE_OK"));
        			executeSynchronizeMailbox(account, folder);
        		} else {
        			// storage not ok
        			mSynchronizeResult = false;
            		// With storage still full, a synthetic exception carrying the storage-full
            		// title is recorded so handleSynchronizeFailure acts on it. Unlike the
            		// exception path below, no retry alarm is set.
            		String message = mContext.getResources().getString(R.string.notification_storage_full_title);
            		mSynchronizeException = new Exception(message);
            		handleSynchronizeFailure(account, folder);
        		} 
        	}
        } catch (Exception e) {
        	// Any exception from the sync, checked or not, ends up here. The failure is recorded
        	// and reported, and then a retry is scheduled. Once retries are used up,
        	// retrySynchronizeMailbox calls handleSynchronizeFailure a second time for the same
        	// failure.
        	logUnsuccessfulSyncByServerError(e);
        	VVMLog.e("VVM", "Execute synchronize mailbox failed: "+ e.getMessage());
        	mSynchronizeResult = false;
        	mSynchronizeException = e;
        	handleSynchronizeFailure(account, folder);
        	retrySynchronizeMailbox(account, folder);
	        // The activation error name is stored only when MVVM is ready, together with the
	        // server type from HexErrorCodeGenerator.
	        if (Preferences.getPreferences(mContext).isMVVMReady()) {
	        	Preferences.getPreferences(mContext).setLatestActivationErrorName(VVM.ErrorMessages.INITIAL_INBOX_SYNC_ERROR, HexErrorCodeGenerator.getServerTypeForErrorGroup(mContext));
	        }
        }

        // mSynchronizeResult is true only when executeSynchronizeMailbox reached
        // resetSynchronizeRetryCounter, that is, when the results were not partial. Only then is
        // success logged and, for INBOX, a user status check requested.
        if (mSynchronizeResult) {
        	logSuccessfulSync();
        	if (folder.equalsIgnoreCase("INBOX")) {
        		VVMLog.v("VVM", "synchronizeMailboxSynchronous: sync ok, request user status");
        		MailService.actionRequestUserStatusCheck(mContext);
        	}
        }
        // The return value is true on every path, so a caller cannot learn of a failure from it.
        // Failures arrive through the listeners and the retry fields instead.
        return true;
    }
    
	/** Report successful sync event */
    protected void logSuccessfulSync() {
    	// Besides the analytics event, the current wall-clock time is stored as the last
    	// successful inbox sync.
    	ExternalLogger.logEvent("IMAP sync successful");
    	VVMLog.d("VVM_Analytics", "ExternalLogger: IMAP sync successful");
    	Preferences.getPreferences(mContext).setInboxSuccessfulSyncTime(System.currentTimeMillis());
    }
    
	/** Report unsuccessful sync event because of server error */
    protected void logUnsuccessfulSyncByServerError(Exception e) {
		// The exception's toString becomes the single "exception" parameter of the analytics
		// event.
		Map<String, String> paramsMap = new HashMap<String, String>();
    	paramsMap.put("exception", e.toString());
    	ExternalLogger.logEvent("IMAP sync unsuccessful", paramsMap);
    	VVMLog.d("VVM_Analytics", "ExternalLogger: IMAP sync unsuccessful, exception: "+ e.toString());
    }

    /**
     * Schedules a one-shot broadcast to MailServiceReceiver with the SYNC_INBOX action after the
     * given delay. It uses the elapsed-realtime clock, so wall-clock changes do not shift it, and
     * the wakeup variant wakes the device. The action is fixed, so the alarm asks for an inbox
     * sync whatever folder is passed.
     */
    protected void setRetryAlarm(String folder, long delay) {
    	VVMLog.v("VVM", "setRetryAlarm, delay "+ delay);
    	Intent i = getIntent();
    	i.setClass(mContext, MailServiceReceiver.class);
    	i.setAction("com.valsaro.vvm.intent.action.SYNC_INBOX");
    	// Request code 0 and the same component and action as in cancelRetryAlarm make the two
    	// PendingIntents equal, which is what lets the cancel find this alarm.
    	PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i,  PendingIntent.FLAG_ONE_SHOT);
    	AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    	am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
    			SystemClock.elapsedRealtime() + delay,
    			pi);
    }

    /**
     * Rebuilds an intent equal to the one in setRetryAlarm, so AlarmManager.cancel removes a
     * pending retry alarm if one is scheduled.
     */
    protected void cancelRetryAlarm(String folder) {
    	VVMLog.v("VVM", "cancelRetryAlarm");
    	Intent i = getIntent();
    	i.setClass(mContext, MailServiceReceiver.class);
    	i.setAction("com.valsaro.vvm.intent.action.SYNC_INBOX");
    	PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i,  PendingIntent.FLAG_ONE_SHOT);
    	AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    	am.cancel(pi);
    }

    /**
     * The retry flag in preferences is set on every call, even when no alarm follows.
     */
    protected void retrySynchronizeMailbox(Account account, String folder) {
    	
    	Preferences.getPreferences(mContext).setIsSynchronizationRetry(true);
    	
    	// An alarm is set only while retries remain and the folder is not Greetings. Trace: try 0
    	// sets a 60000 ms alarm and becomes 1, try 1 sets 300000 ms and becomes 2, and at try 2
    	// the failure handler runs. Greetings never gets an alarm; handleSynchronizeFailure queues
    	// a pending sync command for it instead.
    	if ((mSynchronizeTry < retryPeriods.length) && (!folder.equalsIgnoreCase("Greetings"))) {
    		VVMLog.v("VVM", "retrySynchronizeMailbox: requesting user status");
    		MailService.actionRequestUserStatusCheck(mContext);
        	VVMLog.v("VVM", "retrySynchronizeMailbox: setting retry alarm");
    		setRetryAlarm(folder, retryPeriods[mSynchronizeTry++]);
    	}
    	else {
    		VVMLog.v("VVM", "retrySynchronizeMailbox: calling failure handler");
	    	handleSynchronizeFailure(account, folder);
    	}
    }
    
  /**
   * NetworkUtils.handleNetworkBackgroundRestricted returns true when background data is
   * restricted; only then are the restriction log lines and analytics event written.
   */
  private void checkNetworkBackgroundRestricted() {
    if (NetworkUtils.handleNetworkBackgroundRestricted(mContext)) {
      VVMLog.d("VVM", "Synchronization Failure- Data Saver option on");
      VVMLog.d("VVM_Analytics", "ExternalLoggerAgent: logEvent Sync failed due to background data restrictions");
      ExternalLogger.logEvent("Sync failed due to background data restrictions");
    }
  }
    
    /**
     * The inbox sync status broadcast always reports false. Updating the folder's last sync
     * status, notifying listeners and re-queuing all need both a false result and a recorded
     * exception, so a call with no exception stops after the broadcast.
     */
    protected void handleSynchronizeFailure(Account account, String folder) {
		checkNetworkBackgroundRestricted();
    	MailService.broadcastSyncInboxStatus(mContext, false);
    	if ((mSynchronizeResult == false) && (mSynchronizeException != null)) {
    		VVMLog.v("VVM", "synchronizeMailbox failed with exception message: "+ mSynchronizeException.getMessage());
    		try {
    			LocalStore localStore = (LocalStore)Store.getInstance(account.getLocalStoreUri(), mContext, null);
    			Folder localFolder = localStore.getFolder(folder);
    			if (localFolder != null) {
    				try {
    					// The local folder must be open before setLastSyncStatus. A failure while
    					// opening or writing is only logged, so listeners are still notified.
    					localFolder.open(OpenMode.READ_WRITE, null);
    					((LocalFolder)localFolder).setLastSyncStatus(false);
    				} catch (MessagingException e) {
    					VVMLog.e("VVM", "set last sync status fail", e);
    				}
    			}
    			notifySynchronizeMailboxFailed(account, folder, mSynchronizeException);
    			// Greetings has no retry alarm (see retrySynchronizeMailbox), so a failed greeting
    			// sync is put back in the pending-command queue and retried on the next processing
    			// round.
    			if (folder.equalsIgnoreCase("Greetings")) {
    				queuePendingSynchronizeMailboxCommand(account, folder);
    			}
    		} catch (MessagingException e) {
    			VVMLog.e("VVM", "synchronizeMailbox failed without exception!", e);
    		}
    	}
    }
    
    /**
     * Runs one sync: broadcasts SYNC_INBOX, builds the local store and a remote store that shares
     * the local store's persistent callbacks, picks a sync algorithm and turns its SyncResults
     * into listener events and retry state. Exceptions go back to synchronizeMailboxSynchronous.
     */
    protected void executeSynchronizeMailbox(final Account account, String folder) throws MessagingException {

        VVMLog.d("VVM", "synchronizeMailbox synchronizeTry="+ mSynchronizeTry );

        mContext.sendBroadcast(new Intent("com.valsaro.vvm.intent.action.SYNC_INBOX"));
        
        LocalStore localStore = (LocalStore) Store.getInstance(
                account.getLocalStoreUri(),
                mContext,
                null);
        Store remoteStore = Store.getInstance(
        		getRemoteStoreUri(account),
                mContext, 
                localStore.getPersistentCallbacks());
        StoreSynchronizer storeSynchronizer = remoteStore.getMessageSynchronizer();
        
        Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
        
        SyncResults results = null;
                
        // A store without its own synchronizer uses synchronizeMailboxGeneric. Otherwise the
        // store's synchronizer does all the work and receives the listener set.
        if (null == storeSynchronizer) { 	// default implementation is used
        	results = synchronizeMailboxGeneric(account, folder);
        }
        else									// given store uses its own optimized synchronization algorithm
        {
        	results = storeSynchronizer.SynchronizeMessagesSynchronous(account, folder, listeners, mContext);
        }
        
        // record sync status on local store
        LocalFolder localFolder = (LocalFolder)localStore.getFolder(folder);
        localFolder.open(OpenMode.READ_WRITE, null);
        localFolder.setLastSyncStatus(true);
        
        synchronized (listeners) {
			for (MessagingListener listener : listeners) {
				// Listeners receive the counts, used space and new-message indicator straight from
				// the SyncResults.
				listener.synchronizeMailboxFinished(account, folder, results.mTotalMessages, results.mUnreadMessages, results.mNewMessages, results.mUsedSpace, results.mHasNewMessage);
			}
		}

        // A partial result leaves mSynchronizeResult false, so the caller skips success logging.
        // INBOX then schedules a retry, while other folders cancel any pending alarm.
        // mSynchronizeException is not changed here, so the retry path sees whatever the previous
        // failure left there.
        if (results.mIsPartial) {
        	mSynchronizeResult = false;
	        if (folder.equalsIgnoreCase("INBOX")) {
	        	retrySynchronizeMailbox(account, folder);
	        } else {
	        	cancelRetryAlarm(folder);
	        }
        } else {
        	resetSynchronizeRetryCounter();
        }
    }

	/**
	 * Marks the sync as successful and restarts the retry sequence from the first entry of
	 * retryPeriods.
	 */
	protected void resetSynchronizeRetryCounter() {
    	Preferences.getPreferences(mContext).setIsSynchronizationRetry(false);
    	mSynchronizeResult = true;
    	mSynchronizeTry = 0;
	}
	
    protected String getRemoteStoreUri(@NonNull Account account) throws MessagingException {
		String vmasImapAddr;
		String remoteStoreAddr;
    	
		String storeUri = account.getStoreUri();
		// A null or empty store URI is treated as an error, so no callers get a store built from
		// an empty URI.
		if (TextUtils.isEmpty(storeUri)) {
			throw new MessagingException("Store URI not defined!");
		}
		vmasImapAddr = MockData.getInstance().getEnvironmentConfig().getVmasImapAddr();
		if (vmasImapAddr !=null) {
			if (VMASFallbackFlowController.getInstance(mContext).isFallbackFlowType()) {
				VVMLog.d("VVM_MOCK", "remote store address in ManageTestConfig file: " + vmasImapAddr );
				remoteStoreAddr = storeUri.substring(0, storeUri.lastIndexOf("@") + 1) + vmasImapAddr;
				VVMLog.d("VVM_MOCK", "remote store address mocked, using value: " + remoteStoreAddr );
				return remoteStoreAddr;
			}
			else {
				VVMLog.d("VVM_MOCK", "vmasImapAddr defined in ManageTestConfig file: " + vmasImapAddr
						+ " but fallback flow not active.");
			}
		}
		VVMLog.d("VVM_MOCK", "remote store address not mocked, using value: " + storeUri);

		return storeUri;
    }
	
    /**
     * Imports already exported messages into a local folder without contacting the server. For
     * Greetings the work ends after the append, with no listener events and no change to retry
     * state.
     */
    public void syncMessage(Account account, ExportMessage[] messages, String folderName) throws MessagingException {
        LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(),mContext, null);
        LocalFolder localFolder = (LocalFolder)localStore.getFolder(folderName);
        localFolder.open(OpenMode.READ_WRITE, null);
        localFolder.appendExportedMessages(messages);
    	if (folderName != null && folderName.equalsIgnoreCase("Greetings")) {
        	return;
        }
    	// Listeners get a finished event built from the import size; the used-space argument is
    	// passed as 0 rather than taken from the results.
    	SyncResults results = new SyncResults(messages.length, -1, 0, messages.length, false, false);
        Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
        synchronized (listeners) {
			for (MessagingListener listener : listeners) {
				VVMLog.d("VVM_IMPORT", "syncMessage imported messages: " + messages.length);
				listener.synchronizeMailboxFinished(account, folderName, results.mTotalMessages, results.mUnreadMessages, results.mNewMessages, 0, results.mHasNewMessage);
			}
		}
        // A successful import counts as a successful sync, so any retry sequence in progress
        // restarts from the start.
        resetSynchronizeRetryCounter();
    	VoiceMailContentProvider voicemailContentProvider = getVoicemailContentProvider();
    	// The provider is constructed here rather than obtained from the system, so attachInfo
    	// gives it the context it needs before getNotificationUri. Each returned URI is then
    	// notified so observers reload the imported rows.
    	voicemailContentProvider.attachInfo(mContext, null);
    	Uri[] notificationUris = voicemailContentProvider.getNotificationUri(folderName);
    	if (notificationUris != null) {
    		for (Uri uri : notificationUris) {
    			mContext.getContentResolver().notifyChange(uri, null);
    		}
    	}
    }

    /**
     * Clears the named local folder only; nothing on the server changes.
     */
    public void deleteAll(Account account, String mBoxName) throws MessagingException {
    	LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(),mContext, null);
        LocalFolder localFolder = (LocalFolder)localStore.getFolder(mBoxName);
        localFolder.open(OpenMode.READ_WRITE, null);
        localFolder.deleteAll();
    }
    
    /**
     * Generic implementation of synchronization algorithm
     * Not every protocol requires such complicated synch scheme, so please override this method from sub-classes
     * if you're implementing specialized protocol like EAS or MAPI
     * @param account account to sync
     * @param folder folder to sync
     * @throws MessagingException 
     */
    protected SyncResults synchronizeMailboxGeneric(final Account account, String folder)
    											throws MessagingException {
        // Generic sync in order: index the local messages by message id and count the unread
        // baseline; fetch the newest visible-limit remote messages with flags and envelope,
        // storing new or changed ones partially; copy greeting-on flags; mark unmatched local
        // messages destroyed; fetch structure and attachments for stored messages; recount unread
        // and derive the new-message count. Both folders are closed in the finally blocks whatever
        // happens.
        LocalFolder localFolder = null;
        Folder remoteFolder = null;
        try {
            LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
            localFolder = (LocalFolder) localStore.getFolder(folder);
            
            int localUnreadCount = 0;
            LocalMessage[] localMessages = null;
			HashMap<String, Message> localUidMap = null;
            
            // Open local folder
            {
            	localFolder.open(OpenMode.READ_WRITE, null);
				// A null listener loads every local message of the folder in one call.
				localMessages = localFolder.getMessages(null);
				localUidMap = createLocalMessageIdMap();

				for (Message localMessage : localMessages) {
					VVMLog.d("VVM", "Checking message " + ((MimeMessage)localMessage).getMessageId());
					// Exclude PVM and the Welcome Voicemail.
					if (VoicemailsUtility.isVvmInfoMessage(((MimeMessage)localMessage).getMessageId())) {
						// Info messages are left out of the id map and the unread baseline, so a
						// remote message with the same id would be downloaded again.
						continue;
					}

					localUidMap.put(((MimeMessage)localMessage).getMessageId(), localMessage);
					// The baseline counts messages that are unseen, not deleted, not imported and
					// fully downloaded, the same conditions as the audio/amr count after download.
					// The difference between the two later gives the new-message count.
					if (!localMessage.isSet(Flag.SEEN) && !localMessage.isSet(Flag.DELETED)
							&& !localMessage.isSet(Flag.IMPORTED)
							&& localMessage.isSet(Flag.X_DOWNLOADED_FULL)) {
						localUnreadCount++;
					}
				}
            }
            
            int newMessages = 0;
            
            try {
    	        Store remoteStore = Store.getInstance(
    	        		getRemoteStoreUri(account), mContext, localStore.getPersistentCallbacks());
    	        remoteFolder = remoteStore.getFolder(folder);

    	        // Open remote folder
    	        remoteFolder.open(OpenMode.READ_WRITE, localFolder.getPersistentCallbacks() );
        		// Get all messages at once
        		int remoteMsgCount = remoteFolder.getMessageCount();
        		// A visible limit of zero or less means none has been stored. The store type's
        		// default is used and saved on the folder, so later syncs read it back.
        		int visLimit = localFolder.getVisibleLimit();
            	if (visLimit <= 0) {
            		visLimit = StoreInfo.getStoreInfo(getRemoteStoreUri(account), mContext).mVisibleLimitDefault;
            		localFolder.setVisibleLimit(visLimit);
            	}
            	
            	Message [] remoteMessages = new Message[0];
            	ArrayList<Message> unsyncedMessages = createUnsyncedMessagesList();
            	HashMap<String, Message> remoteUidMap = createRemoteMessageIdMap();
            	if (remoteMsgCount > 0) {
            		// Message numbers run from 1 to remoteMsgCount, and the range keeps the newest
            		// visLimit messages. Example: 120 messages with limit 50 gives start 71 and
            		// fetches 71 to 120; 30 messages gives start 1 and fetches all of them. An
            		// empty folder leaves remoteMessages empty.
            		int start = Math.max(0, remoteMsgCount - visLimit) + 1;
            		remoteMessages = remoteFolder.getMessages(start, remoteMsgCount, null);
            	}

				final HashMap<String, Message> localMessageIdMap = localUidMap;
				final ArrayList<Message> newMessageList = createMessageList();

				final HashMap<String, Message> remoteMessageIdMap = remoteUidMap;
				
				int totalMessagesToSynch = remoteMessages.length;  
				if (totalMessagesToSynch > 0) {
					final FetchProfile header = new FetchProfile();
					/*
					 * Pre-download the header fields
					 */
					header.add(FetchProfile.Item.FLAGS);
					header.add(FetchProfile.Item.ENVELOPE);
					
					final LocalFolder localFolderHandle = localFolder;
					// The listener is called once per fetched message. Its decisions fill
					// remoteMessageIdMap, unsyncedMessages and newMessageList, which the rest of
					// the method relies on.
					remoteFolder.fetch(remoteMessages, header, new MessageRetrievalListener() {
							public void messageFinished(Message message, int number, int ofTotal) {
								try {
									String messageId = ((MimeMessage)message).getMessageId();
									// A message without a message id is ignored completely: it is
									// not put into the remote map and not downloaded.
									if(messageId == null){
										VVMLog.d("VVM", "Message id is null for message uid = " + message.getUid());
										return;
									}
									// Every remote message with an id is recorded here, so the
									// deletion pass below can tell which local messages still
									// exist in the fetched window.
									remoteMessageIdMap.put(messageId, message);
									Message oldMessage = localMessageIdMap.get(messageId);
									// Message IDs are assigned by the client, so they might
									// repeat. We check if the UIDs match, and only in that
									// case, we won't download the message.
									if (oldMessage == null || 
										!oldMessage.isSet(Flag.X_DOWNLOADED_FULL) ||
										!oldMessage.getUid().equals(message.getUid())) {
										// Store the partially downloaded message; the rest of
										// it is fetched afterwards
										unsyncedMessages.add(message);
										// The message is appended with only the header data
										// fetched so far and flagged as partially downloaded. It
										// is looked up again by message id because the local copy
										// is a different object from the remote message.
										localFolderHandle.appendMessages(new Message[] { message });
										localFolderHandle.getMessageWithMessageId(messageId)
										                 .setFlag(Flag.X_DOWNLOADED_PARTIAL, true);
										// Unseen downloads are collected in newMessageList, which
										// is only logged further down; the new count itself comes
										// from the unread recount.
										if(!message.isSet(Flag.SEEN)){
											newMessageList.add(message);
										}
									}
								} catch (Exception e) {
									// Exceptions are caught per message, so one failing message
									// does not stop the rest of the fetch.
									VVMLog.e("VVM", "Error while storing downloaded message.", e);
								}
							}

							public void messageStarted(String uid, int number, int ofTotal) {
								// No action to take in this implementation
							}
						});
				} 
            	   
        	        
        	        // Iterate the remote folder and get the flags of the messages
        			VVMLog.d("VVM", "Fetch flags for message in local store we did not download");
        			// A second FLAGS fetch covers every remote message in the window, including
        			// the ones not downloaded, so their current flags are available to the loop
        			// below.
        			final FetchProfile flags = new FetchProfile();
        			flags.add(FetchProfile.Item.FLAGS);
        			remoteFolder.fetch(remoteMessages, flags, null);

        			// Update the greeting flags on local messages
				int remoteMessageCount = remoteMessages.length;
				// Only greetings copy a flag from the server: CNS_GREETING_ON on the local copy is
				// set to its remote value. Remote messages without a message id or without a local
				// copy are skipped.
				for (int i = 0; i < remoteMessageCount; i++) {
					Message remoteMessage = remoteMessages[i];

					String remoteMessageKey1 = ((MimeMessage) remoteMessage)
							.getMessageId();

					Message localMessageKey1 = null;

					if (remoteMessageKey1 != null) {
						localMessageKey1 = localFolder
								.getMessageWithMessageId(remoteMessageKey1);
					}
					if (localMessageKey1 == null) {
						continue;
					}

					if (folder.equalsIgnoreCase("Greetings")) {
						localMessageKey1.setFlag(Flag.CNS_GREETING_ON, remoteMessage.isSet(Flag.CNS_GREETING_ON));
					}

				}

				VVMLog.d("VVM", "unread message count (without Imported messages) localUnreadCount = " + localUnreadCount
						+ " newMessages.size() = " + newMessageList.size());
				// Examine all local messages in greeting/voicemail folders for marked
				// delete by app.
				for (Message localMessage1 : localMessages) {

					String localKey2 = ((MimeMessage) localMessage1).getMessageId();

					// INBOX keeps unmatched local messages unless the app already flagged them
					// DELETED; only those are destroyed.
					if (folder.equalsIgnoreCase("INBOX")) { // VM folder

						// No remote match so far found
						if (remoteMessageIdMap.get(localKey2) == null) {
							// now check if local messages with no remote match are
							// marked as deleted by app
							if (localMessage1.isSet(Flag.DELETED)) {
								localMessage1.setFlag(Flag.X_DESTROYED, true);
							}
						}

					} else if (folder.equalsIgnoreCase("Greetings")) { // Greetings folder

						// check if this greeting message was found on remote side
						if (remoteMessageIdMap.get(localKey2) == null) {
							// no remote match - greeting was removed, mark local for
							// deletion
							localMessage1.setFlag(Flag.X_DESTROYED, true);
						}

					}

				}

				VVMLog.d("VVM", "Fetch the actual content of messages");
				 // Prefetch message headers (including MIME structure)
                  {
                  	// The flags profile is reused after clearing, so only STRUCTURE is requested,
                  	// and only for the messages the listener chose to download.
                  	flags.clear();
	           				final FetchProfile fp = flags;
					fp.add(FetchProfile.Item.STRUCTURE);

					Message[] messagesToFetch = unsyncedMessages.toArray(new Message[] {});

					remoteFolder.fetch(messagesToFetch, fp, null);
                  }
                  
                  // Store the updated message locally and mark it fully downloaded
                  boolean isPartial = false;
                  {
						// The greeting label counter is read once, raised for each unlabeled
						// greeting and written back after the loop, so numbering carries on across
						// syncs.
						int labelIndex = Preferences.getPreferences(mContext)
								.getGreetingLabelCounter();
						for (Message message : unsyncedMessages) {
							// Messages whose structure fetch returned no body are skipped; they
							// keep the partial flag and are not counted as new.
							if (message.getBody() != null) {
								//  Build the list of parts such
									// that images are ignored.
                                ArrayList<Part> viewables = new ArrayList<Part>();
                                ArrayList<Part> attachments = new ArrayList<Part>();
                                MimeUtility.collectParts(message, viewables, attachments);

									for (Part attachment : attachments) {
										// For each attachment (if it is not an inline image),
										// ensure that we fully download the attachment
										// to our local store.
										if (!isInlineImage(attachment) && attachment.getBody() == null) {
											if (((Part) attachment).getMimeType()
													.equalsIgnoreCase("text/plain")) {
												FetchProfile fp1 = new FetchProfile();
												fp1.add(FetchProfile.Item.MIME_HEADER);
												fp1.add((Part) attachment);
												remoteFolder.fetch(new Message[] { message }, fp1, null);
											}
											FetchProfile fp2 = new FetchProfile();
											fp2.add((Part) attachment);
											remoteFolder.fetch(new Message[] { message }, fp2, null);

										}
									}
								VVMLog.d("VVM", "Done fetching all attachments for message uid = " + message.getUid());				

									
								// save whole message locally
								Message localMessage = null;
								// The local copy is found by message id, the key under which the
								// listener appended it.
								if (((MimeMessage)message).getMessageId() != null) {
									localMessage = localFolder.getMessageWithMessageId(((MimeMessage)message).getMessageId());
								}
								
								// Only greetings without a message type are relabeled. Example:
								// with the stored counter at 2, the greeting gets
								// DEFAULT_GREETING_LABEL formatted with 3, and the counter is
								// saved as 3.
								if( localMessage != null && TextUtils.isEmpty(message.getMessageType())) {
		                        	if (folder.equalsIgnoreCase("Greetings")) {
		                        		String label = String.format(DEFAULT_GREETING_LABEL, ++labelIndex);
		                        		((LocalMessage)localMessage).setSubject(label);
		                        		localFolder.updateMessageSubject((LocalMessage)localMessage);
		                        	}
								}
								
								// Copies the downloaded parts into the local message so hasAudio
								// and hasImage below can see them.
								localFolder.updateAttachments(message, (LocalMessage) localMessage);

								// A message is fully downloaded only when it has audio or an
								// image. Without either, isPartial is set, which leads
								// executeSynchronizeMailbox to schedule an INBOX retry.
								if (((LocalMessage) localMessage).hasAudio() || ((LocalMessage) localMessage).hasImage()) {
									localMessage.setFlag(Flag.X_DOWNLOADED_FULL, true);
								} else {
									isPartial = true;
								}
								// Listeners get each stored message as soon as its parts are
								// saved, before the final counts are known.
								Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
								synchronized (listeners) {
									for (MessagingListener listener : listeners) {
										listener.synchronizeMailboxNewMessage(account, folder, localMessage);
									}
								}
            	
            		}

		}
							
		if (folder.equalsIgnoreCase("Greetings")) {
			Preferences.getPreferences(mContext).setGreetingLabelCounter(
					labelIndex);
		}
                  }
                  // Used space stays -1 (unknown) for folders other than INBOX; for INBOX,
                  // getUsedInboxSpace also returns -1 on error.
                  int usedInboxSpace = -1;
          
                  if (folder.equalsIgnoreCase("INBOX")) {
            	  usedInboxSpace = getUsedInboxSpace(account);
		}

		// Get unread message count
		int unreadCount = localFolder
				.getMessageCount(new Flag[] { Flag.X_DOWNLOADED_FULL }, new Flag[] {
						Flag.DELETED, Flag.SEEN, Flag.IMPORTED }, "audio/amr");

		unreadCount += localFolder.getMessageCount(new Flag[] { Flag.X_DOWNLOADED_FULL },
				new Flag[] { Flag.DELETED, Flag.SEEN }, "image/tiff");
		unreadCount += localFolder.getMessageCount(new Flag[] { Flag.X_DOWNLOADED_FULL },
				new Flag[] { Flag.DELETED, Flag.SEEN }, "image/pdf");
		unreadCount += localFolder.getMessageCount(new Flag[] { Flag.X_DOWNLOADED_FULL },
				new Flag[] { Flag.DELETED, Flag.SEEN }, "application/pdf");

		// The recomputed unread count is stored on the local folder, overwriting any earlier
		// value.
		localFolder.setUnreadMessageCount(unreadCount);
		VVMLog.d("VVM", "=Report successful sync=");
		VVMLog.d("VVM", "message_count=" + localFolder.getMessageCount()
				+ "\nfolder unread_count=" + localFolder.getUnreadMessageCount()
				+ "\nlocal_unread_count=" + localUnreadCount
				+ "\nexisting_new_count=" + localFolder.getNewMessageCount());
		VVMLog.d("VVM", "=====report end=====");
		// Can be negative when messages were read or removed elsewhere. Example: baseline 3 and
		// recount 5 gives 2; baseline 4 and recount 2 gives -2.
		newMessages = unreadCount - localUnreadCount;
		VVMLog.d("VVM", "recentNewMessageCount = " + newMessages);
		if (VVMSession.isSessionEnded()) {
			VVMLog.d("VVM", "app in background: updating new_message_count");
			// Negative values are clamped to 0 before being added to the folder's new-message
			// count, which only grows while the session has ended.
			int newNewMessagesCount = (newMessages >= 0 ? newMessages : 0);
			localFolder.setNewMessageCount(localFolder.getNewMessageCount()
					+ newNewMessagesCount);
		} else {
			// in foreground, we're displaying new message counter, do not update it
			VVMLog.d("VVM", "app in foreground: skipping new_message_count update");

                      }
		VVMLog.d("VVM", "UnreadMessageCount = " + unreadCount
				+ " & NewMessageCount = " + localFolder.getNewMessageCount());
		
		// Only a positive new count leads to the fax analytics event.
		if (newMessages > 0) {
			sendFaxFlurryEvent(getNumberOfNewFaxMessages(newMessages));
		}
		
		// The indicator of new messages is derived from newMessages > 0, so a negative difference
		// reports no new messages.
		return new SyncResults(localFolder.getMessageCount(), unreadCount,
				newMessages, usedInboxSpace, newMessages > 0, isPartial);
            } finally {
				// The remote folder is closed even when the sync throws; the outer finally then
				// closes the local folder.
				if (remoteFolder != null) {
		        	remoteFolder.close(false);
				}
			}
                  
        } finally {
			if(localFolder != null) {
        	localFolder.close(false);
			}
        }
	}
    
    /**
     * Appends the command to the account's local store queue. Any failure is rethrown as
     * ApplicationRuntimeException, so callers that queue on the offline path get an unchecked
     * exception rather than a silent loss.
     */
    protected void queuePendingCommand(Account account, PendingCommand command) {
        try {
            LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
            localStore.addPendingCommand(command);
        }
        catch (Exception e) {
            throw new ApplicationRuntimeException("Unable to enqueue pending command", e);
        }
    }

    /**
     * A MessagingException stops the loop. Commands already handled have been removed; the failing
     * one and the rest stay queued for the next call.
     */
    public void processPendingCommands(Account account) {
        try {
            processPendingCommandsSynchronous(account);
        }
        catch (MessagingException me) {
        	VVMLog.v("VVM", "processPendingCommands", me);
            /**
             * Ignore any exceptions from the commands. Commands will be processed
             * on the next round.
             */
        }
    }
    
    /**
     * With the network ready, listeners get both the delete and the rename callbacks, with fixed
     * codes (3 on success, 2 on failure). Offline, the delete is queued and failure is reported at
     * once.
     */
    public void deleteGreeting(Account account, String localUid, String login) {
		if (mConnEngine.isReadyToSync()) {
			VVMLog.d("VVM", "The Network is ready for sync... Starting right away.");
			Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
			try {
				deleteGreetingSynchronous(account, localUid, login);
				synchronized (listeners) {
					for (MessagingListener listener : listeners) {
						listener.deleteGreetingCompleted(account);
						listener.renameGreetingCompleted(account, 3);
					}
				}
			} catch (MessagingException e) {
				VVMLog.d("VVM", "Synchronization failed!", e);
				synchronized (listeners) {
					for (MessagingListener listener : listeners) {
						listener.deleteGreetingFailed(account);
						listener.renameGreetingFailed(account, 2);
					}
				}
			}
		}
		else {
			VVMLog.d("VVM",
					"Network is not ready for sync. Scheduling a connectivity update & register a listener to wait for completion.");
			queuePendingDeleteGreetingCommand(account, localUid, login);
			notifyDeleteGreetingFailed(account);
		}
    }
    
    /**
     * Builds a TRASH command without queuing it: the folder is Greetings, the message id slot is
     * null and login fills the id slot. processPendingTrash parses that slot as a long; a value
     * that does not parse leaves the id at -1, so the local copy is found by uid. A false result
     * becomes a MessagingException.
     */
    protected void deleteGreetingSynchronous(Account account, String localUid, String login) throws MessagingException {
        PendingCommand command = createPendingCommand();
        command.command = PENDING_COMMAND_TRASH;
        command.arguments = new String[] {"Greetings", localUid, null, login};
        if (!processPendingTrash(command, account)) {
            throw new MessagingException(0);
        }
    }

    /**
     * Processes all of the queued pending commands.
     */
    protected void processPendingCommandsSynchronous(Account account) throws MessagingException {

        // Commands run in the order the store returns them, and each one is removed only after its
        // handler returns. Handlers that check connectivity themselves may queue a fresh command
        // when offline, while the one being processed is still removed.
        LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
        
        List<PendingCommand> commands = localStore.getPendingCommands();
        
        String[] arguments = new String[0];
        
        for (PendingCommand command : commands) {
            {
            	if (PENDING_COMMAND_APPEND.equals(command.command)) {
            		processPendingAppend(command, account);
            	} else if (PENDING_COMMAND_TRASH.equals(command.command)) {
            		processPendingTrash(command, account);
            	} else if (PENDING_COMMAND_SYNC_MAILBOX.equals(command.command)) {
            		arguments = command.arguments;
            		String folder = arguments[0];
            		
            		// continue skips the removal, keeping a failed Greetings sync queued; it
            		// depends on synchronizeMailboxSynchronous returning false.
            		if (!synchronizeMailboxSynchronous(account, folder) && folder.equalsIgnoreCase("Greetings")) {
            			continue; // do not delete command
            		}
            	} else if (PENDING_COMMAND_CLOSE_NUT.equals(command.command)) {
            		closeNUT(account);
            	} else if (PENDING_COMMAND_UPLOAD_GREETING.equals(command.command)) {
            		// The argument layout comes from queuePendingUploadGreetingCommand: file,
            		// setActive, an unused flag, name and local uid. An array shorter than five
            		// gives a null old greeting.
            		String oldGreeting = command.arguments.length >= 5 ? command.arguments[4] : null;
            		uploadGreeting(account, command.arguments[0], Boolean.parseBoolean(command.arguments[1]), command.arguments[3], oldGreeting);
            	} else if(PENDING_COMMAND_TOGGLE_ACTIVE_GREETING.equals(command.command)) {
            		turnOnOffGreeting(account, command.arguments[0], Boolean.parseBoolean(command.arguments[1]));
            	} else if(PENDING_COMMAND_TOGGLE_UNREAD.equals(command.command)) {
            		handleToggleUnreadPendingCommand(account, command);
            	} else if(PENDING_COMMAND_DELETE_GREETING.equals(command.command)) {
            		deleteGreeting(account, command.arguments[0], command.arguments[1]);
            	} else if(PENDING_COMMAND_DELETE_MESSAGE.equals(command.command)) {
            		deleteMessage(account, command.arguments[0], command.arguments[1], command.arguments[2], command.arguments[3]);
            	} else if(PENDING_COMMAND_SET_PIN.equals(command.command)) {
            		// Replays a PIN change with a null listener; results still reach the shared
            		// listener set.
            		changeTUIPassword(account, command.arguments[0], command.arguments[1], null);
            	}
            	
            	localStore.removePendingCommand(command);
            }
        }
    }

	/**
	 * Arguments are folder, local uid, seen and a timestamp, and the timestamp is not read. A
	 * command with fewer than three arguments does nothing but is still removed by the caller.
	 */
	protected void handleToggleUnreadPendingCommand(Account account, PendingCommand command) {
		if(command.arguments.length >= 3) {
			markMessageWhenActivated(account, command.arguments[0], command.arguments[1], Boolean.parseBoolean(command.arguments[2]));
		}
	}
    
    /**
     * Uploads one local message named by arguments [folder, uid, activate]. The activate flag is
     * read only for Greetings. The method returns quietly when the local message is gone, the
     * remote folder does not exist or it did not open read-write.
     */
    protected void processPendingAppend(PendingCommand command, Account account) throws MessagingException {
        Folder remoteFolder = null;
        LocalFolder localFolder = null;
    	String folder = command.arguments[0];
        String uid = command.arguments[1];
        boolean activateGreeting = false;
        if(folder.equalsIgnoreCase("Greetings")) {
        	activateGreeting = Boolean.parseBoolean(command.arguments[2]);
        }
        LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
        localFolder = (LocalFolder) localStore.getFolder(folder);
        LocalMessage localMessage = (LocalMessage) localFolder.getMessage(uid);
        if (localMessage == null) {
            return;
        }
        Store remoteStore = Store.getInstance(
        		getRemoteStoreUri(account), mContext, localStore .getPersistentCallbacks());
        
        remoteFolder = remoteStore.getFolder(folder);
        if(!remoteFolder.exists()) {
        	return;
        }
        remoteFolder.open(OpenMode.READ_WRITE, localFolder.getPersistentCallbacks());
        if (remoteFolder.getMode() != OpenMode.READ_WRITE) {
            return;
        }
        Message remoteMessage = null;
        // A uid starting with "Local" or containing '-' is taken as never uploaded, so no remote
        // lookup is made and the message is appended as new.
        if (!localMessage.getUid().startsWith("Local") && !localMessage.getUid().contains("-")) {
            remoteMessage = remoteFolder.getMessage(localMessage.getUid());
        }
        Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
        if (remoteMessage == null) {

            // Message does *NOT* exist. Upload the message entirely to the server.

            FetchProfile fp = new FetchProfile();
            // The body has to be loaded into the local message before appendMessages can send it.
            fp.add(FetchProfile.Item.BODY);
            localFolder.fetch(new Message[] {
            	localMessage
            }, fp, null);
            if(folder.equalsIgnoreCase("Greetings")) {
            	localMessage.setHeader("X-CNS-Greeting-Type", "normal-greeting");
            }
            // Upload it
            String oldUid = localMessage.getUid();
            
            // After the append, changeUid stores the server's uid on the local message. The later
            // remote lookup and the listener event both use the new uid.
            remoteFolder.appendMessages(new Message[] {
            		localMessage
            });
            
            // take the UID the server assigned to the uploaded message and save it in the local message
            localFolder.changeUid(localMessage);
            if(folder.equalsIgnoreCase("Greetings")) {
            	// The upload finished, so the greeting no longer counts for shouldBeUploaded and
            	// sendPendingMessagesSynchronous will not send it again.
            	localMessage.setFlag(Flag.X_SEND_IN_PROGRESS, false);
                // Now that we have successfully uploaded a greeting and its active state
                // is set, we deactivate the old greeting and enable the new one.
            	if(activateGreeting) {
            		// The old active greeting is turned off before the new one is flagged. The new
            		// remote copy is fetched by its new uid so the flag lands on the server
            		// message.
            		turnOffCurrentActiveGreeting(localFolder, remoteFolder);
            		remoteMessage = remoteFolder.getMessage(localMessage.getUid());
            		turnOnOffActiveFlag(remoteMessage, localMessage, activateGreeting);
            	}
            }
            synchronized (listeners) {
	            for (MessagingListener l : listeners) {
	            	l.messageUidChanged(account, folder, oldUid, localMessage.getUid());
	            }
            }
            
        } else {

            // The message exists on the server. There are two options.

            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.ENVELOPE);
            remoteFolder.fetch(new Message[] { 
            	remoteMessage
            }, fp, null);

            Date localDate = localMessage.getInternalDate();
            Date remoteDate = remoteMessage.getInternalDate();
            // The server copy is newer, so the local copy is flagged DELETED and the server
            // version stays.
            if (remoteDate.compareTo(localDate) > 0) {

                /**
                 * 1) The message has changed on the server. This is detected by comparing the internal date of the messages.
                 * If the message has been updated we "accept theirs".
                 */
                localMessage.setFlag(Flag.DELETED, true);
            } else {

                /**
                 * 2) The message has *not* changed on the server. (local wins this sync)
                 *
                 * The entire message is re-uploaded and the old remote message is deleted.
                 */
                fp.clear();
                // Otherwise the local copy wins: it is appended again with its body, takes the new
                // uid, and the old server copy is flagged DELETED. No expunge follows here.
                fp = new FetchProfile();
                fp.add(FetchProfile.Item.BODY);
                localFolder.fetch(new Message[] {
                	localMessage
                }, fp, null);

                String oldUid = localMessage.getUid();
                remoteFolder.appendMessages(new Message[] {
                		localMessage
                });
                localFolder.changeUid(localMessage);
                for (MessagingListener l : listeners) {
                	l.messageUidChanged(account, folder, oldUid, localMessage.getUid());
                }
                remoteMessage.setFlag(Flag.DELETED, true);
                
            }
        }
        remoteFolder.close(false);
    }

    /**
     * Deletes one message by arguments [folder, uid, message id, local id], where the last two are
     * optional. It returns false only when the remote folder is missing or not writable; otherwise
     * it returns true even when no server copy was deleted.
     */
    protected boolean processPendingTrash(PendingCommand command, Account account) throws MessagingException {
        String remoteFolder = null;
        LocalFolder localFolder = null;
        Folder remoteFolderHandle = null;
        
        remoteFolder = command.arguments[0];
        String uid = command.arguments[1];
        String messageId = null;
        if(command.arguments.length >= 3) {
        	messageId = command.arguments[2]; 
        }
        long id = -1;
        if (command.arguments.length >= 4) {
        	try {
        		// A missing or non-numeric id leaves -1. Only an id above 0 is later used for the
        		// local lookup.
        		id = Long.parseLong(command.arguments[3]);
        	}
        	catch (Exception e) {
        		VVMLog.e("VVM", "processPendingTrash: Can't get the ID argument for the message", e);
        	}
        }
        VVMLog.d("VVM", String.format(Locale.US,
        		"processPendingTrash: delete '%s' message %s with uid %s",
        		remoteFolder,
        		id >= 0 ? "(id #" + id + ")" : "",
        		uid));
        LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
        localFolder = (LocalFolder) localStore.getFolder(remoteFolder);
        Store remoteStore = Store.getInstance(
        		getRemoteStoreUri(account), mContext, localStore.getPersistentCallbacks());
        remoteFolderHandle = remoteStore.getFolder(remoteFolder);
        if(!remoteFolderHandle.exists()) {
        	return false;
        }
        remoteFolderHandle.open(OpenMode.READ_WRITE, localFolder.getPersistentCallbacks());
        if (remoteFolderHandle.getMode() != OpenMode.READ_WRITE) {
            remoteFolderHandle.close(false);
            return false;
        }
        // The local folder is opened read-only just for the duplicate check and closed again
        // before the remote work, then reopened read-write for the local delete.
        localFolder.open(OpenMode.READ_ONLY, null);
        
        // If the UID is shared by more than one local message of the folder, the remote delete is skipped so
        // that no other message loses its server copy. Only the local copy is removed.
        boolean isDuplicatesDetected = localFolder.checkDuplicatesForMessageWithUid(uid);
        VVMLog.d("VVM", "Check for duplicates for message by uid, uid = "+ uid + 
        		" : duplicates are "+ (isDuplicatesDetected ? "detected" : "not detected"));
        localFolder.close(false);
        
        Message remoteMessage = null;
        // Uids with the "Local" prefix were never uploaded, so there is nothing on the server to
        // delete.
        if (!uid.startsWith("Local")) {
            remoteMessage = remoteFolderHandle.getMessage(uid);
        }
		boolean doDelete = (remoteMessage != null) && (!isDuplicatesDetected);

		if (doDelete) {
			VVMLog.d("VVM", "Remote message found.");
			// INBOX requires that the server message's id equals the expected message id, so a uid
			// reused by a different message is not deleted. With no message id given, the check is
			// skipped and deletion goes ahead.
			if (remoteFolder.equalsIgnoreCase("INBOX")) {
				if (!TextUtils.isEmpty(messageId)) {
					FetchProfile fp = new FetchProfile();
					fp.add(FetchProfile.Item.ENVELOPE);
					remoteFolderHandle.fetch(new Message[] { remoteMessage }, fp, null);
					// Do not delete messages that do not match.
					doDelete = ((MimeMessage) remoteMessage).getMessageId().equals(
							messageId);
					if (!doDelete) {
						VVMLog.d("VVM", "Wrong instance of remote message. Could not delete.");
					}
				} else {
					VVMLog.d("VVM", "Fail to fetch message. Missing message id. command.arguments.length = " 
							+ command.arguments.length);
				}
			}
			if (doDelete) {
				VVMLog.d("VVM", "Deleting remote message.");
				// Flagging DELETED and then expunging removes the message from the server during
				// this call.
				remoteMessage.setFlag(Flag.DELETED, true);
				remoteFolderHandle.expunge();
			}
        }
        remoteFolderHandle.close(false);

		localFolder.open(OpenMode.READ_WRITE, null);
        // An id above 0 selects by local id, otherwise by uid; an id of 0 therefore counts as no
        // id.
        Message localMessage = (id > 0) ? localFolder.getMessageWithLocalId(Long.toString(id)) : localFolder.getMessage(uid);
        if (localMessage != null) {
			VVMLog.d("VVM", "Deleting local message by " + ((id > 0) ? "ID" : "UID"));
			// mark as deleted
			if (remoteFolder.equalsIgnoreCase("INBOX")) {
				// INBOX copies are only flagged DELETED and stay in the local store; other
				// folders' copies are flagged X_DESTROYED.
				localMessage.setFlag(Flag.DELETED, true);
			} else {
				// there is no point in keeping such messages after delete, they only grow local database unnecessarily
				localMessage.setFlag(Flag.X_DESTROYED, true);
			}
        }

        // Listeners are told about a local delete on every path that reaches here, even when no
        // local message was found.
        MessagingControllerListeners.notifyDeleteLocalMessage(account, remoteFolder);
        return true;
    }

    /**
     * Looks up by local id, not server uid. The folder is left open for the caller.
     */
    private Message getLocalMessage(Account account, String folderName,String localUid) throws MessagingException {
		LocalFolder localFolder = getLocalFolder(account, folderName);
        Message localMessage = localFolder.getMessageWithLocalId(localUid);
        return localMessage;
    }

	/**
	 * Opens the folder read-write before returning it; closing it is the caller's job.
	 */
	private LocalFolder getLocalFolder(Account account, String folderName)
			throws MessagingException {
		LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
        LocalFolder localFolder = (LocalFolder) localStore.getFolder(folderName);
        localFolder.open(OpenMode.READ_WRITE, null);
		return localFolder;
	}
    
	public void markMessageRead(Account account, String folderName, String localUid) {
		markMessageWhenActivated(account, folderName, localUid, true);
	}
    
	public void markMessageUnread(Account account, String folderName, String localUid) {
		markMessageWhenActivated(account, folderName, localUid, false);
	}

	/**
	 * With a missing or inactive account, the mark request is dropped and only logged; no listener
	 * is told.
	 */
	private void markMessageWhenActivated(Account account, String folderName, String localUid, boolean read) {
		if (Account.isAccountExistsAndActivated(account)) {
			markMessage(account, folderName, localUid, read);
		}
		else {
			VVMLog.d("VVM", "Unable to mark message. Account not activated!");
		}
	}

	/**
	 * Sets the read state locally and on the server when online. Offline, it sets only the local
	 * flag, queues a toggle command and still reports success to listeners. Any exception closes
	 * the folder and is only logged.
	 */
	protected void markMessage(Account account, String folderName, String localUid, boolean read) {
		LocalFolder localFolder = null;
		try {
			LocalStore localStore = (LocalStore) Store.getInstance(
					account.getLocalStoreUri(), mContext, null);
			localFolder = (LocalFolder) localStore.getFolder(folderName);
			if (!localFolder.exists()) {
				VVMLog.d("VVM", "Unable to open LocalFolder!");
				return;
			}
			localFolder.open(OpenMode.READ_WRITE, null);

			if (mConnEngine.isReadyToSync()) {
				VVMLog.d("VVM", "Network is ready for sync... Starting right away.");
				// The widget update and the listener event happen only when the synchronous mark
				// succeeds.
				if (markMessageSynchronous(localStore, localFolder, account, folderName, localUid, read)) {
					if (mContext != null) {
						VVMWidget.updateWidget(mContext);
					}
					MessagingControllerListeners.notifyMarkReadUnread(read,
							account, folderName, localUid);
				} else {
					VVMLog.d("VVM", "Setting SEEN flag for message id = "
							+ localUid + " failed!");
				}
			} else {
				VVMLog.d(
						"VVM",
						"Network is not ready for sync. Scheduling a connectivity update & register a listener to wait for completion.");
				markMessageLocally(localFolder, localUid, read);
				closeFolderSafely(localFolder);
				VVMWidget.updateWidget(mContext);
				queuePendingToggleUnreadCommand(account, folderName, localUid, read);
				MessagingControllerListeners.notifyMarkReadUnread(read, account, folderName, localUid);
			}
		} catch (Exception e) {
			VVMLog.d("VVM", "Setting SEEN flag for message id = "
					+ localUid + " failed!", e);
			closeFolderSafely(localFolder);
		}
		
	}

	private void closeFolderSafely(Folder folder) {
		try {
			if (folder != null) {
				folder.close(false);
			}
		} catch (MessagingException e) {
			VVMLog.d("VVM", "Unable to close folder!", e);
		}
	}

	/**
	 * Marks message locally
	 * @param localFolder folder to mark message in
	 * @param localUid message ID
	 * @param seen
	 * @throws MessagingException
	 */
	private void markMessageLocally(LocalFolder localFolder, String localUid, boolean seen)
			throws MessagingException {
		// An unknown local id is ignored without error.
		Message localMessage = localFolder.getMessageWithLocalId(localUid);
		if (localMessage != null) {
			VVMLog.d("VVM", "Marking message as " + (seen ? "read" : "unread")
					+ " for message id = " + localUid);
			localMessage.setFlag(Flag.SEEN, seen);
		}
	}

	/**
	 * Returns false when the local message is missing, the remote folder is not writable or
	 * anything throws. The finally closes both folders, including the local one the caller opened.
	 */
	protected boolean markMessageSynchronous(LocalStore localStore,
			LocalFolder localFolder, Account account,
			String folderName, String localUid, boolean read) {
		Folder remoteFolder = null;

		try {
			Message localMessage = localFolder
						.getMessageWithLocalId(localUid);
				if (localMessage != null) {

					// This is an info message.
					if (VoicemailsUtility
							.isVvmInfoMessage(((MimeMessage) localMessage)
									.getMessageId())
							|| messageContainsImportedFlag(localMessage)) {
						markMessageLocally(localFolder, localUid, read);
					} else {
						Store remoteStore = Store.getInstance(
								getRemoteStoreUri(account), mContext,
								localStore.getPersistentCallbacks());

						remoteFolder = remoteStore.getFolder(folderName);
						remoteFolder.open(OpenMode.READ_WRITE,
								localFolder.getPersistentCallbacks());
						VVMLog.d("VVM", "Remote folder opened.");
						if (remoteFolder.getMode() != OpenMode.READ_WRITE) {
							VVMLog.d("VVM",
									"Unable to open RemoteFolder in READ/WRITE mode!");
							return false;
						}
						Message remoteMessage = remoteFolder
								.getMessage(localMessage.getUid());
						// A missing server copy is logged, but the local flag is still set and the
						// method returns true.
						if (remoteMessage == null) {
							VVMLog.d("VVM",
									"Unable to find remote message for message id = "
											+ localUid);
						} else {
							remoteFolder.setFlags(new Message[] { remoteMessage },
									new Flag[] { Flag.SEEN }, read);
						}
						VVMLog.d("VVM", "Marking message as "
								+ (read ? "read" : "unread")
								+ " for message id = " + localUid);
						localMessage.setFlag(Flag.SEEN, read);
					}
				} else {
					VVMLog.d("VVM",
							"Unable to find local message for message id = "
									+ localUid);
					return false;
				}
		} catch (Exception e) {
			return false;
		} finally {
			closeFolderSafely(remoteFolder);
			closeFolderSafely(localFolder);
		}

		return true;
	}

    /**
     * Inline means there is a Content-ID and the MIME type starts with image/. Example: image/png
     * with a Content-ID is inline and skipped by the sync; image/png without one is downloaded as
     * an attachment.
     */
    protected boolean isInlineImage(Part part) throws MessagingException {
        final String contentId = part.getContentId();
        final String mimeType = part.getMimeType();
        return (contentId != null && mimeType != null && mimeType.startsWith("image/"));
    }

    /**
     * Stores a new greeting locally, flagged send-in-progress and fully downloaded, then uploads
     * every greeting still flagged, not only this one. A null message just uploads what is
     * pending.
     */
    public void sendMessage(Account account, Message message, MessagingListener listener, boolean activateGreeting)
            throws MessagingException {
        
    	if (message != null) {
    		Store newStoreHandle = Store.getInstance(account.getLocalStoreUri(), mContext, null);
    		LocalFolder localFolder = (LocalFolder)newStoreHandle.getFolder(account.getGreetingsFolderName());
    		localFolder.open(OpenMode.READ_WRITE, null);
    		localFolder.appendMessages( new Message[] {message} );
    		Message localMessage = localFolder.getMessage(message.getUid());
    		localMessage.setFlag(Flag.X_SEND_IN_PROGRESS, true);
    		localMessage.setFlag(Flag.X_DOWNLOADED_FULL, true);
    		localFolder.close(false);
    	}
		sendPendingMessagesSynchronous(account, activateGreeting);
    }
    
    /**
     * Uploads directly rather than queuing: each message that shouldBeUploaded accepts gets its
     * envelope and body loaded and goes through processPendingAppend with the same activate flag.
     * A missing local greetings folder means nothing is pending.
     */
    public void sendPendingMessagesSynchronous(Account account, boolean activateGreeting) throws MessagingException {
    	
        LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
        Folder localFolder = localStore.getFolder(account.getGreetingsFolderName());
        if (!localFolder.exists()) {
            return;
        }
        localFolder.open(OpenMode.READ_WRITE, null);
        Message[] localMessages = localFolder.getMessages(null);
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(FetchProfile.Item.BODY);
        for (Message message : localMessages) {
        	if (shouldBeUploaded(message)) {
                localFolder.fetch(new Message[]{message}, fp, null);
                PendingCommand command = createPendingCommand();
                command.command = PENDING_COMMAND_APPEND;
                command.arguments = new String[] { account.getGreetingsFolderName(), message.getUid(), String.valueOf(activateGreeting)} ;
                processPendingAppend(command, account);
        	}
        }
    }

    /**
     * The upload criterion used by sendPendingMessagesSynchronous; this class checks only
     * X_SEND_IN_PROGRESS.
     */
    protected boolean shouldBeUploaded(Message message) {
    	return message.isSet(Flag.X_SEND_IN_PROGRESS);
	}

    public void deleteMessages(final Account account, final String folderName,
            final List<LocalMessage> messages) {
    	// Whether the batch is imported is taken from the first message alone; an empty list
    	// counts as not imported.
    	deleteMessages(account, folderName, messages, true, areVMsImported(messages));
    }

	/**
	 * @param messages
	 * @return True if Imported voicemails passed over the messages list.
	 */
	private boolean areVMsImported(final List<LocalMessage> messages) {
		if (messages.size() > 0) {
			return messageContainsImportedFlag(messages.get(0));
		}
		return false;
	}

	/**
	 * Compares flag names from the flag array, so it gives the same result as isSet on the
	 * IMPORTED flag name.
	 */
	private boolean messageContainsImportedFlag(LocalMessage message) {

		final Flag[] flags = message.getFlags();
		for (Flag flag : flags) {
			if (flag.name().equals(Flag.IMPORTED.name())) {
				return true;
			}
		}
		return false;
	}

    /**
     * Null-safe check: a null message counts as not imported.
     */
    private boolean messageContainsImportedFlag(Message message) {

		if (message != null) {
			return message.isSet(Flag. IMPORTED) ? true : false;
		}
		return false;
	}

    private void deleteMessages(final Account account, final String folderName,
            final List<LocalMessage> messages, boolean doSetDeleteMessageStartedEvent, boolean areImportedVoicemails) {
		// Imported voicemails need no server, so they are deleted even offline. Other batches are
		// queued one command per message, and listeners get a failed result although the deletes
		// are still queued.
		if (!mConnEngine.isReadyToSync() && !areImportedVoicemails) {
			VVMLog.d("VVM",
					"Network is not ready for sync. Scheduling a connectivity update & register a listener to wait for completion.");
			try {
				// save to queue
				queuePendingDeleteMessages(account, folderName, messages);
			} catch (MessagingException e1) {
				VVMLog.d("VVM", "Delete messages operation not queued!", e1);
			}
			notifyDeleteMessagesCompleted(account, folderName, false);
		} else {
			try {
				if(doSetDeleteMessageStartedEvent) {
					MessagingControllerListeners
							.notifyDeleteMessageStarted(account, folderName);
				}
				// The started event is sent only when requested; the completion event follows in
				// every case.
				boolean success = doDeleteMessages(account, folderName, messages);
				notifyDeleteMessagesCompleted(account, folderName, success);
			} catch (MessagingException e) {
				VVMLog.d("VVM", "Synchronization failed!", e);
				notifyDeleteMessagesCompleted(account, folderName, false);
			}
		}
    }

	private boolean doDeleteMessages(final Account account, final String folderName,
			final List<LocalMessage> messages) throws MessagingException {
		// Stops at the first message that fails; messages before it stay deleted. A message queued
		// for lack of network counts as success.
		for (LocalMessage lm : messages) {
			if (!deleteMessage(account, folderName, lm.getUid(), lm
                    .getMessageId(), Long.toString(lm.getId()))) {
				return false;
			}
		}
		return true;
	}

	private void queuePendingDeleteMessages(final Account account, final String folderName,
			final List<LocalMessage> messages) throws MessagingException {
		// One DELETE_MESSAGE command per message, so a replay goes through deleteMessage and its
		// policy choice again.
		for (LocalMessage lm : messages) {
			queuePendingDeleteMessageCommand(account, folderName, lm.getUid(), lm
                    .getMessageId(), Long.toString(lm.getId()));
		}
	}
    
    /*
     * If INBOX - mark as deleted, otherwise - delete for real
     */
    private boolean deleteMessage(
    		final Account account, 
    		final String folderName, 
    		final String localUid, 
    		String messageId, 
    		String id) {
		// Looks up the message by local id. Imported messages skip the network check, and
		// otherwise the offline path queues and returns true. Online, the message is only flagged
		// locally when it exists and the policy is not 2, or it is an info or imported message;
		// every other case, including a message not found locally, goes to the server delete by
		// uid.
		try {
			Message message = getLocalMessage(account, folderName, id);
			boolean areImportedVoicemails = messageContainsImportedFlag(message);
			if (!mConnEngine.isReadyToSync() && !areImportedVoicemails) {
				VVMLog.d("VVM",
						"Network is not ready for sync. Scheduling a connectivity update & register a listener to wait for completion.");
				queuePendingDeleteMessageCommand(account, folderName, localUid,
						messageId, id);
				return true;

			} else {
				if (message != null
						&& (account.getDeletePolicy() != 2
								|| VoicemailsUtility
										.isVvmInfoMessage(((MimeMessage) message).getMessageId()) 
								|| areImportedVoicemails)) {
					VVMLog.d("VVM_IMPORT", "deleteMessage message locally");
					message.setFlag(Flag.DELETED, true);
					MessagingControllerListeners.notifyDeleteLocalMessage(
							account, folderName);
				} else {
					VVMLog.d("VVM", "deleteMessage message remotely");
					deleteMessageSynchronous(account, folderName, localUid,
							messageId, id);
				}
			}

			// Runs after both local and remote deletes. Its failure is only logged and does not
			// change the result.
			try {
				LocalFolder localFolder = getLocalFolder(account, folderName);
				localFolder.deleteImportedMessagesMarkedAsDeleted();
			} catch (MessagingException e) {
				VVMLog.e("VVM_IMPORT",
						"Deleting Imported Messages marked as Deleted failed!", e);
			}
			return true;

		} catch (MessagingException e) {
			VVMLog.d("VVM", "Synchronization failed!", e);
			return false;
		}
    }
    
	/**
	 * Argument layout shared by TRASH and DELETE_MESSAGE commands: folder, uid, message id, local
	 * id. processPendingTrash and the DELETE_MESSAGE branch both read it in this order.
	 */
	private PendingCommand prepareDeleteMessageCommand(String command,
			final String folderName, final String localUid, final String messageId, String id) {
		PendingCommand pendingCommand = createPendingCommand();
		pendingCommand.command = command;
		pendingCommand.arguments = new String[] { folderName, localUid,
		        messageId, id };
		return pendingCommand;
	}
	/**
     * @param account
     * @param folderName
     * @param localUid
     * @throws MessagingException 
     */
    protected void deleteMessageSynchronous(final Account account,
			final String folderName, final String localUid, final String messageId, String id)
			throws MessagingException {
		// Runs the trash command at once without queuing; a false result becomes a
		// MessagingException for the caller.
		PendingCommand pendingCommandTrash = prepareDeleteMessageCommand (PENDING_COMMAND_TRASH, folderName, localUid, messageId, id);
        if (!processPendingTrash(pendingCommandTrash, account)) {
            throw new MessagingException(0);
        }
	}
	
	/**
	 * Turns the boolean result into the succeeded or failed listener event.
	 */
	private void notifyDeleteMessagesCompleted(final Account account, final String folderName,
			boolean success) {
		if (success) {
			MessagingControllerListeners.notifyDeleteMessageSucceeded(account, folderName);
		}
		else {
			MessagingControllerListeners.notifyDeleteMessageFailed(account, folderName);
		}
	}

	private void queuePendingDeleteMessageCommand(Account account, String folderName,
			String localUid, String messageId, String id) {
		// Queued as DELETE_MESSAGE, not TRASH, so the replay first checks connectivity and the
		// imported state again.
		PendingCommand pendingCommandTrash = prepareDeleteMessageCommand (PENDING_COMMAND_DELETE_MESSAGE, folderName, localUid, messageId, id);

        queuePendingCommand(account, pendingCommandTrash);
	}

    /**
     * A null account is ignored without any listener event. Offline, the upload is queued with its
     * arguments and failure is reported at once.
     */
    public void uploadGreeting(final Account account, String fileName, boolean setActive,
    		final String newGreetingName, String localUid) {

        VVMLog.d("VVM", "Uploading greeting: " + newGreetingName);
    	
    	if (account != null) {
    		if (mConnEngine.isReadyToSync()) {
    			VVMLog.d("VVM", "The Network is ready for sync... Starting right away.");
    			uploadGreetingSynchronous(account, fileName, setActive, newGreetingName, localUid);
    		} else {
    			VVMLog.d("VVM", "Network is not ready for sync. Scheduling a connectivity update & register a listener to wait for completion.");
    			queuePendingUploadGreetingCommand(account, fileName, setActive, newGreetingName, localUid);
    			notifySetActiveGreetingFailed(account, 0);
    		}
    	}
    }
    
    public void renameGreeting(final Account account, String fileName,
			boolean setActive, final String newGreetingName, String localUid) {

		VVMLog.d("VVM", "Renaming greeting: " + newGreetingName);

		if (account != null) {
			if (mConnEngine.isReadyToSync()) {
				VVMLog.d("VVM", "The Network is ready for sync... Starting right away.");
				uploadGreetingSynchronous(account, fileName, setActive, newGreetingName, localUid);
			} else {
				// Renaming is not queued; without network the failure is reported right away
				VVMLog.d("VVM", "Network is not ready for sync. notifySetActiveGreetingFailed");
				notifySetActiveGreetingFailed(account, 0);
			}
		}
	}
    
    /**
     * Builds an audio greeting from the file and uploads it through sendMessage. When localUid is
     * given, the old greeting is found first and deleted after the upload succeeds, which turns
     * the upload into a replace. On success listeners get completion and rename code 1. A
     * MessagingException triggers local cleanup and a failure event, and the finally closes the
     * local folder.
     */
    protected void uploadGreetingSynchronous(final Account account, String fileName, 
    		final boolean setActive, final String newGreetingName, String localUid) {
    	LocalStore localStoreHandle = null;
    	LocalFolder localFolder = null;
    	try {
			Store store = Store.getInstance(account.getLocalStoreUri(), mContext,null);
			if (store == null) {
				notifySetActiveGreetingFailed(account, 0);
				return;
			}
			localStoreHandle = (LocalStore) store;
			localFolder = (LocalFolder) localStoreHandle.getFolder(account.getGreetingsFolderName());
			Message oldLocalMessage = null;
			if(localFolder == null) {
				notifySetActiveGreetingFailed(account, 0);
				return;
			}
			// Without a local uid the folder is not opened here, because sendMessage opens it on
			// its own.
			if (!TextUtils.isEmpty(localUid)) {
				localFolder.open(OpenMode.READ_WRITE, null);
				if(!localFolder.exists()) {
					notifySetActiveGreetingFailed(account, 0);
					return;
				}
				oldLocalMessage =  localFolder.getMessageWithLocalId(localUid);
			}
    		
    		// The subject is the old greeting's message type when one exists, otherwise the new
    		// greeting name.
    		MimeMessage newLocalMessage = createMessage(fileName, oldLocalMessage != null ? oldLocalMessage.getMessageType() : newGreetingName);
			sendMessage(account, newLocalMessage, null, setActive);
			
			// if rename successfully then delete the previous upload
			if (oldLocalMessage != null) {
				// The old greeting is deleted only after sendMessage returns without an exception,
				// so a failed upload leaves the old one in place.
				deleteGreetingSynchronous(account, oldLocalMessage.getUid(), localUid);
			}
			
    		Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
			synchronized(listeners) {
				for (MessagingListener l : listeners) {
					l.setActiveGreetingCompleted(account);
					l.renameGreetingCompleted(account, 1);
				}
			}
    	} catch (MessagingException me) {
    		VVMLog.d("VVM", "Uploading greetings failed!", me);
			try {
				if (localFolder != null) {
					// deleteUnsentLocalMessages runs before the failure is reported, so the failed
					// greeting is not left for a later sendPendingMessagesSynchronous. A cleanup
					// failure is only logged.
					localFolder.deleteUnsentLocalMessages();
				}
			} catch (MessagingException e) {
				VVMLog.e("VVM", "Unable to delete unsent local messages: " + e);
			}
			notifySetActiveGreetingFailed(account, 0);
    	} finally {
    		try {
    			if(localFolder != null) {
    				localFolder.close(false);
    			}
    	    } catch (MessagingException e) {
    	    	VVMLog.e("VVM", "Unable to close local folder: " + e);
			}
    	}
    }
    
	/**
	 * A null account is ignored. Offline, the toggle is queued and failure is reported at once.
	 */
	public void turnOnOffGreeting(final Account account, String localUid, boolean activate) {
		if (account != null) {
			if (mConnEngine.isReadyToSync()) {
				VVMLog.d("VVM", "The Network is ready for sync... Starting right away.");
				turnOnOffGreetingSynchronous(account, localUid, activate);
			} else {
				VVMLog.d("VVM",
						"Network is not ready for sync. Scheduling a connectivity update & register a listener to wait for completion.");
				queuePendingToggleActiveGreetingCommand(account, localUid, activate);
				notifyToggleActiveGreetingFailed(account);
			}
		}
	}
    
    /**
     * Sets or clears CNS_GREETING_ON on a greeting on both server and device. A greeting already
     * in the requested state reports completion without contacting the server. A missing local or
     * server copy, or any MessagingException, reports failure.
     */
    protected void turnOnOffGreetingSynchronous(final Account account, String localUid, boolean activate) {
    	Folder remoteFolderHandle = null;
        LocalFolder localFolderHandle = null;
    	try {
			LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
			localFolderHandle = (LocalFolder) localStore.getFolder(account.getGreetingsFolderName());
			localFolderHandle.open(OpenMode.READ_WRITE, null);
			// The existence check comes after open; a missing folder reports failure.
			if(!localFolderHandle.exists()) {
				notifyToggleActiveGreetingFailed(account);
				return;
			}
			Message localMessage = localFolderHandle.getMessageWithLocalId(localUid);
			if(localMessage == null) {
				localFolderHandle.close(false);
				notifyToggleActiveGreetingFailed(account);
				return;
			}
			
			Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
			if(activate) {
				if(localMessage.isSet(Flag.CNS_GREETING_ON)) {
					localFolderHandle.close(false);
					synchronized(listeners) {
						for (MessagingListener l : listeners) {
							l.toggleActiveGreetingCompleted(account);
						}
					}
					return;
				}
			} else if (!localMessage.isSet(Flag.CNS_GREETING_ON)) {
				localFolderHandle.close(false);
				synchronized(listeners) {
					for (MessagingListener l : listeners) {
						l.toggleActiveGreetingCompleted(account);
					}
				}
				return;
			}
			
			Store remoteStore = Store.getInstance(getRemoteStoreUri(account), mContext, localStore.getPersistentCallbacks());
			remoteFolderHandle = remoteStore.getFolder(account.getGreetingsFolderName());
			remoteFolderHandle.open(OpenMode.READ_WRITE, localFolderHandle.getPersistentCallbacks());
			if (remoteFolderHandle.getMode() != OpenMode.READ_WRITE) {
                remoteFolderHandle.close(false);
				notifyToggleActiveGreetingFailed(account);
                return;
            }
            // A missing server copy becomes a MessagingException, which the catch below reports as
            // a toggle failure.
            Message remoteMessage = remoteFolderHandle.getMessage(localMessage.getUid());
            if(remoteMessage == null) {
            	remoteFolderHandle.close(false);
            	throw new MessagingException(0);
            }
            
            if(activate) {
            	// Activating first turns off the greeting that is active now, so at most one
            	// greeting is switched on by this method.
            	turnOffCurrentActiveGreeting(localFolderHandle, remoteFolderHandle);
            }
            
            turnOnOffActiveFlag(remoteMessage, localMessage, activate);
        	
            remoteFolderHandle.close(false);
            localFolderHandle.close(false);
        	
    		synchronized(listeners) {
				for (MessagingListener l : listeners) {
					l.toggleActiveGreetingCompleted(account);
				}
			}

    	} catch (MessagingException e) {
    		VVMLog.d("VVM", "Turning greetings on/off failed!", e);
    		notifyToggleActiveGreetingFailed(account);
    	}
    }
    
	/**
     * Turn off the current active greeting.
     * 
     * @param localFolderHandle
     * @param remoteFolderHandle
     */
	protected void turnOffCurrentActiveGreeting(LocalFolder localFolderHandle,
			Folder remoteFolderHandle) throws MessagingException {
		// get current active greeting
		String currentActiveGreetingUid = localFolderHandle
				.getActiveGreetingUid();
		// A null uid means no greeting is active, so nothing is turned off. A uid whose server
		// copy is missing closes the remote folder and throws, so callers must not rely on it
		// staying open.
		if (currentActiveGreetingUid != null) {
			Message currentActiveRemoteMessage = remoteFolderHandle
					.getMessage(currentActiveGreetingUid);
			if (currentActiveRemoteMessage == null) {
				remoteFolderHandle.close(false);
				throw new MessagingException(0);
			}
			turnOnOffActiveFlag(currentActiveRemoteMessage,
					localFolderHandle.getMessage(currentActiveGreetingUid),
					false);
		}
	}
    
    /**
     * Updates the active state for the given message.
     * 
     * @param remoteMessage the IMAP message to update.
     * @param localMessage the local message to update.
     * @param acgGreetingOn if the active state flag is set to true, otherwise false.
     * @throws MessagingException
     */
	protected void turnOnOffActiveFlag(Message remoteMessage,
			Message localMessage, boolean acgGreetingOn)
			throws MessagingException {
		// Either message may be null; only the non-null ones are updated.
		if (remoteMessage != null) {
			remoteMessage.setFlag(Flag.CNS_GREETING_ON, acgGreetingOn);
		}
		if (localMessage != null) {
			localMessage.setFlag(Flag.CNS_GREETING_ON, acgGreetingOn);
		}
	}
    
    /**
     * Create a MimeMessage that represents an audio attachment.
     * 
     * @throws MessagingException
     */
    protected MimeMessage createMessage(String file, String subject) throws MessagingException {
    	// Builds a MIME message with one base64 audio/amr attachment read through
    	// GreetingFileBody. The name and filename parameters come from the file's last path
    	// segment, for example "greet.amr" from ".../files/greet.amr". A null subject leaves the
    	// subject unset, and the sent date is the current time.
    	MimeMessage message = createMimeMessage();
    	MimeMultipart multipart = createMimeMultipart();
    	
		// add audio
		Uri uri = Uri.fromFile(new File(file));
		MimeBodyPart bodypart = createMimeBodyPart(createFileBody(uri, mContext));
		bodypart.setHeader("Content-Type",
				String.format("%s;\n name=\"%s\"", "audio/amr",
						uri.getLastPathSegment()));
		bodypart.setHeader("Content-Transfer-Encoding",
				"base64");
		bodypart.setHeader("Content-Disposition",
				String.format("attachment;\n filename=\"%s\"",
						uri.getLastPathSegment()));

        // Construct the message
        
		message.setHeader("MIME-Version", "1.0");
		multipart.addBodyPart(bodypart);
		message.setBody(multipart);
		if (subject != null) {
			message.setSubject(subject);
		}
		message.setSentDate(new Date());
        return message;
    }
    
    /**
     * Offline the change fails at once and is not queued. Online it needs an ImapStore. On
     * failure, a server message ending in "password mismatch" (checked after trim and lowercase,
     * so "NO Password Mismatch " matches) starts the default-PIN check and is replaced by the
     * localized incorrect-PIN text.
     */
    public void changeTUIPassword(final Account account, final String oldPass, final String newPass,
    		MessagingListener listener) {
    	Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
    	if (mConnEngine.isReadyToSync()) {
    		VVMLog.d("VVM", "The Network is ready for sync... Starting right away.");
    		try {
    			Store remoteStore = Store.getInstance(getRemoteStoreUri(account), this.mContext, null);
    			((ImapStore)remoteStore).changeTUIPassword(oldPass, newPass);
    			VVMLog.d("VVM", "Change Password OK");
				synchronized (listeners) {
					for (MessagingListener l : listeners) {
						l.changeTUIPassCompleted(account, newPass);
					}
				}
    		} catch (MessagingException e) {
    			String message = e.getUserFriendlyMessage();
    			if (message != null) {
    				message = message.trim().toLowerCase();
    				if (message.endsWith("password mismatch")) {
    					VVMLog.d("VVM", "Old Password mismatch");
    			        // The failure event below is still sent. When the default-PIN check later
    			        // matches, listeners can get both a failure and a completion for the same
    			        // request.
    			        checkDefaultPass(account, oldPass, newPass);
    			        message = mContext.getString(R.string.incorrect_pin_message, mContext.getString(R.string.incorrect_pin));
    				}
    			}
    			VVMLog.d("VVM", "Change Password FAILED: "+ message, e);
    			// notify listeners of failure
    			synchronized (listeners) {
    				for (MessagingListener l : listeners) {
    					l.changeTUIPassFailed(account, message);
    				}
    			}
    		}
    	} else {
    		VVMLog.d("VVM", "changeTUIPassword: Network is not ready.");
    		notifyChangeTUIPassFailed(account);
    	}
    }

	/** Check if default (login-based) password entered and forward password change
	 * 
	 * @param account
	 * @param oldPass
	 * @param newPass
	 */
	protected void checkDefaultPass(final Account account,
			final String oldPass, final String newPass) {

		// The result arrives through the callback, possibly after this method returns; exceptions
		// from the lookup are dropped.
		Utility.getDefaultTuiPass(mContext, new ResultListener<String>() {
			@Override
			public void onResult(String result) {
				onResultListener(account, oldPass, newPass, result);
			}

			@Override
			public void onException(Exception e) {
			}

		});
	}
    
    /**
     * Offline, closing NUT is queued and failure is reported with the network-issue text.
     */
    public void closeNUT(final Account account, MessagingListener listener) {
    	if (mConnEngine.isReadyToSync()) {
    		VVMLog.d("VVM", "The Network is ready for sync... Starting right away.");
    		closeNUT(account);
    	} else {
    		VVMLog.d("VVM", "Network is not ready for sync. Scheduling a connectivity update & register a listener to wait for completion.");
    		queuePendingCloseNUTCommand(account);
    		notifyCloseNUTFailed(account);
    	}
    }
    
    /**
     * The remote store must be an ImapStore. A MessagingException reaches listeners as
     * closeNUTFailed with the exception's message.
     */
    protected void closeNUT(final Account account) {
    	Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
    	try {
    		Store remoteStore = Store.getInstance(
    				getRemoteStoreUri(account), mContext, null);
			((ImapStore)remoteStore).closeNUT();
			synchronized (listeners) {
				for (MessagingListener l : listeners) {
					l.closeNUTCompleted(account);
				}
			}
		} catch (MessagingException e) {
			VVMLog.d("VVM", "Closing NUT failed!", e);
			// Notify listeners of failure
			synchronized (listeners) {
				for (MessagingListener l : listeners) {
					l.closeNUTFailed(account, e.getMessage());
				}
			}
		}
    }
    
    /**
     * Returns -1 when the remote store cannot be obtained or the query fails.
     */
    protected int getUsedInboxSpace(final Account account)
    {
    	int result = -1;	// unknown size by default
    	
    	ImapStore remoteStore;
		try {
			remoteStore = (ImapStore)Store.getInstance(getRemoteStoreUri(account), mContext, null);
			result = remoteStore.getUsedInboxSpace();
		} catch (MessagingException e) {
			VVMLog.e("VVM", e.getMessage(), e);
		}
    	
    	return result;
    }

    /**
     * Single argument: the folder, read as arguments[0] on replay.
     */
    protected void queuePendingSynchronizeMailboxCommand(Account account, String folder) {
    	PendingCommand command = createPendingCommand();
    	command.command = PENDING_COMMAND_SYNC_MAILBOX;
    	command.arguments = new String[] { folder };
    	queuePendingCommand(account, command);
    }
    
    protected void queuePendingCloseNUTCommand(Account account) {
    	PendingCommand command = createPendingCommand();
    	command.command = PENDING_COMMAND_CLOSE_NUT;
    	// Empty argument array; the replay needs only the account.
    	command.arguments = new String[] {};
    	queuePendingCommand(account, command);
    }
    
	protected void queuePendingUploadGreetingCommand(Account account,
			String fileName, boolean setActive, String newGreetingName,
			String localUid) {
		PendingCommand command = createPendingCommand();
		command.command = PENDING_COMMAND_UPLOAD_GREETING;
		// Nulls become empty strings in the arguments. The third argument is always "false" and is
		// not read on replay; on replay an empty local uid counts as none because
		// uploadGreetingSynchronous uses TextUtils.isEmpty.
		command.arguments = new String[] { fileName,
				Boolean.toString(setActive), Boolean.toString(false),
				newGreetingName == null ? "" : newGreetingName,
				localUid == null ? "" : localUid };
		queuePendingCommand(account, command);
	}

	protected void queuePendingToggleActiveGreetingCommand(Account account,
			String localUid, boolean activate) {
		PendingCommand command = createPendingCommand();
		command.command = PENDING_COMMAND_TOGGLE_ACTIVE_GREETING;
		// Local uid and the activate flag as text, parsed back with Boolean.parseBoolean on
		// replay.
		command.arguments = new String[] { localUid, Boolean.toString(activate) };
		queuePendingCommand(account, command);
	}
	
	protected void queuePendingToggleUnreadCommand(Account account, String folderName,
			String localUid, boolean seen) {
		PendingCommand command = createPendingCommand();
		command.command = PENDING_COMMAND_TOGGLE_UNREAD;
		// The timestamp fourth argument records when the mark was queued;
		// handleToggleUnreadPendingCommand reads only the first three.
		command.arguments = new String[] { folderName,  localUid, Boolean.toString(seen), Long.toString(System.currentTimeMillis())};
		queuePendingCommand(account, command);
	}
	
    protected void queuePendingDeleteGreetingCommand(Account account, String localUid, String login) {
    	PendingCommand command = createPendingCommand();
    	command.command = PENDING_COMMAND_DELETE_GREETING;
    	// Local uid and login, passed in that order to deleteGreeting on replay.
    	command.arguments = new String[] { localUid, login };
    	queuePendingCommand(account, command);
    }
    
    protected void queuePendingSetPinCommand(Account account, String oldPass, String newPass) {
    	PendingCommand command = createPendingCommand();
    	command.command = PENDING_COMMAND_SET_PIN;
    	// Old and new PIN, in the order the SET_PIN branch passes them to changeTUIPassword.
    	command.arguments= new String[] { oldPass, newPass };
    	queuePendingCommand(account, command);
    }
    
    /**
     * Passes the exception, possibly null, to every listener.
     */
    protected void notifySynchronizeMailboxFailed(Account account, String folder, Exception e) {
		Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
		synchronized (listeners) {
			for (MessagingListener listener : listeners) {
				listener.synchronizeMailboxFailed(account, folder, e);
			}
		}
    }
    
    /**
     * Besides the listener calls, an analytics event is logged for every failure.
     */
    protected void notifyToggleActiveGreetingFailed(Account account) {
		Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
		synchronized (listeners) {
			for (MessagingListener l : listeners) {
				l.toggleActiveGreetingFailed(account);
			}
		}
        VVMLog.d("VVM_Analytics", "MessagingController.java: reportEvent Set active greeting failed");
        ExternalLogger.logEvent("Set active greeting failed");
    }
    
    /**
     * The given id goes to renameGreetingFailed; every caller in this class passes 0. An analytics
     * event is logged too.
     */
    protected void notifySetActiveGreetingFailed(Account account, int errorMessageResId) {
		Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
		synchronized (listeners) {
			for (MessagingListener l : listeners) {
				l.setActiveGreetingFailed(account);
				l.renameGreetingFailed(account, errorMessageResId);
			}
		}
        VVMLog.d("VVM_Analytics", "MessagingController.java: reportEvent Upload greeting failed");
        ExternalLogger.logEvent("Upload greeting failed");
    }
   
    /**
     * Rename listeners get code 2, the same as the failure branch of deleteGreeting.
     */
    protected void notifyDeleteGreetingFailed(Account account) {
		Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
		synchronized (listeners) {
			for (MessagingListener l : listeners) {
				l.deleteGreetingFailed(account);
				l.renameGreetingFailed(account, 2);
			}
		}
    }

    /**
     * Failure text is the localized network-issue message, since this path runs only when offline.
     */
    protected void notifyCloseNUTFailed(Account account) {
		Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
		synchronized (listeners) {
			for (MessagingListener l : listeners) {
				l.closeNUTFailed(account, mContext.getString(R.string.account_setup_close_nut_failed_network_issue));
			}
		}
    }
    
    /**
     * Uses the localized network-issue text as the failure message.
     */
    protected void notifyChangeTUIPassFailed(Account account) {
    	notifyChangeTUIPassFailed(account, mContext.getString(R.string.account_setup_change_pin_network_issue));
    }
    
    protected void notifyChangeTUIPassFailed(Account account, String message) {
		Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
		synchronized (listeners) {
			for (MessagingListener l : listeners) {
				l.changeTUIPassFailed(account, message);
			}
		}
    }
    
    protected void notifyChangeTUIPassCompleted(Account account, String newPin) {
		Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
		synchronized (listeners) {
			for (MessagingListener l : listeners) {
				l.changeTUIPassCompleted(account, newPin);
			}
		}
    }

    
    /**
     * Counts local INBOX messages for the default account. The total includes deleted ones;
     * restored counts imported messages not flagged DELETED. No account or a store error gives
     * zeros.
     */
    public MessagesCounter getMessagesCount() {
    	int allMessagesCount = 0;
    	int restoredMessagesCount = 0;
    	Account account = Account.getDefaultAccount(mContext);
    	if (account != null) {
    		try {

    			LocalStore store = (LocalStore) Store.getInstance(account
    					.getLocalStoreUri(), mContext, null);
    			LocalMessage[] messages;
    			{
    				LocalFolder folder = (LocalFolder) store
    						.getFolder("INBOX");
    				folder.open(OpenMode.READ_WRITE, null);
    				messages = folder.getMessages(null);
    				allMessagesCount = messages.length;
    			}
    			for (Message message : messages) {
    				if (message.isSet(Flag.IMPORTED)) {
    					if (!message.isSet(Flag.DELETED)) {
    						restoredMessagesCount++;
    					}
    				}
    			}
    		} catch (MessagingException e) {
    			VVMLog.e("VVM", e.getMessage(), e);
    		}
    	}
    	return new MessagesCounter(allMessagesCount, restoredMessagesCount);
    }
    
    /**
     * Terminate all connections of the remote store for a given account. 
     */
	public void closeSession(final Account account) {
		try {
			ImapStore imapStore = (ImapStore)Store.getInstance(getRemoteStoreUri(account), mContext, null);
			if (imapStore != null) {
				imapStore.closeConnections();
			}
		} catch (MessagingException e) {
			VVMLog.e("VVM", e.toString(), e);
		}
	}
	
	/** Marks duplicate messages as X_DESTROYED. Duplicates are detected
	 *  by comparing messageId for both inbox and greeting folders.
	 * 
	 * @param account
	 */
	public void resolveDuplicateMessages (final Account account) {
		
		// Loads INBOX and then Greetings into one list and indexes them by message id. HashMap.put
		// returns the entry it replaces, which is then flagged X_DESTROYED, so the later message
		// survives. Example: inbox A and greeting B share an id, so A is destroyed. Messages with
		// a null id also collide under the null key.
		try {
	        LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
	        
	        List<Message> messages = new ArrayList<Message>();
	        
	        {
		        Folder folder = localStore.getFolder("INBOX");
		        folder.open(OpenMode.READ_WRITE, null);
		        messages = ArrayUtils.toArrayList(folder.getMessages(null));
	        }

	        {
		        Folder folder = localStore.getFolder("Greetings");
		        folder.open(OpenMode.READ_WRITE, null);
		        messages.addAll(ArrayUtils.toArrayList(folder.getMessages(null)));
	        }
	       
	        HashMap<String, Message> messagesMessageIdMap = createLocalMessageIdMap();
	        for (Message message : messages) {
	        	Message oldMessage  = messagesMessageIdMap.put(((MimeMessage) message).getMessageId(), message);
				if (oldMessage != null) {
					oldMessage.setFlag(Flag.X_DESTROYED, true);
					VVMLog.d("VVM", "duplicate message is deleted: "
							+ ((LocalMessage) oldMessage).getId());
				}
			}
		} catch (MessagingException e) {
			VVMLog.e("VVM", e.getMessage(), e);
		}
	}

	/** Clears the fully downloaded flag of corrupted inbox messages.
	 * 
	 * @param account
	 */
	public void resolveCorruptedMessages (final Account account) {
		
		// Clearing X_DOWNLOADED_FULL means the next generic sync fetches these messages again,
		// because its download test includes messages not fully downloaded.
		try {
	        LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
	        
	        Folder folder = localStore.getFolder("INBOX");
	        folder.open(OpenMode.READ_WRITE, null);
			LocalMessage[] messages = ((LocalFolder) folder).getMessages(null);
			for (Message message : messages) {
				if (((LocalMessage) message).isCorrupted()) {
					message.setFlag(Flag.X_DOWNLOADED_FULL, false);
					VVMLog.d("VVM", "fixing corrupted message: "
							+ ((LocalMessage) message).getId());
				}
			}
		} catch (MessagingException e) {
			VVMLog.e("VVM", e.getMessage(), e);
		}
	}
	
	/**
	 * Refreshes sender data and stores the time of the update. Provider listeners are told the
	 * INBOX senders update finished even when the update failed.
	 */
	public void updateAllSenders() {
		final Account account = Util.getDefaultAccount(mContext);
		if (account == null) {
			return;
		}
		try {
			LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), mContext, null);
		    localStore.updateSenders();
		    Preferences.getPreferences(mContext).setSendersLastUpdate(System.currentTimeMillis());
		} catch (MessagingException e) {
			VVMLog.e("VVM", e.getMessage(), e);
		}
		Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
		synchronized (listeners) {
			for (MessagingListener listener : listeners) {
				if (listener instanceof VoiceMailContentProviderMessagingListener) {
					((VoiceMailContentProviderMessagingListener)listener).notifySendersDatabaseUpdateFinished("INBOX");
				}
			}
		}
	}
	
	public void copyTranscriptionsToDatabase(final Account account) {

		try {
			LocalStore localStore = (LocalStore) Store.getInstance(
					account.getLocalStoreUri(), mContext, null);
			// The inner catch covers any exception from the migration; the outer one only failure
			// to obtain the store.
			try {
				localStore.migrateTranscriptions();
			} catch (Exception e) {
				VVMLog.d("VVM", "transcription migration failed!", e);
			}
		} catch (MessagingException e) {
			VVMLog.e("VVM", e.toString(), e);
		}
	}

  /**
   * This class always returns false here.
   */
  public boolean syncMessage(Account account, String folder) {
    return false;
  }

  /**
   * This class always returns false here.
   */
  public boolean syncMessage(Account account, Bundle bundle) {
    return false;
  }
	
	/**
	 * Nothing is added until PVM status has been queried. The added flag is set only after the
	 * insert succeeds, so a failed insert is tried again on the next call.
	 */
	public void checkWelcomeVoicemail() {
    VVMLog.d("VVM", "checkWelcomeVoicemail");
    Preferences preferences = Preferences.getPreferences(mContext);
    if (!preferences.isPVMStatusQueried()) {
      VVMLog.d("VVM", "PVM status not queried, do not add welcome voicemail");
      return;
    }
		if (!preferences.isWelcomeVoicemailAdded()) {
			final Account account = Util.getDefaultAccount(mContext);
			if (account == null) {
				return;
                    }
			try {
				LocalStore localStore = (LocalStore) Store.getInstance(
                              account.getLocalStoreUri(), mContext, null);
				localStore.insertWelcomeVoicemail();
				preferences.setWelcomeVoicemailAdded();
			} catch (MessagingException e) {
				VVMLog.e("VVM", e.getMessage(), e);
			}
		}
	}

	/**
	 * Inserts once: the flag is set only after a successful insert, so a failure is retried on the
	 * next call.
	 */
	public void checkMultilineUpsellVoicemail() {
		VVMLog.d("VVM", "checkMultilineUpsellVoicemail");
		Preferences preferences = Preferences.getPreferences(mContext);
		if (!preferences.isMultilineUpsellVoicemailAdded()) {
			final Account account = Util.getDefaultAccount(mContext);
			if (account == null) {
				return;
			}
			try {
				LocalStore localStore = (LocalStore) Store.getInstance(
						account.getLocalStoreUri(), mContext, null);
				localStore.insertMultilineUpsellVoicemail();
				preferences.setMultilineUpsellVoicemailAdded();
			} catch (MessagingException e) {
				VVMLog.e("VVM", e.getMessage(), e);
			}
		}
	}

	/**
	 * Updates only a welcome voicemail that was recorded as added.
	 */
	public void updateWelcomeVoicemail() {
    VVMLog.d("VVM", "updateWelcomeVoicemail");
    if (Preferences.getPreferences(mContext).isWelcomeVoicemailAdded()) {
			final Account account = Util.getDefaultAccount(mContext);
			if (account == null) {
				return;
                }
			try {
				LocalStore localStore = (LocalStore) Store.getInstance(
                        account.getLocalStoreUri(), mContext, null);
				localStore.updateWelcomeVoicemail();
			} catch (MessagingException e) {
				VVMLog.e("VVM", e.getMessage(), e);
			}
		}
	}

    /**
     * Inserts the info voicemail for KitKat users if it is not already present.
     */
	public void checkKitKatInfoVoicemail() {
		VVMLog.d("VVM", "checkKitKatInfoVoicemail");
		Preferences preferences = Preferences.getPreferences(mContext);
		// Requires API 19 or later, and the flag is set only after a successful insert.
		if (Build.VERSION.SDK_INT >= 19 && !preferences.isKitKatVoicemailAdded()) {
			final Account account = Util.getDefaultAccount(mContext);
			if (account == null) {
				return;
			}
			try {
				LocalStore localStore = (LocalStore) Store.getInstance(
						account.getLocalStoreUri(), mContext, null);
				localStore.insertInfoVoicemailForKitKatUsers();
				// Set flag indicating that kitkat info emails were downloaded.
				preferences.setKitKatVoicemailAdded();
			} catch (MessagingException e) {
                VVMLog.e("VVM", e.getMessage(), e);
			}
		}
	}

    /**
     * Method checks if contact 122 and/or 129 exists in phone's contact book. If not,
     * the missing contacts are added to contact book.
     * NOTE: Standard Android contact API is used here so it is needed run it on sdk 19 and newer
     *
     * Sample 122 contact's raw data:
     *      [_id=1578, account_type=null, deleted=0, mimetype=vnd.android.cursor.item/name,
     *      data1=Activation inbox contact ...] type: 3
     *      [_id=7958, account_type=null, deleted=0, mimetype=vnd.android.cursor.item/phone_v2,
     *      data1=122, data2=0] type: 2
     */
    public void checkKitKatVVMContacts() {
        // The flag is set before any work, so this runs once per install even if a later step
        // fails.
        VVMLog.d("VVM", "checkKitKatVVMContacts");
        Preferences preferences = Preferences.getPreferences(mContext);
        if (Build.VERSION.SDK_INT >= 19 && !preferences.isKitKatContactInfoAdded()) {
            // Set flag indicating that kitkat contact info (122/129) was added.
            preferences.setKitKatContactInfoAdded();
            int id = -1;
            boolean exists122 = false;
            boolean exists129 = false;

            // filter already added contact 122
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode("122"));
            Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                // A lookup with one or more rows means the number is already in the contacts.
                exists122 = cursor.getCount() > 0;
                cursor.close();
            }

            // filter already added contact 129
            uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode("129"));
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                exists129 = cursor.getCount() > 0;
                cursor.close();
            }

            // check if the activation contact exists
            uri = ContactsContract.Contacts.CONTENT_URI;
            cursor = mContext.getContentResolver().query(uri, null, "display_name=?",
                    new String[] { mContext.getString(R.string.activation_contact_name) }, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                }
                cursor.close();
            }

            // Example: neither number exists and there is no activation contact. 122 is added as a
            // new contact, the name lookup is repeated to get its id, and 129 is then added to
            // that same contact.
            if (!exists122) {
                addContact("122", id);
            }
            if (id < 0 && !exists122) {
                // check if the activation contact exists again after adding contact 122.
                // If it does, we can use its id in the 129 contact
                uri = ContactsContract.Contacts.CONTENT_URI;
                cursor = mContext.getContentResolver().query(uri, null, "display_name=?",
                        new String[] { mContext.getString(R.string.activation_contact_name) }, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    }
                    cursor.close();
                }
            }
            if (!exists129) {
                addContact("129", id);
            }
        }
    }

    /**
     * With a negative id, three operations create a raw contact with no account, its display name
     * and the phone number. Back reference 0 points both data rows at the raw contact inserted
     * first in the batch. Otherwise one phone row is added to the contact's first raw contact.
     * Batch errors are only logged.
     */
    protected void addContact(String number, int id) {
        VVMLog.d("VVM", "addContact(" + number + ", " + id + ")");
        ArrayList<ContentProviderOperation> operations = createContentProviderOperationList();
        if (id < 0) {
            operations.add(ContentProviderOperation
                    .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
            operations.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                            mContext.getString(R.string.activation_contact_name)).build());
            operations.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM).build());
        } else {
            // The id is the activation contact's id; the number goes to one of its raw contacts.
            operations.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, getRawContactId(id))
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM).build());
        }
        try {
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            VVMLog.d("VVM", "contact saved");
        } catch (Exception e) {
            VVMLog.e("VVM", e.getMessage(), e);
        }
    }

    /**
     * Returns the first raw contact id of the contact, or -1 when there is none.
     */
    private long getRawContactId(int contactId) {
        long rawContactId = -1;
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] { ContactsContract.RawContacts._ID },
                ContactsContract.RawContacts.CONTACT_ID + "=?",
                new String[] { String.valueOf(contactId) }, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                rawContactId = cursor.getLong(0);
            }
            cursor.close();
        }
        return rawContactId;
    }

	/**
	 * Inserts only for a trial user who is still due this message, then clears the flag so it is
	 * inserted once.
	 */
	public void checkTrialCongratsVoicemail() {
		VVMLog.d("VVM", "checkTrialCongratsVoicemail");
		Preferences preferences = Preferences.getPreferences(mContext);
		Account account = Account.getDefaultAccount(mContext);
        if (account == null) {
            return;
        }
		if (preferences.isUserInTrial() && preferences.shouldAddTrialCongratsVoicemail()) {
			try {
				LocalStore localStore = (LocalStore) Store.getInstance(
						account.getLocalStoreUri(), mContext, null);
				localStore.insertTrialCongratsVoicemail();
				preferences.setShouldAddTrialCongratsVoicemail(false);
			} catch (MessagingException e) {
				VVMLog.e("VVM", e.getMessage(), e);
			}
		}
	}

	/**
	 * The insert happens once, but the id stored last is returned on every call while the user is
	 * in trial; otherwise -1. The analytics event is logged even when the insert failed.
	 */
	public long checkTrialEndingVoicemail() {
		VVMLog.d("VVM", "checkTrialEndingVoicemail");
		Preferences preferences = Preferences.getPreferences(mContext);
		Account account = Account.getDefaultAccount(mContext);
        long messageId = -1;
        if (account != null) {
            if (preferences.isUserInTrial()) {
                if (preferences.shouldAddTrialEndingVoicemail()) {
                    try {
                        LocalStore localStore = (LocalStore) Store.getInstance(
                                account.getLocalStoreUri(), mContext, null);
                        long insertedId = localStore.insertTrialEndingVoicemail();
                        preferences.setShouldAddTrialEndingVoicemail(false);
                        preferences.setLastTrialEndingVoicemailId(insertedId);
                    } catch (MessagingException e) {
                        VVMLog.e("VVM", e.getMessage(), e);
                    }
                    VVMLog.d("VVM_Analytics", "MessagingController.java: reportEvent Trial 1st reminder presented");
                    ExternalLogger.logEvent("Trial 1st reminder presented");
                }
                messageId = Preferences.getPreferences(mContext)
                        .getLastTrialEndingVoicemailId();
            }
        }
        VVMLog.d("VVM", "checkTrialEndingVoicemail messageId: " + messageId);
        return messageId;
    }

	/**
	 * Unlike the ending reminder, this does not require the user to be in trial. With an account
	 * it returns the id stored last, or -1 without one.
	 */
	public long checkTrialEndedVoicemail() {
		VVMLog.d("VVM", "checkTrialEndedVoicemail");
		Preferences preferences = Preferences.getPreferences(mContext);
		Account account = Account.getDefaultAccount(mContext);
        long messageId = -1;
        if (account != null) {
            if (preferences.shouldAddTrialEndedVoicemail()) {
                try {
                    LocalStore localStore = (LocalStore) Store.getInstance(
                            account.getLocalStoreUri(), mContext, null);
                    long insertedId = localStore.insertTrialEndedVoicemail();
                    preferences.setShouldAddTrialEndedVoicemail(false);
                    preferences.setLastTrialEndedVoicemailId(insertedId);
                } catch (MessagingException e) {
                    VVMLog.e("VVM", e.getMessage(), e);
                }
                VVMLog.d("VVM_Analytics", "MessagingController.java: reportEvent Trial expired reminder presented");
                ExternalLogger.logEvent("Trial expired reminder presented");
            }
            messageId = Preferences.getPreferences(mContext)
                    .getLastTrialEndedVoicemailId();
        }
        VVMLog.d("VVM", "checkTrialEndedVoicemail messageId: " + messageId);
        return messageId;
    }

    /**
     * Reports that user received one or more fax messages.
     *
     * @param numberOfNewFaxMessages number of new fax messages
     */
    protected void sendFaxFlurryEvent(int numberOfNewFaxMessages) {
        // Zero or negative counts log nothing; exactly one logs the plain event, and more than one
        // adds the count as a parameter.
        if (numberOfNewFaxMessages == 1) {
            VVMLog.d("VVM_Analytics", "ExternalLoggerAgent: logEvent Fax Notification Received");
            ExternalLogger.logEvent("Fax Notification Received");
        } else if (numberOfNewFaxMessages > 1) {
            Map<String, String> paramsMap = createLogParamsMap();
            paramsMap.put("number of new fax messages", String.valueOf(numberOfNewFaxMessages));
            VVMLog.d("VVM_Analytics", "ExternalLoggerAgent: logEvent Fax Notification Received " + paramsMap);
            ExternalLogger.logEvent("Fax Notification Received", paramsMap);
        }
    }

    /**
     * Returns number of new fax messages.
     *
     * @param numberOfNewMessages number of new messages
     * @return number of new fax messages
     */
    protected int getNumberOfNewFaxMessages(int numberOfNewMessages) {
        // Takes unread INBOX rows from the content provider, newest first, excluding one fixed
        // sender, and checks at most the first numberOfNewMessages of them. Example: 3 new
        // messages with labels fax, voice, fax gives 2. It relies on the newest unread rows being
        // the new ones.
        VVMLog.d("VVM", "getNumberOfNewFaxMessages()");
        Uri uri = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI,
                "Inbox");
        String[] null_projection = {
                "SENDER_NAME",
                "SENDER",
                "LABEL" };

        String proj = "flag_seen = ? AND SENDER != \"GardeZa\"";
        String facets[] = new String[] { "0" };
        Cursor msgsCursor = null;
        int numberOfNewFaxMessages = 0;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            msgsCursor = resolver.query(uri, null_projection, proj, facets,
                    "DATE DESC");

            if (msgsCursor != null) {
                for (int i = 0; i < numberOfNewMessages; i++) {
                    if (msgsCursor.moveToNext()) {
                        boolean isFaxMessage = isFaxMessage(msgsCursor);
                        if (isFaxMessage) {
                            numberOfNewFaxMessages++;
                        }
                    }
                }
            }
        } finally {
            if (msgsCursor != null) {
                msgsCursor.close();
            }
        }
        VVMLog.d("VVM", "numberOfNewFaxMessages = " + numberOfNewFaxMessages);
        return numberOfNewFaxMessages;
    }

    /**
     * @param msgsCursor query cursor from the Inbox.
     * @return true if the message from the cursor's position is a fax message.
     */
    protected static boolean isFaxMessage(Cursor msgsCursor) {
        // The LABEL column is compared case-insensitively with two accepted spellings of a fax
        // label.
        String messageType = msgsCursor.getString(msgsCursor
                .getColumnIndex("LABEL"));
        return "Fax message".equalsIgnoreCase(messageType) ||
                "fax-message".equalsIgnoreCase(messageType);
    }

	/**
	 * This and the create methods below build plain new objects; subclasses can override them to
	 * supply other instances.
	 */
	protected Intent getIntent() {
		return new Intent();
	}

	protected VoiceMailContentProvider getVoicemailContentProvider() {
		return new VoiceMailContentProvider();
	}

	protected HashMap<String, Message> createLocalMessageIdMap() {
    	return new HashMap<String, Message>();
	}

	protected HashMap<String, Message> createRemoteMessageIdMap() {
    	return new HashMap<String, Message>();
	}

	protected ArrayList<Message> createUnsyncedMessagesList() {
    	return new ArrayList<Message>();
	}

	protected ArrayList<Message> createMessageList() {
		return new ArrayList<Message>();
	}

	protected PendingCommand createPendingCommand() {
    	return new PendingCommand();
	}

	protected MimeBodyPart createMimeBodyPart(GreetingFileBody body)
			throws MessagingException {
		return new MimeBodyPart(body);
	}

	protected GreetingFileBody createFileBody(Uri uri, Context context) {
		return new GreetingFileBody(uri, context);
	}

	protected MimeMessage createMimeMessage() {
		return new MimeMessage();
	}

	protected MimeMultipart createMimeMultipart() throws MessagingException {
		return new MimeMultipart();
	}

	/**
	 * Completion is reported only when the old PIN equals the default returned by the lookup; a
	 * mismatch produces no further event.
	 */
	protected void onResultListener(final Account account, final String oldPass,
			final String newPass, final String result) {
		VVMLog.d("VVM", "Utility.getDefaultTuiPass: result received");
		if (oldPass.equals(result)) {
		    VVMLog.d("VVM", "The old password is equal to the 4 last digits of STATUS SMS MSISDN so we move on ");
			Set<MessagingListener> listeners = MessagingControllerListeners.getListeners();
			synchronized (listeners) {
				for (MessagingListener l : listeners) {
					l.changeTUIPassCompleted(account, newPass);
				}
			}
		}
	}

    protected HashMap<String, String> createLogParamsMap() {
        return new HashMap<String, String>();
    }

    protected ArrayList<ContentProviderOperation> createContentProviderOperationList() {
        return new ArrayList<ContentProviderOperation>();
    }

    /**
     * Holds the two counts from getMessagesCount; they are set only by the constructor.
     */
    public static class MessagesCounter {
    	
    	private int allMessagesCount;
    	private int restoredMessagesCount;
    	
    	public int getAllMessagesCount() {
    		return allMessagesCount;
    	}
    	
    	
    	public int getRestoredMessagesCount() {
    		return restoredMessagesCount;
    	}

    	public int getRegularMessagesCount() {
    		// Deleted non-imported messages are in the total, so they count as regular. Example:
    		// 10 total with 3 restored gives 7.
    		return allMessagesCount - restoredMessagesCount;
    	}
    	
    	public MessagesCounter(int allMessagesCount, int restoredMessagesCount) { 
    		this.allMessagesCount = allMessagesCount;
    		this.restoredMessagesCount = restoredMessagesCount;
    	}
    }
    
}

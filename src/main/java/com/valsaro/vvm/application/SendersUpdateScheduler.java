/*
 * Coordinates refreshing the stored senders after the Contacts change, using a preference flag as
 * the signal and a main-thread Handler to recheck it once after a short delay. Callers invoke
 * processContactsUpdateFlag. If the flag is set, registered receivers are told, MailService is
 * asked to update all senders and the flag is cleared. If not, one delayed message is queued, and
 * its handler re-runs the same method, which then either performs the update or stops. The single
 * instance comes from a lazy holder and keeps the application Context from the first getInstance
 * call.
 */
package com.valsaro.vvm.application;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valsaro.vvm.application.service.MailService;

import java.util.ArrayList;

/**
 * Represents the class which organizes the update of existing senders in the local database
 * from the changed Contacts. Ensures that at least {@link #SENDERS_UPDATE_DELAY} milliseconds
 * should elapse before the next possible set of senders update will take place.
 * 
 */
public class SendersUpdateScheduler {
    
    private static final String TAG = SendersUpdateScheduler.class.getSimpleName();
    
    /**
     * Message's type to identify the task.
     */
    public static final int SENDERS_UPDATE_MESSAGE_ID = 100;
    
    /**
     * Time in milliseconds which should elapse before the next possible set of senders update
     * can occur.
     */
    private static final int SENDERS_UPDATE_DELAY = 250; //in milliseconds
    
    /**
     * Static and set only once, so later getInstance calls with another Context leave it
     * unchanged. It stores the application Context rather than the caller's, so holding it does
     * not keep an Activity alive.
     */
    private static Context mAppContext;
    
    /**
     * A plain ArrayList, so a receiver registered twice is notified twice, and unregisterReceiver
     * removes one occurrence per call.
     */
    private ArrayList<SendersUpdateReceiver> mReceivers;
    
    private Handler mHandler;
    
    /**
     * Gets the instance of the class.
     * 
     * @param appContext - the context of the application.
     * @return instance of the class.
     */
    public static SendersUpdateScheduler getInstance(Context appContext) {
        // The constructor is private, so the instance is reachable only through this method, which
        // sets the context first. processContactsUpdateFlag therefore never sees a null context.
        if (null == mAppContext) {
            mAppContext = appContext.getApplicationContext();
        }
        
        return LazyScheduler.INSTANCE;
    }
    
    private SendersUpdateScheduler() {
        mReceivers = new ArrayList<SendersUpdateScheduler.SendersUpdateReceiver>();
        
        // Bound to the main Looper, so the delayed check and the receiver callbacks it triggers
        // run on the main thread, whichever thread queued the message.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SENDERS_UPDATE_MESSAGE_ID:
                        VVMLog.d(TAG, "handleMessage(): Delayed senders database update");
                        // Passes true so this run will not queue another message. The result is
                        // one delayed recheck per trigger, not a repeating poll.
                        processContactsUpdateFlag(true);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }
    
    /**
     * Checks if there is a pending message in the thread's queue with the
     * specific "type" identifier.
     * 
     * @param type - message identifier.
     * @return <code>true</code> if such a message exists, and <code>false</code> otherwise.
     */
    public boolean hasPendingMessages(int type) {
        // Accepts any message type, though this class only ever sends SENDERS_UPDATE_MESSAGE_ID.
        return mHandler.hasMessages(type);
    }
    
    /** Removes all delayed messages regarding senders update. */
    public void removePendingMessages() {
        mHandler.removeMessages(SENDERS_UPDATE_MESSAGE_ID);
        
        VVMLog.d(TAG, "Pending messages have been removed."); //Logging
    }
    
    /** Notify all registered receivers about senders database update. */
    private void notifyReceivers() {
        for (SendersUpdateReceiver receiver : mReceivers) {
            receiver.updateHappened();
        }
        
        VVMLog.d(TAG, "All receivers have been notified."); //Logging
    }
    
    /**
     * Adds a receiver to the list of all receivers. Use call this method to
     * add a receiver subscribed for senders table update via contacts
     * synchronization.
     * 
     * @param receiver - to be added to the list of receivers.
     */
    public void registerReceiver(SendersUpdateReceiver receiver) {
        mReceivers.add(receiver);
        
        VVMLog.d(TAG, "Receiver has been registered."); //Logging
    }
    
    /**
     * Removes a receiver from the list of all receivers. This method should be used
     * when the lifecycle of the receiver is over.
     * 
     * @param receiver - to be removed from the list of receivers.
     */
    public void unregisterReceiver(SendersUpdateReceiver receiver) {
        mReceivers.remove(receiver);
        
        VVMLog.d(TAG, "Receiver has been removed."); //Logging
    }
    
    /*
     * If the Contacts changed flag is set, removes queued messages, notifies all registered
     * receivers, launches the update of the senders database and clears the flag.
     * Otherwise, unless called from the handler, queues a single delayed check.
     */
    public void processContactsUpdateFlag(boolean isFromHandler) {
        Preferences preferences = Preferences.getPreferences(mAppContext);
        
        if (preferences.getRefreshSendersDatabase()) {
            /*
             * This if block will be launched if some of the Contacts were changed:
             * - new Contacts added
             * - new phone types added to existing Contacts
             * - etc...
             */
            //We should firstly remove the messages from the queue if one is persisting there,
            //and then notify all receivers that database will be updated.
            mHandler.removeMessages(SENDERS_UPDATE_MESSAGE_ID);
            // Receivers are told before actionUpdateAllSenders is called, so their updateHappened
            // runs at the moment the update is requested.
            notifyReceivers();
            
            MailService.actionUpdateAllSenders(mAppContext);
            
            //Clear the flag once the update has been requested.
            preferences.setRefreshSendersDatabase(false);
            
            VVMLog.d(TAG, "Senders database updated with changed Contacts from " + (isFromHandler ? "handler" : "onSessionStarted()")); //Logging        
        } else {
            /*
             * No pending refresh: queue a single delayed check for SENDERS_UPDATE_DELAY
             * milliseconds, unless one is already queued or this call came from the handler.
             */
            if (!mHandler.hasMessages(SENDERS_UPDATE_MESSAGE_ID)
                    && !isFromHandler) {
                // Message.obtain takes a message from the shared pool instead of allocating a new
                // one.
                Message msg = Message.obtain();
                msg.what = SENDERS_UPDATE_MESSAGE_ID;
                
                mHandler.sendMessageDelayed(msg, SENDERS_UPDATE_DELAY);
                
                VVMLog.d(TAG, "Queued for delayed Contacts update"); //Logging
            }
        }
    }
    
    /** Initialization-on-demand holder idiom. */
    private static class LazyScheduler {
        /**
         * Built the first time LazyScheduler is referenced, which the JVM's class initialization
         * does exactly once even with concurrent callers.
         */
        private static final SendersUpdateScheduler INSTANCE = new SendersUpdateScheduler();
    }
    
    /**
     * Represents the methods which should be implemented by subscribers, which are
     * interested in update by the senders database as the result of contacts synchronization.
     * The senders database are updated only after certain Contacts changes occur
     * - when a new Contact is added to the collection of all Contacts.
     * - when a new phone number is added to existing Contacts.
     * - etc...
     * 
     */
    public interface SendersUpdateReceiver {
        /**
         * Subscribers should implement the method to be notified when the senders
         * database update is finished and they can retrieve populated data.
         */
        public void updateHappened();
    }
}

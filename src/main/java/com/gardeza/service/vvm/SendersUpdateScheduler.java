/*
 * Combines requests to refresh the senders database from contacts. processContactsUpdateFlag
 * checks a flag in Preferences. If the flag is set, it cancels any pending retry, notifies the
 * registered receivers, asks MailService to update all senders and clears the flag. If the flag is
 * not set and the call is direct, it queues one what=100 message for 250 ms later. The main-thread
 * handler then calls back with calledFromHandler true, so the flag is checked once more and never
 * queued again.
 */
package com.gardeza.service.vvm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gardeza.service.vvm.service.MailService;

import java.util.ArrayList;

public class SendersUpdateScheduler {
    private Handler mHandler = null;
    /**
     * Static and filled by getInstance, which must therefore run before processContactsUpdateFlag
     * reads Preferences.
     */
    private static Context mAppContext = null;
    
    /**
     * A plain list: registering the same receiver twice makes it notified twice, and unregistering
     * removes only one occurrence.
     */
    private ArrayList<SendersUpdateReceiver> mReceivers = new ArrayList<SendersUpdateReceiver>();
    
    public interface SendersUpdateReceiver {
        void updateHappened();
    }
    
    
    public static SendersUpdateScheduler getInstance(Context appContext) {
        if (mAppContext == null) {
            mAppContext = appContext.getApplicationContext();
        }
        return LazyScheduler.INSTANCE;
    }
    
    private SendersUpdateScheduler() {
        // Bound to the main looper, so the delayed check runs on the main thread whatever thread
        // queued it.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        Log.d(TAG, "handleMessage(): Delayed senders database update");
                        processContactsUpdateFlag(true);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };
    }

    public void removePendingMessages() {
        mHandler.removeMessages(100);
        Log.d(TAG, "Pending messages have been removed.");
    }
    
    private void notifyReceivers() {
        for (SendersUpdateReceiver receiver : mReceivers) {
            receiver.updateHappened();
        }
        Log.d(TAG, "All receivers have been notified.");
    }

    public void registerReceiver(SendersUpdateReceiver receiver) {
        mReceivers.add(receiver);
        Log.d(TAG, "Receiver has been registered.");
    }

    public void unregisterReceiver(SendersUpdateReceiver receiver) {
        mReceivers.remove(receiver);
        Log.d(TAG, "Receiver has been removed.");
    }

    public void processContactsUpdateFlag(boolean calledFromHandler) {
        Preferences preferences = Preferences.getPreferences(mAppContext);
        if (preferences.getRefreshSendersDatabase()) {
            // Drops any queued retry, so the handler does not repeat the check after the update
            // has been requested.
            mHandler.removeMessages(100);
            notifyReceivers();
            MailService.actionUpdateAllSenders(mAppContext);
            preferences.setRefreshSendersDatabase(false);
            Log.d(TAG,"Senders database updated with changed Contacts from "
                    + (calledFromHandler ? "handler" : "onSessionStarted()"));
        } else {
            // Example: a direct call with the flag clear queues the message. A second direct call
            // within 250 ms sees it pending and does nothing. The handler's call then stops if the
            // flag is still clear.
            if (!mHandler.hasMessages(100) && !calledFromHandler) {
                Message pendingMessage = Message.obtain();
                pendingMessage.what = 100;
                mHandler.sendMessageDelayed(pendingMessage, 250L);
                Log.d(TAG, "Queued for delayed Contacts update");
            }
        }
    }

    /**
     * Holder class: the JVM creates INSTANCE lazily and in a thread-safe way on first access.
     */
    private static class LazyScheduler {
        private static final SendersUpdateScheduler INSTANCE = new SendersUpdateScheduler();
    }
    
    private final static String TAG = SendersUpdateScheduler.class.getSimpleName();
}

/*
 * Per-sender summary built from a grouped cursor row (name, total, unread count, latest unread
 * time), whose last message is loaded in the background. fromCursor fills the counts and queues a
 * TranscriptFetcher on a single-thread pool shared by all instances. The fetcher queries the
 * newest message for the sender, stores it in lastMessage and posts code 1 to mHandler, which
 * calls the listener on the handler's thread. Callers therefore see lastMessage as null until
 * onInfoChanged fires for that instance.
 */
package com.gardeza.service.vvm.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.gardeza.service.vvm.VVMConstants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ContactMessageInfo {
    public String name;
    public int messages;
    public int unread;
    public long latestUnread;
    public MessageInfo lastMessage = null;

    private final Context mContext;
    private OnInfoChangedListener mListener;
    /**
     * Bound to the looper of the thread that creates the object, so the listener runs on that
     * thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ContactMessageInfo cmi = (ContactMessageInfo)msg.obj;
                    if (cmi != null) {
                        cmi.notifyInfoChanged();
                    }
                    break;
            }
        }
    };
    protected static ExecutorService sFetchThreadPool;
    
    private ContactMessageInfo(FragmentActivity ctx, OnInfoChangedListener listener) {
        mContext = ctx;
        mListener = listener;
    }
    public static ContactMessageInfo fromCursor(Cursor c, FragmentActivity context, OnInfoChangedListener listener) {
        ContactMessageInfo info = new ContactMessageInfo(context, listener);
        info.name = c.getString(c.getColumnIndex("SENDER"));
        info.messages = c.getInt(c.getColumnIndex("msgTotal"));
        info.unread = c.getInt(c.getColumnIndex("msgCount"));
        info.latestUnread = c.getLong(c.getColumnIndex("latestUnread"));
        info.loadLastMessage();
        return info;
    }

    private void loadLastMessage() {
        // Lazy pool creation is locked on the context, as in ContactBindingAdapter.
        synchronized (mContext) {
            if (sFetchThreadPool == null) {
                sFetchThreadPool = Executors.newFixedThreadPool(1);
            }
            sFetchThreadPool.execute(new TranscriptFetcher(this, mContext));
        }
    }

    private void notifyInfoChanged() {
	    mListener.onInfoChanged(this);
    }

    class TranscriptFetcher implements Runnable {
        private ContactMessageInfo mInfo;
        private Context mContext;

        public TranscriptFetcher(ContactMessageInfo i, Context c) {
            mInfo = i;
            mContext = c;
        }

        public void run() {
            Cursor c = null;
            try {
                // Ordering by DATE descending with LIMIT 1 in the sort clause returns only the
                // newest message for this sender.
                c = mContext.getContentResolver().query(VVMConstants.MESSAGE_URI, null, "SENDER = ? ", new String[]{name},
                        "DATE DESC LIMIT 1");
                // If the sender has no message, nothing is posted and the listener is never
                // called.
                if (c != null && c.moveToFirst()) {
                    mInfo.lastMessage = MessageInfo.fromCursor(c, mContext);
                    Message m = mHandler.obtainMessage(1, mInfo);
                    mHandler.sendMessage(m);
                }
            } finally {
                // The cursor is closed on every path, including when MessageInfo.fromCursor
                // throws.
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    public interface OnInfoChangedListener {
        void onInfoChanged(ContactMessageInfo info);
    }
}

/*
 * Summarises one sender's voicemails from a grouped cursor row, then fills in that sender's newest
 * message in the background. fromCursor copies the counts and starts a TranscriptFetcher on a
 * single shared worker thread. When the fetch finds a row, it sets lastMessage and posts to the
 * handler, which calls the listener back. Until then lastMessage is null, and the listener is not
 * called at all if no message is found.
 */
package com.valsaro.vvm.application.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.valsaro.vvm.application.VVMConstants;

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

    protected static ExecutorService sFetchThreadPool;

    /**
     * Message code 1 carries the ContactMessageInfo whose lastMessage was just filled in.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                ContactMessageInfo info = (ContactMessageInfo) msg.obj;
                if (info != null) {
                    info.notifyInfoChanged();
                }
                break;
            }
        }

    };

    private ContactMessageInfo(FragmentActivity context, OnInfoChangedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public static ContactMessageInfo fromCursor(Cursor cursor, FragmentActivity context, OnInfoChangedListener l) {
        ContactMessageInfo info = new ContactMessageInfo(context, l);

        info.name = cursor.getString(cursor.getColumnIndex("SENDER"));
        info.messages = cursor.getInt(cursor.getColumnIndex("msgTotal"));
        info.unread = cursor.getInt(cursor.getColumnIndex("msgCount"));
        info.latestUnread = cursor.getLong(cursor.getColumnIndex("latestUnread"));
        // The fetch starts right away, so the caller gets the object back before lastMessage is
        // set.
        info.loadLastMessage();

        return info;
    }

    private void loadLastMessage() {
        synchronized (mContext) {
            // One static single-thread pool serves all instances, so fetches run one at a time in
            // the order queued; its lazy creation is guarded by locking the context.
            if (sFetchThreadPool == null) {
                sFetchThreadPool = Executors.newFixedThreadPool(1);
            }
            sFetchThreadPool.execute(new TranscriptFetcher(this, mContext));
        }
    }

    private void notifyInfoChanged() {
        mListener.onInfoChanged(this);

    }

    public interface OnInfoChangedListener {
        void onInfoChanged(ContactMessageInfo info);
    }

    /**
     * Class responsible for fetching MessageInfo in background.
     *
     */
    class TranscriptFetcher implements Runnable {

        private Context mContext;
        private ContactMessageInfo mInfo;

        public TranscriptFetcher(ContactMessageInfo info, Context context) {
            mInfo = info;
            mContext = context;
        }

        @Override
        public void run() {
            Cursor cursor = null;
            try {
                // Matches on the enclosing instance's name, which is the same object as mInfo
                // because loadLastMessage passes this. The sort string orders by DATE descending,
                // and LIMIT 1 keeps only the newest message.
                cursor = mContext.getContentResolver().query(VVMConstants.MESSAGE_URI,
                        null, "SENDER = ? ",
                        new String[] {name},
                        "DATE DESC LIMIT 1");
                if (cursor != null && cursor.moveToFirst()) {
                    mInfo.lastMessage = MessageInfo.fromCursor(cursor, mContext);
                    Message message = mHandler.obtainMessage(1, mInfo);
                    mHandler.sendMessage(message);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    } 
}

package com.valsaro.vvm.application.mail;

import android.content.Context;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.MessagingListener;

import java.util.Collection;

/**
 * Store synchronizer interface. Provides a method to synchronize a store.
 * It supports Synchronous synchronization ( {@link #SynchronizeMessagesSynchronous})
 *
 */
public interface StoreSynchronizer {

    /**
     * Sync Results class.
     *
     * Holds sync results returned from {@link StoreSynchronizer}
     *
     */
    public class SyncResults {

        /**
         * Total Messages.
         */
        public int mTotalMessages;

        /**
         * Unread Messages.
         */
        public int mUnreadMessages;

        /**
         * New Messages.
         */
        public int mNewMessages;

        /**
         * Has new Message.
         */
        public boolean mHasNewMessage;

        /**
         * Used Space.
         */
        public int mUsedSpace;

        /**
         * Partial Sync indicator.
         */
        public boolean mIsPartial;

        /**
         * Constructor representing all parameters.
         *
         * @param totalMessagesParam
         *            Reference to the Total number of messages.
         * @param unreadMessagesParam
         *            Reference to the Total number of unread messages.
         * @param newMessagesParam
         *            Reference to the Total number of new messages.
         * @param usedSpaceParam
         *            Reference to the Total space taken by the Message Box.
         * @param hasNewMessageParam
         *            Indicates whether there is a new message.
         * @param partialSyncParam
         *            Indicates if the sync is only partial.
         */
        public SyncResults(final int totalMessagesParam,
                final int unreadMessagesParam, final int newMessagesParam,
                final int usedSpaceParam, final boolean hasNewMessageParam,
                final boolean partialSyncParam) {
            // As a member of an interface this class is implicitly static, so it is built without
            // any synchronizer instance.
            super();
            // No range checks are made: negative counts, or new or unread counts above the total,
            // are stored as given, and the fields stay public and writable afterwards.
            mTotalMessages = totalMessagesParam;
            mUnreadMessages = unreadMessagesParam;
            // Four int parameters in a row (total, unread, new, used space) mean a swapped
            // argument still compiles, so callers must keep this order.
            mNewMessages = newMessagesParam;
            mUsedSpace = usedSpaceParam;
            // This flag is stored as passed, not derived from the new-message count, so a result
            // can hold mNewMessages of 3 with mHasNewMessage false.
            mHasNewMessage = hasNewMessageParam;
            mIsPartial = partialSyncParam;
        }
    }

    /**
     * Synchronizes the messages of a folder synchronously.
     *
     * @param accountParam
     *            Specifies the account whose messages are being synched.
     * @param folderParam
     *            Specifies the message box that should be synched.
     * @param listenersParam
     *            List of listeners to receive messaging events while the sync
     *            operation is underway.
     * @param contextParam
     *            Specifies the current application context.
     * @return Sync results.
     * @throws MessagingException
     *             Indicates a sync failure.
     */
    public SyncResults SynchronizeMessagesSynchronous(
            final Account accountParam, final String folderParam,
            final Collection<MessagingListener> listenersParam,
            final Context contextParam) throws MessagingException;

}

/*
 * A process-wide registry of MessagingListener objects that message operations report to. Any code
 * can add or remove a listener. The notify methods walk the shared set and call the matching
 * callback on each listener: mark read or unread, one of four deletion events chosen through a
 * private enum, or restore. Every walk holds the set's own lock, so registration from other
 * threads waits until a notification round finishes. The callbacks run on the notifying caller's
 * thread.
 */
package com.valsaro.vvm.application;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Details: Provide singleton repository of MessagingListener implementers
 * - class is providing interfaces to register/deregister MessagingListener implementers.
 * - registered MessagingListeners are notified about messaging operations.
 * - appropriate MessagingListener implementers maybe registered/deregistered with
 *   appropriate methods of this class from different parts of application.
 */
public class MessagingControllerListeners {

    /**
     * Backed by a HashSet, so adding the same listener twice keeps one entry and notification
     * order is unspecified. The synchronized wrapper makes single add and remove calls atomic, but
     * iteration still needs the lock held explicitly.
     */
    private static final Set<MessagingListener> listeners =
        Collections.synchronizedSet(new HashSet<MessagingListener>());

    public static Set<MessagingListener> getListeners() {
        // Returns the live shared set, not a copy. Callers that iterate it must synchronize on it,
        // as the notify methods do.
        return listeners;
    }

    public static void addListener(MessagingListener listener) {
        // A listener already present is not added again, and each listener receives each
        // notification once.
        listeners.add(listener);
    }

    public static void removeListener(MessagingListener listener) {
        listeners.remove(listener);
    }

    /**
     * Notify registered listeners that a message was marked read or unread
     * @param markAsRead if true Mark Read else Mark Unread
     * @param account Account instance
     * @param folder Folder Name
     * @param uid Message UID
     */
    public static void notifyMarkReadUnread(boolean markAsRead, Account account,
            String folder, String uid) {
        // The lock is held during callbacks. A listener must not add or remove listeners from
        // inside its callback on the same thread, because the HashSet iterator fails when the set
        // changes mid-walk.
        synchronized (listeners) {
            for (MessagingListener listener : getListeners()) {
                if (markAsRead) {
                    listener.markLocalMessageRead(account, folder, uid);
                } else {
                    listener.markLocalMessageUnread(account, folder, uid);
                }
            }
        }
    }

    public static void notifyDeleteMessageStarted(Account account, String folderName) {
        notifyDeleteMessage(account, folderName,
                MessagingControllerListeners.DeletingNotificationType.DELETE_STARTED);
    }

    public static void notifyDeleteMessageFailed(Account account, String folderName) {
        notifyDeleteMessage(account, folderName,
                MessagingControllerListeners.DeletingNotificationType.DELETE_FAILED);
    }

    public static void notifyDeleteMessageSucceeded(Account account, String folderName) {
        notifyDeleteMessage(account, folderName,
                MessagingControllerListeners.DeletingNotificationType.DELETE_SUCCEEDED);
    }

    /**
     * Notify registered listeners that a local message was deleted
     * @param account Account instance
     * @param folderName Mailbox name
     */
    public static void notifyDeleteLocalMessage(Account account, String folderName) {
        notifyDeleteMessage(account, folderName,
                MessagingControllerListeners.DeletingNotificationType.DELETE_LOCAL_MESSAGE);
    }

    /**
     * Selects which callback notifyDeleteMessage invokes. The failed and succeeded cases both map
     * to deleteMessagesCompleted and differ only in its success flag.
     */
    private static enum DeletingNotificationType {
        DELETE_STARTED,
        DELETE_FAILED,
        DELETE_SUCCEEDED,
        DELETE_LOCAL_MESSAGE
    }

    /**
     * Notify registered listeners about a message deletion event
     * @param account Account instance
     * @param folderName Mailbox name
     * @param deletingNotificationType message notification type
     */
    private static void notifyDeleteMessage(Account account, String folderName,
            MessagingControllerListeners.DeletingNotificationType deletingNotificationType) {

        synchronized (listeners) {
            for (MessagingListener listener : getListeners()) {
                // The switch sits inside the loop, so the same event reaches every registered
                // listener. All four enum values are handled, so the default branch is never
                // taken.
                switch (deletingNotificationType) {
                    case DELETE_STARTED:
                        listener.deleteMessagesStarted(account, folderName);
                        break;
                    case DELETE_FAILED:
                        listener.deleteMessagesCompleted(account, folderName, false);
                        break;
                    case DELETE_SUCCEEDED:
                        listener.deleteMessagesCompleted(account, folderName, true);
                        break;
                    case DELETE_LOCAL_MESSAGE:
                        listener.deleteLocalMessage(account, folderName);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Notify registered listeners that messages have been restored.
     */
    public static void notifyMessagesRestored() {
        synchronized (listeners) {
            for (MessagingListener listener : getListeners()) {
                listener.messagesRestored();
            }
    	}
    }
}

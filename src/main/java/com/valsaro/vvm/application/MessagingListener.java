/*
 * Base class for receivers of messaging events. Every callback has an empty body, so a subclass
 * overrides only the events it handles and inherits no-ops for the rest. Callbacks are grouped by
 * operation: mailbox synchronization, deletion, greetings, password change, the closeNUT pair,
 * read state, UID change and restore. Several come as completed and failed pairs, and a listener
 * that wants the outcome must override both.
 */
package com.valsaro.vvm.application;

import com.valsaro.vvm.application.mail.Message;

/**
 * MessagingListener is the class that should be extended by
 * any class that wishes to be notified of messaging operations.
 * Every method has an empty default implementation
 * so that the implementing class can just override the methods it is interested in.
 */
public class MessagingListener {


    /**
     * Empty here. Overriding it is how a listener learns that a synchronization round has begun
     * for the given account and folder.
     */
    public void synchronizeMailboxStarted(Account account, String folder){}

    /**
     * Notify listeners about the number of messages in the inbox and the number of unread messages.
     * @param account
     * @param folder
     * @param totalMessagesInMailbox The number of messages in the remote inbox.
     * @param numNewMessages The number of new messages.
     * @param deletedMessages The number of deleted messages.
     * @param numUnreadMessages The number of unread messages in the local copy
     * of the inbox. Compare this to totalMessagesInMailbox or numNewMessages
     * to get an indication of how many new messages are downloaded.
     */
    public void synchronizeMailboxFinished(Account account, String folder,
            int totalMessagesInMailbox,
            int numNewMessages,
            int deletedMessages,
            int numUnreadMessages,
            boolean forceClearTUIFlag) {
    }

    /**
     * The exception is handed over as-is, so a listener can inspect or log the failure cause
     * itself.
     */
    public void synchronizeMailboxFailed(Account account, String folder, Exception e) {
    }

    /**
     * Notify listeners about newly arrived mails
     * @param account
     * @param folder
     * @param message
     */
    public void synchronizeMailboxNewMessage(Account account, String folder, Message message) {
    }

    /**
     * Notify listeners about removed mails
     * @param account
     * @param folder
     * @param message
     */
    public void synchronizeMailboxRemovedMessage(Account account, String folder, Message message) {
    }

    /**
     * MessagingControllerListeners calls this from notifyDeleteMessageStarted, once for each
     * registered listener.
     */
    public void deleteMessagesStarted(Account account, String folder) {
    }

    /**
     * Receives false from notifyDeleteMessageFailed and true from notifyDeleteMessageSucceeded, so
     * both outcomes arrive at this one method.
     */
    public void deleteMessagesCompleted(Account account, String folder, boolean success) {
    }

    /**
     * Reached through notifyDeleteLocalMessage in MessagingControllerListeners.
     */
    public void deleteLocalMessage(Account account, String folder) {
    }

    /**
     * Greeting callbacks come in completed and failed pairs. A subclass that overrides a completed
     * method but not its failed counterpart gets no signal when the operation fails.
     */
    public void setActiveGreetingCompleted(Account account) {
    }

    public void toggleActiveGreetingCompleted(Account account) {
    }

    public void setActiveGreetingFailed(Account account) {
    }

    public void toggleActiveGreetingFailed(Account account) {
    }

    public void deleteGreetingCompleted(Account account) {
    }

    public void deleteGreetingFailed(Account account) {
    }

    /**
     * Carries greetingNumber so the listener can match the result to the greeting it concerns. The
     * failed counterpart below carries the same argument.
     */
    public void renameGreetingCompleted(Account account, int greetingNumber) {
    }

    public void renameGreetingFailed(Account account, int greetingNumber) {
    }

    /**
     * TUI Password Change Completed
     */
    public void changeTUIPassCompleted(Account account, String newPass) {
    }

    /**
     * TUI Password Change Failed
     */
    public void changeTUIPassFailed(Account account, String newPass) {
    }

    /**
     * closeNUTFailed takes an extra newGreeting string that this completed callback does not
     * receive.
     */
    public void closeNUTCompleted(Account account) {
    }

    public void closeNUTFailed(Account account, String newGreeting) {
    }

    /**
     * Notify registered listeners about mark message as read in local datastore
     * @param account
     * @param folderName Mailbox name
     * @param uid Message UID
     */
    public void markLocalMessageRead(Account account, String folderName, String uid) {
    }

    /**
     * Notify registered listeners about mark message as unread in local datastore
     * @param account
     * @param folderName Mailbox name
     * @param uid Message UID
     */
    public void markLocalMessageUnread(Account account, String folderName, String uid) {
    }
    
    /**
     * Notify registered listeners ID of message is changed.
     * @param account
     * @param folderName Mailbox name
     * @param oldUid Old message UID
     * @param newUid New message UID
     */
    public void messageUidChanged(Account account, String folderName, String oldUid, String newUid) {
    }

    /**
     * Notify registered listeners that messages have been restored.
     */
    public void messagesRestored() {

    }
}

/*
 * Callback base class for mailbox sync, message and attachment loading, local message changes, and
 * TUI password, NUT and greeting operations. Every method is an empty default, so a subclass
 * overrides only the events it cares about and ignores the rest.
 */
package com.gardeza.service.vvm;

import com.gardeza.service.vvm.mail.Message;
import com.gardeza.service.vvm.mail.Part;

public class MessagingListener {

    /**
     * The sync callbacks follow start, then zero or more new-message calls, then either finished
     * or failed, according to their names.
     */
    public void synchronizeMailboxStarted(Account account, String folder) { }
    public void synchronizeMailboxNewMessage(Account account, String folder, Message message) { }
    /**
     * Finished carries the folder's counters and the appendGreeting flag, all passed through to
     * the listener as given.
     */
    public void synchronizeMailboxFinished(Account account, String folder, int total, int unread, int flagged, int internal_size, boolean appendGreeting) { }
    public void synchronizeMailboxFailed(Account account, String folder, Exception e) { }
    /**
     * The view-loading callbacks pass the uid along with the Message, so listeners can match them
     * to a request.
     */
    public void loadMessageForViewStarted(Account account, String folder, String uid) { }
    public void loadMessageForViewHeadersAvailable(Account account, String folder, String uid, Message message) { }
    public void loadMessageForViewBodyAvailable(Account account, String folder, String uid, Message message) { }
    public void loadMessageForViewFinished(Account account, String folder, String uid, Message message) { }
    /**
     * Failures here arrive as a String, whereas sync failures pass the Exception itself.
     */
    public void loadMessageForViewFailed(Account account, String folder, String uid, String exception) { }
    /**
     * Gives both uids, so listeners holding the old uid can update their references.
     */
    public void messageUidChanged(Account account, String folder, String oldUid, String newUid) { }
    public void loadAttachmentFailed(Account account, Message message, Part part, Object tag, String exception) { }
    public void deleteLocalMessage(Account account, String folder, Message message) { }
    public void markLocalMessageRead(Account account, String folder, Message message) { }
    public void markLocalMessageUnread(Account account, String folder, Message message) { }
    /**
     * Both outcomes of a password change carry the response text.
     */
    public void changeTUIPassCompleted(Account account, String response) { }
    public void changeTUIPassFailed(Account account, String response) { }
    public void closeNUTCompleted(Account account) { }
    public void closeNUTFailed(Account account, String response) { }
    public void setActiveGreetingCompleted(Account account) { }
    public void setActiveGreetingFailed(Account account) { }
    public void toggleActiveGreetingCompleted(Account account) { }
    public void toggleActiveGreetingFailed(Account account) { }
    public void deleteGreetingCompleted(Account account) { }
    public void deleteGreetingFailed(Account account) { }
    /**
     * Rename results carry an int status on both success and failure.
     */
    public void renameGreetingCompleted(Account account, int status) { }
    public void renameGreetingFailed(Account account, int status) { }
}

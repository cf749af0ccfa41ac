package com.valsaro.vvm.application.mail;

/**
 * A mailbox of a {@link Store}. Remote folders talk to the server; local folders keep the
 * messages on the device.
 */
public abstract class Folder {

    public enum OpenMode {
        READ_WRITE,
        READ_ONLY
    }

    /**
     * Small key/value data that a remote folder keeps on the device between sessions (for
     * example the IMAP UIDVALIDITY). The local folder of the same name stores it.
     */
    public interface PersistentDataCallbacks {

        public void setPersistentString(String key, String value);

        public String getPersistentString(String key, String defaultValue);
    }

    /**
     * Opens the folder. A folder that is already open in another mode is reopened.
     *
     * @param callbacks where the folder keeps its persistent data, may be null
     */
    public abstract void open(OpenMode mode, PersistentDataCallbacks callbacks) throws MessagingException;

    /**
     * Closes the folder, optionally expunging messages flagged deleted first.
     */
    public abstract void close(boolean expunge) throws MessagingException;

    public abstract boolean isOpen();

    /**
     * The mode the folder was opened with. A store may open it read-only although read-write was
     * asked, so callers check this after open.
     */
    public abstract OpenMode getMode() throws MessagingException;

    public abstract boolean exists() throws MessagingException;

    public abstract String getName();

    public abstract int getMessageCount() throws MessagingException;

    /**
     * @return the message with this UID, or null if the folder has none
     */
    public abstract Message getMessage(String uid) throws MessagingException;

    /**
     * Messages by 1-based position, from start to end inclusive.
     */
    public abstract Message[] getMessages(int start, int end, MessageRetrievalListener listener)
            throws MessagingException;

    /**
     * All messages of the folder.
     */
    public abstract Message[] getMessages(MessageRetrievalListener listener) throws MessagingException;

    public abstract void appendMessages(Message[] messages) throws MessagingException;

    public abstract void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException;

    /**
     * Removes the messages flagged DELETED and returns them.
     */
    public abstract Message[] expunge() throws MessagingException;

    /**
     * Loads the items of the profile into the given messages. A profile may also list Parts,
     * whose bodies are then loaded.
     */
    public abstract void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException;

    @Override
    public String toString() {
        return getName();
    }
}

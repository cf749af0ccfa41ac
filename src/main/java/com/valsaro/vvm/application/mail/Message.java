package com.valsaro.vvm.application.mail;

import java.util.Date;
import java.util.HashSet;

/**
 * An email message.
 */
public abstract class Message implements Body, Part, Comparable<Message> {

  public enum RecipientType {
    TO, 
    CC, 
    BCC
  }
  
  /**
   * A set, so each flag is either present or absent. Setting a flag twice is the same as setting
   * it once.
   */
  protected HashSet<Flag> mFlags = new HashSet<Flag>();

  protected Folder mFolder;

  /**
   * Null until setUid is called, and toString then prints "null".
   */
  protected String mUid;
  
  protected Date mInternalDate;

  public String getUid() {
    return mUid;
  }

  public void setUid( final String uid ) {
    mUid = uid;
  }

  public Date getInternalDate() {
    return mInternalDate;
  }

  public void setInternalDate( final Date internalDate ) {
    mInternalDate= internalDate;
  }

  @Override
  public abstract String[] getHeader( final String name ) throws MessagingException;

  @Override
  public abstract void setHeader( final String name, final String value ) throws MessagingException;

  public abstract String getSubject() throws MessagingException;

  public abstract void setSubject( final String subject ) throws MessagingException;

  /**
   * The message type is what the stores keep as the subject (the LABEL column): "Voice message" or
   * "Fax message" from IMAP, the Message-Context from NMS, and the label of a greeting.
   */
  public String getMessageType() throws MessagingException {
    return getSubject();
  }

  public abstract Date getSentDate() throws MessagingException;

  public abstract Address[] getFrom() throws MessagingException;

  public abstract Address[] getRecipients( final RecipientType type ) throws MessagingException;

  @Override
  public abstract Body getBody() throws MessagingException;

  @Override
  public abstract void setBody( final Body body ) throws MessagingException;

  public abstract int getMessageLength() throws MessagingException;

  /**
   * Set/clear a flag for this message.
   * @param flag
   * @param set
   */
  public void setFlag( final Flag flag, final boolean set ) throws MessagingException {
    if ( set ) {
      mFlags.add( flag );
    } else {
      mFlags.remove( flag );
    }
  }

  /**
   * Set/clear 1 or more flags for this message.
   * @param flags
   * @param set
   */
  public void setFlags( final Flag[] flags, final boolean set ) throws MessagingException {
    // Flags are applied one at a time. If setFlag throws partway through, the earlier flags stay
    // changed.
    for ( Flag flag : flags ) {
      setFlag( flag, set );
    }
  }

  public boolean isSet( final Flag flag ) {
    return mFlags.contains( flag );
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + mUid;
  }

  @Override
  public int compareTo( final Message o ) {
    // Comparison is negated so the newest sent date sorts first. If either sent date cannot be
    // read, the two messages compare as equal.
    int i = 0;
    try {
      // Reverse for most recent sent first
      i = getSentDate().compareTo( o.getSentDate() ) * -1;
    } catch ( MessagingException e ) {
    }
    return i;
  }
}

package com.valsaro.vvm.application.mail;

import java.util.ArrayList;

/**
 * FetchProfile is a list of Items that should be pre-fetched for a
 * Collection of {@link Message} objects.
 * It is used to hint to the Store as to which attributes of the Message
 * will be needed. Implementations can batch fetch the data, if they
 * support it, or ignore the hint entirely.
 */
public class FetchProfile extends ArrayList {

  /**
   * The list is a raw ArrayList, so it accepts any object. The constants here are the hints a
   * Store can act on, and it may ignore them.
   */
  public enum Item {

    /**
     * Fetch only the flags of the message.
     */
    FLAGS, 

    /**
     * Fetch the essential header fields. These fields
     * include: From, To, Cc, Bcc, ReplyTo, Subject and Date.
     */
    ENVELOPE, 

    MIME_HEADER, 

    /**
     * Fetch the body structure of the message.
     */
    STRUCTURE, 

    /**
     * This type is a hint to download as much
     * reasonable to display.  In general this means fetch everything except
     * attachments over a certain threshold.
     */
    BODY_SANE, 

    /**
     * This type is a hint to download the entire content
     * of the message without omitting anything.
     */
    BODY, 
  }
}

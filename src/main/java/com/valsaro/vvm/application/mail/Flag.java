package com.valsaro.vvm.application.mail;

/**
 * Flag describes the flags that can be associated with a message.
 */
public enum Flag {

  /**
   * DELETED means this message is marked for deletion.
   */
  DELETED, // SetFlags

  /**
   * SEEN means this message has been read.
   */
  SEEN, // GetFlags/SetFlags

  /**
   * This flag indicates that this message has been replied to.
   */
  ANSWERED, // SetFlags

  /**
   * This flag indicates that this message is flagged. This flag has no
   * semantics by default. Clients can interpret this flag to mean whatever they
   * want.
   */
  FLAGGED, // SetFlags

  /**
   * This flag indicates that this message is a draft.
   */
  DRAFT, // SetFlags

  /**
   * This flag indicates whether the message is recent or not.
   */
  RECENT, // GetFlags

  /**
   * CNS_GREETING_ON means that a message in a CNS Greeting folder is
   * active or being played.
   */
  CNS_GREETING_ON,
  
  /**
   * X_DESTROYED means this message is sent to DELETED folder
   * and can be permanently DELETED
   */
  X_DESTROYED,
  
  /**
   * X_SEND_IN_PROGRESS means this message is being sent to CNS.
   */
  X_SEND_IN_PROGRESS,
  
  /**
   * X_DOWNLOADED_FULL means this message was downloaded
   * from the server and is fully loaded in the local store.
   */
  X_DOWNLOADED_FULL,

  /**
   * X_DOWNLOADED_PARTIAL means this message was downloaded
   * from the server but is not fully loaded in the local store.
   */
  X_DOWNLOADED_PARTIAL,
  /**
   * Indicates this greeting message that is to be played when the subscriber is
   * in Driving Mode.
   */
  X_DRIVING_MODE_GREETING,

  /**
   * IMPORTED means this message was imported from an exported file, not
   * downloaded from the server.
   */
  IMPORTED;

  /**
   * The label of this flag on the IMAP and NMS wire: the IMAP system flags
   * (RFC 3501) and the CNS greeting keyword; the app's own flags go by their name.
   * toString() stays the name, which the local store keeps.
   */
  public String getLabel() {
    switch (this) {
      case DELETED: return "\\Deleted";
      case SEEN: return "\\Seen";
      case ANSWERED: return "\\Answered";
      case FLAGGED: return "\\Flagged";
      case DRAFT: return "\\Draft";
      case RECENT: return "\\Recent";
      case CNS_GREETING_ON: return "$CNS-Greeting-On";
      default: return name();
    }
  }
}

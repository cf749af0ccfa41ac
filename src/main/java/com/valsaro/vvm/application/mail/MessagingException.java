package com.valsaro.vvm.application.mail;

/**
 * This exception is thrown whenever there is a problem with the VVM
 * mail	system.
 */
public class MessagingException extends Exception {
  /**
   * 0 for the message-only constructors. Otherwise it holds the type the caller passed.
   */
  private final int mExceptionType;

  /**
   * Creates a new instance with the specified detail message.
   * @param message The error message.
   */
  public MessagingException( final String message ) {
    super( message );
    mExceptionType = 0;
  }

  /**
   * Creates a new instance with the specified detail message and cause.
   * @param message The error message.
   * @param throwable The Throwable that caused this exception.
   */
  public MessagingException( final String message, final Throwable throwable ) {
    super( message, throwable );
    mExceptionType = 0;
  }

  /**
   * Creates a new instance with the specified exception type.
   * @param exceptionType
   */
  public MessagingException( final int exceptionType ) {
    // No detail message is set, so getMessage() returns null.
    mExceptionType = exceptionType;
  }

  public MessagingException( final int exceptionType, final String message ) {
    super( message );
    mExceptionType = exceptionType;
  }

  public String getUserFriendlyMessage() {
    // Always null here. Subclasses may override this with a real text.
    final String result = null;
    return result;
  }

}

package com.valsaro.vvm.application.mail;

/**
 * This exception is thrown whenever we are unable to authenticate the User with
 * the MessagingService (IMAP server, etc.) based on that User's supplied
 * credentials (username, password, etc.)
 */

public class AuthenticationFailedException extends MessagingException {

  /**
   * Generate a new exception with the specified message and cause.
   * @param message A message describing the specifics of the error.
   * @param cause A Throwable that caused this exception to be thrown.
   */
  public AuthenticationFailedException(final String message, final Throwable cause) {
    // The cause is kept, so callers can still reach the underlying failure through getCause().
    super(message, cause);
  }
}

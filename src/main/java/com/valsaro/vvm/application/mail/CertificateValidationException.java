package com.valsaro.vvm.application.mail;

/**
 * This exception is thrown whenever we are unable to verify the certificate
 * supplied by the MessagingService
 */

public class CertificateValidationException extends MessagingException {

  /**
   * Generate a new exception with the specified message and cause.
   * @param message A message describing the specifics of the error.
   * @param cause A Throwable that caused this exception to be thrown.
   */
  public CertificateValidationException(final String message, final Throwable cause) {
    // The cause is kept, so the original failure stays reachable through getCause().
    super(message, cause);
  }
}

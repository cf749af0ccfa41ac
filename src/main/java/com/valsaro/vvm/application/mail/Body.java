/*
 * Exposes message content two ways: read it as a stream, or write it into one.
 */
package com.valsaro.vvm.application.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Body {

  public InputStream getInputStream() throws MessagingException;

  public void writeTo(OutputStream out) throws IOException, MessagingException;
}

package com.valsaro.vvm.application.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 * When using Messages to form a mail message, the general flow of body
 * construction is as follows:
 * 
 * 1) Create zero or more leaf Parts (with bodies) 2) Create a Message body 3)
 * Add each BodyPart to the Message Body 4) Set the content-type on the Message
 * body 5) Add the message body to the message
 */

public interface Part {

  /**
   * Add this header to the message
   * @param headerName The name of the header.
   * @param headerValue The value of the header.
   */
  public void addHeader( final String headerName, final String headerValue ) throws MessagingException;

  /**
   * This method specifies a single valued header to the message. If
   * this method is invoked, it will replace all possible previous values of
   * this header.
   * @param headerName The name of the header.
   * @param headerValue The value of the header.
   */
  public void setHeader( final String headerName, final String headerValue ) throws MessagingException;

  /**
   * Retrieve all headers matching a name
   * @param headerName Name of the header.
   * @return The header values found.
   */
  public String[] getHeader( final String headerName ) throws MessagingException;

  /**
   * Set vendor specific headers on this part
   * @param name
   * @param value
   * @throws MessagingException
   */
  public void setExtendedHeader( String name, String value ) throws MessagingException;

  /**
   * Get vendor specific headers from this part.
   * @throws MessagingException
   */
  public String getExtendedHeader( String name ) throws MessagingException;

  /**
   * Returns the content type of this Part.
   * @return content type
   */
  public String getContentType() throws MessagingException;

  /**
   * Returns "attachment" or "inline", or null if unknown.
   * 
   * @return Content-Disposition value
   * @throws MessagingException
   */
  public String getDisposition() throws MessagingException;

  /**
   * Returns the value of the Content-ID header.
   * @return Content-ID header value
   * @throws MessagingException
   */
  public String getContentId() throws MessagingException;

  /**
   * Set the body of this part.
   * 
   * @param body The Body which will be used as the content for this BodyPart.
   * @throws MessagingException
   */
  public void setBody( final Body body ) throws MessagingException;

  /**
   * Retrieve the Body for direct interaction. Results will vary based on the
   * underlying content.
   * @return the Body of this part
   * @throws MessagingException
   */
  public Body getBody() throws MessagingException;

  /**
   * Returns the mime type of the entire BodyPart.
   * @return The value of "type/subtype" in the Content-Type header
   * @throws MessagingException
   */
  public String getMimeType() throws MessagingException;

  /**
   * @return the size of the attached object(s).
   */
  public int getSize() throws MessagingException;

  /**
   * Writes this part to the given stream. A failed write surfaces as IOException, and a problem
   * with the content surfaces as MessagingException. Body declares the same signature, so a
   * Message satisfies both interfaces with one method.
   */
  public void writeTo( final OutputStream out ) throws IOException, MessagingException;
}

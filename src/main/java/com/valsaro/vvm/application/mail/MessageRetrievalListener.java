/*
 * Progress callbacks for each message: a uid when started, the Message when finished.
 */
package com.valsaro.vvm.application.mail;

public interface MessageRetrievalListener {

  public void messageStarted( String uid, int number, int ofTotal );

  public void messageFinished( Message message, int number, int ofTotal );
}

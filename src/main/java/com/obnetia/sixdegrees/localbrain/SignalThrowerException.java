/*
 * Wraps a signal-throwing failure with a message and an optional source exception, which
 * getMessage folds into one text and getSourceException returns.
 */
package com.obnetia.sixdegrees.localbrain;

public class SignalThrowerException extends Exception {

  private Exception mSourceException;

  public SignalThrowerException(String vsMessage, Exception inSourceException) {
    super( vsMessage );
    
    mSourceException = inSourceException;
  }

  /**
   * Returns the message, followed by the source exception's class and
   * message if there is one.
   */
  public String getMessage() {

    StringBuffer voBuf = new StringBuffer();
    voBuf.append( "SignalThrowerException: " );
    voBuf.append( super.getMessage() );
    Exception voException = mSourceException;

    // With no source exception, the text is only the fixed prefix followed by this exception's own
    // message.
    if ( voException != null ) {
      voBuf.append( "\nSource Exception: " );
      voBuf.append( voException.getClass().getName() );
      voBuf.append ( voException.getMessage() );
    }

    return voBuf.toString();
  }


  public Exception getSourceException() {
    return mSourceException;
  }

}

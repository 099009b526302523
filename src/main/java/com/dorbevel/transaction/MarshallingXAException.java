package com.dorbevel.transaction;

import javax.transaction.xa.XAException;

/**
 * An XAException that carries the exception behind it, for a resource whose work failed with an
 * error of another kind.
 */
public class MarshallingXAException
  extends XAException
{
  /**
   * A resource manager error (XAER_RMERR) with the given message.
   */
  public MarshallingXAException( String message, Throwable cause )
  {
    super( message );
    errorCode = XAER_RMERR;
    initCause( cause );
  }

  public MarshallingXAException( int errorCode, Throwable cause )
  {
    super( errorCode );
    initCause( cause );
  }
}

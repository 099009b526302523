package com.dorbevel.server.jms.filter;

/**
 * An inconsistency inside the query store, such as an object registered twice or an expression
 * removed that was never added.
 */
class AssertException extends GeneralException
{
  AssertException( String message, Throwable cause )
  {
    super( message, cause );
  }
}

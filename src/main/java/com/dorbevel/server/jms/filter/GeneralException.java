package com.dorbevel.server.jms.filter;

/**
 * Base of the exceptions the query compiler and store throw. MessageSelector turns any of them
 * met while compiling into an InvalidSelectorException.
 */
public class GeneralException extends Exception
{
  GeneralException( String message )
  {
    super( message );
  }

  GeneralException( String message, Throwable cause )
  {
    super( message, cause );
  }
}

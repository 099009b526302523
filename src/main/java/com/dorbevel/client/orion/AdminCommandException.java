package com.dorbevel.client.orion;

/**
 * A command of the admin console that failed; its return code is the console's exit code (1 unless
 * the command sets another).
 */
public class AdminCommandException
  extends Exception
{
  private int returnCode = 1;

  public AdminCommandException( String message )
  {
    super( message );
  }

  public AdminCommandException( String message, int returnCode )
  {
    super( message );
    this.returnCode = returnCode;
  }

  public AdminCommandException( Throwable cause )
  {
    super( cause.getMessage(), cause );
  }

  public AdminCommandException( Throwable cause, String message )
  {
    super( message, cause );
  }

  public AdminCommandException( Throwable cause, String message, int returnCode )
  {
    super( message, cause );
    this.returnCode = returnCode;
  }

  public int getReturnCode()
  {
    return returnCode;
  }

  public void setReturnCode( int returnCode )
  {
    this.returnCode = returnCode;
  }
}

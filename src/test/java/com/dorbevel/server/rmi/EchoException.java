/*
 * A checked exception that carries only a message; EchoImpl.fail throws it with the text it was
 * given.
 */
package com.dorbevel.server.rmi;

public class EchoException
  extends Exception
{
  public EchoException( String message )
  {
    super( message );
  }
}

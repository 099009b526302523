package com.dorbevel.server.rmi;

/**
 * Loads, for objects read from a connection, the classes its parent does not have from the other
 * end of the connection.
 */
public class RMIClassLoader
  extends ClassLoader
{
  private RMIConnection connection;

  public RMIClassLoader( RMIConnection connection, ClassLoader parent )
  {
    super( parent );
    this.connection = connection;
  }

  protected Class findClass( String name )
    throws ClassNotFoundException
  {
    byte[] bytes = connection.loadClassBytes( name );

    return defineClass( name, bytes, 0, bytes.length );
  }
}

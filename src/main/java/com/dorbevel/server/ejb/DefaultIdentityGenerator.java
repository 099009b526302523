package com.dorbevel.server.ejb;

/**
 * Keys from the clock: the current time in milliseconds times 1000, raised by one for each further
 * key within the same millisecond. Keys keep growing across restarts as long as fewer than 1000
 * keys per millisecond are taken and the clock does not go back.
 */
public class DefaultIdentityGenerator
  implements IdentityGenerator
{
  private static long last;

  private EJBContainer container;

  public DefaultIdentityGenerator( EJBContainer container )
  {
    this.container = container;
  }

  public long getNext()
  {
    synchronized ( DefaultIdentityGenerator.class )
    {
      last = Math.max( last + 1, System.currentTimeMillis() * 1000L );
      return last;
    }
  }
}

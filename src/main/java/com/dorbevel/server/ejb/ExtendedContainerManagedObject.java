package com.dorbevel.server.ejb;

import java.sql.SQLException;

/**
 * A container-managed bean instance that the entity cache can hold: it knows its state in the
 * transaction (bits: 1 loaded unchanged, 2 changed, 4 created, 8 removed, 0x10 read), its lock
 * flag, the version it was read at, and it can lock its row against a concurrent change.
 */
public interface ExtendedContainerManagedObject
  extends ContainerManagedObject
{
  public byte _getState();

  public byte _getFlag();

  public int _getBaseVersion();

  public boolean _isChanged();

  /**
   * Locks the row if it is still at the version this instance was read at; false when another
   * transaction changed it since.
   */
  public boolean _lock( DataSourceConnection connection )
    throws SQLException;
}

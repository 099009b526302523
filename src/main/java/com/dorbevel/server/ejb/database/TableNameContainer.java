package com.dorbevel.server.ejb.database;

/**
 * What a table is kept for (an entity bean, or the mapping of a relation), which names the table.
 */
public interface TableNameContainer
{
  public String getTableName();
}

package com.dorbevel.server.ejb.database;

/**
 * A table of the database the entities of a bean or the pairs of a relation are kept in.
 */
public class Table
{
  private String name;
  private TableNameContainer tableNameContainer;

  public Table( String name, TableNameContainer tableNameContainer )
  {
    this.name = name;
    this.tableNameContainer = tableNameContainer;
  }

  public String getName()
  {
    return name;
  }

  public TableNameContainer getTableNameContainer()
  {
    return tableNameContainer;
  }

  public String toString()
  {
    return name;
  }
}

package com.dorbevel.server.ejb.compilation;

/**
 * The generated class of a List, array or Vector field kept in a table: a subclass of the
 * runtime's ORList, holding the values in the order they are loaded and added.
 */
public class ORListCompilation extends ORCollectionCompilation
{
  public ORListCompilation( ORCompilation slave, boolean local )
  {
    super( slave, local );
  }

  protected String getBaseClass()
  {
    return "ORList";
  }
}

package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.CollectionORMapping;

/**
 * The generated class of a Collection field kept in a table: loaded and written as a set is,
 * but a subclass of the runtime's ORCollection.
 */
public class ORCollectionCompilation extends ORSetCompilation
{
  public ORCollectionCompilation( ORCompilation slave, boolean local )
  {
    super( slave, local );
  }

  public boolean init() throws CompilationException
  {
    mapping = (CollectionORMapping) orField.getORMapping();
    return init( getBaseClass() );
  }

  /**
   * The runtime class the generated one extends.
   */
  protected String getBaseClass()
  {
    return "ORCollection";
  }

  public void appendClassStart( String base )
  {
    super.appendClassStart( getBaseClass() );
  }
}

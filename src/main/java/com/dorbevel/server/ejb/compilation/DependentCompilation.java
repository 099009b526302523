package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.Dependent;

/**
 * The generated subclass of a dependent object class: the dependent's cmp-fields with their
 * accessors and dirty marking, and deepCopy. The fields of entities and other dependents that
 * hold a dependent are declared with this class.
 */
public class DependentCompilation extends CMPObjectCompilation
{
  public Dependent dependent;

  public DependentCompilation( Compilation compilation, Dependent dependent, Class dependentClass,
                               DatabaseSchema schema )
    throws CompilationException
  {
    super( "Dependent", compilation, dependent, dependentClass, schema );
    this.dependent = dependent;
  }
}

/*
 * Builds the generated findByPrimaryKey of an entity home. With bean-managed persistence the
 * constructor names ejbFindByPrimaryKey as the bean method and addEJBInvocation defers to the
 * finder path. With container-managed persistence no bean method is named, and addEJBInvocation
 * writes source that sets either response or methodException from the key.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

/**
 * findByPrimaryKey of an entity home. A bean with bean-managed persistence answers it with its
 * ejbFindByPrimaryKey, as any finder; for container-managed persistence the generated home
 * checks the row with its ifEntityExist and hands out the wrapper of the key.
 */
public class FindByPrimaryKeyMethodCompilation extends FinderMethodCompilation
{
  public FindByPrimaryKeyMethodCompilation( EntityHomeCompilation compilation, Method method, boolean local )
    throws CompilationException
  {
    // A null bean method name is passed for container-managed beans, because the CMP path below
    // never calls into a bean instance.
    super( compilation, method,
           compilation.beanCompilation.descriptor.isContainerManaged() ? null : "ejbFindByPrimaryKey", local );
  }

  protected void addEJBInvocation() throws CompilationException
  {
    EntityBeanDescriptor entity = (EntityBeanDescriptor) descriptor;

    if ( !entity.isContainerManaged() )
    {
      super.addEJBInvocation();
      return;
    }

    // The source expression converts argument0 from the declared parameter type to the primary key
    // class, so that ifEntityExist and getWrapperByPK both receive the key type.
    String key = ClassUtils.getConvertSource( "argument0", args[0], entity.getPrimaryKeyClass() );
    String transaction = canBeTransaction() ? "transaction" : "null";

    source.append( "try\n{\n" );
    // The null check is emitted only for reference-typed keys, since a primitive argument cannot
    // be null. Its trailing "else " chains into the existence check.
    if ( !args[0].isPrimitive() )
      source.append( "if(argument0 == null) methodException = new javax.ejb.ObjectNotFoundException(\"Primary key was null\");\n"
                     + "else " );
    source.append( "if(!ifEntityExist(" + key + ")) methodException = new javax.ejb.ObjectNotFoundException(\"No "
                   + entity.getName() + " found with primary key \" + argument0);\n"
                   + "else response = (" + getResponseTypeName() + ")getWrapperByPK(" + transaction + ", " + key + ");\n"
                   + "}\n"
                   + "catch(java.rmi.RemoteException __e)\n"
                   + "{\n"
                   + "log(__e);\n"
                   + "methodException = "
                   + ( local ? "com.dorbevel.server.ejb.EJBUtils.getLocalUserException(__e, false)" : "__e" ) + ";\n"
                   + "}\n" );
  }
}

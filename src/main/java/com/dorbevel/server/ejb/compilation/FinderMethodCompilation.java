/*
 * Generates the source of a bean-managed finder in an entity home. The constructor turns
 * synchronization off. addEJBInvocation writes code that obtains a context instance for the thread
 * and calls the bean method through getInvocationTarget into __finderResult. It then releases the
 * context and, if no exception was recorded, lets appendWrapperLookup turn the keys into the
 * response. isMultiFinder picks between the single-key and key-collection shapes in both
 * checkReturnType and appendWrapperLookup.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

/**
 * A finder of an entity home that the bean implements itself (bean-managed persistence): the
 * generated method borrows a pooled bean instance, calls its ejbFind method and turns the
 * primary key, or the Collection or Enumeration of keys, it returns into wrappers.
 */
public class FinderMethodCompilation extends BeanMethodCompilation
{
  protected EntityHomeCompilation compilation;

  public FinderMethodCompilation( EntityHomeCompilation compilation, Method method, String beanMethodName,
                                  boolean local )
    throws CompilationException
  {
    super( compilation, compilation.beanCompilation.descriptor, method, true, true, beanMethodName, local );
    this.compilation = compilation;
    setSynchronized( false );
  }

  /**
   * A single-entity finder's bean method returns the primary key class, a multi-entity finder's
   * the same Collection or Enumeration type as the interface method.
   */
  protected void checkReturnType( Class returnType, Class beanReturnType )
    throws CompilationException
  {
    if ( isMultiFinder() )
    {
      // An identity check, so the types must match exactly. For example, a finder returning
      // Collection rejects an ejbFind that returns ArrayList.
      if ( beanReturnType == returnType )
        return;
    }
    else
    {
      Class primaryKeyClass = ( (EntityBeanDescriptor) descriptor ).getPrimaryKeyClass();

      // A subclass of the primary key class is accepted. A null key class makes every return type
      // fail.
      if ( primaryKeyClass != null && primaryKeyClass.isAssignableFrom( beanReturnType ) )
        return;
    }

    throw new CompilationException( "Method " + beanMethod.getDeclaringClass().getName() + "."
                                    + beanMethod.getName() + "(...) must return "
                                    + ( isMultiFinder() ? returnType.getName()
                                        : ( (EntityBeanDescriptor) descriptor ).getPrimaryKeyClassName() )
                                    + " for the finder " + method );
  }

  protected boolean isMultiFinder()
  {
    return method.getReturnType() == java.util.Collection.class
      || method.getReturnType() == java.util.Enumeration.class;
  }

  protected void addEJBInvocation() throws CompilationException
  {
    // getLocalContextInstance is used when the descriptor has a local interface, and
    // getContextInstance otherwise.
    source.append( "DorbevelEntityContext context = get"
                   + ( ( (EntityBeanDescriptor) descriptor ).getLocal() != null ? "Local" : "" )
                   + "ContextInstance(thread);\n" );
    // The result starts as null so that it is defined even when the bean call records an
    // exception.
    source.append( ClassUtils.getSourceNotation( beanMethod.getReturnType(), 0 ) + " __finderResult = null;\n" );

    super.addEJBInvocation( "__finderResult", false );

    // Checks for null because the error action sets context to null.
    source.append( "if(context != null) releaseContextInstance(context);\n" );

    source.append( "if(methodException == null)\n{\n" );
    appendWrapperLookup( "__finderResult" );
    source.append( "}\n" );
  }

  /**
   * The wrappers of the keys the bean returned become the response.
   */
  protected void appendWrapperLookup( String result )
  {
    String transaction = canBeTransaction() ? "transaction" : "null";

    source.append( "try\n{\n" );

    if ( !isMultiFinder() )
    {
      // A null key from the bean becomes ObjectNotFoundException instead of a wrapper lookup.
      source.append( "if(" + result + " == null) methodException = new javax.ejb.ObjectNotFoundException(\""
                     + descriptor.getName() + "." + method.getName() + "() found no entity\");\n"
                     + "else response = (" + getResponseTypeName() + ")getWrapperByPK(" + transaction + ", "
                     + result + ");\n" );
    }
    else
    {
      boolean enumeration = method.getReturnType() == java.util.Enumeration.class;

      // A null result from the bean yields an empty collection as the response, not an exception.
      source.append( "java.util.Collection __wrappers = new java.util.ArrayList();\n"
                     + "if(" + result + " != null)\n{\n" );
      if ( enumeration )
        source.append( "while(" + result + ".hasMoreElements())\n"
                       + "__wrappers.add(getWrapperByPK(" + transaction + ", " + result + ".nextElement()));\n" );
      else
        source.append( "java.util.Iterator __keys = " + result + ".iterator();\n"
                       + "while(__keys.hasNext())\n"
                       + "__wrappers.add(getWrapperByPK(" + transaction + ", __keys.next()));\n" );
      source.append( "}\n" );

      // Enumeration finders get their wrappers back as a CollectionEnumeration over the collected
      // list.
      if ( enumeration )
        source.append( "response = new com.dorbevel.util.CollectionEnumeration(__wrappers);\n" );
      else
        source.append( "response = __wrappers;\n" );
    }

    source.append( "}\n"
                   + "catch(java.rmi.RemoteException __e)\n"
                   + "{\n"
                   + "log(__e);\n"
                   + "methodException = " + ( local ? "new javax.ejb.FinderException(__e.getMessage())" : "__e" ) + ";\n"
                   + "}\n" );
  }

  public String getInvocationTarget()
  {
    // Casts the pooled context's object to the bean class so that the ejbFind method can be
    // invoked on it.
    return "((" + descriptor.getEJBClassName() + ")context.getObject())";
  }

  /**
   * A bean instance whose finder failed is not handed back to the pool.
   */
  public String getMethodErrorActionSource()
  {
    // Because context is null afterwards, the generated release line skips this instance.
    return "context = null;\n";
  }
}

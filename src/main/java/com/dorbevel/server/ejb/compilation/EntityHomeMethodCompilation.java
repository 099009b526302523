/*
 * Generates source for one entity home method, which calls the bean method named ejbHome plus the
 * capitalised method name, so countAll becomes ejbHomeCountAll. addEJBInvocation wraps the
 * superclass invocation between obtaining a context instance and releasing it.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

/*
 * EntityHomeMethodCompilation contains the necessary information and methods
 * to compile one entity home method
 */

public class EntityHomeMethodCompilation
  extends BeanMethodCompilation
{

  protected EntityHomeCompilation compilation;

  public EntityHomeMethodCompilation
    (EntityHomeCompilation compilation, Method method, String methodName,
     boolean local)
    throws CompilationException
  {
    super (compilation, compilation.beanCompilation.descriptor, method,
           true, true, "ejbHome" +  Character.toUpperCase (methodName.charAt (0)) +
                                    methodName.substring (1), local);
    this.compilation = compilation;

    setSynchronized (false);
    synced = false;
  }

  public void addEJBInvocation()
    throws CompilationException
  {
    // The Local variant is chosen when the descriptor declares a local interface. The release runs
    // only for a non-null context, so once the error action has nulled it, the release is skipped.
    source.append( "DorbevelEntityContext context = get" +
                   ( compilation.descriptor.getLocal() != null ? "Local" : "" ) +
                   "ContextInstance(thread);\n" );

    super.addEJBInvocation();

    source.append( "if(context != null) releaseContextInstance(context);\n" );
  }

  public String getInvocationTarget()
  {
    return "((" + descriptor.getEJBClassName() + ")context.getObject())";
  }

  public String getMethodErrorActionSource()
  {
    return "context = null;\n";
  }
}

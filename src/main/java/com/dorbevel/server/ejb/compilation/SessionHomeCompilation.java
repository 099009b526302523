package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

/**
 * The home of a session bean's local or remote view: the methods of EJBHome or EJBLocalHome are
 * its runtime base class's, and each create method is compiled by the bean kind.
 */
public abstract class SessionHomeCompilation extends HomeCompilation
{
  public SessionBeanCompilation beanCompilation;
  public SessionBeanDescriptor descriptor;

  public SessionHomeCompilation( SessionBeanCompilation beanCompilation, String prefix )
  {
    super( beanCompilation, prefix,
           beanCompilation.local ? beanCompilation.descriptor.getLocalHome() : beanCompilation.descriptor.getHome() );
    this.beanCompilation = beanCompilation;
    this.descriptor = beanCompilation.descriptor;
    if ( beanCompilation.local )
      descriptor.setLocalHomeWrapperClassName( getName() );
    else
      descriptor.setHomeWrapperClassName( getName() );
  }

  /**
   * The runtime class the home extends, without the Local or Remote the view adds.
   */
  protected abstract String getBaseClass();

  /**
   * The members the runtime base class leaves to the generated home.
   */
  protected abstract void appendHomeMembers();

  protected abstract MethodCompilation createCreateCompilation( Method method, boolean local )
    throws CompilationException;

  public void compile() throws CompilationException
  {
    compileMethods();
    addDmsImports();
    SessionBeanCompilation.appendSessionImports( source );
    source.append( "public class " + getName() + " extends com.dorbevel.server.ejb."
                   + ( beanCompilation.local ? "Local" : "Remote" ) + getBaseClass() + " implements "
                   + ClassUtils.getSourceNotation( interfaceClass, 0 ) + "\n{\n" );
    source.append( "public " + getName() + "()\n"
                   + "{\n"
                   + "beanName = \"" + descriptor.getName() + "\";\n"
                   + "isRemote = " + !beanCompilation.local + ";\n"
                   + "}\n\n" );
    appendHomeMembers();
    appendMethods();
    appendStaticSections();
    source.append( "}\n" );

    beanCompilation.compilation.addGenerator( this );
  }

  public MethodCompilation compileMethod( Method method ) throws CompilationException
  {
    return compileMethod( method, beanCompilation.local );
  }

  public MethodCompilation compileMethod( Method method, boolean local ) throws CompilationException
  {
    if ( method.getDeclaringClass() == javax.ejb.EJBHome.class
         || method.getDeclaringClass() == javax.ejb.EJBLocalHome.class )
      return null;

    MethodCompilation compilation = createCreateCompilation( method, local );
    compilation.compile();
    return compilation;
  }
}

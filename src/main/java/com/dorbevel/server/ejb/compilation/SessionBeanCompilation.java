package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;

/**
 * The wrapper of a session bean's local or remote interface; the stateless and stateful kinds
 * differ in their runtime base class, their constructor, their home and their method wrappers.
 */
public abstract class SessionBeanCompilation extends BeanCompilation
{
  public SessionBeanDescriptor descriptor;
  public SessionHomeCompilation home;

  public SessionBeanCompilation( Compilation compilation, String prefix, SessionBeanDescriptor descriptor, boolean local )
  {
    super( compilation, prefix, local ? descriptor.getLocal() : descriptor.getRemote(), local );
    this.descriptor = descriptor;
    if ( local )
      descriptor.setLocalWrapperClassName( getName() );
    else
      descriptor.setWrapperClassName( getName() );
  }

  protected abstract SessionHomeCompilation createHome();

  /**
   * The runtime class the wrapper extends, without the Local or Remote the view adds.
   */
  protected abstract String getBaseClass();

  /**
   * The wrapper's constructor, which the home's create methods call.
   */
  protected abstract void appendConstructor();

  protected abstract MethodCompilation createMethodCompilation( Method method, boolean local )
    throws CompilationException;

  public void compile() throws CompilationException
  {
    home = createHome();

    compileMethods();
    addDmsImports();
    appendSessionImports( source );
    source.append( "public class " + getName() + " extends com.dorbevel.server.ejb." + ( local ? "Local" : "Remote" )
                   + getBaseClass() + " implements " + ClassUtils.getSourceNotation( interfaceClass, 0 ) + "\n{\n" );
    source.append( "static final long serialVersionUID = ApplicationServer.computeSerialVersionUID(\""
                   + getName() + "\");\n\n" );
    appendConstructor();
    appendMethods();
    appendStaticSections();
    source.append( "}\n" );

    compilation.addGenerator( this );

    home.compile();
  }

  /**
   * The fields the runtime object reports about its bean.
   */
  protected void appendBeanFields()
  {
    source.append( "beanName = \"" + descriptor.getName() + "\";\n"
                   + "classNmX = \"" + getName() + "\";\n"
                   + "beanType = AbstractEJBObject.BEANTYPE_SESSION;\n" );
  }

  public MethodCompilation compileMethod( Method method ) throws CompilationException
  {
    return compileMethod( method, local );
  }

  /**
   * The methods of EJBObject and EJBLocalObject, remove() among them, are the runtime base
   * class's.
   */
  public MethodCompilation compileMethod( Method method, boolean local ) throws CompilationException
  {
    if ( method.getDeclaringClass() == javax.ejb.EJBObject.class
         || method.getDeclaringClass() == javax.ejb.EJBLocalObject.class )
      return null;

    MethodCompilation compilation = createMethodCompilation( method, local );
    compilation.compile();
    return compilation;
  }

  /**
   * The packages the generated session classes name their types from.
   */
  static void appendSessionImports( ByteString source )
  {
    source.append( "import java.util.*;\n"
                   + "import javax.ejb.*;\n"
                   + "import javax.transaction.*;\n"
                   + "import com.dorbevel.server.*;\n"
                   + "import com.dorbevel.server.ejb.*;\n\n" );
  }
}

/*
 * Stores the four loader arguments when constructed and passes them on unchanged when run is
 * called, so the loader is built inside whatever privileged block calls run.
 */
package oracle.j2ee.util;

import com.dorbevel.naming.ContextClassLoader;

import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.List;

import javax.naming.Context;

/**
 * Makes a ContextClassLoader, so that it can be made with the privileges of the calling code
 * (AccessController.doPrivileged).
 */
public class ContextClassLoaderAction implements PrivilegedAction
{
  private ClassLoader parent;
  private Context[] contexts;
  private List restrictedPackages;
  private ProtectionDomain protectionDomain;

  public ContextClassLoaderAction( ClassLoader parent, Context[] contexts, List restrictedPackages,
                                   ProtectionDomain protectionDomain )
  {
    this.parent = parent;
    this.contexts = contexts;
    this.restrictedPackages = restrictedPackages;
    this.protectionDomain = protectionDomain;
  }

  public Object run()
  {
    // Every call builds a new loader and nothing is cached, so running the action twice gives two
    // separate loaders.
    return new ContextClassLoader( parent, contexts, restrictedPackages, protectionDomain );
  }
}

package oracle.j2ee.util;

import com.dorbevel.naming.RestrictedContextClassLoader;
import com.dorbevel.util.ByteString;

import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.List;

import javax.naming.Context;

/**
 * Makes a RestrictedContextClassLoader (one that rejects classes using the restricted packages),
 * so that it can be made with the privileges of the calling code (AccessController.doPrivileged).
 */
public class RestrictedContextClassLoaderAction implements PrivilegedAction
{
  private ClassLoader parent;
  private Context[] contexts;
  private List restrictedPackages;
  private ProtectionDomain protectionDomain;
  private ByteString[] restrictedPackageNames;

  public RestrictedContextClassLoaderAction( ClassLoader parent, Context[] contexts, List restrictedPackages,
                                             ProtectionDomain protectionDomain, ByteString[] restrictedPackageNames )
  {
    this.parent = parent;
    this.contexts = contexts;
    this.restrictedPackages = restrictedPackages;
    this.protectionDomain = protectionDomain;
    this.restrictedPackageNames = restrictedPackageNames;
  }

  public Object run()
  {
    return new RestrictedContextClassLoader( parent, contexts, restrictedPackages, protectionDomain, restrictedPackageNames );
  }
}

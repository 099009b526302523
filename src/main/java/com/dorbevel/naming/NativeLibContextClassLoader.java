/*
 * Loads classes through the inherited context-based loader, resolves native libraries from one
 * fixed directory, and merges an optional extra set of permissions into each code source's
 * permissions. The constructor normalizes the directory path once so that it ends with a
 * separator, which lets findLibrary build a path by plain concatenation. getPermissions adds the
 * extra permissions to whatever the superclass grants, and uses them alone when the superclass
 * yields null.
 */
package com.dorbevel.naming;

import java.io.File;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.List;

import javax.naming.Context;

/**
 * ContextClassLoader that loads native libraries from a given directory
 * and grants additional permissions.
 */
public class NativeLibContextClassLoader extends ContextClassLoader
{
  private String nativeLibraryPath;
  private PermissionCollection permissions;

  public NativeLibContextClassLoader (ClassLoader _parent, Context[] _packageCtxt,
                                      List _additionallyRestrictedPackages,
                                      ProtectionDomain _pd,
                                      String nativeLibraryPath,
                                      PermissionCollection pc)
  {
    super (_parent, _packageCtxt, _additionallyRestrictedPackages, _pd);
    // Example: with "/" as separator, "/opt/lib" becomes "/opt/lib/", while "/opt/lib/" is kept as
    // is.
    if (nativeLibraryPath.endsWith(File.separator))
      this.nativeLibraryPath = nativeLibraryPath;
    else
      this.nativeLibraryPath = nativeLibraryPath + File.separator;

    this.permissions = pc;
  }

  public NativeLibContextClassLoader (ClassLoader _parent, Context[] _packageCtxt,
                                      List _additionallyRestrictedPackages,
                                      ProtectionDomain _pd,
                                      String nativeLibraryPath)
  {
    // Passes null permissions, so getPermissions returns only what the superclass grants.
    this(_parent, _packageCtxt, _additionallyRestrictedPackages, _pd, nativeLibraryPath, null);
  }

  protected String findLibrary (String libName)
  {
    // Returns the path if the file exists, else null. Example: "foo" maps to "libfoo.so" on Linux
    // and "foo.dll" on Windows.
    String path = nativeLibraryPath + System.mapLibraryName(libName);
    return new File(path).exists() ? path : null;
  }


  /**
   *  We override this method to add the permissions. (if defined)
   */
  protected PermissionCollection getPermissions
                                    (CodeSource codesource)
  {
    PermissionCollection pc = super.getPermissions( codesource );

    // When the superclass returns null and no extra permissions were given, null is returned.
    if( pc != null )
    {
      if (permissions != null)
      {
        Enumeration elements = permissions.elements();

        while (elements.hasMoreElements())
        {
          // Each extra permission is added in place to the collection the superclass returned.
          pc.add((Permission)elements.nextElement());
        }
      }
    }
    else
    {
      pc = permissions;
    }

    return pc;
  }
}

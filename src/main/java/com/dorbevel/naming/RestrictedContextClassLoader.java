package com.dorbevel.naming;

import com.dorbevel.bytecode.ClassSerialization;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.AccessControlException;
import java.security.ProtectionDomain;
import java.util.List;

import javax.naming.Context;

/**
 * ContextClassLoader that rejects classes accessing restricted packages.
 */
public class RestrictedContextClassLoader extends ContextClassLoader
{
  private ByteString[] restrictedPackageNames;
  private ClassSerialization serialization;

  public RestrictedContextClassLoader (ClassLoader _parent, Context[] _packageCtxt,
                                       List _additionallyRestrictedPackages,
                                       ProtectionDomain _pd,
                                       ByteString[] _restrictedPackageNames)
  {
    super (_parent, _packageCtxt, _additionallyRestrictedPackages, _pd);
    restrictedPackageNames = _restrictedPackageNames;
  }

  /**
   * Throws AccessControlException if the class accesses a restricted package.
   */
  protected void verifyClass (String name, byte[] data, int offset, int length)
    throws ClassFormatError,
    AccessControlException,
    IOException
  {
    // A null name list disables all checks.
    if (restrictedPackageNames == null)
      return;

    // first look at the constantpool to see if it contains something useful
    int j_endp = offset + length;
    // This byte scan is only a cheap pre-filter: a match anywhere in the class bytes triggers full
    // parsing, and only an actual reference rejects the class.
    boolean ok = false;

    for (int i=0; i<restrictedPackageNames.length; i++)
    {
      // compare at byte level for ascii data for speed
      ByteString pname = restrictedPackageNames[i];

      // Each restricted name must be non-empty. The bytes are compared as raw ASCII, as the names
      // appear in the class file.
      byte firstc = pname.data[pname.offset];
      int j         = offset;


      // CASE 1: try to look for a first character match.
      while (j < j_endp)
      {
        // go to the next case 2.
        if (data[j] != firstc)
          j++;
        else
        {
          int k = 0;

          // CASE 2: compare the rest of the package name
          while (k < pname.length &&
                   j+k < j_endp &&
                   data[j+k] == pname.data[pname.offset + k]
                )
            k++;

          if (k == pname.length)
            ok = true;
          else
            j++;
        }
        if (ok)
          break;
      }

      if (ok)
        break;
    }

    // a restricted name appears in the class bytes, check the actual references
    if (ok)
    {
      // The parser is created on first need and reused for later classes.
      if (serialization == null)
        serialization = new ClassSerialization();

      // Ok, read in the class...
      serialization.read
        (name,
         new DataInputStream(new ByteArrayInputStream(data, offset, length)),
         null,
         1,
         false);
      // and analyze the class, filtering out the restricted names..
      for (int i=0; i<restrictedPackageNames.length; i++)
      {
        // Names are in internal '/' form; a copy is converted to dotted form for the message,
        // leaving the stored name unchanged.
        if (serialization.accessesPackage(restrictedPackageNames[i]) != null)
          throw new AccessControlException
            ("Class " + name +
             " attempted to access a protected class (" +
             ((ByteString) serialization.accessesPackage(restrictedPackageNames[i]).clone())
                          .replace('/', '.') +
             ")");
      }
    }
  }
}

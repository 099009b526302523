/*
 * Turns archive entries into their raw bytes and stores byte[] or String values as entry content.
 * Reading an entry through getObject also records its signing certificates by entry name in a
 * lazily created map. getCerts only answers for entries already read that way.
 */
package com.dorbevel.naming.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.NamingException;

/**
 * Like an archive context, but returns the content of the entries
 * as byte arrays.
 */

public class ContentArchiveContext extends ArchiveContext
{
  private Map certMap = null;
  
/*-----------------------------------------------------------------------------
 *
 *  CONSTRUCTOR
 *
 *----------------------------------------------------------------------------*/
  public ContentArchiveContext (File file, boolean burstMode)
  {
    super (file, burstMode);
  }

/*-----------------------------------------------------------------------------
 *
 *  READ THE CONTENT OF THE ENTRY AND REMEMBER ITS CERTIFICATES:
 *
 *----------------------------------------------------------------------------*/
  protected Object getObject (JarEntry entry) 
    throws IOException, NamingException
  {
    // lookup sends entries with a negative size to a subcontext before calling this, so from there
    // the size is zero or more.
    byte b [] = new byte [(int) entry.getSize ()];
    InputStream in = getJar ().getInputStream (entry);

    int pos=0;
    try
    {

    // A read may return fewer bytes than asked, so it loops until the array is full. At end of
    // stream it stops early and leaves the remaining bytes zero.
    while (pos < b.length)
    {
      int r = in.read (b, pos, b.length - pos);
      
      if (r >= 0)
      {
        pos += r;
      }
      else
      {
        break;
      }
    }
    }
    finally
    {
      if (in != null) in.close ();
    }

    // This runs after the content is read because a JarEntry's certificates become known only once
    // its data has been read.
    Certificate[] certs = entry.getCertificates ();
    
    if (certs != null)
    {
      if (certMap == null)
      {
        certMap = new HashMap ();
      }
      
      certMap.put (entry.getName (), certs);
    }
   
    return b;
  }

/*-----------------------------------------------------------------------------
 *
 *  DIRECTLY INSERT A BYTE ARRAY INTO THE ZIP ARCHIVE:
 *
 *----------------------------------------------------------------------------*/
  protected void writeObject (ZipOutputStream out, String usIn, Object obj)
    throws IOException, NamingException
  {
    byte b [];
    
    if (obj instanceof byte[]) 
    {
      b = (byte[]) obj;
    }
    else if (obj instanceof String)
    {
      // Strings are encoded with the platform default charset.
      b = ((String) obj).getBytes ();
    }
    else
    {
      // The whole pending cache is dropped, so the other cached changes of this flush are lost
      // too.
      newEntries = null;
      throw new NamingException ("Bound objects must be of type byte[] (not "
        + obj.getClass ().getName () + ")");
    }

    JarEntry jarEntry = new JarEntry (usIn);
    out.putNextEntry (jarEntry);
    out.write (b);
    out.closeEntry ();
  }
  public Certificate[] getCerts (String name)
  {
    // Returns null for a null name, or for a name that was never read or had no certificates.
    if (certMap != null && name != null)
    {
      return (Certificate[]) certMap.get (name);
    }
    else
    {
      return null;
    }
  }
}

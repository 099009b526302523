/*
 * Opens a URL as a resource of the current thread's context class loader. It joins host and file
 * and drops leading slashes, so host "a" and file "/b.txt" give "a/b.txt". With no loader or no
 * such resource it throws IOException.
 */
package com.dorbevel.protocol.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler
  extends URLStreamHandler
{
  public URLConnection openConnection(
    URL u
  ) throws IOException
  {
    String file = u.getFile();

    if (u.getHost() != null && u.getHost().length() > 0)
    {
      file = u.getHost().concat(file);
    }

    while (file.startsWith("/"))
    {
      file = file.substring(1);
    }

    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader != null)
    {
      URL url = loader.getResource(file);

      if (url != null)
      {
        return url.openConnection();
      }
    }

    throw (new IOException(
      "Resource /'" + file + "' not found"));
  }
}

package com.dorbevel.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Resolves paths written in configuration files.
 */
public class ConfigUtils
{
  /**
   * The path resolved against the directory of base. An absolute file path or a full URL stands
   * on its own, and an empty path gives the directory itself: ("file:/a/b.xml", "c/d.jar") gives
   * file:/a/c/d.jar, ("file:/a/b.jar", "") gives file:/a/. File URLs keep blanks unencoded, so
   * getFile() gives a usable path.
   */
  public static URL getURL( URL base, String path )
    throws MalformedURLException
  {
    File file = new File( path );
    if ( file.isAbsolute() )
      return file.toURL();
    return new URL( new URL( base, "." ), path.replace( File.separatorChar, '/' ) );
  }
}

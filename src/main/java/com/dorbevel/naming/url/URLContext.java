package com.dorbevel.naming.url;

import com.dorbevel.naming.FlatContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * A read-only context over a URL: a name is resolved against the URL as a directory, so "a/b"
 * under "http://h/lib" is "http://h/lib/a/b". An entry is looked up as its URL, once it could be
 * opened; the subclass reads the content instead.
 */
public class URLContext extends FlatContext
{
  protected URL url;

  public URLContext( URL url )
  {
    this.url = url;
  }

  public URL getURL()
  {
    return url;
  }

  /**
   * The value an entry is looked up as.
   */
  protected Object getObject( URL entry ) throws IOException
  {
    entry.openStream().close();
    return entry;
  }

  public Object lookup( String name ) throws NamingException
  {
    if( name.equals( "" ) )
      return this;

    URL entry;
    try
    {
      String base = url.toExternalForm();
      entry = new URL( base.endsWith( "/" ) ? url : new URL( base + "/" ), name );
    }
    catch( MalformedURLException e )
    {
      throw new InvalidNameException( name + ": " + e.getMessage() );
    }

    try
    {
      return getObject( entry );
    }
    catch( FileNotFoundException e )
    {
      throw new NameNotFoundException( name );
    }
    catch( IOException e )
    {
      throw new NamingException( "IO Error: " + e.getMessage() );
    }
  }

  public String getNameInNamespace()
  {
    return url.toExternalForm();
  }

  public String toString()
  {
    return url.toExternalForm();
  }
}

package com.dorbevel.server.http;

import com.dorbevel.server.ejb.EJBInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads objects of a web application: its classes come from the application's loader, and its
 * beans' references through its application's naming context.
 */
public class HttpApplicationInputStream
  extends EJBInputStream
{
  public HttpApplicationInputStream( InputStream in, HttpApplication application )
    throws IOException
  {
    super( in, application.getClassLoader() );
    setHttpApplication( application );
    setContext( application.getApplication().getContext() );
  }

  public HttpApplication getApplication()
  {
    return getHttpApplication();
  }
}

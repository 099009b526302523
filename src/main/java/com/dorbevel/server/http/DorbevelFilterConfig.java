package com.dorbevel.server.http;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
 * The configuration of a filter of an application, and the filter made from it (instance). A
 * filter whose class the application loads from its own classes folder is out of date once that
 * class file is newer than the loaded class (the application then reloads, in development mode).
 */
public class DorbevelFilterConfig
  implements FilterConfig
{
  private HttpApplication application;
  private Properties parameters;
  private String name;
  private String className;
  private File classFile;
  private long loaded;

  public Filter instance;

  /**
   * className is the filter's class (null for a filter the server made itself).
   */
  public DorbevelFilterConfig( HttpApplication application, Properties parameters, String name, String className )
  {
    this.application = application;
    this.parameters = parameters == null ? new Properties() : parameters;
    this.name = name;
    this.className = className;
    this.classFile = className == null ? null : application.getClassFile( className );
    loaded = System.currentTimeMillis();
  }

  public String getFilterName()
  {
    return name;
  }

  String getClassName()
  {
    return className;
  }

  public ServletContext getServletContext()
  {
    return application;
  }

  public String getInitParameter( String name )
  {
    return parameters.getProperty( name );
  }

  public Enumeration getInitParameterNames()
  {
    return Collections.enumeration( parameters.keySet() );
  }

  public boolean isUpToDate()
  {
    return classFile == null || classFile.lastModified() <= loaded;
  }
}

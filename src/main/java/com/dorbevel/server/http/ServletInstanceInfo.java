package com.dorbevel.server.http;

import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;

import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEventIntf;

/**
 * A servlet of an application and its configuration (it is the servlet's ServletConfig). A
 * SingleThreadModel servlet gets a pool of instances, one per request at a time (getInstance,
 * releaseInstance). When the application runs in development mode (autoReload), a servlet whose
 * class file is newer than the loaded class is loaded again.
 */
public class ServletInstanceInfo
  implements ServletConfig
{
  public ByteString name;
  public Servlet servlet;
  public boolean singleThreaded;

  /**
   * Set by an UnavailableException: until unavailableTime (-1: for good) the servlet answers 503.
   */
  public boolean unavailable;
  public long unavailableTime;
  public String unavailableReason;

  /**
   * The servlet's class file and, for a servlet compiled from a source, that source, with the
   * times they had when loaded.
   */
  public File file;
  public File sourceFile;
  public long binaryLastModified;
  public long sourceLastModified;
  public boolean autoReload;
  public boolean invalidated;

  public PhaseEventIntf servicePhase;
  public NounIntf servletNoun;

  private HttpApplication application;
  private ServletDescriptor descriptor;
  private Class servletClass;
  private LinkedList freeInstances = new LinkedList();

  public ServletInstanceInfo( HttpApplication application, ServletDescriptor descriptor )
  {
    this.application = application;
    this.descriptor = descriptor;
    name = new ByteString( descriptor.getName() );
    autoReload = application.development;
  }

  /**
   * Loads the servlet's class and makes and initializes its first instance.
   */
  void init()
    throws ServletException
  {
    if ( descriptor.getClassName() == null )
      throw new UnavailableException( "Servlet " + name + " names the JSP page " + descriptor.getJspFile() + ", and pages must come compiled: the server translates none" );

    try
    {
      servletClass = application.getClassLoader().loadClass( descriptor.getClassName() );
    }
    catch ( ClassNotFoundException e )
    {
      throw new ServletException( "Class " + descriptor.getClassName() + " of servlet " + name + " not found" );
    }

    file = application.getClassFile( descriptor.getClassName() );
    binaryLastModified = file == null ? 0 : file.lastModified();
    singleThreaded = SingleThreadModel.class.isAssignableFrom( servletClass );
    servlet = newInstance();
    if ( singleThreaded )
      freeInstances.add( servlet );
  }

  private Servlet newInstance()
    throws ServletException
  {
    Servlet instance;
    try
    {
      instance = (Servlet) servletClass.getDeclaredConstructor().newInstance();
    }
    catch ( Exception e )
    {
      throw new ServletException( "Error making servlet " + name + " (" + servletClass.getName() + "): " + e, e );
    }

    ClassLoader previous = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader( application.getClassLoader() );
    try
    {
      instance.init( this );
    }
    catch ( UnavailableException e )
    {
      unavailable = true;
      unavailableReason = e.getMessage();
      unavailableTime = e.isPermanent() ? -1 : System.currentTimeMillis() + e.getUnavailableSeconds() * 1000L;
    }
    finally
    {
      Thread.currentThread().setContextClassLoader( previous );
    }
    return instance;
  }

  public ByteString getName()
  {
    return name;
  }

  /**
   * The instance to serve a request with: the servlet, or a free one of the pool for a
   * SingleThreadModel servlet.
   */
  public Servlet getInstance()
    throws ServletException
  {
    if ( !singleThreaded )
      return servlet;

    synchronized ( freeInstances )
    {
      if ( !freeInstances.isEmpty() )
        return (Servlet) freeInstances.removeFirst();
    }
    return newInstance();
  }

  public void releaseInstance( Servlet instance )
  {
    if ( !singleThreaded )
      return;
    synchronized ( freeInstances )
    {
      freeInstances.addLast( instance );
    }
  }

  /**
   * Destroys every instance.
   */
  void destroy()
  {
    ClassLoader previous = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader( application.getClassLoader() );
    try
    {
      synchronized ( freeInstances )
      {
        for ( java.util.Iterator i = freeInstances.iterator(); i.hasNext(); )
        {
          Servlet instance = (Servlet) i.next();
          if ( instance != servlet )
            instance.destroy();
        }
        freeInstances.clear();
      }
      if ( servlet != null )
        servlet.destroy();
    }
    catch ( Throwable t )
    {
      application.log( "Error destroying servlet " + name, t );
    }
    finally
    {
      Thread.currentThread().setContextClassLoader( previous );
    }
  }

  // ServletConfig

  public String getServletName()
  {
    return name.toString();
  }

  public ServletContext getServletContext()
  {
    return application;
  }

  public String getInitParameter( String parameter )
  {
    return descriptor.getProperty( parameter );
  }

  public Enumeration getInitParameterNames()
  {
    Properties parameters = descriptor.hasInitParameters() ? descriptor.getInitParameters() : new Properties();
    return Collections.enumeration( parameters.keySet() );
  }

  public String toString()
  {
    return "servlet " + name;
  }
}

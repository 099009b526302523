package com.dorbevel.server;

import com.dorbevel.security.UserManager;
import com.dorbevel.util.ErrorHandler;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.NounIntf;

/**
 * An application of the server: the default (global) application, or one named in server.xml or
 * deployed later, which inherits from its parent.
 */
public class Application
{
  private static NounIntf j2eeNoun;

  private ApplicationServer server;
  private Application parent;
  private boolean secure;
  private ApplicationConfigReference reference;

  public Application( ApplicationServer server, Application parent, boolean secure, ErrorHandler errorHandler, ApplicationConfigReference reference )
  {
    this.server = server;
    this.parent = parent;
    this.secure = secure;
    this.reference = reference;
  }

  /**
   * The monitoring noun "/oc4j" under which each application's metrics lie.
   */
  public static synchronized NounIntf getJ2eeNoun()
  {
    if ( j2eeNoun == null )
      j2eeNoun = Noun.create( "/oc4j", "oc4j" );

    return j2eeNoun;
  }

  public ApplicationConfig getConfig()
  {
    return null;
  }

  public String getName()
  {
    return reference.getName();
  }

  public ApplicationServer getServer()
  {
    return server;
  }

  public Application getParent()
  {
    return parent;
  }

  /**
   * The users of the application: those of its parent, and the server's for the default
   * application.
   */
  public UserManager getUserManager()
  {
    return parent == null ? server.getUserManager() : parent.getUserManager();
  }

  public boolean isSecure()
  {
    return secure;
  }

  public String toString()
  {
    return "Application " + getName();
  }
}

package com.dorbevel.naming;

import java.security.ProtectionDomain;

import javax.naming.Context;

/**
 * One place a ContextClassLoader loads classes from: the context holding the class files, the
 * context holding their sources (the same context unless set otherwise), and the protection
 * domain for its classes (null: the loader's own).
 */
public class ContextLocation
{
  public Context context;
  public Context sourceContext;
  public ProtectionDomain protectionDomain;

  public ContextLocation( Context context, Context sourceContext, ProtectionDomain protectionDomain )
  {
    this.context = context;
    this.sourceContext = sourceContext;
    this.protectionDomain = protectionDomain;
  }
}

package com.oracle.naming;

import com.dorbevel.naming.FilterContext;

import javax.naming.Context;

/**
 * A naming context of the server handed to beans as a value: EJB calls pass it on as it is instead
 * of copying it (EJBUtils.cloneObject). It passes every call to the context it wraps.
 */
public class J2EEContext
  extends FilterContext
{
  public J2EEContext( Context context )
  {
    super( context );
  }
}

package com.dorbevel.naming;

import javax.naming.NamingException;

/**
 * A binding whose object is made on its first lookup; the context then keeps the object in its
 * place.
 */
public interface DelayedBinding
{
  public Object getInstance() throws NamingException;
}

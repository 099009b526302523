package com.dorbevel.server.ejb;

import java.util.Hashtable;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.xml.rpc.handler.MessageContext;

/**
 * The context of one stateful session bean instance, kept for the life of the session. attributes
 * holds the container's own state of the session; it is stored and restored with the bean.
 */
public class StatefulSessionContext
  extends AbstractEJBContext
  implements SessionContext
{
  public SessionBean object;
  public Hashtable attributes = new Hashtable();

  public MessageContext getMessageContext()
  {
    throw new IllegalStateException( "The bean is not a web service endpoint" );
  }

  public String toString()
  {
    return ( object == null ? "Generic" : object.getClass().getName() ) + " SessionContext";
  }
}

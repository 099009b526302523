package com.dorbevel.server.ejb;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.xml.rpc.handler.MessageContext;

/**
 * The context of one pooled stateless session bean instance. Every call of the bean's wrapper takes
 * a context (and so an instance) from the home's pool and gives it back afterwards.
 */
public class StatelessSessionContext
  extends AbstractEJBContext
  implements SessionContext
{
  public SessionBean object;

  public MessageContext getMessageContext()
  {
    throw new IllegalStateException( "The bean is not a web service endpoint" );
  }

  public String toString()
  {
    return ( object == null ? "Generic" : object.getClass().getName() ) + " SessionContext";
  }
}

/*
 * Local client view of a stateless session bean, built on StatelessSessionEJBObject with false as
 * the second constructor argument. Session beans have no primary key, so getPrimaryKey always
 * throws and remove does nothing. Identity checks cast the other object to
 * StatelessSessionEJBObject and defer to isIdentical_X.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

public class LocalStatelessSessionEJBObject
      extends StatelessSessionEJBObject
      implements EJBLocalObject
{

   public LocalStatelessSessionEJBObject( StatelessSessionEJBHome home )
   {
      super(home,false);
   }

   public Object getPrimaryKey()     throws EJBException
   {
      throw new EJBException("Session beans do not have primary keys");
   }

   public EJBLocalHome getEJBLocalHome()     throws EJBException
   {
      return (EJBLocalHome)getEJBHome_X();
   }

   /**
    * Any exception, such as a failed cast to EJBLocalObject, counts as not identical.
    */
   public boolean isIdentical_Y( AbstractEJBObject other )
   {
      try
      {
         return isIdentical((EJBLocalObject)other);
      }
      catch ( Exception e )
      {
         return false;
      }
   }

   public boolean isIdentical( EJBLocalObject other)     throws EJBException
   {
      try
      {
         return isIdentical_X((StatelessSessionEJBObject)other);
      }
      catch ( ClassCastException e )
      {
         return false;
      }
      catch ( RemoteException e )
      {
         // A RemoteException from the comparison is rethrown wrapped, since the local interface
         // only declares EJBException.
         throw new EJBException(e);
      }
   }

   public void remove()    throws EJBException, RemoveException
   {
      // NOP
   }

   public String getLocalReference()
   {
      // The local reference is the home's binding path.
      return getMyHome().getBindingPath();
   }
}

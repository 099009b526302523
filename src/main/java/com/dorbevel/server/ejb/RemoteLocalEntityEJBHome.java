/*
 * Adapts a local entity home to the remote EJBHome interface. Removals go to the local home, and
 * its NoSuchObjectLocalException becomes a remote NoSuchObjectException. Metadata, binding path
 * and naming context are supplied from outside, and the path and context are passed on to the
 * local home cast as AbstractEJBHome.
 */
package com.dorbevel.server.ejb;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.naming.Context;

public abstract class RemoteLocalEntityEJBHome implements EJBHome
{
	private EJBLocalHome home;

	public RemoteLocalEntityEJBHome(EJBLocalHome home)
	{
		this.home = home;
	}

	public EJBMetaData ejbMetaData;

	public EJBMetaData getEJBMetaData()
	{
		return ejbMetaData;
	}

	public String bindingPath;

	public HomeHandle getHomeHandle()
	{
		// Built from the current bindingPath, which stays null until setBindingPath runs.
		return new DorbevelHomeHandle(bindingPath, this);
	}

	public void remove(Handle handle) throws RemoteException, RemoveException
	{
		try
		{
			home.remove(handle);
		}
		catch(NoSuchObjectLocalException e)
		{
			throw new NoSuchObjectException(e.getMessage());
		}
	}

	public void remove(Object object) throws RemoteException, RemoveException
	{
		try
		{
			home.remove(object);
		}
		catch(NoSuchObjectLocalException e)
		{
			throw new NoSuchObjectException(e.getMessage());
		}
	}

	public String getBindingPath()
	{
		return bindingPath;
	}

	public void setBindingPath(String bindingPath)
	{
		// Once a non-null path is set, every later call throws, even with the same path; setting
		// null leaves it open.
		if(this.bindingPath != null)
			throw new SecurityException("bindingPath already set");

		this.bindingPath = bindingPath;

		// Failures, such as a home that is not an AbstractEJBHome, are swallowed; the path is kept
		// here regardless.
		try
		{
			((AbstractEJBHome) home).setBindingPath(bindingPath);
		}
		catch(Throwable t)
		{
			// ignore
		}
	}

	public void setContext(Context context)
	{
		((AbstractEJBHome) home).setContext(context);
	}

	public void setEJBMetaData(EJBMetaData metaData)
	{
		this.ejbMetaData = metaData;
	}
}

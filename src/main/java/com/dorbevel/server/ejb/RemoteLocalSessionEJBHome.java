/*
 * Lets a local EJB home be handed out as a remote EJBHome. Handle removal, binding path and naming
 * context are passed on to the wrapped local home, while metadata, the binding path and the
 * stateful flag are kept in public fields. getHomeHandle builds its handle from whatever binding
 * path is set at call time.
 */
package com.dorbevel.server.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;
import javax.naming.Context;

public abstract class RemoteLocalSessionEJBHome implements EJBHome {
	private EJBLocalHome home;
	public EJBMetaData ejbMetaData;

	public String bindingPath;

	public boolean stateful;

	public boolean isStateful() {
		return stateful;
	}

	public RemoteLocalSessionEJBHome( EJBLocalHome home) {
		this.home = home;
	}

	public EJBMetaData getEJBMetaData() {
		return ejbMetaData;
	}

	public HomeHandle getHomeHandle() {
		return new DorbevelHomeHandle(bindingPath,this);
	}

	public void remove(Handle handle) throws RemoteException, RemoveException {
		home.remove( handle);
	}
	public void remove(java.lang.Object obj) throws RemoteException,RemoveException{
		// intentionally a no-op
	}

	public String getBindingPath()	{
		return bindingPath;
	}

	public void setBindingPath(String path){
		// A second call throws SecurityException, so the path can be set only once. The wrapped
		// home's copy is updated on a best-effort basis: any failure there is swallowed, including
		// the home not being an AbstractEJBHome.
		if( bindingPath != null) throw new SecurityException( "bindingPath already set");
		bindingPath = path;
		try {
			((AbstractEJBHome)home).setBindingPath( path);
		} catch( Throwable t){
		}
	}

	/**
	 * Unlike setBindingPath, this throws ClassCastException if the wrapped home is not an
	 * AbstractEJBHome.
	 */
	public void setContext(Context context)
	{
		((AbstractEJBHome)home).setContext(context);
	}

	public void setEJBMetaData( EJBMetaData data){
		this.ejbMetaData = data;
	}

}

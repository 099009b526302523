/*
 * Holds a serializable description of an EJB (its home, its remote and home interface classes, its
 * primary key class and its session flags) plus two caller-supplied counts, used and pooled.
 */
package com.dorbevel.server.ejb;

import java.io.Serializable;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

public class DorbevelEJBMetaData implements EJBMetaData, Serializable
{

	/**
	 * A fixed serialVersionUID keeps the serialized form readable while the class stays
	 * compatible.
	 */
	public static final long serialVersionUID = 455465472245454L;

	private EJBHome home;
	private Class primaryKeyClass;
	private boolean isSession;
	private boolean isStatelessSession;
	private Class remoteClass;
	private Class homeInterfaceClass;
	/**
	 * The used and pooled counts are not part of EJBMetaData and are only stored and returned.
	 */
	private int used;
	private int pooled;

	public DorbevelEJBMetaData(EJBHome home, Class remoteClass, Class homeClass, Class primaryKeyClass, boolean isSession, boolean isStatelessSession, int used, int pooled)
	{
		this.home = home;
		this.primaryKeyClass = primaryKeyClass;
		this.remoteClass = remoteClass;
		this.homeInterfaceClass = homeClass;
		this.isSession = isSession;
		this.isStatelessSession = isStatelessSession;
		this.used = used;
		this.pooled = pooled;
	}

	/**
	 * Copies every descriptive field from data but takes fresh used and pooled values; a null data
	 * throws NullPointerException.
	 */
	public DorbevelEJBMetaData(DorbevelEJBMetaData data, int used, int pooled)
	{
		this.home = data.home;
		this.primaryKeyClass = data.primaryKeyClass;
		this.remoteClass = data.remoteClass;
		this.homeInterfaceClass = data.homeInterfaceClass;
		this.isSession = data.isSession;
		this.isStatelessSession = data.isStatelessSession;
		this.used = used;
		this.pooled = pooled;
	}

	public EJBHome getEJBHome()
	{
		return home;
	}

	public Class getPrimaryKeyClass()
	{
		// A null primary key class is treated as a session bean, so the getter throws rather than
		// returning null.
		if (primaryKeyClass == null)
			throw new RuntimeException("Cannot call EJBMetaData.getPrimaryKeyClass() on a SessionBean EJBMetaData object");

		return primaryKeyClass;
	}

	public Class getHomeInterfaceClass()
	{
		return homeInterfaceClass;
	}

	public Class getRemoteInterfaceClass()
	{
		return remoteClass;
	}

	public boolean isSession()
	{
		return isSession;
	}

	public boolean isStatelessSession()
	{
		return isStatelessSession;
	}

	public int getUsed()
	{
		return used;
	}

	public int getPooled()
	{
		return pooled;
	}

}// EOF CLASS

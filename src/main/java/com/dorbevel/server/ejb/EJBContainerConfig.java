/*
 * Declares accessors only, so every setting comes from whichever implementation is supplied.
 */
package com.dorbevel.server.ejb;

import java.net.URL;
import java.util.Set;

import javax.naming.Context;

public interface EJBContainerConfig {
	public Context getContext();

	public URL getPersistenceURL();

	/**
	 * A raw Set, so callers must cast its elements themselves.
	 */
	public Set getEJBPackages();

	public URL getURL();

	public boolean getAutoCreateTables();

	public boolean getAutoDeleteTables();

	/**
	 * The only method with a checked exception, so callers must handle InstantiationException.
	 */
	public Context getDeploymentContext() throws InstantiationException;

	public URL[] getLibraryURLs();

	public boolean prependDeploymentName();

	public String getDefaultDataSource();

	public boolean getTreatZeroAsNull();

	public long getTaskManagerInterval();

}

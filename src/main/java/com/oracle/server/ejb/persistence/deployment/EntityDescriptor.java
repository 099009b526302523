/*
 * Describes one deployed entity bean: its classes, JNDI-style names, persistent fields, finders,
 * relationships and data sources. Because it extends ContainerCallback, the same object also hands
 * out and takes back wrappers and bean instances. PersistenceManager methods receive it as their
 * single source of deployment information.
 */
package com.oracle.server.ejb.persistence.deployment;

import com.oracle.server.ejb.persistence.container.ContainerCallback;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;

public interface EntityDescriptor extends ContainerCallback
{
    public boolean isEJB20();

    // Classgen-related

    public ClassLoader getDeploymentClassLoader();

    public String getBeanName();

    /**
     * The persistence manager's descriptor is returned as a String, and its metadata is returned
     * separately as Properties.
     */
    public String getPMDescriptor();

    public Properties getPMMetaData();

    public Class getBeanClass();

    /**
     * The concrete bean class is available both as a name and as a loaded Class. The name is
     * useful before the class can be loaded.
     */
    public String getConcreteBeanClassName();

    public Class getConcreteBeanClass();

    public Class getRemoteInterfaceClass();

    /**
     * Each remote, local, home and local-home interface has a matching implementation class
     * getter.
     */
    public Class getRemoteImplClass();

    public Class getLocalInterfaceClass();

    public Class getLocalImplClass();

    public Class getHomeInterfaceClass();

    public Class getHomeImplClass();

    public Class getLocalHomeInterfaceClass();

    public Class getLocalHomeImplClass();

    public Class getPrimaryKeyClass();

    public String getPrimaryKeyFieldName();

    /**
     * These collections and the map are raw types, so callers must cast their elements themselves.
     */
    public Collection getCmpFields();

    public Map getEntityDescriptors();

    public Collection getFinderDescriptors();

    public Collection getRelationshipDescriptors();

    public String getDataSourceName();

    /**
     * A second data source name is kept for use outside JTA.
     */
    public String getNonJTADataSourceName();

    public String getHomeName();

    public String getRemoteName();

    public String getLocalName();

    public String getLocalHomeName();
}

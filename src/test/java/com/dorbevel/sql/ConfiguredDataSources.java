/*
 * Reads the data-source declarations in config/data-sources.xml, resolved against the working
 * directory, and builds a DriverManagerDataSource from the one at a given location. config finds
 * the declaration; declared then instantiates its class, sets URL and login, loads the connection
 * driver through this class's loader, and applies each configured property by name.
 */
package com.dorbevel.sql;

import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.XMLDataSourcesConfig;
import com.dorbevel.util.ObjectUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * The data sources of config/data-sources.xml (the PostgreSQL on this machine), built the way the
 * server's Application builds a declared one: login, driver, then the configured properties.
 */
class ConfiguredDataSources
{
  static DataSourceConfig config( String location )
    throws Exception
  {
    XMLDataSourcesConfig file = new XMLDataSourcesConfig( new File( "config/data-sources.xml" ).toURI().toURL() );
    for ( Iterator i = file.getDataSources().iterator(); i.hasNext(); )
    {
      DataSourceConfig config = (DataSourceConfig) i.next();
      // The first declaration whose location matches wins, so a later duplicate location is never
      // reached.
      if ( config.getLocation().equals( location ) )
        return config;
    }
    // No match ends in an exception instead of a null, so callers never get a missing declaration.
    throw new IllegalArgumentException( "No data source at " + location );
  }

  static DriverManagerDataSource declared( String location )
    throws Exception
  {
    DataSourceConfig config = config( location );
    // The declared class must have a public no-argument constructor and be a
    // DriverManagerDataSource or subclass; anything else fails on this cast.
    DriverManagerDataSource dataSource = (DriverManagerDataSource) Class.forName( config.getClassName() ).getDeclaredConstructor().newInstance();
    dataSource.setURL( config.getURL() );
    dataSource.setLogin( config.getUsername(), config.getPassword() );
    dataSource.instantiateDataSourceDriver( config.getConnectionDriver(), ConfiguredDataSources.class.getClassLoader() );
    for ( Iterator i = config.getProperties().entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry property = (Map.Entry) i.next();
      // Each configured value arrives as a string and is set on the data source by property name,
      // after URL, login and driver.
      ObjectUtils.setProperty( dataSource, (String) property.getKey(), (String) property.getValue(), true, false );
    }
    return dataSource;
  }
}

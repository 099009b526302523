/*
 * Reads config/data-sources.xml relative to the working directory and checks five DataSourceConfig
 * entries. The pooled and EJB entries have the locations, limits and timeouts asserted below, and
 * writing the config back emits only two data-source elements.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.junit.Test;

/**
 * config/data-sources.xml as the server reads it.
 */
public class XMLDataSourcesConfigTest
{
  @Test
  public void aDataSourceExpandsIntoItsXAPooledAndEJBFormsAndOnlyTheDeclaredAreWrittenBack()
    throws Exception
  {
    XMLDataSourcesConfig config = new XMLDataSourcesConfig( new File( "config/data-sources.xml" ).toURI().toURL() );
    List dataSources = config.getDataSources();
    assertEquals( 5, dataSources.size() );

    DataSourceConfig pooled = (DataSourceConfig) dataSources.get( 2 );
    assertEquals( "com.dorbevel.sql.OrionPooledDataSource", pooled.getClassName() );
    assertEquals( "jdbc/testPooled", pooled.getLocation() );
    assertEquals( "jdbc/testCore", pooled.getSourceLocation() );
    assertEquals( 4, pooled.getMaxConnections() );
    // Read as 2000 here and written back as wait-timeout="2" below, so the getter and the
    // attribute differ by a factor of 1000.
    assertEquals( 2000, pooled.getWaitTimeout() );

    DataSourceConfig ejb = (DataSourceConfig) dataSources.get( 3 );
    assertEquals( "com.dorbevel.sql.OrionCMTDataSource", ejb.getClassName() );
    assertEquals( "jdbc/xa/testXA", ejb.getXASourceLocation() );
    assertEquals( "jdbc:postgresql://127.0.0.1:5432/test", ejb.getURL() );
    assertEquals( 30, ejb.getInactivityTimeout() );
    assertNull( ejb.getSourceLocation() );

    StringWriter written = new StringWriter();
    config.writeXML( new PrintWriter( written ), "" );
    String xml = written.toString();
    // Splitting gives one more piece than there are occurrences: two elements yield three pieces.
    assertEquals( 2, xml.split( "<data-source " ).length - 1 );
    assertTrue( xml, xml.contains( " wait-timeout=\"2\"" ) );
    assertTrue( xml, xml.contains( "<property name=\"cacheSize\" value=\"10\" />" ) );
  }
}

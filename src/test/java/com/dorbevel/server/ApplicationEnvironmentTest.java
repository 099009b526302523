/*
 * Starts a full server from generated config files and checks the java:comp/env names that a web
 * application sees. The server.xml links the rmi, web-site and application files by relative
 * paths, and the application file links the data sources. The web.xml declares two env-entries and
 * one resource-ref with no mapping. Which application answers a lookup depends on
 * ThreadState.contextContainer of the current thread. The test sets it before the lookups and
 * clears it in finally before destroying the server and deleting the files.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevel.server.http.HttpApplication;
import com.dorbevel.server.http.HttpSite;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.naming.Context;
import javax.sql.DataSource;

import org.junit.Test;

/**
 * java:comp/env of a web application of a running server: its env-entries and a resource-ref that
 * the deployer did not map, reached through the initial context a thread gets before it runs in
 * the application.
 */
public class ApplicationEnvironmentTest
{
  @Test( timeout = 60000 )
  public void webApplicationSeesItsEntriesAndResources()
    throws Exception
  {
    File home = Files.createTempDirectory( "environment" ).toFile();
    File config = new File( home, "config" );
    InDefaultApplication.write( new File( config, "server.xml" ), "<application-server><rmi-config path=\"./rmi.xml\" />"
      + "<global-application name=\"default\" path=\"application.xml\" /><web-site path=\"./web-site.xml\" /></application-server>" );
    // Each listener gets a port that was free when freePort picked it; freePort closes its socket
    // so the server can bind the port.
    InDefaultApplication.write( new File( config, "rmi.xml" ), "<rmi-server host=\"127.0.0.1\" port=\"" + InDefaultApplication.freePort() + "\" />" );
    InDefaultApplication.write( new File( config, "web-site.xml" ), "<web-site host=\"127.0.0.1\" port=\"" + InDefaultApplication.freePort() + "\"><default-web-app application=\"default\" name=\"shop\" /></web-site>" );
    InDefaultApplication.write( new File( config, "application.xml" ), "<orion-application><web-module id=\"shop\" path=\"shop\" /><data-sources path=\"./data-sources.xml\" /></orion-application>" );
    // The data source sits at jdbc/testCore in the default application; no entry maps the shop's
    // resource-ref to it.
    InDefaultApplication.write( new File( config, "data-sources.xml" ), "<data-sources><data-source class=\"com.dorbevel.sql.DriverManagerDataSource\" name=\"test\" location=\"jdbc/testCore\" "
      + "connection-driver=\"org.postgresql.Driver\" url=\"jdbc:postgresql://127.0.0.1:5432/test\" username=\"postgres\" /></data-sources>" );
    InDefaultApplication.write( new File( config, "shop/WEB-INF/web.xml" ), "<web-app><display-name>Shop</display-name>"
      + "<env-entry><env-entry-name>greeting</env-entry-name><env-entry-type>java.lang.String</env-entry-type><env-entry-value>hello</env-entry-value></env-entry>"
      + "<env-entry><env-entry-name>limits/max</env-entry-name><env-entry-type>java.lang.Integer</env-entry-type><env-entry-value>7</env-entry-value></env-entry>"
      + "<resource-ref><res-ref-name>jdbc/shop</res-ref-name><res-type>javax.sql.DataSource</res-type><res-auth>Container</res-auth></resource-ref></web-app>" );

    ApplicationServer server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( config, "server.xml" ).getPath(), "-verbosity", "0" } );
    ThreadState state = ThreadState.getCurrentState();
    try
    {
      // The first site's first application is the shop module declared as its default-web-app.
      HttpApplication shop = (HttpApplication) ( (HttpSite) server.getHttpServer().getSites().get( 0 ) ).getApplications().get( 0 );
      state.contextContainer = null;
      // The initial context is made while no application is set, and the lookups below run after
      // the container is set.
      Context initial = new ApplicationInitialContextFactory().getInitialContext( new Hashtable() );

      state.contextContainer = shop;
      // With the shop as the current container, java:comp/env names resolve against the shop's
      // web.xml.
      assertEquals( "hello", initial.lookup( "java:comp/env/greeting" ) );
      // The env-entry-type turns the text 7 into an Integer, and limits/max resolves as a compound
      // name under env.
      assertEquals( new Integer( 7 ), initial.lookup( "java:comp/env/limits/max" ) );
      Object shopData = initial.lookup( "java:comp/env/jdbc/shop" );
      assertTrue( shopData instanceof DataSource );
      // The unmapped jdbc/shop must equal the default application's data source at jdbc/testCore.
      assertEquals( server.getDefaultApplication().getContext().lookup( "jdbc/testCore" ), shopData );
    }
    finally
    {
      // Cleared first, so this thread keeps no reference to the application about to be destroyed.
      state.contextContainer = null;
      server.destroy( "test" );
      InDefaultApplication.delete( home );
    }
  }
}

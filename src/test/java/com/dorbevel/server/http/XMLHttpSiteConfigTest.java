/*
 * Checks how the web site file that a server.xml names is read into an XMLHttpSiteConfig, how the
 * port.http system property overrides its port, that a stored site reads back the same, and how
 * HttpDateFormat writes and parses header dates. Each site test writes my-web-site.xml anew, reads
 * the server.xml written before it through XMLApplicationServerConfig, and takes its first web
 * site config. The port.http property is JVM-wide, so it is cleared after every test.
 */
package com.dorbevel.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The *-web-site.xml a server.xml names: how its host, port and bindings are read, how the -ports
 * switch's port.http overrides the port, and that a stored site reads back the same.
 */
public class XMLHttpSiteConfigTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Written for each test; it names ./my-web-site.xml, which resolves inside the temporary folder,
   * so readSite only has to write that one file.
   */
  private File serverXml;

  @Before
  public void writeServerXml()
    throws IOException
  {
    serverXml = write( "server.xml", "<application-server><web-site path=\"./my-web-site.xml\"/></application-server>" );
  }

  @After
  public void clearPortProperty()
  {
    // portPropertyReplacesThePortOfAPlainSiteOnly sets this for the whole JVM; left set, later
    // site reads would get port 9123 instead of their own.
    System.clearProperty( "port.http" );
  }

  /**
   * Writes the text as UTF-8 into the temporary folder, replacing any file of that name, and
   * returns the file.
   */
  private File write( String name, String text )
    throws IOException
  {
    File file = new File( folder.getRoot(), name );
    OutputStream out = new FileOutputStream( file );
    out.write( text.getBytes( "UTF-8" ) );
    out.close();
    return file;
  }

  /**
   * Reads the site the way a server does, through the whole server.xml, and casts its first web
   * site config, the only one the server.xml names.
   */
  private XMLHttpSiteConfig readSite( String text )
    throws Exception
  {
    write( "my-web-site.xml", text );
    com.dorbevel.server.XMLApplicationServerConfig server = new com.dorbevel.server.XMLApplicationServerConfig( serverXml.toURI().toURL() );
    return (XMLHttpSiteConfig) server.getWebSiteConfigs().get( 0 );
  }

  @Test
  public void readsTheSiteServerXmlNames()
    throws Exception
  {
    // The test expects "[ALL]" to read as the wildcard address, the posing-as port to follow the
    // port (8123), the host to be the first virtual host trimmed ("a.example"), root "shop" to
    // come back as "/shop", and load-on-startup to set preload.
    XMLHttpSiteConfig site = readSite( "<web-site host=\"[ALL]\" port=\"8123\" display-name=\"Mine\" virtual-hosts=\"a.example, b.example\">"
      + "<default-web-app application=\"default\" name=\"defaultWebApp\"/>"
      + "<web-app application=\"shop\" name=\"web\" root=\"shop\" load-on-startup=\"true\"/></web-site>" );

    assertTrue( site.getAddress().isAnyLocalAddress() );
    assertEquals( 8123, site.getPort() );
    assertEquals( 8123, site.getPosingAsPort() );
    assertEquals( "a.example", site.getHost() );
    assertFalse( site.isAjp() );
    assertEquals( "defaultWebApp", site.getDefaultWebApp().getName() );
    HttpApplicationReference shop = (HttpApplicationReference) site.getWebApps().get( 0 );
    assertEquals( "/shop", shop.getRoot() );
    assertTrue( shop.isPreload() );
  }

  @Test
  public void portPropertyReplacesThePortOfAPlainSiteOnly()
    throws Exception
  {
    // With port.http at 9123, the plain site's 8123 becomes 9123, while the ajp13 site keeps its
    // 8124.
    System.setProperty( "port.http", "9123" );
    assertEquals( 9123, readSite( "<web-site port=\"8123\"/>" ).getPort() );
    assertEquals( 8124, readSite( "<web-site port=\"8124\" protocol=\"ajp13\"/>" ).getPort() );
  }

  @Test
  public void storedSiteReadsBackAndUnbindsByApplication()
    throws Exception
  {
    // The default web app is not counted by getWebApps, so after adding shop the reread site holds
    // exactly one web app and use-keep-alives stays false.
    XMLHttpSiteConfig site = readSite( "<web-site port=\"8123\" use-keep-alives=\"false\"><default-web-app application=\"default\" name=\"defaultWebApp\"/></web-site>" );
    site.addApplication( new HttpApplicationReference( "shop", "web" ) );
    site.store();

    XMLHttpSiteConfig again = new XMLHttpSiteConfig( site.getURL(), null );
    assertFalse( again.getUseKeepAlives() );
    assertEquals( 1, again.getWebApps().size() );

    // unBindApplication answers true when it removed a binding of that application, here the
    // default web app, and false for a name bound nowhere.
    assertTrue( again.unBindApplication( "default" ) );
    assertNull( again.getDefaultWebApp() );
    assertFalse( again.unBindApplication( "nothing" ) );
  }

  @Test
  public void headerDatesInTheThreeFormsOfHttp()
  {
    // This instant in milliseconds is formatted as RFC 1123; parse also takes the RFC 850 and
    // asctime forms, ignores a trailing "; length=12" parameter and returns -1 for text it cannot
    // read.
    long time = 784887151000L;
    assertEquals( "Tue, 15 Nov 1994 08:12:31 GMT", HttpDateFormat.format( time ) );
    assertEquals( time, HttpDateFormat.parse( "Tuesday, 15-Nov-94 08:12:31 GMT" ) );
    assertEquals( time, HttpDateFormat.parse( "Tue Nov 15 08:12:31 1994" ) );
    assertEquals( time, HttpDateFormat.parse( HttpDateFormat.format( time ) + "; length=12" ) );
    assertEquals( -1, HttpDateFormat.parse( "yesterday" ) );
  }
}

package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.OC4JServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * A server started from its command line in a temporary folder: the users of principals.xml (admin,
 * password welcome, in the group administrators), the default application with its web module "web"
 * at / of one web site on a free loopback port. The web module's folder holds web.xml, test.txt and
 * the given test classes under WEB-INF/classes.
 */
class WebFixture
{
  final File home;
  final ApplicationServer server;
  final int port;

  /**
   * applicationXml: more elements of the default application's orion-application.xml.
   */
  WebFixture( String applicationXml, String webXml, Class[] classes )
    throws Exception
  {
    this( "", "", applicationXml, webXml, classes );
  }

  /**
   * serverXml: more elements of server.xml; siteAttributes: more attributes of the web site.
   */
  WebFixture( String serverXml, String siteAttributes, String applicationXml, String webXml, Class[] classes )
    throws Exception
  {
    home = Files.createTempDirectory( "web" ).toFile();
    ServerSocket free = new ServerSocket( 0 );
    port = free.getLocalPort();
    free.close();
    write( "config/server.xml", "<application-server><principals path=\"./principals.xml\" />"
      + "<global-application name=\"default\" path=\"application.xml\" /><web-site path=\"./web-site.xml\" />" + serverXml + "</application-server>" );
    write( "config/principals.xml", "<principals><groups><group name=\"administrators\" /></groups>"
      + "<users><user username=\"admin\" password=\"welcome\"><group-membership group=\"administrators\" /></user></users></principals>" );
    write( "config/application.xml", "<orion-application><web-module id=\"web\" path=\"../web\" />" + applicationXml + "</orion-application>" );
    write( "config/web-site.xml", "<web-site host=\"127.0.0.1\" port=\"" + port + "\" " + siteAttributes + "><default-web-app application=\"default\" name=\"web\" /></web-site>" );
    write( "web/WEB-INF/web.xml", "<web-app>" + webXml + "</web-app>" );
    write( "web/test.txt", "static text" );
    for ( int i = 0; i < classes.length; i++ )
    {
      String name = classes[i].getName().replace( '.', '/' ) + ".class";
      InputStream in = classes[i].getResourceAsStream( "/" + name );
      File file = new File( home, "web/WEB-INF/classes/" + name );
      file.getParentFile().mkdirs();
      Files.copy( in, file.toPath() );
      in.close();
    }
    // as OC4JServer.main does before it
    ApplicationServer.initConsole();
    try
    {
      server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( home, "config/server.xml" ).getPath(), "-verbosity", "0" } );
    }
    catch ( Exception e )
    {
      delete( home );
      throw e;
    }
  }

  static String servlet( String name, Class type, String pattern )
  {
    return "<servlet><servlet-name>" + name + "</servlet-name><servlet-class>" + type.getName() + "</servlet-class></servlet>"
      + "<servlet-mapping><servlet-name>" + name + "</servlet-name><url-pattern>" + pattern + "</url-pattern></servlet-mapping>";
  }

  void write( String path, String text )
    throws IOException
  {
    File file = new File( home, path );
    file.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream( file );
    out.write( text.getBytes( "UTF-8" ) );
    out.close();
  }

  /**
   * Sends the bytes to the site and returns all it answers until it closes the connection.
   */
  String send( String request )
    throws IOException
  {
    Socket socket = new Socket( "127.0.0.1", port );
    socket.setSoTimeout( 10000 );
    socket.getOutputStream().write( request.getBytes( "UTF-8" ) );
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    InputStream in = socket.getInputStream();
    byte[] buffer = new byte[4096];
    for ( int n; ( n = in.read( buffer ) ) > 0; )
      reply.write( buffer, 0, n );
    socket.close();
    return reply.toString( "UTF-8" );
  }

  /**
   * An HTTP/1.0 GET with the extra header lines.
   */
  String get( String path, String headers )
    throws IOException
  {
    return send( "GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1:" + port + "\r\n" + headers + "\r\n" );
  }

  void stop()
  {
    server.destroy( "test" );
    // set by the server's managed objects
    System.clearProperty( "javax.management.builder.initial" );
    delete( home );
  }

  private static void delete( File file )
  {
    File[] files = file.listFiles();
    for ( int i = 0; files != null && i < files.length; i++ )
      delete( files[i] );
    file.delete();
  }
}

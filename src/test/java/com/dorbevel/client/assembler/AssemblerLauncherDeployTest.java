/*
 * Starts a server in this JVM from config files written into a temp directory, and builds an EAR
 * that holds one WAR with a servlet. It then runs this class's main in a child JVM, where a daemon
 * thread answers AssemblerLauncher's dialogs. The child's merged output goes to a file and is
 * checked for the lines that thread prints. Afterwards the in-process server is asked for the
 * application, and its servlet is fetched over HTTP. The finally block passes the server, the
 * saved properties and the temp home to InDefaultApplication.stop.
 */
package com.dorbevel.client.assembler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbevel.client.orion.Oc4jAdminConsoleTest;
import com.dorbevel.gui.Dialogs;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.InDefaultApplication;
import com.dorbevel.server.OC4JServer;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * AssemblerLauncher -deploy, run as its user runs it (in a JVM of its own, under a display, e.g.
 * Xvfb; skipped without one), installs an EAR on a server started from server.xml on free
 * loopback ports; the EAR's servlet then answers over HTTP.
 */
public class AssemblerLauncherDeployTest
{
  /**
   * The user of the launcher's JVM: types the password into the Add Server dialog, looks at the
   * deployment panels and presses OK, and prints the message of the last dialog. With the system
   * property screenshot not empty, the screen with the deployment panels is saved there.
   */
  public static void main( final String[] args )
    throws Exception
  {
    // The thread starts before AssemblerLauncher.main, so it is already polling when the first
    // dialog appears. It is a daemon, so it cannot keep the child JVM alive on its own.
    Thread user = new Thread()
    {
      public void run()
      {
        try
        {
          // The password "welcome" matches the admin user that the test writes into
          // principals.xml.
          answer( JPasswordField.class, "welcome" );
          // This pane holds the deployment panels, and the title of its first tab is printed for
          // the parent to match against "tab: Modules".
          JOptionPane panels = answer( JTabbedPane.class, null );
          System.out.println( "tab: " + ( (JTabbedPane) AssemblerLauncherTest.find( panels, JTabbedPane.class ) ).getTitleAt( 0 ) );
          // With no type given, whatever option pane shows next is accepted; its message is
          // printed and checked for "Deployed app".
          JOptionPane result = answer( null, null );
          System.out.println( "message: " + result.getMessage() );
        }
        catch( Exception e )
        {
          // Failures are printed rather than rethrown, so they reach the captured output that each
          // assertion shows as its message.
          e.printStackTrace();
        }
      }
    };
    user.setDaemon( true );
    user.start();
    AssemblerLauncher.main( args );
  }

  /**
   * Waits for a shown option pane (holding a component of the type, if any), types the text into
   * that component, and presses OK.
   */
  private static JOptionPane answer( final Class type, final String text )
    throws Exception
  {
    // Polls up to 600 times with 50 ms pauses, about 30 seconds plus scan time, before giving up.
    for( int i = 0; i < 600; i++ )
    {
      Window[] windows = Window.getWindows();

      for( int j = 0; j < windows.length; j++ )
      {
        // Only windows that are showing are searched, so a pane that an earlier answer already
        // closed is not picked again.
        final JOptionPane pane = windows[j].isShowing() ? (JOptionPane) AssemblerLauncherTest.find( windows[j], JOptionPane.class ) : null;

        if( pane != null && ( type == null || AssemblerLauncherTest.find( pane, type ) != null ) )
        {
          Thread.sleep( 300 );
          // The screenshot is taken only for the panels dialog and only when the property is not
          // empty; the parent passes -Dscreenshot with its own value, or "" when that is unset.
          if( type == JTabbedPane.class && System.getProperty( "screenshot", "" ).length() > 0 )
          {
            Rectangle screen = new Rectangle( Toolkit.getDefaultToolkit().getScreenSize() );
            ImageIO.write( new Robot().createScreenCapture( screen ), "png", new File( System.getProperty( "screenshot" ) ) );
          }
          // The text and the value are set on the event thread, and invokeAndWait returns only
          // once both are done.
          SwingUtilities.invokeAndWait( new Runnable()
          {
            public void run()
            {
              // Only the first call passes text, and the component found there is the password
              // field, which the cast expects.
              if( text != null )
              {
                ( (JPasswordField) AssemblerLauncherTest.find( pane, type ) ).setText( text );
              }
              // Setting OK_OPTION as the pane's value closes its dialog the way pressing OK does.
              pane.setValue( Integer.valueOf( JOptionPane.OK_OPTION ) );
            }
          } );
          // Waits until the dialog is hidden, so the next call cannot find this same pane again.
          while( windows[j].isShowing() )
          {
            Thread.sleep( 50 );
          }
          return pane;
        }
      }
      Thread.sleep( 50 );
    }
    // The answering thread catches this exception and prints it to the captured output.
    throw new IllegalStateException( "no dialog with " + type );
  }

  /**
   * The 90 s limit covers the server start plus up to 60 s spent waiting for the child process.
   */
  @Test( timeout = 90000 )
  public void deployInstallsTheEarWhoseServletThenAnswers()
    throws Exception
  {
    Assume.assumeTrue( "no display", Dialogs.hasDisplay() );
    // A copy of the system properties taken before the server starts, which is handed to
    // InDefaultApplication.stop in the finally block.
    Properties properties = (Properties) System.getProperties().clone();
    // Two separate free ports: the RMI port goes into the ormi URL given to the launcher, and the
    // HTTP port is where the servlet is fetched.
    int rmiPort = InDefaultApplication.freePort();
    int httpPort = InDefaultApplication.freePort();
    File home = Files.createTempDirectory( "deploy" ).toFile();
    ApplicationServer server = null;

    try
    {
      // server.xml names the other config files by paths relative to config/, and puts the
      // application and deployment directories one level up, inside the temp home.
      InDefaultApplication.write( new File( home, "config/server.xml" ), "<application-server application-directory=\"../applications\""
        + " deployment-directory=\"../application-deployments\"><rmi-config path=\"./rmi.xml\" /><principals path=\"./principals.xml\" />"
        + "<global-application name=\"default\" path=\"application.xml\" /><web-site path=\"./default-web-site.xml\" /></application-server>" );
      InDefaultApplication.write( new File( home, "config/rmi.xml" ), "<rmi-server host=\"127.0.0.1\" port=\"" + rmiPort + "\" />" );
      InDefaultApplication.write( new File( home, "config/principals.xml" ), "<principals><groups><group name=\"administrators\" /></groups>"
        + "<users><user username=\"admin\" password=\"welcome\"><group-membership group=\"administrators\" /></user></users></principals>" );
      InDefaultApplication.write( new File( home, "config/application.xml" ), "<orion-application />" );
      InDefaultApplication.write( new File( home, "config/default-web-site.xml" ), "<web-site host=\"127.0.0.1\" port=\"" + httpPort + "\" />" );
      // as OC4JServer.main does before it launches: the servlet dispatcher traces through the console
      ApplicationServer.initConsole();
      // The server runs in this JVM, which lets the test call server.getApplication after the
      // child has deployed.
      server = OC4JServer.launchOC4JCommandline( new String[] { "-config", new File( home, "config/server.xml" ).getPath(), "-verbosity", "0" } );

      File ear = new File( home, "app.ear" );
      // The WAR is built in memory first and then stored as the EAR entry web.war, which
      // application.xml maps to the context root /app.
      ByteArrayOutputStream war = new ByteArrayOutputStream();
      ZipOutputStream zip = new ZipOutputStream( war );
      // The binary name becomes a path, e.g. a.b.C$D turns into a/b/C$D.class; the file is read
      // from the class path and placed under WEB-INF/classes.
      String classFile = Oc4jAdminConsoleTest.Hello.class.getName().replace( '.', '/' ) + ".class";
      InputStream in = AssemblerLauncherDeployTest.class.getResourceAsStream( "/" + classFile );
      add( zip, "WEB-INF/classes/" + classFile, in.readAllBytes() );
      in.close();
      add( zip, "WEB-INF/web.xml", "<web-app><servlet><servlet-name>hello</servlet-name><servlet-class>" + Oc4jAdminConsoleTest.Hello.class.getName()
        + "</servlet-class></servlet><servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping></web-app>" );
      zip.close();
      zip = new ZipOutputStream( new FileOutputStream( ear ) );
      add( zip, "META-INF/application.xml", "<application><display-name>app</display-name>"
        + "<module><web><web-uri>web.war</web-uri><context-root>/app</context-root></web></module></application>" );
      zip.putNextEntry( new ZipEntry( "web.war" ) );
      zip.write( war.toByteArray() );
      zip.close();

      File output = new File( home, "launcher.out" );
      // The child reuses this JVM's java binary and class path and runs this class's main. Its
      // arguments are -deploy, the EAR, the server's ormi URL and the name app, and the screenshot
      // property is passed on, empty when unset.
      ProcessBuilder builder = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
        "--add-exports", "java.base/sun.security.action=ALL-UNNAMED", "-Dscreenshot=" + System.getProperty( "screenshot", "" ), "-cp", System.getProperty( "java.class.path" ), getClass().getName(),
        "-deploy", ear.getPath(), "ormi://127.0.0.1:" + rmiPort + "/", "app" );
      // Standard error is merged into standard output, and both go to launcher.out, which is read
      // back after the process ends.
      Process process = builder.redirectErrorStream( true ).redirectOutput( output ).start();
      // After 60 s the child is killed and waited for, so exitValue below returns rather than
      // throws; a killed child then fails the exit-code assertion.
      if( !process.waitFor( 60, TimeUnit.SECONDS ) )
      {
        process.destroyForcibly().waitFor();
      }
      // The whole output becomes the message of each assertion, so a failure shows what the child
      // printed.
      String text = new String( Files.readAllBytes( output.toPath() ), "UTF-8" );

      assertEquals( text, 0, process.exitValue() );
      assertTrue( text, text.contains( "tab: Modules\n" ) );
      assertTrue( text, text.contains( "message: Deployed app\n" ) && text.contains( "Application Deployer for app COMPLETES" ) );
      // The deployed application must be registered in the in-process server under the name passed
      // to the launcher.
      assertNotNull( server.getApplication( "app", null ) );
      // /app is the context root from application.xml, and /hello is the servlet mapping from
      // web.xml.
      HttpURLConnection connection = (HttpURLConnection) new URL( "http://127.0.0.1:" + httpPort + "/app/hello" ).openConnection();
      assertEquals( 200, connection.getResponseCode() );
      in = connection.getInputStream();
      assertEquals( "hello from /app", new String( in.readAllBytes(), "UTF-8" ) );
      in.close();
    }
    finally
    {
      // Also runs after a failure, when server may still be null because the launch did not
      // complete.
      InDefaultApplication.stop( server, properties, home );
    }
  }

  /**
   * data is either a String, stored as UTF-8, or a byte array, stored as it is; any other type
   * fails the cast.
   */
  private static void add( ZipOutputStream zip, String name, Object data )
    throws Exception
  {
    zip.putNextEntry( new ZipEntry( name ) );
    zip.write( data instanceof String ? ( (String) data ).getBytes( "UTF-8" ) : (byte[]) data );
    zip.closeEntry();
  }
}

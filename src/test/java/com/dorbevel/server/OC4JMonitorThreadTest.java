/*
 * Starts a server as OPMN would, with -DOPMN=true, a short ping interval and a -ports switch. It
 * then reads two heartbeat notifications from the notification service and checks that they carry
 * the AJP and RMI ports it was given, and that the later one carries the oc4jlbmetric value. The
 * configuration goes into a temporary home before main runs. System properties are copied first
 * and restored at the end, and the server is destroyed in a finally, so a failed assertion leaves
 * neither behind.
 */
package com.dorbevel.server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import oracle.ons.Notification;
import oracle.ons.Subscriber;

import org.junit.Test;

/**
 * A server started by OPMN: main with -DOPMN=true and the ports OPMN gives (-ports), an AJP web
 * site, RMI and the latency metric collector. Its monitor thread announces it through the
 * notification service.
 */
public class OC4JMonitorThreadTest
{
  @Test( timeout = 60000 )
  public void theHeartbeatCarriesTheAjpAndRmiPortsAndTheMetric()
    throws Exception
  {
    // Copied because the OPMN switches below change the live system properties; the outer finally
    // uses this copy to take them out again.
    Properties properties = (Properties) System.getProperties().clone();
    File home = Files.createTempDirectory( "opmn" ).toFile();
    try
    {
      int ajpPort = InDefaultApplication.freePort();
      int rmiPort = InDefaultApplication.freePort();
      // the ports OPMN gives replace these
      int filePort = InDefaultApplication.freePort();
      // Links rmi.xml and ajp-web-site.xml by relative path and names the metric collector that
      // the last assertion expects a value from.
      InDefaultApplication.write( new File( home, "config/server.xml" ), "<application-server><rmi-config path=\"./rmi.xml\" /><global-application name=\"default\" />"
        + "<web-site path=\"./ajp-web-site.xml\" /><metric-collector class=\"oracle.oc4j.api.LatencyCollector\" /></application-server>" );
      InDefaultApplication.write( new File( home, "config/rmi.xml" ), "<rmi-server host=\"127.0.0.1\" port=\"" + filePort + "\" />" );
      InDefaultApplication.write( new File( home, "config/ajp-web-site.xml" ), "<web-site host=\"127.0.0.1\" port=\"" + filePort + "\" protocol=\"ajp13\" />" );
      // Created before the server starts so the first heartbeat can reach it; it filters on the
      // generatingComponent of the notifications.
      Subscriber heartbeats = new Subscriber( "(\"generatingComponent=IAS/OC4J\")", "test", 0 );

      System.setProperty( "OPMN", "true" );
      // A short interval, so two heartbeats arrive well within the receive waits and the 60000 ms
      // test timeout.
      System.setProperty( "opmnPingInterval", "1" );
      OC4JServer.main( new String[] { "-config", new File( home, "config/server.xml" ).getPath(), "-verbosity", "0", "-ports", "ajp:" + ajpPort + ",rmi:" + rmiPort } );
      try
      {
        String first = body( heartbeats.receive( 20000 ) );
        // The first line must end with the -ports values, not filePort; with ajpPort 9000 and
        // rmiPort 9001 it ends "&HTTP:...#9000&RMI:...#9001". (?s) lets .* span the remaining
        // lines.
        assertTrue( first, first.matches( "(?s)[^\n]*&HTTP:[^&]*#" + ajpPort + "&RMI:[^&]*#" + rmiPort + "\n.*" ) );
        assertTrue( first, first.contains( "DMS:opmn_connect@ajp/port=" + ajpPort + "\n" ) );
        assertTrue( first, first.contains( "DMS:opmn_connect@rmi/port=" + rmiPort + "\n" ) );

        String next = body( heartbeats.receive( 20000 ) );
        assertTrue( next, next.contains( "DMS:opmn_connect@ajp/port=" + ajpPort + "\n" ) );
        assertTrue( next, next.contains( "DMS:opmn_connect@rmi/port=" + rmiPort + "\n" ) );
        // The metric must be the last line of the later heartbeat and be made only of digits.
        assertTrue( next, next.matches( "(?s).*\nIAS/OC4J:oc4jlbmetric=[0-9]+\n" ) );
      }
      finally
      {
        // Stops the server even when a receive or an assertion fails, before the properties are
        // restored.
        ApplicationServer.instance.destroy( "test" );
      }
    }
    finally
    {
      InDefaultApplication.removePropertiesSince( properties );
      InDefaultApplication.delete( home );
    }
  }

  private static String body( Notification notification )
    throws Exception
  {
    // Turns a null notification into a "no heartbeat" failure instead of a NullPointerException.
    assertNotNull( "no heartbeat", notification );
    return new String( notification.body(), "UTF-8" );
  }
}

/*
 * Checks that ODLLogger writes a logged event into an XML log file under the directory set as its
 * canonical path. The message is tagged with the current request's execution context id from the
 * DMS transaction trace, and the event's exception becomes a separate error record.
 */
package com.dorbevel.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import oracle.dms.console.DMSConsole;
import oracle.dms.instrument.TransTraceIntf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ODLLoggerTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A traced request's event is written as a NOTIFICATION record carrying the request's execution
   * context id, and its error as an ERROR record holding the stack trace.
   */
  @Test
  public void eventWithErrorWritesNotificationAndErrorRecordsTaggedWithTheRequestId()
    throws Exception
  {
    // Turns on execution context ids and then starts a request, so that one is current when the
    // event is logged. The expected id inst1:8009:1 is built from the instance and port given to
    // init.
    System.setProperty( "oracle.dms.transtrace.ecidenabled", "true" );
    TransTraceIntf trace = DMSConsole.getDMSConsole().getTransTrace();
    trace.init( "inst1", "8009" );
    trace.servletRequestStart( null, null );

    File dir = new File( folder.getRoot(), "log" );
    ODLLogger logger = new ODLLogger( "log", 100, 1000 );
    logger.setCanonicalPath( dir.getPath() );
    logger.init( new Properties() );
    logger.log( new LogEvent( "deployed app1", new IllegalStateException( "table missing" ) ) );

    String log = new String( Files.readAllBytes( new File( dir, "log0.xml" ).toPath() ), StandardCharsets.UTF_8 );
    assertTrue( log, log.contains( "<level>INFO</level>" ) );
    assertTrue( log, log.contains( "[ECID inst1:8009:1] deployed app1" ) );
    assertTrue( log, log.contains( "<level>SEVERE</level>" ) );
    assertTrue( log, log.contains( "java.lang.IllegalStateException: table missing" ) );
  }
}

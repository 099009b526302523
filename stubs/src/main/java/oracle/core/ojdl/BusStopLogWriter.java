// Stands in for the logging library's writer (oracle.core.ojdl.BusStopLogWriter): writes each
// message as a record of the JDK's logging into rotating files log0.xml, log1.xml, ... in a folder.
package oracle.core.ojdl;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.XMLFormatter;

public class BusStopLogWriter
{
  private final FileHandler handler;

  private BusStopLogWriter( FileHandler handler )
  {
    this.handler = handler;
  }

  /**
   * Opens the log folder path. A file is closed at maxSegmentSize bytes and the folder keeps
   * maxSize bytes in all (0 means no limit); formatter null writes the JDK's XML records.
   */
  public static BusStopLogWriter create( String path, int maxSegmentSize, int maxSize, Formatter formatter )
    throws BusStopLogWriterException
  {
    try
    {
      new File( path ).mkdirs();
      int count = maxSegmentSize > 0 && maxSize > maxSegmentSize ? maxSize / maxSegmentSize : 1;
      FileHandler handler = new FileHandler( new File( path, "log%g.xml" ).getPath(), Math.max( maxSegmentSize, 0 ), count, true );
      handler.setFormatter( formatter == null ? new XMLFormatter() : formatter );
      return new BusStopLogWriter( handler );
    }
    catch( IOException e )
    {
      throw new BusStopLogWriterException( "cannot open log folder " + path, e );
    }
  }

  /** An ERROR message becomes a SEVERE record, any other an INFO record. */
  public void write( LogMessage message, boolean flush )
  {
    String text = message.properties.getProperty( "MSG_TEXT" );
    if( message.execContextId != null )
      text = "[ECID " + message.execContextId + "] " + text;
    LogRecord record = new LogRecord( "ERROR".equals( message.properties.getProperty( "MSG_TYPE" ) ) ? Level.SEVERE : Level.INFO, text );
    record.setInstant( Instant.ofEpochMilli( message.timestamp ) );
    record.setLoggerName( message.properties.getProperty( "COMPONENT_ID" ) );
    handler.publish( record );
    if( flush )
      handler.flush();
  }
}

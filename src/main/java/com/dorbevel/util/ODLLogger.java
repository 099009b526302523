/*
 * Logs events to an ODL log through a BusStopLogWriter. The constructor stores the path and the
 * size limits, setCanonicalPath supplies the location the writer is created at, and init then sets
 * up the LogManager, the writer and the shared message properties; log depends on all three. Each
 * event becomes a notification message, and an event carrying a throwable adds a second,
 * error-type message holding its stack trace.
 */
package com.dorbevel.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import oracle.core.ojdl.BusStopLogWriter;
import oracle.core.ojdl.BusStopLogWriterException;
import oracle.core.ojdl.LogManager;
import oracle.core.ojdl.LogManagerInitException;
import oracle.core.ojdl.LogMessage;
import oracle.dms.instrument.CorrelationContext;

/**
 * Logger implementation which writes to the ODL logs.
 */

public class ODLLogger implements Logger
{
  protected LogManager mLogManager;
  protected BusStopLogWriter mLogWriter;
  protected String mPath = null;
  protected String mCanonicalPath = null;
  protected Properties mMessageProperties;

  protected LoggerContext mContext;

  /**
   * Both limits are held as the configured value times 1000 and divided back by the getters; e.g.
   * 10 is stored as 10000 and read back as 10.
   */
  protected int mMaxSegmentSize;
  protected int mMaxSize;
  /**
   * Set true only at the end of init, after both the LogManager and the writer were created.
   */
  protected boolean mInitialized;

  // use whatever global settings of 'ecid enabled' property exist
  public static final boolean ECID_ENABLED =
    System.getProperty( "oracle.dms.transtrace.ecidenabled", "false" ).equalsIgnoreCase("true");


  public ODLLogger(String path, int maxFileSize, int maxDirectorySize) throws InstantiationException {

    // Equal sizes pass; only a file limit above the directory limit is refused.
    if (maxFileSize > maxDirectorySize)
      throw new InstantiationException("max-file-size must be less then the total size allowed in the log folder");

    mPath = path;
    mInitialized = false;
    setMaxFileSize(maxFileSize);
    setMaxDirectorySize(maxDirectorySize);
  }

  public String getPath() {
    return mPath;
  }

  public void setCanonicalPath(String path) {
    mCanonicalPath = path;
  }

  public String getCanonicalPath() {
    return mCanonicalPath;
  }

  public void setContext(LoggerContext context) {
    mContext = context;
  }

  public boolean isInitialized() {
    return mInitialized;
  }

  public void init(Properties properties) {

    mLogManager = LogManager.getLogManager();
    // On either failure init prints the cause and returns early, leaving mInitialized false.
    try {
      mLogManager.init(properties);
    }
    catch (LogManagerInitException e) {
      System.err.println("Error: cannot create LogManager instance");
      e.printStackTrace();
      return;
    }


    try {
      // Uses mCanonicalPath, so setCanonicalPath must be called before init.
      mLogWriter = BusStopLogWriter.create(mCanonicalPath, mMaxSegmentSize, mMaxSize, null);
    }
    catch (BusStopLogWriterException e) {
      System.err.println("Error: cannot create BusStopLogWriter instance");
      e.printStackTrace();
      return;
    }

    mMessageProperties = new Properties();
    mMessageProperties.setProperty("COMPONENT_ID", "OC4J");
    mMessageProperties.setProperty("MSG_TYPE", "NOTIFICATION");
    mMessageProperties.setProperty("MSG_LEVEL", "1");
    mInitialized = true;

  }

  public void log(LogEvent event) {
    // The one Properties object is reused for every message; only MSG_TEXT and, for throwables,
    // MSG_TYPE change between calls.
    mMessageProperties.setProperty("MSG_TEXT", event.getMessage());
    LogMessage logMessage = new LogMessage(mMessageProperties);
    logMessage.setTimestamp(event.getTime());
    LogMessage.InstanceId instanceId = null;
    if (ODLLogger.ECID_ENABLED) {
      // The execution context id is taken once and attached to both messages of an event when
      // present.
      instanceId = CorrelationContext.getExecContextId();
      if (instanceId != null) {
        logMessage.setExecContextId(instanceId);
      }
    }
    mLogWriter.write(logMessage, true);

    if (event.getThrowable() != null) {

      mMessageProperties.setProperty("MSG_TYPE", "ERROR");

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PrintWriter printWriter = new PrintWriter(out);

      // A set context formats the stack trace; otherwise the throwable prints its own.
      if (mContext != null)
        mContext.printStackTrace(event.getThrowable(), printWriter);
      else
        event.getThrowable().printStackTrace(printWriter);

      // Flushed so the whole trace is in the byte buffer before it is turned into text.
      printWriter.flush();

      mMessageProperties.setProperty("MSG_TEXT", out.toString());
      logMessage = new LogMessage(mMessageProperties);
      logMessage.setTimestamp(event.getTime());
      if (ODLLogger.ECID_ENABLED) {
        if (instanceId != null) {
          logMessage.setExecContextId(instanceId);
        }
      }
      mLogWriter.write(logMessage, true);
      // Restores the notification type so the next event's first message is not logged as an
      // error.
      mMessageProperties.setProperty("MSG_TYPE", "NOTIFICATION");
    }
  }

  public void setLogTimestamp(boolean b) {}

  public void close() {

  }

  public String toString() {
    return "ODLLogger path: " + mPath +
            " maxFileSize: " + getMaxFileSize() +
            " maxDirectorySize: " + getMaxDirectorySize();
  }

  public boolean equals(Object o) {

    if (o instanceof ODLLogger) {
      ODLLogger odlLogger = (ODLLogger) o;
      // Loggers are equal when their paths are equal, matching hashCode, which also uses only the
      // path.
      if (odlLogger.mPath.equals(mPath)) return true;
    }
    return false;
  }

  public int hashCode() {
    return mPath == null ? 0 : mPath.hashCode();
  }

  public void setMaxFileSize(int maxFileSize) {
     mMaxSegmentSize = maxFileSize * 1000;
  }

  public void setMaxDirectorySize(int maxDirectorySize) {
     mMaxSize = maxDirectorySize * 1000;
  }

  public int getMaxFileSize() {
    return mMaxSegmentSize / 1000;
  }

  public int getMaxDirectorySize() {
    return mMaxSize / 1000;
  }

  public void writeXML(PrintWriter out, String indention)
      throws IOException {

      // Emits one self-closing odl element whose size attributes are in the caller's units, e.g.
      // max-file-size="10" for a stored 10000.
      out.write(indention + "\t<odl");
      out.write(" path=\"" + mPath + "\"");
      out.write(" max-file-size=\"" + getMaxFileSize() + "\"");
      out.write(" max-directory-size=\"" + getMaxDirectorySize()  + "\"");
      out.println(" />");
    }
}

/*
 * A RemoteException that carries stack traces saved as text, so that a trace taken on one side of
 * a connection can be printed on the other. prepare snapshots the traces of this exception and of
 * its nested detail into strings. receive refreshes the live traces and tags each snapshot with
 * the connection it came over. When the exception is printed, the saved text comes first and the
 * live trace follows without its message line.
 */
package com.dorbevel.server.rmi;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.rmi.RemoteException;

public class OrionRemoteException
        extends RemoteException {
  public static final long serialVersionUID = 5676799332747648091l;
  private String serverStackTrace;
  private String serverDetailStackTrace;
  private Throwable orionDetail;


  public OrionRemoteException() {
    super();
  }


  public OrionRemoteException(String s) {
    super(s);
  }


  public OrionRemoteException(String s, Throwable ex) {
    super(s);
    // The inherited detail field holds the nested exception; the printing methods and getOriginal
    // read it.
    detail = ex;
  }


  public void printStackTrace(PrintStream s) {
    printStackTrace(new PrintWriter(new OutputStreamWriter(s), true));
  }


  public void printStackTrace(PrintWriter s) {
    // detail is cleared so the inherited printing covers only this exception, because
    // RemoteException builds its message and cause from detail; the finally block restores it even
    // if printing throws.
    orionDetail = detail;
    detail = null;
    try {
      writeWithDetail(s, serverStackTrace, this);
      if (orionDetail != null) {
        s.println("\n\tNested exception is:");
        writeWithDetail(s, serverDetailStackTrace, orionDetail);
      }
    } finally {
      detail = orionDetail;
      orionDetail = null;
    }
  }

  public void writeWithDetail(PrintWriter s, String detailPrint, Throwable detail) {
    // With no saved trace the live trace is printed whole; with one, the saved text is followed by
    // the live frames minus their first line.
    if (detailPrint == null)
      if (detail == this)
        super.printStackTrace(s);
      else
        detail.printStackTrace(s);
    else {
      s.print(detailPrint);
      writeStripped(s, detail);
    }
  }


  public void prepare() {
    orionDetail = detail;
    detail = null;
    try {
      CharArrayWriter stringWriter = new CharArrayWriter();
      super.printStackTrace(new PrintWriter(stringWriter, true));


      String stackTrace = new String(stringWriter.toCharArray());

      // Appending means repeated prepare calls build up the traces in call order.
      if (serverStackTrace != null)
        serverStackTrace = serverStackTrace + stackTrace;
      else
        serverStackTrace = stackTrace;

      if (orionDetail != null) {
        stringWriter = new CharArrayWriter();
        orionDetail.printStackTrace(new PrintWriter(stringWriter, true));
        stackTrace = new String(stringWriter.toCharArray());

        if (serverDetailStackTrace != null)
          serverDetailStackTrace = serverDetailStackTrace + stackTrace;
        else
          serverDetailStackTrace = stackTrace;
      }
    } finally {
      detail = orionDetail;
      orionDetail = null;
    }
  }

  public void receive(InetAddress address, String user) {
    // The local trace is reset to this point, and the connection tag is added only to snapshots
    // that prepare already took.
    fillInStackTrace();

    if (serverStackTrace != null)
      serverStackTrace = serverStackTrace +
              "at connection to " + address + " as " + user + "\n";

    if (serverDetailStackTrace != null)
      serverDetailStackTrace = serverDetailStackTrace +
              "at connection to " + address + "\n";

    if (detail != null)
      detail.fillInStackTrace();


  }

  public void writeStripped(PrintWriter s, Throwable detail) {
    try {
      CharArrayWriter stringWriter = new CharArrayWriter();
      if (detail == this)
        super.printStackTrace(new PrintWriter(stringWriter, true));
      else
        detail.printStackTrace(new PrintWriter(stringWriter, true));

      boolean firstLine = true;
      BufferedReader reader =
              new BufferedReader(new CharArrayReader(stringWriter.toCharArray()));

      String line = null;
      // the first line (the exception message) is skipped
      while ((line = reader.readLine()) != null) {
        if (firstLine) {
          firstLine = false;
          continue;
        }
        s.println(line);
      }
    } catch (IOException ex) {
      ex.printStackTrace(s);
    }
  }


  public Throwable getOriginal() {
    return detail;
  }

}

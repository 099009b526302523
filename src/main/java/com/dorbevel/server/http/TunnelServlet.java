/*
 * Relays an incoming request byte for byte to a backend given by the targetRoot init parameter.
 * service opens a socket and replays the request line and stored header lines from the server's
 * raw input buffer, adding Connection: Close. It then marks the response committed and pipes the
 * backend's whole reply to the client's basic output.
 */
package com.dorbevel.server.http;

import com.dorbevel.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TunnelServlet extends HttpServlet
{
  private static final byte[] closeString = "Connection: Close\r\n".getBytes();

  private String host;
  private int port;
  private String root;

  public void init()
  {
    try
    {
      URL url = new URL(getInitParameter("targetRoot"));

      this.host = url.getHost();
      this.port = url.getPort();
      if (this.port == -1)
        this.port = 80;
      this.root = url.getFile();
    }
    catch (MalformedURLException e) {
      log("TunnelServlet: targetRoot property not pointing to a valid URL", e);
    }
  }

  public void service(HttpServletRequest genericRequest, HttpServletResponse genericResponse)
    throws IOException
  {
    DorbevelHttpServletRequest request = (DorbevelHttpServletRequest)genericRequest;

    DorbevelHttpServletResponse response = (DorbevelHttpServletResponse)genericResponse;

    Socket socket = new Socket(InetAddress.getByName(this.host), this.port);
    try
    {
    OutputStream socketOut = socket.getOutputStream();
    BufferedOutputStream bufferOut = new BufferedOutputStream(socketOut);
    writeOut(request, bufferOut);
    bufferOut.flush();
    socketOut.flush();
    response.committed = true;
    IOUtils.pipe(socket.getInputStream(), response.getBasicOut());
    response.getBasicOut().flush();
    socket.getInputStream().close();
    socketOut.close();
    }
    finally
    {
      socket.close();
    }
  }

  private final void writeOut(DorbevelHttpServletRequest request, OutputStream out)
    throws IOException
  {
    try
    {
      // The request line is copied from the raw buffer, followed by CRLF.
      out.write(request.getInput(), request.headerStartPos, request.headerLineRealLength);

      out.write(13); out.write(10);

      int lineStart = request.headerLineLength;
      int lineLength = 0;
      int pos = lineStart + 2;

      byte[] input = request.getInput();
      // Each stored header line is prefixed with its two-byte little-endian length; zero ends the list
      while (true) {
        // The length counts its own two prefix bytes. Bytes 0x14 0x00 give 20, so 18 header bytes
        // are written from lineStart+2 and the next entry starts at lineStart+20.
        lineLength = ((char)input[lineStart] & 0xFF) + input[(lineStart + 1)] * 256;

        if (lineLength == 0) {
          break;
        }
        out.write(input, pos, lineLength - 2);
        out.write(13); out.write(10);
        lineStart += lineLength;
        pos = lineStart + 2;
      }

      // Connection: Close is added, then the empty line that ends the header block.
      out.write(closeString);
      out.write(13); out.write(10);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
    }
  }
}

/*
 * Test client that sends a raw HTTP/1.0 POST to PostVerifyServlet and prints the reply. The body
 * is the ints 0 to 2047 written big-endian, 2048 × 4 = 8192 bytes, which matches the
 * Content-Length header. The reply is copied to standard output until the server closes the
 * stream.
 */
package com.dorbevel.server.http.test;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

public class PostClient
{
  public static void main (final String[] args) throws IOException
  {
    final Socket socket = new Socket (InetAddress.getByName ("testhost.example"), 80);
    final DataOutputStream out = new DataOutputStream (socket.getOutputStream ());

    try
    {
      out.write (("POST /servlet/com.dorbevel.server.http.test.PostVerifyServlet HTTP/1.0\r\n" +
        "Content-Length: 8192\r\n" +
        "\r\n").getBytes ());

      for (int i = 0; i < 2048; ++i)
        out.writeInt (i);
    }
    catch (IOException e)
    {
      System.err.print (e.toString ());
    }

    out.flush ();
    // Ends the request but keeps the socket open for the reply; closing the stream would close it.
    socket.shutdownOutput ();

    final byte[] buffer = new byte [4096];
    int i;

    final InputStream in = socket.getInputStream ();

    while ((i = in.read (buffer, 0, buffer.length)) >= 0)
      System.out.write (buffer, 0, i);

    System.out.flush ();
    in.close ();
    socket.close ();
  }
}

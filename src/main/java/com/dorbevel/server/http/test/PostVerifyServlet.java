/*
 * Server side of the PostClient test: reads exactly 8192 body bytes, checks that they decode as
 * the ints 0 to 2047 in order, and writes "Done" or the first mismatching index.
 */
package com.dorbevel.server.http.test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PostVerifyServlet extends HttpServlet
{
  public void doPost (final HttpServletRequest request, final HttpServletResponse response)
    throws IOException
  {
    try
      {
        int pos = 0;
        final byte[] inputBuffer = new byte [8192];

        while (pos < 8192)
          {
            final int length = 8192 - pos;

            // Each read asks for at most 1111 bytes, so partial reads get exercised: at pos 7777
            // only 415 remain and are requested. A read may also return fewer than asked.
            final int read = request.getInputStream ().read (inputBuffer, pos, length > 1111 ? 1111 : length);

            if (read < 0)
              throw new IOException ("EOF at " + pos + "...");

            pos += read;
          }

        final DataInputStream in = new DataInputStream (new ByteArrayInputStream (inputBuffer));

        for (int i = 0; i < 2048; ++i)
          {
            System.out.println ("Line: " + i);

            if (in.readInt () != i)
              {
                System.out.println ("Error in post at " + i);
                response.getWriter().println ("Error in post at " + i);
                throw new InternalError ("Error in post at " + i);
              }
          }

        System.out.println ("Done");
        response.getWriter().println ("Done");
      }
    catch (Throwable t)
    {
      // EOF and mismatch errors both land here and are only printed.
      t.printStackTrace ();
    }
  }
}

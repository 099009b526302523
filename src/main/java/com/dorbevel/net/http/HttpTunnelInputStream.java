/*
 * Skips the HTTP response headers at the front of a tunnel stream and then serves the body through
 * the InputStream read methods. The constructor runs readToHeaderEnd, which fills a 4096-byte
 * buffer through readChunk until it meets an empty line, and fails unless some header line
 * contained "tunnel-mode" in any letter case. The read methods then continue from the byte after
 * that empty line. They share pos, bufferSize and closed with readChunk, which refills the buffer
 * whenever it is drained.
 */
package com.dorbevel.net.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is very low-key, and is a hack to parse the HTTP headers on a
 * not too forgiving connection.
 */
public class HttpTunnelInputStream
   extends InputStream
{
  private InputStream in;

  private byte[] buffer = new byte[4096];

  private int pos;

  private int bufferSize;

  /**
   * Set once the wrapped stream reports end of data; the read methods then return -1.
   */
  private boolean closed;

  /**
   * Used only for the URL in the error raised when no tunnel-mode header is found.
   */
  private HttpTunnelConnection connection;

  public HttpTunnelInputStream(
    InputStream inStream,
    HttpTunnelConnection connection
  ) throws IOException
  {
    this.in = inStream;
    this.connection = connection;
    this.readToHeaderEnd();
  }

  protected void readToHeaderEnd() throws IOException
  {
    // Counts consecutive line-end characters, expecting \r at even counts and \n at odd ones, so a
    // count of 4 means \r\n\r\n, the end of the headers.
    int found = 0;
    boolean foundMode = false;

    for (;;)
    {
      if (pos < bufferSize)
      {
        while (pos < bufferSize)
        {
          if (((found & 1) == 0) ?
            (buffer[pos] == '\r') :
            (buffer[pos] == '\n'))
          {
            found++;
            pos++;
            if (found == 4)
            {
              {
                if (!foundMode)
                {
                  throw new IOException(
                    "The specified URL, "
                    + connection.getURL()
                    + " does not seem to be a Tunnelling URL, make sure you have installed the proper http-tunnelling servlet on the server");
                }
                return;
              }
            }
          }
          else
          {
            found = 0;

            // We found garbage, by lower casing it, we are safe to use
            // this for comparison later
            int olddPos = pos;
            // Collects the already scanned part of a header line that runs past the buffered data,
            // since readChunk may overwrite those bytes.
            String partial = "";
            for (;;)
            {
              if (pos < bufferSize)
              {
                if (buffer[pos] == '\r'
                  || buffer[pos] == '\n'
                  || buffer[pos] == 0)
                {
                  if (olddPos < pos || partial.length() > 0)
                  {
                    String myString = (partial + new String(buffer, olddPos, pos - olddPos))
                      .toLowerCase();
                    if (myString.indexOf("tunnel-mode") >= 0)
                    {
                      foundMode = true;
                    }
                  }
                  break;
                }
                pos++;
              }
              else
              {
                partial += new String(buffer, olddPos, pos - olddPos);
                this.readChunk();
                olddPos = pos;
                if (closed)
                {
                  throw new IOException("Did not receive valid HTTP headers");
                }
              }
            }
          }
        }
      }
      else
      {
        this.readChunk();
        if (closed)
        {
          throw new IOException("Did not receive valid HTTP headers");
        }
      }
    }
  }

  public int read() throws IOException
  {
    if (closed)
    {
      return -1;
    }
    for (;;)
    {
      if (pos < bufferSize)
      {
        // Masks to 0..255, so a byte of -1 comes back as 255 and is not taken for end of stream.
        return ((int) ((char) buffer[pos++])) & 0xFF;
      }
      else
      {
        this.readChunk();
      }
      if (closed)
      {
        return -1;
      }
    }
  }

  public int read(
    byte[] buff,
    int offset,
    int length
  ) throws IOException
  {
    if (closed)
    {
      return -1;
    }
    for (;;)
    {
      if (pos < bufferSize)
      {
        // Copies only what is buffered: asking for 100 bytes with 30 buffered returns 30.
        if (length > bufferSize - pos)
        {
          length = bufferSize - pos;
          System.arraycopy(buffer, pos, buff, offset, length);
          pos += length;
          return length;
        }
        else
        {
          System.arraycopy(buffer, pos, buff, offset, length);
          pos += length;
          return length;
        }
      }
      else
      {
        this.readChunk();
      }
      if (closed)
      {
        return -1;
      }
    }
  }

  protected void readChunk() throws IOException
  {
    if (pos > bufferSize)
    {
      throw new IOException("Pos was more than bufferSize");
    }
    // Callers come here only with pos equal to bufferSize, so the read below appends; past 2048
    // the buffer is first emptied back to the start.
    if (pos > 2048)
    {
      System.arraycopy(buffer, pos, buffer, 0, bufferSize - pos);
      bufferSize -= pos;
      pos = 0;
    }
    int read = in.read(buffer, pos, buffer.length - pos);
    if (read < 0)
    {
      closed = true;
      return;
    }
    bufferSize += read;
  }
}

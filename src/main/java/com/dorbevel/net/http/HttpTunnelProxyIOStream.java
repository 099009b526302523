package com.dorbevel.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * The buffers between the RMI side of an HttpTunnelProxyConnection and its HTTP worker. What the
 * RMI side writes to getRmiEndOut collects as the body of the next POST (getHttpEndInData); the
 * worker writes the body of each reply to getHttpEndOut, and reset ends the exchange: it drops the
 * request bytes handed out and makes the reply readable at getRmiEndIn. Reads there wait for a
 * reply until the stream is closed.
 */
public class HttpTunnelProxyIOStream
{
  private final ByteArrayOutputStream request = new ByteArrayOutputStream();
  private int taken;

  private final ByteArrayOutputStream reply = new ByteArrayOutputStream();

  private byte[] readable = new byte[0];
  private int readPos;
  private boolean closed;

  private final OutputStream rmiEndOut = new OutputStream()
  {
    public void write( int b )
    {
      synchronized ( request )
      {
        request.write( b );
      }
    }

    public void write( byte[] b, int off, int len )
    {
      synchronized ( request )
      {
        request.write( b, off, len );
      }
    }
  };

  private final OutputStream httpEndOut = new OutputStream()
  {
    public void write( int b )
    {
      synchronized ( reply )
      {
        reply.write( b );
      }
    }

    public void write( byte[] b, int off, int len )
    {
      synchronized ( reply )
      {
        reply.write( b, off, len );
      }
    }
  };

  private final InputStream rmiEndIn = new InputStream()
  {
    public int read()
      throws IOException
    {
      byte[] one = new byte[1];
      return read( one, 0, 1 ) < 0 ? -1 : one[0] & 0xFF;
    }

    public int read( byte[] b, int off, int len )
      throws IOException
    {
      synchronized ( HttpTunnelProxyIOStream.this )
      {
        while ( readPos == readable.length && !closed )
        {
          try
          {
            HttpTunnelProxyIOStream.this.wait();
          }
          catch ( InterruptedException e )
          {
            throw new InterruptedIOException( "Interrupted while waiting for the tunnel's reply" );
          }
        }

        if ( readPos == readable.length )
          return -1;

        int count = Math.min( len, readable.length - readPos );
        System.arraycopy( readable, readPos, b, off, count );
        readPos += count;

        return count;
      }
    }

    public int available()
    {
      synchronized ( HttpTunnelProxyIOStream.this )
      {
        return readable.length - readPos;
      }
    }

    public void close()
    {
      synchronized ( HttpTunnelProxyIOStream.this )
      {
        closed = true;
        HttpTunnelProxyIOStream.this.notifyAll();
      }
    }
  };

  public HttpTunnelProxyIOStream( HttpTunnelProxyConnection connection )
  {
  }

  public InputStream getRmiEndIn()
  {
    return rmiEndIn;
  }

  public OutputStream getRmiEndOut()
  {
    return rmiEndOut;
  }

  /**
   * The bytes written since the last exchange, the body of the next POST.
   */
  public byte[] getHttpEndInData()
  {
    synchronized ( request )
    {
      byte[] data = request.toByteArray();
      taken = data.length;

      return data;
    }
  }

  public OutputStream getHttpEndOut()
  {
    return httpEndOut;
  }

  /**
   * Ends an exchange: the request bytes handed out by getHttpEndInData are dropped (bytes written
   * since stay for the next POST) and the reply written so far becomes readable.
   */
  public void reset()
  {
    synchronized ( request )
    {
      if ( taken > 0 )
      {
        byte[] rest = request.toByteArray();
        request.reset();
        request.write( rest, taken, rest.length - taken );
        taken = 0;
      }
    }

    byte[] received;
    synchronized ( reply )
    {
      received = reply.toByteArray();
      reply.reset();
    }

    if ( received.length > 0 )
    {
      synchronized ( this )
      {
        byte[] joined = new byte[readable.length - readPos + received.length];
        System.arraycopy( readable, readPos, joined, 0, readable.length - readPos );
        System.arraycopy( received, 0, joined, readable.length - readPos, received.length );
        readable = joined;
        readPos = 0;
        notifyAll();
      }
    }
  }
}

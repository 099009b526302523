/*
 * Carries a byte stream over repeated HTTP POSTs made by a single daemon worker thread.
 * sendHttpRequest takes the bytes gathered in HttpTunnelProxyIOStream as the next request body and
 * wakes the worker, which posts them to path and writes the response body back into that stream
 * object. The worker and its callers hand off through the syncObj monitor, the threadSyncReady
 * flag and reqBody. The constructor waits until the worker is first ready, and close clears
 * not_closed and wakes the worker so its loop ends. A call set with setCurrentCall is notified
 * when a response arrives, or gets the exception when the POST fails.
 */
package com.dorbevel.net.http;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.dorbevel.net.NetworkConnection;
import com.dorbevel.server.rmi.RMICall;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Network connection that tunnels its data through HTTP POST requests,
 * which are performed by a background thread.
 */
public class HttpTunnelProxyConnection
   implements NetworkConnection
{
  private InetAddress address;

  private int port;

  private String path;

  private Socket socket;

  private boolean secure;

  private HttpTunnelProxyIOStream hpio;

  private HTTPConnection hconn;
  
  /**
   * A separate object used only as the monitor for the hand-off with the worker; threadSyncReady
   * is changed only while holding it.
   */
  private Integer syncObj=new Integer(1);
  private boolean not_closed=true;
  private boolean threadSyncReady=false;
  /**
   * Next request body, set by sendHttpRequest and cleared by the worker when it takes it.
   */
  private byte []reqBody=null;
  
  private RMICall _call=null;

  private boolean _debug;

  public HttpTunnelProxyConnection(
    InetAddress address,
    int port,
    String path,
    boolean secure
  ) throws IOException
  {
    // Stack traces of failed requests are printed only when the system property http.tunnel.debug
    // equals true, ignoring case.
    _debug = System.getProperty("http.tunnel.debug", "false")
        .equalsIgnoreCase("true");
    
    this.address = address;
    this.port = port;
    this.path = path;
    this.secure = secure;
    this.hpio = new HttpTunnelProxyIOStream(this);
    if (secure)
    {
      this.hconn = new HTTPConnection(
        "https",
        address.getHostName(),
        port);
    }
    else
    {
      this.hconn = new HTTPConnection(address.getHostName(),
        port);
    }
    // This is a static call, so it affects cookie handling for every HTTPConnection in the
    // process, not only this one.
    CookieModule.setCookiePolicyHandler(null);
    // cookies of its own, so that each tunnel connection is an HTTP session of its own
    hconn.setContext(this);
    
    hconn.setDefaultHeaders(
      new NVPair[] {
        new NVPair("Content-type", "text/plain")
      });

    // The ready flag is cleared before the worker starts, so waitForThreadSync blocks until the
    // worker has reached its first wait instead of seeing a stale true.
    prepareThreadSync();
    (new HttpRequestInvoke( this,hpio)).start();
    waitForThreadSync();
  }
  
  private void waitForThreadSync()
  {  
    synchronized(syncObj)
    {
      if(!threadSyncReady)
      {
        try
        {
          syncObj.wait();
        }
        catch(Exception ex)
        {
        }
      }
    }
  }
  
  private void prepareThreadSync()
  {
    synchronized(syncObj)
    {
      threadSyncReady=false;
    }  
  }

  private void notifyThreadSyncOk()
  {
    synchronized(syncObj)
    {
      threadSyncReady=true;
      syncObj.notify();
    }
  }
  
  /**
   * Used by the worker. It signals readiness and waits without releasing syncObj in between; a
   * request handed over before it got here is not waited for.
   */
  private void notifyThreadSyncOkAndWait()
  {
    synchronized(syncObj)
    {
        threadSyncReady=true;
        syncObj.notify();
        if(reqBody==null)
          try {syncObj.wait();} catch(Exception ex){}
    }
  } 

  private void notifyThreadSyncOkAndWait(long timeout)
  {
    synchronized(syncObj)
    {
        threadSyncReady=true;
        syncObj.notify();
        try {syncObj.wait(timeout);} catch(Exception ex){}
    }
  }

  public InputStream getInputStream()
  {
    return hpio.getRmiEndIn();
  }

  public OutputStream getOutputStream()
  {
    return hpio.getRmiEndOut();
  }

  public int getPort()
  {
    return hconn.getPort();
  }

  public InetAddress getInetAddress()
  {
    return address;
  }

  /**
   * not_closed is cleared before the worker is woken, so the worker sees it after its wait and
   * leaves its loop without posting.
   */
  public void close() throws IOException
  {
    this.not_closed=false;
    this.notifyThreadSyncOk();
    CookieModule.discardAllCookies(this);
    hconn.stop();
  }

  public void setTimeout(int timeOut)
  {
  }

  public void reset()
  {
  }

  public String getURL()
  {
    return (secure ? "https://" : "http://") + address.getHostName() + ":" + port + path;
  }

  public String getTypeDescription()
  {
    return "HTTP tunnel (" + getURL() + ")";
  }

  public synchronized void sendHttpRequest() throws IOException
  {
    // The worker picks reqBody up after the notify below; hpio is reset once its data has been
    // taken.
    reqBody=hpio.getHttpEndInData();
    hpio.reset();

    notifyThreadSyncOk();
  }
  
  public void setCurrentCall(RMICall call)
  {
    _call=call;
  }
  
  /**
   * Runs as a daemon, so an open tunnel does not keep the JVM from exiting.
   */
  public static class HttpRequestInvoke extends Thread
  {
    HttpTunnelProxyIOStream htpio;
    
    private final HttpTunnelProxyConnection connection;
    
    public HttpRequestInvoke(HttpTunnelProxyConnection connection,HttpTunnelProxyIOStream _htpio)
    {
      this.connection = connection;
      htpio=_htpio;      
      setDaemon(true);  
    }
    public void run()
    {
      Thread tthread=Thread.currentThread();
      String threadName=tthread.getName();
      try{tthread.setName("HttpRequestInvoke - "+threadName);}catch(Throwable ex){}
      while(connection.not_closed)
      {
        
        connection.notifyThreadSyncOkAndWait();
        if(connection.not_closed)
        {
          // Kept so that the finally block clears _call only if setCurrentCall did not install
          // another call during this POST.
          RMICall current=connection._call;
          try
          {
            byte[] body=connection.reqBody;
            connection.reqBody=null;
            HTTPResponse hresp=connection.hconn.Post(connection.path,body);
            // A response without this header counts as a failure even when the POST itself
            // succeeded, and the call gets the exception.
            if(hresp.getHeader("Oracle-Tunnel-Mode")==null)
            {
              throw new IOException("The server side servlet does not seem to be correctly set up");
            }
            // The call is woken as soon as the response passes the header check, before the body
            // is read and written to the stream.
            synchronized(connection._call)
            {
                connection._call.notify();
            }
            byte data[]=hresp.getData();
            htpio.getHttpEndOut().write(data);
            htpio.reset();
          }
          catch(IOException ex)
          {
            if (connection._debug)
            {
              ex.printStackTrace();
            }
            if(connection._call!=null)
            {
                synchronized(connection._call)
                {
                    connection._call.exception=ex;
                    connection._call.responded=true;
                    connection._call.notify();
                }
                connection._call=null;
            }
          }
          catch(Exception ex)
          {
            if (connection._debug)
            {              ex.printStackTrace();
            }
            if(connection._call!=null)
            {
                synchronized(connection._call)
                {
                    // Non-I/O failures are wrapped, so the call only ever receives an IOException,
                    // which keeps just the message.
                    connection._call.exception=new IOException(ex.getMessage());
                    connection._call.responded=true;
                    connection._call.notify();
                }
                connection._call=null;
            }
          }
          finally
          {
            // Each call object serves only one request; a call set for the next one stays.
            if(connection._call==current)
            {
              connection._call = null; 
            }
          }
        }
      }
    }
  }  
}

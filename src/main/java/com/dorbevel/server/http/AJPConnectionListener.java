/*
 * Accepts AJP connections and runs each on an AJPRequestHandler in the application thread pool,
 * keeping running handlers under server.maxAjpConnections. Handlers come from a static pool shared
 * by every listener: getAjpHandler counts a handler as running and takes a pooled one or builds
 * one, and releaseAjpHandler uncounts it and offers it back, so each get needs one matching
 * release. At the limit, handlerArray is searched for a handler whose socket can be closed to make
 * room.
 */
package com.dorbevel.server.http;

import EDU.oswego.cs.dl.util.concurrent.BoundedBuffer;

import com.dorbevel.server.ApplicationServerThreadPool;
import com.dorbevel.util.SystemUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

public class AJPConnectionListener extends HttpConnectionListener {

  	static final boolean DEBUG=false;

	public final static boolean AJP_TCPNODELAY = SystemUtils.getSystemBoolean("ajp.tcpnodelay", true);
	public final static boolean AJP_KEEPALIVE = SystemUtils.getSystemBoolean("ajp.keepalive", false);
	/**
	 * The default of 0 means reads on accepted sockets never time out.
	 */
	public final static int AJP_SOTIMEOUT = SystemUtils.getSystemInteger("ajp.sotimeout", 0);

    /**
     * Created once, under the class lock, by the first listener that runs with a connection limit,
     * then shared by all listeners.
     */
    private static BoundedBuffer ajpHandlerBuffer = null;
    private static AJPRequestHandler[] handlerArray = null;
    /**
     * Round-robin cursor into handlerArray for choosing a connection to drop; lenHandlerArray
     * counts its filled slots, and both change under the handlerArray lock.
     */
    private static int idxHandlerArray = 0;
    private static int lenHandlerArray = 0;

    public AJPConnectionListener ( HttpServer server, InetAddress address, HttpSiteConfig config )
	throws IOException, InstantiationException
    {
	super( server, address, config, server.getConfig().getAjpSocketBacklog());
    }

    public void add( HttpSite site ) {
	if (site == null) {
	    return;
	}

	if (sites != null) {
	    for (int i = 0; i < sites.length; i++) {
		// A site matching per equalsAjp replaces the stored one instead of being added a second
		// time.
		if (site.equalsAjp(sites[i])) {
		    sites[i] = site;
		    return;
		}
	    }
	}

	super.add(site);
    }

    public void run() {
	final ApplicationServerThreadPool threadPool=server.server.getThreadPool();

	synchronized (AJPConnectionListener.class) {
	if (ajpHandlerBuffer == null && server.maxAjpConnections > 0) {
		ajpHandlerBuffer = createHandlerBuffer(threadPool);
	}
	}

	if(!waitForAlive())
	    return;

	Thread.currentThread().setName( "AJPConnectionListener "+ Arrays.asList(sites));

	HttpRequestHandler handler = null;
	long started = System.currentTimeMillis();

	try {

		while( alive ) {

			try {
				Socket clientSocket = socket.accept();
				if (isSecure())
					;

				
				// AJP request performance tuning
				clientSocket.setTcpNoDelay( AJP_TCPNODELAY );
				clientSocket.setKeepAlive(AJP_KEEPALIVE);
				clientSocket.setSoTimeout(AJP_SOTIMEOUT);

				// Limit the number of AJPRequestHandlers.

				if (server.maxAjpConnections > 0 &&
					server.runningAjpHandlers >= server.maxAjpConnections) {

					boolean savedWhileWaiting = false;

					if (server.getConfig().getAjpConnectionLimitWaitTimeout() > 0) {
						// The setting is in seconds, so 5 waits up to 5000 ms, polling about every
						// millisecond for a handler to be released.
						long waitToTime = System.currentTimeMillis() + 
							((long) server.getConfig().getAjpConnectionLimitWaitTimeout()) * 1000L;

						// yield + sleep so that other thread finishing can notify us of being finished.
						// if not notify in place, send503 once maximum expired time is reached
						do {
							Thread.yield();

							if (server.runningAjpHandlers < server.maxAjpConnections) {
								savedWhileWaiting = true;
								break;		
							}

							try {
									Thread.sleep(1);
							} 
							catch (InterruptedException e) {} // ignored

						} while (waitToTime > System.currentTimeMillis());
					}	

					if (savedWhileWaiting) {
						// sweet we got a free thread by waiting in the queue ... continue
					}
					else {
						// Without LRU closing, the new client gets the redirect reply if one is
						// set, otherwise the busy message, and is closed without a handler.
						if (!server.config.getAjpCloseLRUConnection()) {
							try {
							if(server.maxAjpConnectionsRedirectReply!=null)
								clientSocket.getOutputStream().write(server.maxAjpConnectionsRedirectReply);
							else
								clientSocket.getOutputStream().write(SERVER_BUSY_MESSAGE);
	
							} finally {
								clientSocket.close();
							}
							continue;
						} else {

							// Close the socket of an idle (or otherwise the next known) handler
							try {			        		  
								AJPRequestHandler _handler = null;
								Socket _socket = null;
			
								synchronized(handlerArray) {
									// Starts at the cursor and wraps: with idxHandlerArray 3 and
									// lenHandlerArray 5 it checks slots 3, 4, 0, 1, 2 for a
									// handler waiting on I/O.
									for(int i=0;i<lenHandlerArray;i++) {
										int _idx = (idxHandlerArray+i)%lenHandlerArray;
										if(handlerArray[_idx].isWaitingIO) {
											_handler = handlerArray[_idx];
											idxHandlerArray = _idx+1;
											break;
										}
									}
				
									// If none is waiting, the next handler holding a socket is
									// taken, and entries without one are dropped by moving the
									// last entry into their slot and shrinking the count.
									while(_handler==null && lenHandlerArray>0) {
										if(idxHandlerArray>=lenHandlerArray)
											idxHandlerArray = 0;
										if(handlerArray[idxHandlerArray].socket!=null) {
											_handler = handlerArray[idxHandlerArray];
										} else {
											if(idxHandlerArray==lenHandlerArray-1) {
												idxHandlerArray = 0;
											} else {
												handlerArray[idxHandlerArray] = handlerArray[lenHandlerArray-1];
											}
											lenHandlerArray--;
										}
										idxHandlerArray++;
									}

									System.err.println("One idle connection will be dropped by the system due to high load. Please increase <ajp-max-connections>.");
									if(_handler!=null)
										_socket = _handler.socket;
								}

								// The socket is closed outside the lock, and the new connection is
								// served whether or not a handler was chosen.
								if(_socket!=null) {
									_socket.close();
								}
							} catch(Throwable t) {
								t.printStackTrace();
							}
						}
					}
				} 
						
				handler = getAjpHandler(server);
				handler.socket = clientSocket;
				handler.site = sites;

				threadPool.launch(handler);
			} 
			catch( IOException e ) {
				// An SSL error shortly after startup stops this listener
				if( System.currentTimeMillis()<started+2000 && e.getClass().getName().toLowerCase().indexOf("ssl")>=0 ) {
					alive=false;
					server.log( "Error listening to SSLServerSocket: "+e.getMessage() );
					System.err.println( "Error listening to SSLServerSocket: "+e.getMessage() );
				}

				if( !alive )
					return;
			}
		}

	} finally {
	    try {
		socket.close();
	    }
	    catch( IOException ie ) {
		//Ignored
	    }
	}
    }

		protected BoundedBuffer createHandlerBuffer(ApplicationServerThreadPool threadPool){
			BoundedBuffer buffer = null;
	    int maxFreeHandlers =
					SystemUtils.getSystemInteger("http.handler.cache", 0);
			// With no http.handler.cache setting, the size is a quarter of the AJP limit, raised
			// to the pool maximum: a limit of 400 with a maximum of 50 gives 100, so 101 slots.
			if(maxFreeHandlers<=0) {
				// Either there are ajp connections, so we take that number or 
        // take the maximum number for the pool.
				if (server.maxAjpConnections > 0) {
					maxFreeHandlers = server.maxAjpConnections/4;
				}
        if (maxFreeHandlers < threadPool.getMaxPoolSize()) {
          maxFreeHandlers = threadPool.getMaxPoolSize();
        }
			}

	    buffer = new BoundedBuffer( maxFreeHandlers + 1);
      handlerArray = new AJPRequestHandler[maxFreeHandlers + 1];
    	//Fill with some handlers
			for(int i=0; i<=threadPool.getMinPoolSize(); i++)
				try {
						AJPRequestHandler handler = new AJPRequestHandler( server );
						buffer.offer( handler ,0);
						handlerArray[i] = handler;
						lenHandlerArray++;
				}
				catch(InterruptedException ex) {
				}

			return(buffer);
		}

		public static AJPRequestHandler getAjpHandler(HttpServer server) {
			synchronized (AJPConnectionListener.class) {
				// Counting before a handler is obtained lets the listener's limit check see it at
				// once.
				server.runningAjpHandlers++;
			}
			if(ajpHandlerBuffer!=null) {
				try {
						AJPRequestHandler handler =(AJPRequestHandler) ajpHandlerBuffer.poll(0);
						if(handler!=null) {
								handler.server = server;
								return handler;
						}
				}
				catch(InterruptedException ex) {
				}
			}

			AJPRequestHandler newHandler = new AJPRequestHandler( server );	
			if(handlerArray!=null) {
				synchronized(handlerArray) {
				// Handlers beyond the array's capacity still run but are not recorded, so they are
				// never chosen for dropping.
				if(lenHandlerArray<handlerArray.length)
					handlerArray[lenHandlerArray++] = newHandler;
				}
			}

			return newHandler;
		}

		public static void releaseAjpHandler(AJPRequestHandler handler) {
				synchronized (AJPConnectionListener.class) {
						handler.server.runningAjpHandlers--;
				}

				// If the pool is full, an offer with zero timeout returns without adding, and the
				// handler is not kept.
				if(ajpHandlerBuffer!=null) {
						try {
								ajpHandlerBuffer.offer( handler, 0 );
						}
						catch(InterruptedException ex) {
						}
				}
		}
    
}

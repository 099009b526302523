/*
 * Relays HTTP/1.x traffic between one client socket and one backend socket on a pooled thread.
 * init resets the per-connection fields, sets a 15-second client read timeout and launches the
 * object. run then alternates readClient, which forwards one request and picks the backend on the
 * first one, with readServer, which forwards one response framed by Content-Length, chunked
 * encoding or connection close. Bytes read beyond a message stay at the front of clientBuffer or
 * serverBuffer, with their counts, for the next call. When either side stops, run drains upload
 * bodies, closes both sockets and releases the object to the load balancer.
 */
package com.dorbevel.server.loadbalancer;

import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ProxiedConnection implements Runnable {
    public ProxiedConnection(LoadBalancer loadBalancer) {
        this.loadBalancer = loadBalancer;
    }

    /**
     * Every per-connection field is cleared so an instance handed back through releaseConnection
     * can be initialized again; the two buffers are kept, possibly already enlarged.
     */
    public void init(Socket socket) throws IOException {
        this.clientSocket = socket;
        this.serverSocket = null;
        this.closed = false;
        this.server = null;
        this.clientBufferLength = 0;
        this.serverBufferLength = 0;
        this.clientIn = null;
        this.serverIn = null;
        this.clientOut = null;
        this.serverOut = null;
        this.requestMethod = null;

        // A client read that blocks longer than 15 seconds throws SocketTimeoutException, an
        // IOException, which ends the run loop.
        socket.setSoTimeout(15000);
        // Launching comes last because run may start on another thread at once and must see the
        // reset fields.
        loadBalancer.getThreadPool().launch(this);
    }
    
    /**
     * Each stream is fetched once per socket and cached; init nulls the caches so they never refer
     * to a previous connection's sockets.
     */
    public InputStream getClientIn() throws IOException {
        if (clientIn==null)
            clientIn = clientSocket.getInputStream();
        return clientIn;
    }
    public InputStream getServerIn() throws IOException {
        if (serverIn==null)
            serverIn = serverSocket.getInputStream();
        return serverIn;
    }
    
    public OutputStream getClientOut() throws IOException {
        if (clientOut==null)
            clientOut = clientSocket.getOutputStream();        
        
        return clientOut;
    }
    
    public OutputStream getServerOut() throws IOException {
        if (serverOut==null)
            serverOut = serverSocket.getOutputStream();        
        
        return serverOut;
    }

    public void run() {
        try {
            // Requests and responses strictly alternate: the next client request is read only
            // after readServer has forwarded the whole previous response, and the loop ends as
            // soon as either call returns false.
            while (readClient() && readServer()) {}
        }
        catch (IOException ioe) {
        }
        catch (InterruptedException ie) {
            // respond with 503 to the browser
            try {
                // The interruption comes out of readClient while the backend socket is being
                // obtained, so no backend answered and the client gets a bare 503 before its
                // output is closed.
                getClientOut().write("HTTP/1.1 503 Service Unavailable\r\n\r\n".getBytes());
                getClientOut().close();                
            } catch (IOException ioe) {}
        }
        
        // drain the remaining client input before closing
        try {
            // The == tests hold because getRequestMethod returns the literal constants for POST
            // and PUT. Half-closing output first tells the client no more data follows. Reading
            // the rest of its upload to end of stream, two bytes at a time, avoids closing a TCP
            // socket with unread input, which can make the peer see a reset instead of the
            // response.
            if (requestMethod=="POST" ||requestMethod=="PUT") {
                clientSocket.shutdownOutput();
                while (getClientIn().read(clientBuffer , 0, 2)>=0) {}
            }
        } catch (IOException ioe) {}
        
        try {
            clientSocket.close();
        }
        catch (IOException ioe) {
        }
        
        try {
        	if (serverSocket!=null)
        		serverSocket.close();
        }
        catch (IOException ioe) {}

        // Released only after both sockets have been closed.
        loadBalancer.releaseConnection(this);
    }

    /**
     * Forwards one backend response to the client and returns true when another request may
     * follow. It returns false when the body ran until the backend closed, the backend or the
     * keep-alive setting ends the connection, or the stream ended or overflowed before a header.
     * Framing is chosen in this order: chunked transfer encoding, Content-Length on a response
     * that may have a body, a 100 interim response, a bodiless status, and finally
     * read-until-close.
     */
    public boolean readServer() throws IOException {
        boolean lostTrack = false, endOfRequests = false;
        int responseLength;
        int responseEnd;
        InputStream in = getServerIn();
        OutputStream out = getClientOut();
        byte[] buffer = serverBuffer;
        int numberOfBytes = serverBufferLength;
        int previousPos;
        ByteString sessionID;
        boolean first;
        try {
            findResponseEnd : while (true) {
                // Leftover bytes from the previous call may already hold a complete header, so
                // they are scanned before any read; an empty buffer skips the scan.
                responseEnd = numberOfBytes==0 ? -1 : StreamReader.getRequestEnd(buffer, 0, numberOfBytes);
    
                if (responseEnd>=0) break findResponseEnd;
    
                previousPos = numberOfBytes;
                // New data is appended after the buffered bytes; numberOfBytes briefly holds only
                // the read count until previousPos is added back.
                numberOfBytes = in.read(buffer, previousPos, buffer.length - previousPos);
                if (numberOfBytes<0)
                    return false; // silently end loop
                
                numberOfBytes += previousPos;
    
                responseEnd = StreamReader.getRequestEnd(buffer, 0,numberOfBytes);
    
                if (responseEnd>=0) break findResponseEnd;
    
                // When fewer than 2024 bytes of room remain and no header end has been found, the
                // buffer doubles (4096, 8192 and so on up to 65536). At 65536 with more than 63512
                // bytes buffered, the client gets a 500 instead. Storing the new array in
                // serverBuffer keeps the growth for later responses.
                if (numberOfBytes>buffer.length-2024)
                    if (buffer.length>=65536) {
                        out.write("HTTP/1.1 500 Misconfigured Server\r\n\r\n".getBytes());
                        out.close();
                        return false;
                    }
                    else {
                        byte[] newBuffer = new byte[buffer.length * 2];
                        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                        buffer = newBuffer;
                        serverBuffer = buffer;
                    }
            }
    
            // Hook for subclasses to see the complete response header before it is forwarded; it
            // does nothing here.
            readServerExistingBuffer(buffer, responseEnd);
            
            prepareRequest : {
                // A session ID found in the response header is bound, in the default site
                // balancer, to the backend that produced it.
                sessionID = StreamReader.getSessionFromRequest(buffer, 0, responseEnd);
                if (sessionID!=null)
                    loadBalancer.defaultSiteBalancer.setServerForSession(sessionID, server);
    
                ByteString contentLengthString = getRequestHeader(buffer, 0, responseEnd, this.CONTENTLENGTH_HEADER);
                    
                ByteString keepAliveString = getRequestHeader(buffer, 0, responseEnd, this.CONNECTION_HEADER);
        
                // A backend Connection: close ends the loop after this response is forwarded.
                boolean endAfterThis = keepAliveString!=null && keepAliveString.equalsIgnoreCase(CLOSE);
                
                if (endAfterThis)
                    endOfRequests = true;
                else if (!loadBalancer.getUseKeepAlives()) {
                	
                    // With keep-alives disabled, an existing Connection value is overwritten in
                    // place with Close so the client is told the connection ends. Without such a
                    // header nothing is added, but the loop still ends.
                    if (keepAliveString!=null) {
                    	int oldLength = numberOfBytes;
                    	
                        numberOfBytes = rewriteHeadersToClose(buffer, 0, numberOfBytes, keepAliveString);
     
                        // The header shrank by the same amount as the buffer, so responseEnd moves
                        // back too: keep-alive (10 bytes) becoming Close (5 bytes) lowers both
                        // numberOfBytes and responseEnd by 5.
                        responseEnd -= oldLength - numberOfBytes;
                    }
                        
                    endOfRequests = true;
                }
                
                first = true;
                
                // Streamed answer
                ByteString transferEncodingString = getRequestHeader(buffer, 0, responseEnd, this.TRANSFERENCODING_HEADER);
                // Chunked body: the header goes out first and any already-read body bytes are
                // moved to the buffer start, so chunk parsing always begins at index 0.
                if (transferEncodingString!=null && transferEncodingString.equalsIgnoreCase(this.CHUNKED)) {
                    int pieceLen;
                    int pos;
    
                    out.write(buffer, 0, responseEnd);
    
                    if (responseEnd<numberOfBytes) {
                        System.arraycopy(buffer, responseEnd, buffer, 0, numberOfBytes - responseEnd);
                        numberOfBytes -= responseEnd;
                    }
                    else
                        numberOfBytes = 0;
    
                    pos = 0;
                    // Each pass forwards one chunk. After the first pass, the buffer starts with
                    // the CRLF that ended the previous chunk's data; it is skipped for parsing but
                    // still forwarded with the size line.
                    nextChunk : while (true) {
                        // Reads until the buffer holds a whole size line: at least one hex digit
                        // plus two more bytes, counted after the two-byte separator when this is
                        // not the first chunk.
                        while (!isDigitAndLineFeed(buffer, 0, numberOfBytes, first)) {
                            previousPos = numberOfBytes;
                            numberOfBytes = in.read(buffer, previousPos, buffer.length - previousPos);
                            if (numberOfBytes<0)
                                throw new IOException("abrupt end");
    
                            numberOfBytes += previousPos;
                        }

                        if (!first)
                            pos += 2;
                        pieceLen = 0;

                        hexNumberToLinefeed : while (true) {
                            // Above Integer.MAX_VALUE >> 4, another multiply by 16 would overflow,
                            // so a further hex digit is rejected rather than wrapping to a wrong
                            // size.
                            if (pieceLen > (Integer.MAX_VALUE >> 4) && Character.digit((char) buffer[pos], 16) >= 0)
                                throw new IOException("chunk size too large");
                            // Hex size digits accumulate until the first non-hex byte; for example
                            // 1a gives 1, then 1*16+10 = 26.
                            if ((buffer[pos]>='0') && (buffer[pos]<='9')) {
                                pieceLen *= 16;
                                pieceLen += buffer[pos] - '0';
                            }
                            else if ((buffer[pos]>='a') && (buffer[pos]<='f')) {
                                pieceLen *= 16;
                                pieceLen += (buffer[pos] - 'a') + 10;
                            }
                            else if ((buffer[pos]>='A') && (buffer[pos]<='F')) {
                                pieceLen *= 16;
                                pieceLen += (buffer[pos] - 'A') + 10;
                            }
                            else
                                break hexNumberToLinefeed;
    
                            pos++;
                        }
    
                        // Skips the two bytes after the size digits, leaving pos at the first data
                        // byte.
                        pos += 2;
    
                        if (pieceLen==0) {
                            // terminating chunk: pass on the trailing CRLF as well
                            int readAhead = 2;

                            // Reads until the two bytes after the zero-size line are buffered,
                            // then forwards everything through them. Anything after them is kept
                            // for the next response, and the break makes readServer return
                            // !endOfRequests.
                            readTillEndOfChunk: while (true) {
                                if (numberOfBytes>=pos + readAhead) {
	                               	out.write(buffer, 0, pos + readAhead);
	                               	
	                                if (pos+readAhead<numberOfBytes) {
	                                    System.arraycopy(buffer, pos + readAhead, buffer, 0, numberOfBytes -
	                                        (pos + readAhead));
	
	                                    numberOfBytes -= pos + readAhead;
	                                }
	                                else
	                                    numberOfBytes = 0;
	                                
	                                pos = 0;
	                                out.flush();
	                                
	                                out.flush();
	                                break prepareRequest;
                                }
                                previousPos = numberOfBytes;
                                numberOfBytes = in.read(buffer, previousPos, buffer.length - previousPos);
                                if (numberOfBytes<0)
                                    throw new IOException("premature end");

                                numberOfBytes += previousPos;
                            }
                        }

                        // Forwards the separator and size line ahead of the data, then shifts the
                        // unread rest so the data starts at index 0.
                        out.write(buffer, 0, pos);

                        if (pos<numberOfBytes) {
                            System.arraycopy(buffer, pos, buffer, 0, numberOfBytes - pos);
                            numberOfBytes -= pos;
                        }
                        else
                            numberOfBytes = 0;

                        pos = 0;
                        
                        int readOfPiece = 0;

                        // Copies exactly pieceLen data bytes, taking at most what is still needed
                        // from the buffer and refilling it from index 0 whenever it is used up;
                        // bytes past the chunk stay buffered for the next pass.
                        while (readOfPiece<pieceLen) {
                            int toWriteOut = numberOfBytes - pos;
                            if (toWriteOut>pieceLen - readOfPiece)
                                toWriteOut = pieceLen - readOfPiece;
                            if (toWriteOut>0)
                                out.write(buffer, pos, toWriteOut);

                            pos += toWriteOut;
                            readOfPiece += toWriteOut;

                            if (pos>=numberOfBytes) {
                                numberOfBytes = in.read(buffer, 0, buffer.length);
                                pos = 0;

                                if (numberOfBytes<0)
                                    throw new IOException("abrupt end");

                                responseEnd = 0;
                            }
                        }

                        // What follows the data, starting with its CRLF, is moved to the front for
                        // the next size-line check.
                        if (pos<numberOfBytes) {
                            System.arraycopy(buffer, pos , buffer, 0, numberOfBytes - pos);
                            numberOfBytes -= pos;
                        }

                        pos = 0;
                        
                        first = false;
                    }
                }
                    
                // Content-Length is used only when the status and request method permit a body;
                // previousPos is reused as the count of body bytes already buffered past the
                // header.
                if (contentLengthString != null && hasBody(requestMethod, getResponseStatus(buffer, 0, responseEnd))) {
	                responseLength = contentLengthString.getInt();
	                if (responseLength<0)
	                    throw new IOException("invalid content length");
	    
	                previousPos = numberOfBytes - responseEnd;
	                
	               	// Whole body already buffered: a 200-byte header with 500 bytes buffered and
	               	// Content-Length 250 gives 300 buffered body bytes. So 450 bytes are forwarded
	               	// and the last 50, the start of a later response, are kept.
	               	if (previousPos>=responseLength) {
	                    previousPos = responseLength;
	                    out.write(buffer, 0, responseEnd + previousPos);
	                    out.flush();
	
	                    if (responseEnd+previousPos<numberOfBytes) {
	                        System.arraycopy(buffer, responseEnd + previousPos, buffer, 0, numberOfBytes -
	                                (responseEnd + previousPos));
	                        numberOfBytes -= responseEnd + previousPos;
	                    }
	                    else
	                        numberOfBytes = 0;
	                    
	                    break prepareRequest;
	                }
            
                    // Otherwise everything buffered is forwarded and the rest is read directly,
                    // each read capped at the remaining length so no bytes of a following response
                    // are consumed.
                    out.write(buffer, 0, numberOfBytes);
    
                    numberOfBytes = 0;
                    int lengthToRead;
                
                    while (previousPos<responseLength) {
                        lengthToRead = responseLength-previousPos;
                        if (lengthToRead > buffer.length)
                            lengthToRead = buffer.length;
                    
                        // The read count is both added to previousPos and kept in lengthToRead; an
                        // end of stream (-1) is caught just below.
                        previousPos += lengthToRead = in.read(buffer, 0, lengthToRead);
    
                        if (lengthToRead<0)
                            throw new IOException("abrupt stream end");
                    
                        out.write(buffer, 0, lengthToRead);
                    }

	                out.flush();
                    break prepareRequest;
                } 
                
                int status = getResponseStatus(buffer,0,responseEnd);
                // An interim 100 response is dropped, not forwarded; readClient sends its own 100
                // Continue for HTTP/1.1 POSTs. The bytes after it are left in serverBuffer with
                // their count in serverBufferLength, and a recursive call forwards the final
                // response.
                if (status == 100) {
                    if (responseEnd < numberOfBytes) {
                        System.arraycopy(buffer, responseEnd, serverBuffer, 0, numberOfBytes - responseEnd);
                        numberOfBytes -= responseEnd;
                    } else
                        numberOfBytes = 0;
                    serverBufferLength = numberOfBytes;
                    boolean readMore = this.readServer();
                    // Reloaded so the finally block writes back the recursive call's leftover
                    // count instead of this call's.
                    numberOfBytes = serverBufferLength;
                    return readMore;
                }
                // no CONTENT LENGTH Info
                if (!hasBody(requestMethod,status)) {
                    out.write(buffer, 0, responseEnd);
                    out.flush();
                    
                    if (numberOfBytes!=responseEnd) {
                        System.arraycopy(buffer, responseEnd, buffer, 0, numberOfBytes - responseEnd);
                        numberOfBytes -= responseEnd;
                    } else
                        numberOfBytes = 0;
                    break prepareRequest;
                }
                
               	// No Content-Length, no chunking and a status that may have a body: the body runs
               	// until the backend closes, so everything is relayed to end of stream and false
               	// ends the connection.
               	out.write(buffer, 0, numberOfBytes);
                while ((numberOfBytes = in.read(buffer, 0, buffer.length))>=0)
                    out.write(buffer, 0, numberOfBytes);

                // body ends with the server connection
                numberOfBytes = 0;
                return false;
            }
        } 
        finally {
            // Saves the leftover count on every exit, including exceptions, so the next readServer
            // call resumes at the right place.
            serverBufferLength = numberOfBytes;
        }
        // Reached through break prepareRequest once a response has been fully forwarded.
        return !endOfRequests;
    }

    protected void readServerExistingBuffer(byte[] premadeBuffer, int end) throws IOException {
        
    }
    
    /**
     * Forwards one client request to the backend, opening the backend socket on the first request,
     * and returns true once the header and any Content-Length body are sent. It returns false
     * after answering the client itself with 400 or 413; an InterruptedException passes to run,
     * which answers 503.
     */
    public boolean readClient() throws IOException, InterruptedException {
    	requestMethod = null;
        byte[] buffer = clientBuffer;
        InputStream in = getClientIn();
        OutputStream out = null;
        int numberOfBytes = clientBufferLength;
        int newRequestEnd;
        int previousPos;
        int pos = 0;
        ByteString sessionID;
        try {
	        findRequestEnd : while (true) {
	            // Leftover pipelined bytes from the previous call may already contain a complete
	            // header.
	            newRequestEnd = numberOfBytes==0 ? -1 : StreamReader.getRequestEnd(buffer, 0, numberOfBytes);
	    
	            if (newRequestEnd>=0) break findRequestEnd;
	
	            previousPos = numberOfBytes;
	            numberOfBytes = in.read(buffer, previousPos, buffer.length - previousPos);
	
	            // End of stream before a complete header is answered with 400 and ends the loop;
	            // this includes a client closing an idle kept-alive connection.
	            if (numberOfBytes<0) {
	            	this.getClientOut().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
	                this.getClientOut().close();
	                return false;
	            }
	            
	            numberOfBytes += previousPos;
	            
	            newRequestEnd = StreamReader.getRequestEnd(buffer, 0, numberOfBytes);
	            
	            if (newRequestEnd>0) break findRequestEnd;
	    
	            else if (numberOfBytes>buffer.length-2024) {
	                // While the header is incomplete the buffer doubles up to 32768 bytes; at that
	                // size with more than 30744 bytes buffered, the request is refused with 413.
	                // The enlarged local buffer reaches clientBuffer through the finally block.
	                if (buffer.length>=32768) {
	                	this.getClientOut().write("HTTP/1.1 413 Request Entity Too Large\r\n\r\n".getBytes());
	                    this.getClientOut().close();
	                    return false;
	                }
	
	                byte[] newBuffer = new byte[buffer.length * 2];
	                System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
	                buffer = newBuffer;
	            }
	        }
	        
	        // Kept in the field because readServer needs it for HEAD handling and run needs it for
	        // draining uploads.
	        requestMethod = getRequestMethod(buffer,0,newRequestEnd);
	        
	        ByteString contentLengthString = getRequestHeader(buffer, 0, newRequestEnd, this.CONTENTLENGTH_HEADER);
	        
	        // A negative Content-Length is rejected with 400 before anything of the request is
	        // forwarded.
	        if (contentLengthString != null && contentLengthString.getInt() < 0) {
	            this.getClientOut().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
	            this.getClientOut().close();
	            return false;
	        }
	        
	        // An HTTP/1.1 POST gets an immediate 100 Continue before its body is read, so a client
	        // waiting for one starts sending. The reply is built from POST_RESPONSE, the bytes of
	        // HttpDateFormat.getDateHeader and a final CRLF that ends the interim header block.
	        if (requestMethod == "POST" && getRequestVersion(buffer,0,newRequestEnd) >= 11) {
			    byte[] dateHeader = HttpDateFormat.getDateHeader();
			    byte[] postResponse = new byte[POST_RESPONSE.length + dateHeader.length+2];
			    System.arraycopy(POST_RESPONSE, 0, postResponse, 0, POST_RESPONSE.length);
			    System.arraycopy(dateHeader, 0, postResponse, POST_RESPONSE.length, dateHeader.length);
			    postResponse[postResponse.length-2] = '\r';
			    postResponse[postResponse.length-1] = '\n';
			    getClientOut().write(postResponse);
	            getClientOut().flush();
	        }
	        
			// The backend is chosen only for the first request; later requests on this client
			// connection reuse the same backend socket. The session ID is looked up in all
			// buffered bytes, which may extend past the header.
			if (this.serverSocket==null) {
	            sessionID = StreamReader.getSessionFromRequest(buffer, 0, numberOfBytes);
	            Socket serverSocket = loadBalancer.getServerSideSocket(null,
	                    this.clientSocket.getInetAddress(), sessionID , this);
				this.serverSocket = serverSocket;
			}
			
			out = this.getServerOut();
	        out.write(buffer, 0, newRequestEnd);
	                    
	        pos = newRequestEnd;
	        // The body is forwarded by Content-Length alone. When it is not fully buffered, the
	        // buffered part is sent and the buffer is refilled from index 0; a header ending at
	        // 300 with 800 bytes read and a length of 1000 sends 500 bytes, then reads for the
	        // other 500.
	        if (contentLengthString != null) {
	            int contentLength = contentLengthString.getInt();
	            if (contentLength>0) {
	                for (int readOfContent = 0; readOfContent<contentLength;) {
	                    if (numberOfBytes-pos>=contentLength - readOfContent) {
	                        out.write(buffer, pos, contentLength - readOfContent);
	                        pos += contentLength - readOfContent;
	                        readOfContent += contentLength - readOfContent;
	                    }
	                    else {
	                        out.write(buffer, pos, numberOfBytes-pos);
	                        readOfContent += numberOfBytes-pos;
	                        pos = 0;
	                        numberOfBytes = in.read(buffer, 0, buffer.length);
	                        if (numberOfBytes<0) throw new IOException("Premature client post end");
	                    }
	                }
	            }
	        }
	        
	        // Bytes after the request belong to a pipelined next request and move to the front for
	        // the next call; otherwise the buffer is marked empty.
	        if ((pos==0) || (pos>=numberOfBytes)) {
	        	numberOfBytes = 0;
	        }
	        else {
	            System.arraycopy(buffer, pos, buffer, 0, numberOfBytes - pos);
	            numberOfBytes -= pos;
	            pos = 0;
	        }
	        out.flush();
	        return true;
        }
        finally {
            // Runs on every exit, so a buffer enlarged while reading the header and the leftover
            // count both survive to the next call.
            clientBuffer = buffer;
            clientBufferLength = numberOfBytes;
        }
    }

    /**
     * Closes both client streams and the backend socket and marks the connection closed; run does
     * its own closing and does not call this.
     */
    public  void close() {
        try {
            getClientIn().close();
            getClientOut().close();
        }
        catch (IOException ioe) {
        }

        try {
        	if (serverSocket!=null)
        		serverSocket.close();
        }
        catch (IOException ioe) {
        }
        closed = true;
    }

    /**
     * GET, POST, PUT and DELETE come back as the shared literal constants that callers compare
     * with ==, matched by prefix only when more than six bytes are present. Any other method, such
     * as HEAD, is returned as a new String up to the first space or line break.
     */
    static public String getRequestMethod(byte[] buffer, int pos, int bufferLength) {
		if ((bufferLength>pos + 6) &&
			(buffer[pos] == 'G') && (buffer[pos+1] == 'E') && (buffer[pos+2] == 'T'))
			return "GET";
		else if ((bufferLength>pos + 6) &&
			(buffer[pos] == 'P') && (buffer[pos+1] == 'O') && (buffer[pos+2] == 'S') && (buffer[pos+3] == 'T'))
			return "POST";
		else if ((bufferLength>pos + 6) &&
			(buffer[pos] == 'P') && (buffer[pos+1] == 'U') && (buffer[pos+2] == 'T'))
			return "PUT";
        else if ((bufferLength>pos + 6) &&
			(buffer[pos] == 'D') && (buffer[pos+1] == 'E') && (buffer[pos+2] == 'L') && (buffer[pos+3] == 'E') 
			&& (buffer[pos+4] == 'T') && (buffer[pos+5] == 'E'))
			return "DELETE";

		int end = pos;
		while ((end<bufferLength) && (buffer[end] != ' ') && (buffer[end] != 13) && (buffer[end] != 10))
	    	end++;

		return new String(buffer, pos, end - pos);
    }
    

    
    /**
     * Semi-Parser for Standard HTTP Header
     * Does not support special treatment for duplicate Headers
     */
    public static ByteString getRequestHeader(byte[] buffer, int pos, int len, ByteString headerName) {
        int i,k;

        // Scans for CR LF followed by the header name, compared through equalsIgnoreCase, which
        // folds only buffer bytes, so names must be lowercase. The request or status line is never
        // matched because matching starts after a CR. The value runs from the first non-space byte
        // to the next CR, so Content-Length: 42 gives 42. rewriteHeadersToClose uses the result's
        // offset as an index into this same buffer.
        byte firstChar = headerName.data[headerName.offset];
        
        while (pos < len) {
            if (buffer[pos++] == 13) {
                if ((pos < len - 3) && (buffer[pos++] == 10) && equalsIgnoreCase(firstChar, buffer[pos])) {
                    for (k=0; (k<headerName.length) && (equalsIgnoreCase(headerName.data[headerName.offset+k] , buffer[pos++])); k++);

                    if (k==headerName.length) {
                        while ((buffer[pos] == ' '))
                           pos++;

                        i = pos;

                        while (buffer[i] != 13)
                            i++;

                        return new ByteString(buffer, pos, i - pos);
                    }                    
                }
            }
        }

        // No match of header
        return null;
    }
    
    /**
     * Checks that a complete chunk-size line is buffered: at least one hex digit followed by two
     * bytes, after skipping the two bytes left from the previous chunk when veryFirst is false.
     * Not first with \r\n0\r\n (5 bytes) puts pos at 3 after the digit and at 5 after the line
     * end, so it returns true.
     */
    public static boolean isDigitAndLineFeed(byte[] buffer, int pos, int bufferLength, boolean veryFirst) {
        if (!veryFirst) {
            pos += 2;
            if (pos >= bufferLength)    // bisherige groesse ist eh zu klein
                return false;
        }
            
        boolean containedSum = false;
        while ((pos<bufferLength) &&
               (((buffer[pos]>='0') && (buffer[pos]<='9')) ||
                ((buffer[pos]>='a') && (buffer[pos]<='f')) ||
                ((buffer[pos]>='A') && (buffer[pos]<='F')))) {
            pos++;
            containedSum = true;
        }
            
        pos += 2;
        return containedSum && (pos<=bufferLength);
    }
    
    /**
     * The status code starts after the nine-byte HTTP/1.x prefix and is read digit by digit:
     * HTTP/1.1 404 Not Found gives 404, and a non-digit there gives 0.
     */
    public static int getResponseStatus(byte[] responseBuffer, int start, int end) {
        int code = 0;
            
        start = start+9;
        
        while ((responseBuffer[start]>='0') && (responseBuffer[start]<='9')) {
            code *= 10;
            code += responseBuffer[start] - '0';
            start++;
        }
        
        return code;
    }
    
    /**
     * 
     * 
     * @param buffer
     * @param offset
     * @param length
     * @param keepAliveHeader - the connection header
     * @return the given length substracted be the change in buffer in regards to data length
     */
    public static int rewriteHeadersToClose(byte[] buffer, int offset, int length, ByteString keepAliveHeader) {
        // Overwrites the Connection value in place with Close and shifts the rest of the buffer
        // left by the size difference; keepAliveHeader.offset must index this buffer. A 10-byte
        // keep-alive value frees 5 bytes, so the returned length is 5 smaller.
        if (keepAliveHeader==null)
        	return length;
        	
    	System.arraycopy(CLOSE.data, CLOSE.offset, buffer, keepAliveHeader.offset, CLOSE.length);
        
        int difference = keepAliveHeader.length - CLOSE.length;
        
        System.arraycopy(buffer, keepAliveHeader.offset + keepAliveHeader.length,
            buffer, keepAliveHeader.offset + CLOSE.length,
            length - (keepAliveHeader.offset + keepAliveHeader.length));
        
        length -= difference;
        
        return length;
    }
    
    /**
     * The method is compared with equals, so a HEAD string newly built by getRequestMethod also
     * matches.
     */
    public static boolean hasBody(String requestMethod, int code) {
        // Responses to HEAD requests and responses with codes 100-199, 204 and 304
        // carry no message body; all other responses do
        return !("HEAD".equals(requestMethod) || 
					code == 304 || code == 204 ||
					(code >= 100 && code < 200));
    }

    /** 
     * Returns the request version as two digits (0.9 => 09, 1.1 => 11, 2.0 => 20)
     */
    public static int getRequestVersion(byte[] buffer, int pos, int bufferLength) {
        // Takes the version from the last three bytes of the first line, so GET / HTTP/1.1 gives
        // 1*10+1 = 11; a line shorter than three bytes counts as 10.
        int end = pos;
        
        while ((end<bufferLength) && (buffer[end] != 13) && (buffer[end] != 10))
            end++;

        if (end<pos+3) return 10;
        
        return (buffer[end-3]-'0')*10 + (buffer[end-1]-'0');
    }
    
	/**
	 * Only b2 is case-folded: the result is true when b2 equals b1 or is its uppercase form, as
	 * with b1 c and b2 C, so b1 must be lowercase.
	 */
	public static boolean equalsIgnoreCase(byte b1, byte b2) {
		return b1==b2 || (b2>='A') && (b2<='Z') && b1==b2+'a'-'A';
	}
    
    public LoadBalancer loadBalancer;
    
    public Socket clientSocket;
    public Socket serverSocket;
    
    public BackendServer server;

    public boolean closed;
    
    /**
     * Buffers start at 4096 bytes and grow to at most 32768 (client) or 65536 (server); init keeps
     * them, so growth carries over to later connections.
     */
    public byte[] clientBuffer = new byte[4096];
    /**
     * Number of valid bytes left at the start of each buffer between calls, such as a pipelined
     * request or the start of a following response.
     */
    int clientBufferLength;
    public byte[] serverBuffer = new byte[4096];
    int serverBufferLength;

    public InputStream clientIn;
    public InputStream serverIn;
    
    public OutputStream clientOut;
    public OutputStream serverOut;
    
    /**
     * Set by readClient for each request; readServer and run read it.
     */
    public String requestMethod;
    
    /**
     * Header names are lowercase and end in a colon because getRequestHeader matches them through
     * equalsIgnoreCase, which folds only the buffer side.
     */
    static final ByteString CONTENTLENGTH_HEADER = new ByteString("content-length:");
    static final ByteString TRANSFERENCODING_HEADER = new ByteString("transfer-encoding:");
    static final ByteString CONNECTION_HEADER = new ByteString("connection:");
    static final ByteString CHUNKED = new ByteString("Chunked");
    /**
     * Also written into response buffers by rewriteHeadersToClose, replacing the Connection value.
     */
    static final ByteString CLOSE = new ByteString("Close");

    /**
     * Status line and one header of the interim response, without the closing blank line;
     * readClient appends the date bytes and a CRLF.
     */
    static final byte[] POST_RESPONSE = "HTTP/1.1 100 Continue\r\nServer: Oracle Application Server Containers for J2EE 10g (9.0.4.0.0)\r\n".getBytes();
}

/*
 * Streams an AJP request body by pulling it from the connection one chunk at a time. Each chunk is
 * a header, a two-byte big-endian length and that many body bytes, copied into a shared buffer
 * that read() and read(byte[],int,int) drain through the pos and blen cursors. The first chunk is
 * read without asking, because it follows the request unprompted. Every later refill first writes
 * a request packet to the peer. setNewState and resetState let one instance and its buffer be
 * reused for another request.
 */
package com.dorbevel.server.http;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class AJPBodyInputStream extends InputStream {

	private InputStream ajpIn;
	private OutputStream ajpOut;
	private DorbevelHttpServletRequest request;

	private static final int MAX_PACKET_SIZE = 8192;
	private static final int HDR_SIZE = 4;
	private static final int LEN_SIZE = 2;
	/**
	 * 8192 minus 4 minus 2 gives 8186, the largest body length a chunk may declare; the supplied
	 * buffer must hold at least this many bytes.
	 */
	static final int MAX_READ_SIZE = MAX_PACKET_SIZE - HDR_SIZE - LEN_SIZE;

	private int blen = 0;
	private int pos = 0;
	private byte[] bodyBuff = null;
	private boolean firstBuffer = true;

	public final static boolean AJP_IO_DEBUG = SystemUtils
			.getSystemBoolean("ajp.io.debug", false);

	AJPBodyInputStream( DorbevelHttpServletRequest req,
				InputStream ajpIn, OutputStream ajpOut, byte[] buffer) {
		if (AJP_IO_DEBUG) System.out.println( "AJPBodyInputStream constructor");
		this.ajpIn = ajpIn;
		this.ajpOut = ajpOut;
		request	= req;
		bodyBuff = buffer;
		resetState();
	}

	void resetState() {
		if (AJP_IO_DEBUG) System.out.println( "AJPBodyInputStream.resetState()");
		pos = 0;
		blen = 0;
		firstBuffer = true;
	}

	void setNewState( DorbevelHttpServletRequest req,
				InputStream ajpIn, OutputStream ajpOut 
					) {
		if (AJP_IO_DEBUG) System.out.println( "AJPBodyInputStream.setNewState(req, ajpIn, ajpOut)");
		this.ajpIn = ajpIn;
		this.ajpOut = ajpOut;
		request	= req;
		resetState();
	}

	public int read() throws IOException {
		if (AJP_IO_DEBUG) System.out.println( "AJP: read() ... blen:" + blen + "  Pos: " + pos);

		if (blen > 0 && pos < blen) {
			// we still have data in the buffer
		} else {
			// read another buffer from AJP IN
			if (refillReadBuffer() <= 0) {
				return -1;
			}
		}

		return bodyBuff[pos++] & 0xFF;
	}

	public int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] data, int off, int len) throws IOException {
		if (AJP_IO_DEBUG) System.out.println( "AJP: READ(data[]   blen:" + blen + "  Pos: " + pos);
		int rd;
		int initialOff = off;
		
		// Only an empty buffer triggers a refill here; a buffer read to its end (pos equal to
		// blen) gives rd of 0 below, so the loop copies nothing and refills.
		if (blen <= 0) {
			if (refillReadBuffer() <= 0) {
				return -1;
			}
		}

		rd = blen - pos;

		while (rd < len) {
			// Copy rd bytes
			if (AJP_IO_DEBUG) System.out.println( "AJP: Has " + rd + " bytes in the buffer");

			System.arraycopy( bodyBuff, pos , data, off, rd);
			len -= rd;
			off += rd;
			pos += rd;

			if (refillReadBuffer() <= 0) {
				// When the body ends partway, this returns the bytes copied so far, or -1 if none
				// were.
				return (off > initialOff) ? off - initialOff : -1;
			}

			rd = blen - pos;
		}
		System.arraycopy( bodyBuff, pos, data, off, len);
		pos += len;
		return (off - initialOff) + len;
	}

	private int refillReadBuffer() throws IOException {
		if (AJP_IO_DEBUG) System.out.println( "AJP: RefillReadBuffer ... blen:" + blen + "  Pos: " + pos);

		int rd;

		if (firstBuffer == false) {
			// Ask the peer for the next body chunk of up to MAX_READ_SIZE bytes
			ajpOut.write((int)'A');
			ajpOut.write((int)'B');
			ajpOut.write(0);
			ajpOut.write(3);
			ajpOut.write(6);
			ajpOut.write(31);
			ajpOut.write(250);
			// Flushing sends the request before the blocking header read below waits for the
			// reply.
			ajpOut.flush();
		} else {
			firstBuffer = false;
		}

		rd = ajpIn.read( bodyBuff, 0, HDR_SIZE);
		if (rd <= 0) {
			return rd;
		}
		IOUtils.readFully(ajpIn, bodyBuff, rd, HDR_SIZE - rd);

			// The length overwrites the header bytes at the start of the buffer, which are not
			// used afterwards; for example bytes 0x01 0x2C give 256 + 44 = 300.
			IOUtils.readFully(ajpIn, bodyBuff, 0, LEN_SIZE);

			int length = ((bodyBuff[0] & 0xFF) << 8) +
					(bodyBuff[1] & 0xFF);
			if (length > MAX_READ_SIZE) {
				System.out.println("AJP: Assert failed. Buffer too small..");
				throw new IOException( "AJP: Buffer too small ...");
			}

			IOUtils.readFully(ajpIn, bodyBuff, 0, length);
			if (AJP_IO_DEBUG) System.out.println( "AJP: Body Length: " + length + " Body is :");
			if (AJP_IO_DEBUG) System.out.println( new String(bodyBuff, 0, length));
			// A zero length leaves blen at 0 and returns 0, which read() reports as end of stream.
			blen = length;
			pos = 0;
			return length;
	}

}

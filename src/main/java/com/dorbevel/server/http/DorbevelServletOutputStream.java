/*
 * Buffers response body bytes and sends them either to a JSP writer or to the raw output stream,
 * while counting the bytes against a content-length limit. Callers call reset for each response
 * and then write or print; the first direct write or buffer flush commits the response through
 * DorbevelHttpServletResponse, which is expected to supply out. The byte array buffer fills up to
 * bufferLength and is emptied by flushBuffer; with bufferLength 0, each write goes straight
 * through. closeFinally ends the response: it may gzip the still-buffered body, commits, writes
 * what is left, pads a short body with zero bytes up to contentLength, and closes out unless it is
 * the connection's basic stream.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.jsp.JspWriter;

class DorbevelServletOutputStream extends ServletOutputStream
{
    /**
     * When true, write(int), the byte-array write and both writeOut methods return at once and
     * drop the data; only reset clears it again.
     */
    private boolean ignoreWrites = false;

    public void setIgnoreWrites()
    {
        ignoreWrites = true;
    }

    /**
     * Prepares the stream for a new response. The byte array in buffer is kept, but bufferLength 0
     * leaves it unused until set again, and contentLength -1 means no length limit.
     */
    public void reset(DorbevelHttpServletResponse response)
    {
        this.response = response;

        bufferLength = 0;
        out = null;
        closed = false;
        jspWriter = null;
        bytesWritten = 0;
        contentLength = -1;
        bufferPos = 0;
        lastByteFlushed = 0;
        ignoreWrites = false;
    }

    /**
     * With no source writer, buffered bytes go to jspWriter whenever one is set.
     */
    protected void flushBuffer()
        throws HttpIOException
    {
        flushBuffer(null);
    }

    /**
     * Writes the buffered bytes to the current JSP writer, or to the
     * underlying stream when the source is that same JSP writer or there is none.
     */
    protected void flushBuffer(JspWriter srcWriter)
        throws HttpIOException
    {
        // True only when srcWriter is this very jspWriter; then the bytes go to out instead, so
        // they are not fed back into the writer they came from.
        final boolean isSameWriter = isSameJspWriter(srcWriter);

        // The response is committed even when the buffer is empty, so a flush with nothing
        // buffered still sends the headers.
        if (!response.committed)
            response.commit();

        try
        {
            if (bufferPos == 0)
                return;

            if ((jspWriter != null) && !isSameWriter)
            {
                // Any JSP writer that is not a DorbevelJSPWriter is cast to DorbevelBodyContent;
                // any other type would throw ClassCastException.
                if (jspWriter instanceof DorbevelJSPWriter)
                    ((DorbevelJSPWriter) jspWriter).writeAssured(
                        buffer, 0, bufferPos);
                else
                    ((DorbevelBodyContent) jspWriter).write(buffer, 0, bufferPos);
            }
            else
            {
                // not committed already?
                if (out == null)
                    response.commit();

                out.write(buffer, 0, bufferPos);
            }

            // The buffer is emptied only after a successful write. On IOException bufferPos is
            // kept and an HttpIOException is thrown to the caller.
            bufferPos = 0;
        }
        catch (IOException ioex)
        {
            throw new HttpIOException(ioex.getMessage());
        }
    }

    /**
     * Writes a single byte.
     */
    public synchronized void write(final int b)
        throws HttpIOException
    {
        write(b, null);
    }

    /**
     * The byte is counted in bytesWritten whether it goes out directly or into the buffer.
     */
    public synchronized void write(final int b, JspWriter srcWriter)
        throws HttpIOException
    {
        if (ignoreWrites) return;

        // Without a buffer the byte is written at once, so out must exist; committing the response
        // provides it.
        if ((out == null) && (bufferLength == 0))
            response.commit();

        // check Content-length
        if (contentLength != -1 && (bytesWritten >= contentLength))
        {
            // With contentLength -2 or -3, the byte is dropped silently; since bytesWritten starts
            // at 0, the check above always holds for them. Any other reached limit throws, e.g.
            // limit 10 with 10 bytes already written.
            if (contentLength != -2 && contentLength != -3)
            {
                throw new IllegalArgumentException("Attempted to write longer than Content-Length ("+bytesWritten+" + 1 / "+contentLength+")");
            }
            else
            {
                return;
            }
        }

        try
        {
            final boolean isSameWriter = isSameJspWriter(srcWriter);
            if (bufferLength == 0)
            {
                if ((jspWriter != null) && !isSameWriter)
                {
                    if (jspWriter instanceof DorbevelJSPWriter)
                        ((DorbevelJSPWriter) jspWriter).writeByteAssured(b);
                    else
                        ((DorbevelBodyContent) jspWriter).writeByte(b);
                }
                else
                    out.write(b);
            }
            else
            {
                // The buffer is flushed only when it is full, before the new byte is stored, so
                // bufferPos never passes bufferLength.
                if (bufferPos >= bufferLength)
                    flushBuffer(srcWriter);

                buffer[bufferPos++] = (byte) b;
            }
            bytesWritten++;
        }
        catch (IOException ioex)
        {
            throw new HttpIOException(ioex.getMessage());
        }
    }

    public void write(final byte[] array)
        throws HttpIOException
    {
        write(array, 0, array.length);
    }

    public void write(final byte[] array, final int offset, int length)
        throws HttpIOException
    {
        write(array, offset, length, null);
    }

    /**
     * Bytes beyond contentLength are cut off, the rest are written and counted, and only then is
     * an IllegalArgumentException thrown.
     */
    public void write(
        final byte[] array,
        int offset,
        int length,
        JspWriter srcWriter)
        throws HttpIOException
    {
        final boolean isSameWriter = isSameJspWriter(srcWriter);

        if (ignoreWrites) return;

        // check Content-Length
        String illegalArgMessage = null;

        try
        {
            // Bounds are checked before anything commits or counts; e.g. array length 10, offset 8
            // and length 5 fail because 10 < 13.
            if (offset < 0 || length < 0 || array.length < (offset + length))
            {
                throw new IndexOutOfBoundsException();
            }

            if ((out == null) && (bufferLength == 0))
                response.commit();

            // Example: contentLength 100, bytesWritten 90 and length 25 give 115 > 100, so length
            // becomes 10, those 10 bytes are written, and the exception follows at the end.
            if (contentLength != -1 && ((bytesWritten + length) > contentLength))
            {
                if (contentLength != -2 && contentLength != -3)
                {
                    illegalArgMessage = "Attempted to write longer than Content-Length ("+bytesWritten+" + "+length+" / "+contentLength+")";

                    length = contentLength - bytesWritten;
                    // Nothing is left under the limit, so the exception is thrown at once.
                    if (length <= 0)
                        throw new IllegalArgumentException(illegalArgMessage);
                }
                else
                {
                    return;
                }
            }

            if (bufferLength != 0)
            {
                // A block at least as large as the whole buffer skips copying: pending bytes are
                // flushed first to keep their order, then the block is written directly.
                if (length >= bufferLength)
                {
                    flushBuffer(srcWriter);

                    if ((jspWriter != null) && !isSameWriter)
                    {
                        if (jspWriter instanceof DorbevelJSPWriter)
                            ((DorbevelJSPWriter) jspWriter).writeAssured(
                                array,
                                offset,
                                length);
                        else
                            ((DorbevelBodyContent) jspWriter).write(
                                array,
                                offset,
                                length);
                    }
                    else
                    {
                        // write out in chunks
                        while (length > WRITE_CHUNK_SIZE)
                        {
                            out.write(array, offset, WRITE_CHUNK_SIZE);
                            // Each chunk is counted here; the last remainder is counted once after
                            // the if/else.
                            bytesWritten += WRITE_CHUNK_SIZE;
                            offset += WRITE_CHUNK_SIZE;
                            length -= WRITE_CHUNK_SIZE;
                        }

                        // not committed already?
                        if (out == null)
                            response.commit();

                        out.write(array, offset, length);
                    }
                }
                else
                {
                    // Check Buffersize: Is the buffer full yet?
                    if (length >= (bufferLength - bufferPos))
                        flushBuffer(srcWriter);

                    // copy to buffer
                    System.arraycopy(array, offset, buffer, bufferPos, length);
                    // In this branch length < bufferLength, so a flush leaves room for the copy;
                    // e.g. bufferLength 8192, bufferPos 8000 and length 300 flush first, leaving
                    // bufferPos at 300.
                    bufferPos += length;
                }
            }
            else
            {
                if ((jspWriter != null) && !isSameWriter)
                {
                    if (jspWriter instanceof DorbevelJSPWriter)
                        ((DorbevelJSPWriter) jspWriter).writeAssured(
                            array,
                            offset,
                            length);
                    else
                        ((DorbevelBodyContent) jspWriter).write(
                            array,
                            offset,
                            length);
                }
                else
                {
                    // not committed already?
                    if (out == null)
                        response.commit();

                    // write out in chunks
                    while (length > WRITE_CHUNK_SIZE)
                    {
                        out.write(array, offset, WRITE_CHUNK_SIZE);
                        bytesWritten += WRITE_CHUNK_SIZE;
                        offset += WRITE_CHUNK_SIZE;
                        length -= WRITE_CHUNK_SIZE;
                    }

                    out.write(array, offset, length);
                }
            }

            // Adds only the final piece, since the loops already counted their chunks.
            bytesWritten += length;
        }
        catch (IOException ioex)
        {
            throw new HttpIOException(ioex.getMessage());
        }

        // Thrown only after the cut-down bytes were written and counted, so the output holds
        // exactly contentLength bytes.
        if (illegalArgMessage != null) {
            throw new IllegalArgumentException(illegalArgMessage);
        }


    }

    /**
     * Writes the content of the buffers to the underlying stream and flushes
     * this stream
     */
    @Override
    public void flush()
        throws HttpIOException
    {
        // Recorded before the early return and before any failure, so closeFinally treats
        // everything up to this count as flushed, even when contentLength -3 skips the actual
        // flush.
        lastByteFlushed = bytesWritten;
        try
        {
            // With contentLength -3, nothing is pushed out and the buffer keeps its bytes.
            if (contentLength == -3)
                return;

            if (bufferLength != 0)
            {
                flushBuffer();
            }

            // When a JSP writer takes the output, only the buffer is flushed and out itself is
            // left alone.
            if (jspWriter == null)
            {
                if (out == null)
                    response.commit();

                try
                {
                    out.flush();
                }
                catch (NullPointerException ignore)
                {
                }
            }
        }
        catch (IOException ioex)
        {
            // I/O failures are logged to the application and not passed to the caller.
            response.request.application.log(ioex.getMessage());
        }
    }

    /**
     * Commits the response (gzip-compressing the buffered content when
     * possible), writes out what is left and closes the stream.
     */
    void closeFinally()
        throws HttpIOException
    {
        // Headers can still change only before the commit, so Content-Length and gzip are decided
        // here.
        if (!response.committed)
        {
            try
            {
                // set Content-Length Header
                if (response.contentLength < 1 && bytesWritten > 0)
                {
                    // Set only when no length was given and something was written, so the declared
                    // length equals bytesWritten.
                    response.setContentLength(bytesWritten);
                }

                // While the response is uncommitted, flushBuffer has not run, so the bufferPos
                // bytes in buffer are the body that gets compressed.
                if (response.request.application.useHttpCompression &&
                        buffer != null &&
                    (response.status == 0 || response.status == 200) &&
                            // handle only ok/unknown status codes;
                    response.request.canUseGzip() && // if client supports gz encoding
                    !response.containsHeader("Content-Encoding")) // and no encoding is set yet
                {
                    // set gzip encoding
                    response.setHeader("Content-Encoding", "gzip");

                    // and get modify content
                    ByteArrayOutputStream buf =
                            new ByteArrayOutputStream();
                    GZIPOutputStream gzip =
                            new GZIPOutputStream(buf);

                    // The compressed size replaces Content-Length, bufferPos and bytesWritten;
                    // e.g. 8000 buffered bytes that compress to 1500 leave all three at 1500.
                    gzip.write(buffer, 0, bufferPos);
                    gzip.close();

                    byte[] bytes = buf.toByteArray();
                    response.setContentLength(bytes.length);
                    // compressed data may be larger than the buffer
                    if (bytes.length > buffer.length)
                        buffer = new byte[bytes.length];
                    System.arraycopy(bytes, 0, buffer, 0, bytes.length);

                    // bytesWritten now differs from lastByteFlushed, so the compressed bytes are
                    // written below.
                    bufferPos = bytesWritten = bytes.length;
                }


                // commit the response i.e. Headers are written
                response.commit();
            }
            catch (IOException ioEx)
            {
                // If compression or the commit fails, the method returns without writing or
                // closing anything.
                return;
            }
        }

        try
        {
            // A second call does nothing once the response is committed.
            if (closed)
                return;

            closed = true;

            // The final write is skipped when nothing was added since the last flush.
            if (lastByteFlushed != bytesWritten)
            {
                // On a connection that is not kept alive and writes to the basic stream, the
                // buffer goes straight to out rather than through flush, so the jspWriter and
                // contentLength -3 checks there do not apply.
                if ((response.keepAlive == false) &&
                        (out == response.basicOut) && (bufferLength > 0))
                {
                    if (bufferPos > 0)
                        out.write(buffer, 0, bufferPos);
                    out.flush();
                }
                else
                {
                    flush();
                }
            }

            // A body shorter than the declared contentLength is padded with zero bytes in blocks
            // of at most 10240; e.g. limit 25000 with 5000 written adds 10240 and then 9760 bytes.
            if ((contentLength >= 0) && (bytesWritten != contentLength) &&
                (bytesWritten < contentLength))
            {
                byte[] writeBuffer = new byte[10240];
                do {
                    int length = (contentLength - bytesWritten);
                    if (length > writeBuffer.length)
                        length = writeBuffer.length;

                    write(writeBuffer, 0, length);
                } while (bytesWritten < contentLength);
                flush();
            }

            // the basic connection stream stays open
            if (out != response.basicOut)
                out.close();
        }
        catch (IOException ioex)
        {
            // Failures while closing are logged and not passed to the caller.
            response.request.application.log(ioex.getMessage());
        }
    }

    /**
     * Writes a CRLF line separator.
     */
    public void newLine()
        throws IOException
    {
        // The fast path puts CR and LF straight into the buffer when both fit and updates
        // bytesWritten itself; otherwise each byte goes through write(int).
        if (bufferLength >= (bufferPos + 2))
        {
            buffer[bufferPos++] = '\r';
            buffer[bufferPos++] = '\n';
            bytesWritten += 2;
        }
        else
        {
            write('\r');
            write('\n');
        }
    }

    /**
     * Writes straight to out, skipping the buffer, the commit and the contentLength checks, so out
     * must already exist.
     */
    private void writeOut(final byte[] data, final int start, final int length)
        throws IOException
    {
        if (ignoreWrites) return;

        out.write(data, start, length);
    }

    private void writeOut(final int b)
        throws IOException
    {
        if (ignoreWrites) return;

        out.write(b);
    }

    public void print(boolean b)
        throws IOException
    {
        if (b)
            write(DorbevelJSPWriter.TRUE_ARRAY);
        else
            write(DorbevelJSPWriter.FALSE_ARRAY);
    }

    /**
     * Chars, doubles, floats and longs go through their String form and so through the charset
     * handling in print(String).
     */
    public void print(char c)
        throws IOException
    {
        write(String.valueOf(c));
    }

    public void print(char[] c)
        throws IOException
    {
        print(c, 0, c.length);
    }

    public void print(double d)
        throws IOException
    {
        write(String.valueOf(d));
    }

    public void print(float f)
        throws IOException
    {
        write(String.valueOf(f));
    }

    public void print(int i)
        throws IOException
    {
        // Twenty free bytes exceed the 11 characters of the longest int, -2147483648, so the
        // digits always fit. writeInt returns the new position, and the difference is added to
        // bytesWritten.
        if (bufferLength > (bufferPos + 20))
        {
            int oldBufferPos = bufferPos;
            bufferPos = ArrayUtils.writeInt(buffer, bufferPos, i);
            bytesWritten += (bufferPos - oldBufferPos);
        }
        else
            print(String.valueOf(i));
    }

    public void print(long l)
        throws IOException
    {
        write(String.valueOf(l));
    }

    public void print(Object object)
        throws IOException
    {
        // null prints nothing, not the text "null".
        if (object == null) return;

        write(object.toString());
    }

    public void println()
        throws IOException
    {
        newLine();
    }

    public void println(char c)
        throws IOException
    {
        print(c);
        newLine();
    }

    public void println(char[] c)
        throws IOException
    {
        print(c);
        newLine();
    }

    public void println(boolean b)
        throws IOException
    {
        print(b);
        newLine();
    }

    public void println(double d)
        throws IOException
    {
        print(d);
        newLine();
    }

    public void println(float f)
        throws IOException
    {
        print(f);
        newLine();
    }

    public void println(int i)
        throws IOException
    {
        print(i);
        newLine();
    }

    public void println(long l)
        throws IOException
    {
        print(l);
        newLine();
    }

    public void println(Object object)
        throws IOException
    {
        print(object);
        newLine();
    }

    public void println(String string)
        throws IOException
    {
        print(string);
        newLine();
    }

    public void write(char[] c)
        throws IOException
    {
        print(c, 0, c.length);
    }

    public void print(final char[] array, final int offset, final int length)
        throws IOException
    {
        // A null array prints nothing.
        if (array == null) return;

        if (response.charset == null)
            response.getCharacterEncoding(); // init charset
        // charset is compared by reference with the literal, and the room check uses the whole
        // array length rather than length; when either test fails, the chars go through
        // print(String).
        if (response.charset != "ISO-8859-1" || bufferLength < (bufferPos + array.length))
        {
            print(new String(array, offset, length));
        }
        else
        {
            // Copies length chars into the byte buffer via ArrayUtils.copyArray and counts them,
            // with no flush and no limit check.
            ArrayUtils.copyArray(array, offset, buffer, bufferPos, length);
            bufferPos += length;
            bytesWritten += length;
        }
    }

    public void print(String string)
        throws IOException
    {
        if (string == null) return;
        if (response.charset == null)
            response.getCharacterEncoding(); // init charset
        // In ISO-8859-1, each char from 0 to 255 is one byte of the same value, so chars are cast
        // directly; e.g. 'é' (0xE9) becomes byte 0xE9.
        if (response.charset == "ISO-8859-1")
        {
            int stringLength = string.length();
            if (bufferLength >= (bufferPos + stringLength))
            {
                for (int i = 0; i < stringLength; i++)
                    buffer[bufferPos++] = (byte) string.charAt(i);
                bytesWritten += stringLength;
            }
            else
            {
                // Too long for the space left: the encoded bytes go through write(byte[]), which
                // flushes and checks the limit.
                write(string.getBytes(response.charset));
            }
        }
        else
        {
            write(string.getBytes(response.charset));
        }
    }

    public void write(char[] c, int offset, int length)
        throws IOException
    {
        print(c, offset, length);
    }

    public void write(String string)
        throws IOException
    {
        print(string);
    }

    public void write(String string, int offset, int length)
        throws IOException
    {
        // The whole string is converted, then only the requested range is printed.
        write(string.toCharArray(), offset, length);
    }

    /**
     * Set by reset for each response; used to commit and to read charset, status and the
     * application.
     */
    DorbevelHttpServletResponse response;
    /**
     * Capacity of buffer in use; 0 makes every write bypass buffering.
     */
    int bufferLength;
    /**
     * Underlying stream, null until response.commit supplies it.
     */
    OutputStream out;
    boolean closed;
    /**
     * When set, flushed and direct writes go to it instead of out, unless the source is this same
     * writer.
     */
    JspWriter jspWriter;
    /**
     * Body bytes accepted so far, whether buffered or sent; this is the count compared with
     * contentLength.
     */
    int bytesWritten;
    /**
     * Value of bytesWritten at the last flush(), used by closeFinally to decide whether anything
     * is left to write.
     */
    int lastByteFlushed;
    /**
     * -1 means no limit; -2 and -3 make the write methods drop data, and -3 also makes flush do
     * nothing; other values cap the body.
     */
    int contentLength;
    byte[] buffer;
    /**
     * Number of valid bytes in buffer, from 0 to bufferLength.
     */
    int bufferPos;

    private boolean isSameJspWriter(JspWriter srcWriter)
    {
        if ((srcWriter == null) || (this.jspWriter == null))
            return false;
        return (srcWriter == jspWriter);
    }

    /**
     * Drops unflushed bytes and restarts the count at zero; bytes already flushed stay sent.
     */
    public void resetBuffer()
    {
        bufferPos = 0;
        bytesWritten = 0;
    }

    /**
     * E.g. 250000 bytes are written as 100000, 100000 and 50000.
     */
    public static final int WRITE_CHUNK_SIZE  = 100000; // bytes per write call to the underlying stream

}

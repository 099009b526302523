/*
 * Collects the output of a JSP tag body as encoded bytes in a growing byte array, instead of
 * buffering characters. The encoding set by setCharacterEncoding picks the conversion path for
 * text: a direct byte copy for ISO-8859-1 or no encoding, a hand-written UTF-8 encoder for UTF-8,
 * and for other encodings a cached sun.io converter when that class can be loaded, otherwise
 * String.getBytes. Readers, getString and writeOut decode the bytes with the same encoding, but
 * writeOut hands the raw bytes straight to an enclosing body content or DorbevelJSPWriter. There
 * is no size limit, so the clear methods only rewind pos and flush and close do nothing.
 */
package com.dorbevel.server.http;

import com.dorbevel.util.ArrayUtils;
import com.dorbevel.util.ObjectUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

import sun.io.CharToByteConverter;

public class DorbevelBodyContent extends BodyContent implements JspCommonExtraWriter
{
  private final static char [] TRUE_ARRAY = "true".toCharArray();
  private final static char [] FALSE_ARRAY = "false".toCharArray();
  
  protected JspWriter enclosingWriter;

  /**
   * Holds encoded output in its first pos bytes and is allocated lazily by the first write.
   */
  protected byte[] buffer;
  protected int pos;

  private String characterEncoding;
  /**
   * -1 means ISO-8859-1, -2 means UTF-8, and 0 means any other encoding; setCharacterEncoding sets
   * it.
   */
  private int characterEncodingCode = 0;

  /**
   * Stays null when the class cannot be loaded, and print(String) then uses String.getBytes for
   * other encodings.
   */
  static Class sunCTBConverter = null;
  static
  {
    try
    {
      sunCTBConverter = Class.forName( "sun.io.CharToByteConverter" );
    }
    catch( Exception e )
    {
    }
  }

  private CharToByteConverter ctbConverter; 
  /**
   * Cleared by clearBody so the next conversion resets the cached converter first.
   */
  private boolean ctbConverterInit = false;
  private String ctbConverterEncoding;
  /**
   * The encoding name as requested, kept alongside the converter's own name so either spelling
   * reuses the converter.
   */
  private String ctbConverterEncodingAlias;
  private int ctbConverterMaxBytesPerChar;
  
  public DorbevelBodyContent()
  {
    super(null);
  }

  public Reader getReader()
  {
    if (buffer == null)
      buffer = new byte[100];

    try
    {
      return new InputStreamReader
            (new ByteArrayInputStream(buffer, 0, pos), decoding());
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalArgumentException(e.toString());
    }
  }

  /**
   * Writers of this package receive the bytes as they are, with no decode and re-encode; any other
   * Writer gets a String decoded with the current encoding.
   */
  public void writeOut(Writer out) throws IOException
  {
    if (buffer == null)
      return;

    if (out instanceof DorbevelBodyContent)
      ((DorbevelBodyContent)out).write(buffer, 0, pos);
    else
    if (out instanceof DorbevelJSPWriter)
      ((DorbevelJSPWriter)out).write(buffer, 0, pos);
    else
    {
      out.write(new String(buffer, 0, pos, decoding()));
    }
  }

  public String getString()
  {
    if (buffer == null)
      return "";

    try
    {
      return new String(buffer, 0, pos, decoding());
    }
    catch (IOException e)
    {
      // If the encoding is not supported, the platform default charset decodes the bytes.
      return new String(buffer, 0, pos);
    }
  }

  public void clearBody()
  {
    // Unlike clearBuffer and clear, this also makes the next converter use begin with a reset.
    pos = 0;
    ctbConverterInit = false;
  }

  public void clearBuffer()
  {
    pos = 0;
  }

  public void clear()
  {
    pos = 0;
  }

  public void close()
  {
  }

  public void flush()
  {
  }

  public int getBufferSize()
  {
    // Reports the bytes written so far, since the buffer grows as needed and has no fixed size.
    return pos;
  }

  public int getRemaining()
  {
    return 0;
  }

  public boolean isAutoFlush()
  {
    return autoFlush;
  }

  public void newLine()
  {
    // Always CR followed by LF, whatever the encoding.
    write((byte)13);
    write((byte)10);
  }

  public void print(boolean b)
  {
    write( b ? DorbevelJSPWriter.TRUE_ARRAY : DorbevelJSPWriter.FALSE_ARRAY);
  }
  public void print(char[] c) throws IOException
  {
    print(c, 0, c.length);
  }

  public void write(byte[] b)
  {
    write(b, 0, b.length);
  }
  
  public void write(byte[] b, int offset, int length)
  {
    assureSpace(length);
    
    System.arraycopy(b, offset, buffer, pos, length);
    pos += length;
  }
  
  private final void assureSpace(int length)
  {
    if (buffer == null)
      buffer = new byte[200];

    // Doubles until the request fits: with 200 bytes and pos 150, a request for 300 grows the
    // buffer to 400 and then 800.
    while (length > buffer.length - pos)
    {
      byte[] newBuffer = new byte[buffer.length * 2];
      System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
      buffer = newBuffer;
    }
  }
  
  public void print(char[] c, int offset, int length) throws IOException
  {
    if (c == null)
      return;
    
    if (offset < 0 ||
        offset > c.length ||
        offset + length < 0 ||
        offset + length > c.length)
      throw new IndexOutOfBoundsException();
    
    // This check comes after the bounds check, so an out-of-range offset still throws even when
    // length is 0.
    if (c.length == 0 || length == 0)
      return;
    
    // Reserves one byte per char, which the Latin-1 copy needs; the other paths reserve their own
    // extra room.
    assureSpace(length);
    
    if (characterEncoding == null || characterEncodingCode == -1)
    {
      // In this case, use direct conversion from latin1 chars to bytes

      ArrayUtils.copyArray(c, offset, buffer, pos, length);

      pos += length;
    }
    else
    {
      if (characterEncodingCode == -2)
        javaCharsToAL32UTF8(c, offset, length);
      else
        print(new String(c, offset, length));
    }
  }
  
  public void print(String s) throws IOException
  {
    if (s == null)
      return;
    
    int l = s.length();
    
    if (l == 0)
      return;

    // Covers single-byte output; the UTF-8 and converter paths reserve more for themselves.
    assureSpace(l);

    if (characterEncoding == null || characterEncodingCode == -1)
    {
      // In this case, use direct conversion from latin1 chars to bytes
      for (int i=0; i < l; i++)
        buffer[pos++] = ObjectUtils.toByte(s.charAt(i));
    }
    else
    {
      if (characterEncodingCode == -2)
        javaCharsToAL32UTF8(s, 0, l);
      else
      {
        if( sunCTBConverter != null )
          getCTBConverter();

        // Will use direct conversion if possible 
        if( ctbConverter != null )
        {
          // Reserves room for the worst case, such as 10 chars at 3 bytes each needing 30 bytes,
          // so the converter never runs out of room.
          assureSpace( l*ctbConverterMaxBytesPerChar );
          pos += ctbConverter.convertAny(s.toCharArray(), 0, l,
            buffer, pos, buffer.length);
        }
        else
          write(s.getBytes(characterEncoding)); 
      }
    }
  }
  
  public void print(double v) throws IOException
  {
    print (String.valueOf(v));
  }
  
  public void print(long v) throws IOException
  {
    print (String.valueOf(v));
  }
  
  public void print(float v) throws IOException
  {
    print (String.valueOf(v));
  }
  
  public void print(int v)
  {
    // Twenty bytes is more than the longest int in decimal, the eleven chars of -2147483648.
    assureSpace(20);
    
    pos = ArrayUtils.writeInt(buffer, pos, v);
  }
  
  public void print(Object o) throws IOException
  {
    print( o == null ? "null" : o.toString());
  }
  
  public void println() 
  {
    newLine();
  }
  
  public void print(char c) throws IOException
  {
    char[] ca = { c };
    // Goes through write(char[], int, int) and on to print(char[], int, int), so the char is
    // encoded like any other text.
    write(ca, 0, 1);
  }
  
  public void write(byte c)
  {
    assureSpace(1);
    buffer[pos++] = c;
  }
  
  public void println(double v) throws IOException
  {
    print(v);
    newLine();
  }
  
  public void println(long v) throws IOException
  {
    print(v);
    newLine();
  }
  
  public void println(float v) throws IOException
  {
    print(v);
    newLine();
  }
  
  public void println(int v)
  {
    print(v);
    newLine();
  }
  
  public void println(Object o) throws IOException
  {
    print(o);
    newLine();
  }
  
  public void println(String s) throws IOException
  {
    print(s);
    newLine();
  }

  public void println(char v) throws IOException
  {
    print(v);
    newLine();
  }
  
  public void println(char[] v) throws IOException
  {
    print(v);
    newLine();
  }
  
  public void println(boolean b)
  {
    print(b);
    newLine();
  }

  public void write(char[] c) throws IOException
  {
    print(c);
  }

  public void write(char[] c, int offset, int length) throws IOException
  {
    print(c, offset, length);
  }

  public void write(int i) throws IOException
  {
    print( (char) i );
  }

  public void writeByte(int i)
  {
    assureSpace(1);
    buffer[pos++] = (byte) i;
  }

  public void write(String s) throws IOException
  {
    print(s);
  }

  public void write(String s, int offset, int length)
  {
    try
    {
      // Arguments are an offset and a count, so the end index is offset + length.
      print(s.substring(offset, length+offset));
    }
    catch (IOException e)
    {
      // If the encoding is unsupported, the chars are encoded with the platform default.
      write(s.substring(offset, length+offset).getBytes());
    }
  }

  public void setEnclosingWriter(JspWriter writer)
  {
    this.enclosingWriter = writer;
  }

  public JspWriter getEnclosingWriter()
  {
    return enclosingWriter;
  }

  public void setCharacterEncoding(String characterEncoding)
  {
    this.characterEncoding = characterEncoding;

    if (characterEncoding == null)
    {
      // The old encoding code is left as it was, but print checks for a null encoding first and
      // takes the Latin-1 path.
      return ;
    }
    
    if (characterEncoding.equalsIgnoreCase("iso-8859-1") || 
        characterEncoding.equalsIgnoreCase("iso8859_1"))
      characterEncodingCode = -1;
    else if (characterEncoding.equalsIgnoreCase("utf-8") || 
        characterEncoding.equalsIgnoreCase("utf8"))
      characterEncodingCode = -2;
    else
      characterEncodingCode = 0;
  }

  public String getCharacterEncoding()
  {
    return characterEncoding;
  }

  /**
   * The encoding the bytes are in: ISO-8859-1, as print stores them, when none is set.
   */
  private String decoding()
  {
    return characterEncoding == null ? "ISO-8859-1" : characterEncoding;
  }

  private void getCTBConverter()
    throws UnsupportedEncodingException
  {
    // A cached converter is kept if the requested name matches either its own name or the name it
    // was requested by.
    if( ctbConverter != null &&
        (ctbConverterEncoding.equalsIgnoreCase(characterEncoding) ||
        ctbConverterEncodingAlias.equalsIgnoreCase(characterEncoding)) )
    {
      // If the converter was already set up since the last clearBody, it is used as is; otherwise
      // its state is reset first.
      if( ctbConverterInit )
        return;
      
      ctbConverter.reset();
    }
    else
    {
      // Throws UnsupportedEncodingException for an unknown encoding, which reaches the print
      // caller.
      ctbConverter = CharToByteConverter.getConverter(characterEncoding);
      ctbConverterEncoding = ctbConverter.getCharacterEncoding();
      ctbConverterEncodingAlias = characterEncoding;
      ctbConverterMaxBytesPerChar = ctbConverter.getMaxBytesPerChar();
    }

    ctbConverterInit = true;
  }

   /**
    * Convert a String of Java Chars to UTF8 byte stream,
    * including supplementary characters
    */
   int
   javaCharsToAL32UTF8(String string,
                       int chars_offset,
                       int chars_count) throws IOException
   {
      int uuuuu;
      int chars_begin = chars_offset;
      int chars_end = chars_offset + chars_count;
      boolean allocated = false;

      for (int i = chars_begin; i < chars_end; ++i)
      {
         // reserve space for the rest once instead of for every character
         if ((!allocated) && (buffer.length - pos < 4))
         {
           assureSpace( (chars_end - i)*3 );
           allocated = true;
         }

         int c = (int)string.charAt(i);
         if (c >= 0 && c <= 0x007f) /*[u+0000,u+007F]*/
         {
            buffer[pos++] = (byte)c;
         }
         else if (c >= 0xD800 && c <= 0xDBFF) /*[u+D800,u+DBFF]*/
         {
            // A high surrogate with no low surrogate after it writes nothing. A lone low surrogate
            // falls through to the three-byte branch.
            if (i + 1 < chars_end)
            {
               int c2 = (int)string.charAt(i + 1);
               if (c2 >= 0xDC00 & c2 <= 0xDFFF) /*[u+DC00,u+DFFF]*/
               {
                  // Example: U+1F600 is D83D DE00. Here uuuuu is 0 + 1 = 1, and the four bytes
                  // come out as F0 9F 98 80.
                  uuuuu = ((c >> 6) & 0x0f) + 1;
                  buffer[pos++] = (byte)(0xf0 | (uuuuu >> 2));
                  buffer[pos++] = (byte)(0x80 | ((uuuuu & 0x03) << 4) | ((c >> 2) & 0x0f));
                  buffer[pos++] = (byte)(0x80 | ((c & 0x03) << 4) | ((c2 >> 6) & 0x0f));
                  buffer[pos++] = (byte)(0x80 | (c2 & 0x3f));
                  ++i;
               }
            }
         }
         else if (c > 0x07ff) /*(u+0800,u+FFFF]*/
         {
            buffer[pos++] = (byte)(0xe0 | ((c >> 12) & 0x0f));
            buffer[pos++] = (byte)(0x80 | ((c >>  6) & 0x3f));
            buffer[pos++] = (byte)(0x80 | ((c >>  0) & 0x3f));
         }
         else /* c <= 0x07ff and c >= 0x0080  [u+0080,u+07FF]*/
         {
            buffer[pos++] = (byte)(0xc0 | ((c >> 6) & 0x1f));
            buffer[pos++] = (byte)(0x80 | ((c >> 0) & 0x3f));
         }
      }
      return pos;
   }


    /**
    * Convert a Char array of Java Chars to UTF8 byte stream,
    * including supplementary characters
    */
   int
   javaCharsToAL32UTF8(char[] chars,
                       int chars_offset,
                       int chars_count) throws IOException
   {
      int uuuuu;
      int chars_begin = chars_offset;
      int chars_end = chars_offset + chars_count;
      boolean allocated = false;

      for (int i = chars_begin; i < chars_end; ++i)
      {
         // reserve space for the rest once instead of for every character
         if ((!allocated) && (buffer.length - pos < 4))
         {
           // Same reservation as the String version: 3 bytes for each char still left, done at
           // most once per call.
           assureSpace( (chars_end - i)*3 );
           allocated = true;
         }

         int c = (int)chars[i];
         if (c >= 0 && c <= 0x007f) /*[u+0000,u+007F]*/
         {
            buffer[pos++] = (byte)c;
         }
         else if (c >= 0xD800 && c <= 0xDBFF) /*[u+D800,u+DBFF]*/
         {
            // An unpaired high surrogate is dropped; a lone low surrogate is encoded by the
            // three-byte branch.
            if (i + 1 < chars_end)
            {
               int c2 = (int)chars[i + 1];
               if (c2 >= 0xDC00 & c2 <= 0xDFFF) /*[u+DC00,u+DFFF]*/
               {
                  // The high surrogate's plane bits plus one give the code point's top five bits:
                  // for D83D DE00 the result is 1, giving F0 9F 98 80.
                  uuuuu = ((c >> 6) & 0x0f) + 1;
                  buffer[pos++] = (byte)(0xf0 | (uuuuu >> 2));
                  buffer[pos++] = (byte)(0x80 | ((uuuuu & 0x03) << 4) | ((c >> 2) & 0x0f));
                  buffer[pos++] = (byte)(0x80 | ((c & 0x03) << 4) | ((c2 >> 6) & 0x0f));
                  buffer[pos++] = (byte)(0x80 | (c2 & 0x3f));
                  ++i;
               }
            }
         }
         else if (c > 0x07ff) /*(u+0800,u+FFFF]*/
         {
            buffer[pos++] = (byte)(0xe0 | ((c >> 12) & 0x0f));
            buffer[pos++] = (byte)(0x80 | ((c >>  6) & 0x3f));
            buffer[pos++] = (byte)(0x80 | ((c >>  0) & 0x3f));
         }
         else /* c <= 0x07ff and c >= 0x0080  [u+0080,u+07FF]*/
         {
            buffer[pos++] = (byte)(0xc0 | ((c >> 6) & 0x1f));
            buffer[pos++] = (byte)(0x80 | ((c >> 0) & 0x3f));
         }
      }
      // Returns the new pos, which callers in this class do not use because pos is already
      // updated.
      return pos;
   }

}

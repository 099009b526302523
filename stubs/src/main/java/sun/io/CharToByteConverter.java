// Stands in for the old JDK's sun.io.CharToByteConverter (gone from Java 17): encodes chars into a
// byte array through a java.nio charset, replacing chars the charset cannot encode.
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

public class CharToByteConverter
{
  private final CharsetEncoder encoder;

  private CharToByteConverter( Charset charset )
  {
    encoder = charset.newEncoder().onMalformedInput( CodingErrorAction.REPLACE ).onUnmappableCharacter( CodingErrorAction.REPLACE );
  }

  public static CharToByteConverter getConverter( String encoding ) throws UnsupportedEncodingException
  {
    try
    {
      return new CharToByteConverter( Charset.forName( encoding ) );
    }
    catch( IllegalArgumentException e )
    {
      throw new UnsupportedEncodingException( encoding );
    }
  }

  /** The charset's canonical name. */
  public String getCharacterEncoding()
  {
    return encoder.charset().name();
  }

  public int getMaxBytesPerChar()
  {
    return (int)Math.ceil( encoder.maxBytesPerChar() );
  }

  public void reset()
  {
    encoder.reset();
  }

  /**
   * Encodes in[inStart..inEnd) into out from outStart, writing no further than outEnd, and returns
   * the number of bytes written. Each call is a complete encoding, shift states included.
   */
  public int convertAny( char[] in, int inStart, int inEnd, byte[] out, int outStart, int outEnd )
  {
    ByteBuffer bytes = ByteBuffer.wrap( out, outStart, outEnd - outStart );
    encoder.reset();
    encoder.encode( CharBuffer.wrap( in, inStart, inEnd - inStart ), bytes, true );
    encoder.flush( bytes );
    return bytes.position() - outStart;
  }
}

// Stands in for the notification service's body builder (oracle.ons.BodyBlock): the old-style
// segment on the first line, then one "section:name=value" line per element, in UTF-8.
package oracle.ons;

import java.nio.charset.StandardCharsets;

public class BodyBlock
{
  private String oldSegment = "";
  private final StringBuffer elements = new StringBuffer();

  public void putOldSegment( String segment )
  {
    oldSegment = segment;
  }

  public void putBodyElement( String section, String name, String value )
  {
    elements.append( section ).append( ':' ).append( name ).append( '=' ).append( value ).append( '\n' );
  }

  public byte[] generateBody()
  {
    return ( oldSegment + "\n" + elements ).getBytes( StandardCharsets.UTF_8 );
  }
}

// Stands in for the security provider's oracle.security.jazn.JAZNConfig: the settings of a JAZN
// user manager, written to the server configuration as a <jazn> tag with one attribute for each
// setting.
package oracle.security.jazn;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class JAZNConfig
{
  private final Properties properties;

  public JAZNConfig( Properties properties )
  {
    this.properties = properties;
  }

  /**
   * Writes the tag indented by that many tabs; the attributes come in name order.
   */
  public void writeXML( int indent, PrintWriter writer )
  {
    for ( int i = 0; i < indent; i++ )
      writer.print( '\t' );
    writer.print( "<jazn" );
    for ( Iterator i = new TreeMap( properties ).entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      writer.print( " " + entry.getKey() + "=\"" + encode( entry.getValue().toString() ) + "\"" );
    }
    writer.println( " />" );
  }

  private static String encode( String value )
  {
    return value.replace( "&", "&amp;" ).replace( "\"", "&quot;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
  }
}

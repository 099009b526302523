/*
 * Messages of the web services tools, read from the WsToolsResources bundle for the default
 * locale, with the argument put in place of {0}.
 */
package oracle.j2ee.ws.tools;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Localizer
{
  private static final ResourceBundle resources =
    ResourceBundle.getBundle( "oracle.j2ee.ws.tools.WsToolsResources" );

  public static String getString( String key, Object arg )
  {
    return MessageFormat.format( resources.getString( key ), new Object[] { arg } );
  }
}

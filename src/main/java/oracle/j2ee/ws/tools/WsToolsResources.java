/*
 * The messages Localizer hands out: the generator commands printed in debug mode and the
 * error about a classpath without the database jars.
 */
package oracle.j2ee.ws.tools;

import java.util.ListResourceBundle;

public class WsToolsResources extends ListResourceBundle
{
  private static final Object[][] contents = {
    { "spws.jpub.cmd", "JPublisher command: {0}" },
    { "spws.sqlj.cmd", "SQLJ command: {0}" },
    { "sp.invalid.classpath",
      "The classpath {0} lacks runtime12ee.jar, translator.jar, classes12dms.jar or dms.jar" },
  };

  protected Object[][] getContents()
  {
    return contents;
  }
}

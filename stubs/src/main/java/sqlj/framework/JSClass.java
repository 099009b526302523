/*
 * Stands in for the SQLJ translator's class descriptor (sqlj.framework.JSClass) as DBJarGenerator
 * uses it: reflectSystemClass makes a class known to the translator by reflection, so that its
 * constants (such as a driver's type codes) can be used; the descriptor is kept by class name.
 */
package sqlj.framework;

import java.util.HashMap;
import java.util.Map;

public class JSClass
{
  private static final Map systemClasses = new HashMap();

  private final Class reflected;

  private JSClass( Class reflected )
  {
    this.reflected = reflected;
  }

  public static synchronized JSClass reflectSystemClass( Class c )
  {
    JSClass known = (JSClass)systemClasses.get( c.getName() );
    if( known == null )
    {
      known = new JSClass( c );
      systemClasses.put( c.getName(), known );
    }
    return known;
  }
}

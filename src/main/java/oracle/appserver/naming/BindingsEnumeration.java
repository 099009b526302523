/*
 * Builds JNDI list and listBindings enumerations from a flat map whose keys are slash-separated
 * paths. Both methods keep only the keys under the given name. A key with no further slash is
 * reported as a direct child, described by its value's class name. Any deeper key is collapsed
 * into one child, named by its first remaining segment and reported as a context. The map is
 * locked during the scan, so writers that synchronize on the same map cannot change it
 * mid-iteration.
 */
package oracle.appserver.naming;

import com.dorbevel.naming.MapNamingEnumeration;
import com.dorbevel.naming.SubContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;

public class BindingsEnumeration
{
  public static NamingEnumeration listBindings(Context context, String name, Map bindings)
  {
    // An empty name means the root, so no slash is added and every key matches. For example, name
    // "jdbc" becomes "jdbc/", and key "jdbc/ds/a" then yields child "ds".
    if (name.length() > 0) {
      name = name + "/";
    }

    HashMap results = new HashMap();
    synchronized (bindings) {
      Iterator iterator = bindings.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry)iterator.next();
        String path = entry.getKey().toString();
        if (path.startsWith(name)) {
          String childName = path.substring(name.length());
          int slash = childName.indexOf('/');
          if (slash < 0) {
            // Each result is a pair of class name and bound value. Results are keyed by child
            // name, so a direct key and a deeper path under the same segment leave one entry,
            // whichever the map iterates last.
            results.put(childName, new Object[] { getClassForEnumeration(entry
              .getValue()), entry.getValue() });
          } else {
            // deeper bindings are reported as a sub-context named by the first path segment
            childName = childName.substring(0, slash);

            results.put(childName, new Object[] { "javax.naming.Context", new SubContext(context, name + childName) });
          }
        }
      }

      return new MapNamingEnumeration(results, true);
    }
  }

  public static NamingEnumeration list(String name, Map bindings)
  {
    if (name.length() > 0) {
      name = name + "/";
    }

    HashMap results = new HashMap();
    synchronized (bindings) {
      Iterator iterator = bindings.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry)iterator.next();
        String path = entry.getKey().toString();
        if (path.startsWith(name)) {
          String childName = path.substring(name.length());
          int slash = childName.indexOf('/');
          if (slash < 0) {
            // Unlike listBindings, only the class name is stored, and no sub-context objects are
            // created.
            results.put(childName, getClassForEnumeration(entry.getValue()));
          } else {
            childName = childName.substring(0, slash);

            results.put(childName, "javax.naming.Context");
          }
        }
      }

      return new MapNamingEnumeration(results, false);
    }
  }

  private static String getClassForEnumeration(Object value) {
    // Bound values must be non-null, because getClass is called on any value that is not a
    // Context.
    return (value instanceof Context) ? "javax.naming.Context" : value.getClass().getName();
  }
}

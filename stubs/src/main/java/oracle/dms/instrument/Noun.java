// Stands in for the monitoring library's noun (oracle.dms.instrument.Noun): a node of an in-memory
// metric tree. A path's first character is its separator ("/JMS/Store.1", "@oc4j@app@EJBs@").
package oracle.dms.instrument;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class Noun implements NounIntf
{
  /** The tree's root; every change to the tree locks on it. */
  static final Noun ROOT = new Noun( null, "", "" );

  private final Noun parent;
  private final String name;
  private String type;
  private final Map nouns = new LinkedHashMap();
  final Map sensors = new LinkedHashMap();

  private Noun( Noun parent, String name, String type )
  {
    this.parent = parent;
    this.name = name;
    this.type = type;
  }

  /**
   * Returns the noun at path, making it and any missing parents. A non-empty type is set on it.
   */
  public static Noun create( String path, String type )
  {
    synchronized( ROOT )
    {
      Noun noun = ROOT;
      String[] names = split( path );
      for( int i = 0; i < names.length; i++ )
        noun = noun.child( names[i], i == names.length - 1 ? type : "" );
      return noun;
    }
  }

  /** Returns the child noun name of parent, made if missing. */
  public static Noun create( NounIntf parent, String name, String type )
  {
    synchronized( ROOT )
    {
      return ( (Noun)parent ).child( name, type );
    }
  }

  /** Returns the noun at path, or null if there is none. */
  public static Noun get( String path )
  {
    synchronized( ROOT )
    {
      Noun noun = ROOT;
      String[] names = split( path );
      for( int i = 0; i < names.length && noun != null; i++ )
        noun = (Noun)noun.nouns.get( names[i] );
      return noun;
    }
  }

  /**
   * Reads one metric: path is the noun path, then the sensor name, a dot and the metric, e.g.
   * "/oc4j/app/WEBs/web/resolveServlet.time". Returns null when any part is missing.
   */
  public static Object getMetricValue( String path )
  {
    int slash = path.lastIndexOf( path.charAt( 0 ) );
    int dot = path.lastIndexOf( '.' );
    if( dot < slash )
      return null;
    synchronized( ROOT )
    {
      Noun noun = get( path.substring( 0, slash + 1 ) );
      Sensor sensor = noun == null ? null : (Sensor)noun.sensors.get( path.substring( slash + 1, dot ) );
      return sensor == null ? null : sensor.metric( path.substring( dot + 1 ) );
    }
  }

  /** Writes every noun below the root with its metrics, one line per noun. */
  public static void dump( java.io.PrintWriter out )
  {
    synchronized( ROOT )
    {
      ROOT.dump( out, "" );
    }
    out.flush();
  }

  private void dump( java.io.PrintWriter out, String path )
  {
    if( parent != null )
    {
      out.print( path + " [" + type + "]" );
      for( java.util.Iterator i = sensors.values().iterator(); i.hasNext(); )
        out.print( " " + i.next() );
      out.println();
    }
    for( java.util.Iterator i = nouns.values().iterator(); i.hasNext(); )
    {
      Noun child = (Noun)i.next();
      child.dump( out, path + "/" + child.name );
    }
  }

  /** Returns the sensor name of this noun if it is of kind's class, else puts kind there. */
  Sensor sensor( String name, Sensor kind )
  {
    synchronized( ROOT )
    {
      Sensor sensor = (Sensor)sensors.get( name );
      if( sensor != null && sensor.getClass() == kind.getClass() )
        return sensor;
      sensors.put( name, kind );
      return kind;
    }
  }

  /** Returns the noun that holds the sensor at path, made if missing, and leaves the name in name[0]. */
  static Noun holder( String path, String[] name )
  {
    int slash = path.lastIndexOf( path.charAt( 0 ) );
    name[0] = path.substring( slash + 1 );
    return create( path.substring( 0, slash + 1 ), "" );
  }

  private Noun child( String name, String type )
  {
    Noun noun = (Noun)nouns.get( name );
    if( noun == null )
    {
      noun = new Noun( this, name, type );
      nouns.put( name, noun );
    }
    else if( type != null && type.length() > 0 )
      noun.type = type;
    return noun;
  }

  private static String[] split( String path )
  {
    java.util.List names = new java.util.ArrayList();
    String separator = path.substring( 0, 1 );
    for( java.util.StringTokenizer t = new java.util.StringTokenizer( path, separator ); t.hasMoreTokens(); )
      names.add( t.nextToken() );
    return (String[])names.toArray( new String[names.size()] );
  }

  public Vector getNouns()
  {
    synchronized( ROOT )
    {
      return new Vector( nouns.values() );
    }
  }

  public String getName()
  {
    return name;
  }

  public void destroy()
  {
    synchronized( ROOT )
    {
      if( parent != null && parent.nouns.get( name ) == this )
        parent.nouns.remove( name );
    }
  }
}

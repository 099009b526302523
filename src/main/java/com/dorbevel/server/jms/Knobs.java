package com.dorbevel.server.jms;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The JMS tunables. Each knob is read once, when this class loads, from the system property of its
 * name ("-Doc4j.jms.useSockets=true"); a knob whose property is absent or does not parse keeps its
 * default. The type of the default is the type getKnob returns.
 */
final class Knobs
{
  private Knobs()
  {
  }

  private static final Object[][] DEFAULTS =
  {
    { "oc4j.jms.debug", Boolean.FALSE },                     // trace calls to standard error
    { "oc4j.jms.expirationInterval", new Long( 1000 ) },     // ms between expiry sweeps
    { "oc4j.jms.forceRecovery", Boolean.FALSE },             // rewrite a bad root page instead of failing
    { "oc4j.jms.intraSession", Boolean.FALSE },              // a session sees its own uncommitted messages
    { "oc4j.jms.j2ee14", Boolean.FALSE },                    // J2EE 1.4 restrictions inside containers
    { "oc4j.jms.lazySync", Boolean.FALSE },                  // do not force transactional writes to disk
    { "oc4j.jms.listenerAttempts", new Integer( 5 ) },       // deliveries before a failing message is set aside
    { "oc4j.jms.maxOpenFiles", new Integer( 64 ) },          // persistence files open at once
    { "oc4j.jms.messagePoll", new Long( 1000 ) },            // ms, longest wait between receive polls
    { "oc4j.jms.noDms", Boolean.FALSE },                     // no statistics
    { "oc4j.jms.pagingThreshold", new Double( 1.0 ) },       // heap share in use above which bodies are paged out
    { "oc4j.jms.saveAllExpired", Boolean.FALSE },            // keep expired non-persistent messages too
    { "oc4j.jms.serverPoll", new Long( 15000 ) },            // ms between pings for the exception listener
    { "oc4j.jms.socketBufsize", new Integer( 65536 ) },      // socket buffer bytes
    { "oc4j.jms.useLockFiles", Boolean.TRUE },               // <file>.lock guards a persistence file
    { "oc4j.jms.usePersistence", Boolean.TRUE },             // destinations use their persistence files
    { "oc4j.jms.useSockets", Boolean.FALSE },                // connect over a socket even in the server's JVM
  };

  private static final Map s_knobs = new TreeMap();

  static
  {
    for ( int i = 0; i < DEFAULTS.length; i++ )
    {
      String name = (String) DEFAULTS[i][0];
      Object def = DEFAULTS[i][1];
      s_knobs.put( name, parse( System.getProperty( name ), def ) );
    }
  }

  private static Object parse( String value, Object def )
  {
    if ( value == null || value.trim().length() == 0 )
      return def;

    value = value.trim();
    try
    {
      if ( def instanceof Boolean )
        return Boolean.valueOf( value );
      if ( def instanceof Integer )
        return Integer.valueOf( value );
      if ( def instanceof Long )
        return Long.valueOf( value );
      if ( def instanceof Double )
        return Double.valueOf( value );
    }
    catch ( NumberFormatException e )
    {
      System.err.println( "OC4J JMS: ignoring invalid value \"" + value + "\" of " + def.getClass().getName() );
    }
    return def;
  }

  /**
   * The value of a knob; an unknown name is an error of the caller.
   */
  static Object getKnob( String name )
  {
    Object ret = s_knobs.get( name );
    if ( ret == null )
      throw new IllegalArgumentException( "unknown JMS knob \"" + name + "\"" );
    return ret;
  }

  /**
   * All knobs as "name=value" lines, sorted by name.
   */
  static String makeString()
  {
    StringBuffer buf = new StringBuffer();
    for ( Iterator iter = s_knobs.entrySet().iterator(); iter.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) iter.next();
      buf.append( entry.getKey() ).append( '=' ).append( entry.getValue() ).append( '\n' );
    }
    return buf.toString();
  }
}

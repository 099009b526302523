package com.dorbevel.server.jms;

import com.dorbevel.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;

import org.w3c.dom.Node;

/**
 * The helpers of the JMS classes: the thread state that tells the broker which client and
 * connection call it, exception conversion, logging, the compact serialized forms, names of
 * destinations and domains, configuration values, the marking of listener threads, and the
 * factories for clients outside the server.
 */
public final class JMSUtils
{
  private JMSUtils()
  {
  }

  //===========================================================================
  // THREAD STATE
  //===========================================================================

  private static final ThreadLocal s_state = new ThreadLocal();
  private static final ThreadLocal s_daemon = new ThreadLocal();

  /**
   * Tells the broker which client and connection the calls of this thread come from; local
   * tells that the caller shares the broker's JVM, so messages it hands over are copied
   * (checkClone).
   */
  static void setState( String clientID, String connID, boolean local )
  {
    s_state.set( new Object[] { fold( clientID ), connID, Boolean.valueOf( local ) } );
  }

  static String getClientID()
  {
    Object[] state = (Object[]) s_state.get();
    return state == null ? "" : (String) state[0];
  }

  static String getConnectionID()
  {
    Object[] state = (Object[]) s_state.get();
    return state == null ? null : (String) state[1];
  }

  private static boolean isLocal()
  {
    Object[] state = (Object[]) s_state.get();
    return state == null || ( (Boolean) state[2] ).booleanValue();
  }

  /**
   * A copy of the message when the caller shares the broker's JVM (so neither side sees the
   * other's later changes), otherwise the message itself.
   */
  static DorbevelMessage checkClone( DorbevelMessage msg )
    throws JMSException
  {
    return ( msg == null || !isLocal() ) ? msg : msg.cloneMessage();
  }

  /**
   * Marks the current thread as a listener thread of the JMS client, on which blocking calls are
   * refused.
   */
  static void addDaemon()
  {
    s_daemon.set( Boolean.TRUE );
  }

  static void removeDaemon()
  {
    s_daemon.set( null );
  }

  static boolean isDaemon()
  {
    return s_daemon.get() != null;
  }

  //===========================================================================
  // EXCEPTIONS
  //===========================================================================

  static void toJMSException( String msg )
    throws JMSException
  {
    throw new JMSException( msg );
  }

  static void toJMSException( String where, Throwable ex )
    throws JMSException
  {
    throw makeJMSException( where, ex );
  }

  /**
   * Throws the one exception of the list as it is, or one JMSException naming all of them.
   */
  static void toJMSException( String where, List exList )
    throws JMSException
  {
    if ( exList.size() == 1 )
      toJMSException( where, (Throwable) exList.get( 0 ) );
    JMSException ret = new JMSException( where + ": " + ppList( exList ) );
    if ( exList.get( 0 ) instanceof Exception )
      ret.setLinkedException( (Exception) exList.get( 0 ) );
    throw ret;
  }

  /**
   * ex itself when it is a JMSException, otherwise a JMSException that links it.
   */
  static JMSException makeJMSException( String where, Throwable ex )
  {
    if ( ex instanceof JMSException )
      return (JMSException) ex;

    JMSException ret = new JMSException( where + ": " + pp( ex ) );
    if ( ex instanceof Exception )
      ret.setLinkedException( (Exception) ex );
    ret.initCause( ex );
    return ret;
  }

  /**
   * A copy of ex, of the same class where it can be built from a message, that can be sent to a
   * client: the linked exception, whose class the client may not have, is kept as text only.
   */
  static JMSException makeRemoteException( JMSException ex )
  {
    String msg = ex.getMessage();
    if ( ex.getLinkedException() != null && ( msg == null || msg.indexOf( pp( ex.getLinkedException() ) ) < 0 ) )
      msg = msg + " (" + pp( ex.getLinkedException() ) + ")";

    JMSException ret;
    try
    {
      Constructor ctor = ex.getClass().getConstructor( new Class[] { String.class, String.class } );
      ret = (JMSException) ctor.newInstance( new Object[] { msg, ex.getErrorCode() } );
    }
    catch ( Throwable t )
    {
      ret = new JMSException( msg, ex.getErrorCode() );
    }
    ret.setStackTrace( ex.getStackTrace() );
    return ret;
  }

  static void toInstantiationException( String msg )
    throws InstantiationException
  {
    throw new InstantiationException( msg );
  }

  static void toInstantiationException( String where, Throwable ex )
    throws InstantiationException
  {
    if ( ex instanceof InstantiationException )
      throw (InstantiationException) ex;
    InstantiationException ret = new InstantiationException( where + ": " + pp( ex ) );
    ret.initCause( ex );
    throw ret;
  }

  static void toInstantiationException( String where, List exList )
    throws InstantiationException
  {
    if ( exList.size() == 1 )
      toInstantiationException( where, (Throwable) exList.get( 0 ) );
    InstantiationException ret = new InstantiationException( where + ": " + ppList( exList ) );
    ret.initCause( (Throwable) exList.get( 0 ) );
    throw ret;
  }

  static void toRuntimeException( String where, Throwable ex )
  {
    if ( ex instanceof RuntimeException )
      throw (RuntimeException) ex;
    throw new RuntimeException( where + ": " + pp( ex ), ex );
  }

  private static String ppList( List exList )
  {
    StringBuffer buf = new StringBuffer();
    for ( int i = 0; i < exList.size(); i++ )
      buf.append( i == 0 ? "" : "; " ).append( pp( (Throwable) exList.get( i ) ) );
    return buf.toString();
  }

  //===========================================================================
  // LOGGING
  //===========================================================================

  static void warn( String msg )
  {
    log( "WARNING", msg, null );
  }

  static void warn( String msg, Throwable ex )
  {
    log( "WARNING", msg, ex );
  }

  static void error( String msg )
  {
    log( "ERROR", msg, null );
  }

  static void error( String msg, Throwable ex )
  {
    log( "ERROR", msg, ex );
  }

  static void trace( String msg )
  {
    if ( JMSServer.DEBUG )
      log( "TRACE", msg, null );
  }

  static void enter( String msg )
  {
    if ( JMSServer.DEBUG )
      log( "ENTER", msg, null );
  }

  static void exit( String msg )
  {
    if ( JMSServer.DEBUG )
      log( "EXIT", msg, null );
  }

  private static void log( String level, String msg, Throwable ex )
  {
    System.err.println( "OC4J JMS " + level + " [" + Thread.currentThread().getName() + "]: " + msg + ( ex == null ? "" : ": " + pp( ex ) ) );
    if ( ex != null && JMSServer.DEBUG )
      ex.printStackTrace();
  }

  static void reallyDoNothing( Throwable ex )
  {
  }

  //===========================================================================
  // SERIALIZATION
  //===========================================================================

  static byte[] toBytes( Object obj )
    throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream( bout );
    out.writeObject( obj );
    out.close();
    return bout.toByteArray();
  }

  /**
   * The code byte, then the serialized object (as ServerFile.reconstruct reads code 0).
   */
  static byte[] toBytes( byte code, Serializable obj )
    throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    bout.write( code );
    ObjectOutputStream out = new ObjectOutputStream( bout );
    out.writeObject( obj );
    out.close();
    return bout.toByteArray();
  }

  static Object toSerializable( byte[] data )
    throws IOException
  {
    return toSerializable( data, 0, data.length );
  }

  /**
   * Deserializes with the calling thread's context class loader, so application classes (the
   * bodies of object messages) are found.
   */
  static Object toSerializable( byte[] data, int off, int len )
    throws IOException
  {
    ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( data, off, len ) )
    {
      protected Class resolveClass( ObjectStreamClass desc )
        throws IOException, ClassNotFoundException
      {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if ( loader != null )
        {
          try
          {
            return Class.forName( desc.getName(), false, loader );
          }
          catch ( ClassNotFoundException e )
          {
            // fall back on the loader of the JMS classes
          }
        }
        return super.resolveClass( desc );
      }
    };
    try
    {
      return in.readObject();
    }
    catch ( ClassNotFoundException e )
    {
      throw new IOException( "class not found: " + e.getMessage() );
    }
    finally
    {
      in.close();
    }
  }

  /**
   * A serialized object with its length in front, as read reads it.
   */
  static void write( Object obj, DataOutput out )
    throws IOException
  {
    byte[] data = toBytes( obj );
    out.writeInt( data.length );
    out.write( data );
  }

  static Object read( DataInput in )
    throws IOException
  {
    byte[] data = new byte[in.readInt()];
    in.readFully( data );
    return toSerializable( data );
  }

  private static final byte P_NULL = 0;
  private static final byte P_STRING = 1;
  private static final byte P_BOOLEAN = 2;
  private static final byte P_BYTE = 3;
  private static final byte P_SHORT = 4;
  private static final byte P_CHAR = 5;
  private static final byte P_INT = 6;
  private static final byte P_LONG = 7;
  private static final byte P_FLOAT = 8;
  private static final byte P_DOUBLE = 9;
  private static final byte P_BYTES = 10;
  private static final byte P_OBJECT = 11;

  /**
   * Writes a value of the kinds messages carry (null, String, the primitive wrappers, byte[]) in
   * a tagged compact form, anything else serialized.
   */
  static void packWrite( Object val, DataOutput out )
    throws IOException
  {
    if ( val == null )
      out.writeByte( P_NULL );
    else if ( val instanceof String )
    {
      out.writeByte( P_STRING );
      writeString( (String) val, out );
    }
    else if ( val instanceof Boolean )
    {
      out.writeByte( P_BOOLEAN );
      out.writeBoolean( ( (Boolean) val ).booleanValue() );
    }
    else if ( val instanceof Byte )
    {
      out.writeByte( P_BYTE );
      out.writeByte( ( (Byte) val ).byteValue() );
    }
    else if ( val instanceof Short )
    {
      out.writeByte( P_SHORT );
      out.writeShort( ( (Short) val ).shortValue() );
    }
    else if ( val instanceof Character )
    {
      out.writeByte( P_CHAR );
      out.writeChar( ( (Character) val ).charValue() );
    }
    else if ( val instanceof Integer )
    {
      out.writeByte( P_INT );
      out.writeInt( ( (Integer) val ).intValue() );
    }
    else if ( val instanceof Long )
    {
      out.writeByte( P_LONG );
      out.writeLong( ( (Long) val ).longValue() );
    }
    else if ( val instanceof Float )
    {
      out.writeByte( P_FLOAT );
      out.writeFloat( ( (Float) val ).floatValue() );
    }
    else if ( val instanceof Double )
    {
      out.writeByte( P_DOUBLE );
      out.writeDouble( ( (Double) val ).doubleValue() );
    }
    else if ( val instanceof byte[] )
    {
      byte[] data = (byte[]) val;
      out.writeByte( P_BYTES );
      out.writeInt( data.length );
      out.write( data );
    }
    else
    {
      out.writeByte( P_OBJECT );
      write( val, out );
    }
  }

  static Object packRead( DataInput in )
    throws IOException
  {
    byte tag = in.readByte();
    switch ( tag )
    {
      case P_NULL:
        return null;
      case P_STRING:
        return readString( in );
      case P_BOOLEAN:
        return Boolean.valueOf( in.readBoolean() );
      case P_BYTE:
        return new Byte( in.readByte() );
      case P_SHORT:
        return new Short( in.readShort() );
      case P_CHAR:
        return new Character( in.readChar() );
      case P_INT:
        return new Integer( in.readInt() );
      case P_LONG:
        return new Long( in.readLong() );
      case P_FLOAT:
        return new Float( in.readFloat() );
      case P_DOUBLE:
        return new Double( in.readDouble() );
      case P_BYTES:
      {
        byte[] data = new byte[in.readInt()];
        in.readFully( data );
        return data;
      }
      case P_OBJECT:
        return read( in );
      default:
        throw new IOException( ErrorCodes.getMessage( ErrorCodes.CORRUPTED_STREAM, "packRead", "" + tag, "tag" ) );
    }
  }

  /**
   * A string of any length (writeUTF stops at 64K bytes).
   */
  private static void writeString( String s, DataOutput out )
    throws IOException
  {
    byte[] data = s.getBytes( "UTF-8" );
    out.writeInt( data.length );
    out.write( data );
  }

  private static String readString( DataInput in )
    throws IOException
  {
    byte[] data = new byte[in.readInt()];
    in.readFully( data );
    return new String( data, "UTF-8" );
  }

  private static final byte D_NULL = 0;
  private static final byte D_QUEUE = 1;
  private static final byte D_TOPIC = 2;
  private static final byte D_TEMP_QUEUE = 3;
  private static final byte D_TEMP_TOPIC = 4;
  private static final byte D_OTHER = 5;

  /**
   * A destination by its identity only: the name (and the owning connection and domain of a
   * temporary); a foreign destination serialized.
   */
  static void cuteWrite( Destination d, DataOutput out )
    throws IOException
  {
    if ( d == null )
      out.writeByte( D_NULL );
    else if ( d instanceof DorbevelTemporaryDestination )
    {
      DorbevelTemporaryDestination td = (DorbevelTemporaryDestination) d;
      out.writeByte( d instanceof TemporaryQueue ? D_TEMP_QUEUE : D_TEMP_TOPIC );
      out.writeUTF( td.getName() );
      out.writeUTF( td.getConnectionID() );
      out.writeInt( td.getDomain() );
    }
    else if ( d instanceof DorbevelQueue || d instanceof DorbevelTopic )
    {
      out.writeByte( d instanceof DorbevelQueue ? D_QUEUE : D_TOPIC );
      out.writeUTF( ( (DorbevelDestination) d ).getName() );
    }
    else
    {
      out.writeByte( D_OTHER );
      write( d, out );
    }
  }

  static Destination cuteRead( DataInput in )
    throws IOException
  {
    byte tag = in.readByte();
    switch ( tag )
    {
      case D_NULL:
        return null;
      case D_QUEUE:
        return new DorbevelQueue( in.readUTF() );
      case D_TOPIC:
        return new DorbevelTopic( in.readUTF() );
      case D_TEMP_QUEUE:
        return new DorbevelTemporaryQueue( in.readUTF(), in.readUTF(), in.readInt() );
      case D_TEMP_TOPIC:
        return new DorbevelTemporaryTopic( in.readUTF(), in.readUTF(), in.readInt() );
      case D_OTHER:
        return (Destination) read( in );
      default:
        throw new IOException( ErrorCodes.getMessage( ErrorCodes.CORRUPTED_STREAM, "cuteRead", "" + tag, "tag" ) );
    }
  }

  //===========================================================================
  // NAMES
  //===========================================================================

  static boolean isNull( String s )
  {
    return s == null || s.length() == 0;
  }

  /**
   * "" for null, so the value can be written with writeUTF.
   */
  static String fold( String s )
  {
    return s == null ? "" : s;
  }

  static boolean isQ( Destination d )
  {
    return d instanceof Queue;
  }

  static boolean isT( Destination d )
  {
    return d instanceof Topic;
  }

  static boolean isTemp( Destination d )
  {
    return d instanceof TemporaryQueue || d instanceof TemporaryTopic;
  }

  /**
   * The queue or topic name; for a foreign destination that cannot tell it, its text.
   */
  static String getName( Destination d )
  {
    if ( d == null )
      return null;
    if ( d instanceof DorbevelDestination )
      return ( (DorbevelDestination) d ).getName();
    if ( d instanceof DorbevelTemporaryDestination )
      return ( (DorbevelTemporaryDestination) d ).getName();
    try
    {
      if ( d instanceof Queue )
        return ( (Queue) d ).getQueueName();
      if ( d instanceof Topic )
        return ( (Topic) d ).getTopicName();
    }
    catch ( JMSException ex )
    {
      warn( "getName(" + d + ")", ex );
    }
    return d.toString();
  }

  static String getType( Destination d )
  {
    return d == null ? "null" : d.getClass().getName();
  }

  /**
   * "queue" or "topic".
   */
  static String domain( Destination d )
  {
    return isQ( d ) ? "queue" : "topic";
  }

  static String pp( int domain )
  {
    switch ( domain )
    {
      case 0:
        return "Queue";
      case 1:
        return "Topic";
      default:
        return "";
    }
  }

  /**
   * "XAQueue", "Topic", "" ...: the prefix of the JMS interface names of the domain.
   */
  static String pp( boolean isXA, int domain )
  {
    return ( isXA ? "XA" : "" ) + pp( domain );
  }

  /**
   * The kind of a destination: "Queue", "Topic", "TemporaryQueue" or "TemporaryTopic".
   */
  static String pp( Destination d )
  {
    if ( d instanceof TemporaryQueue )
      return "TemporaryQueue";
    if ( d instanceof TemporaryTopic )
      return "TemporaryTopic";
    if ( d instanceof Queue )
      return "Queue";
    if ( d instanceof Topic )
      return "Topic";
    return "Destination";
  }

  static String pp( Throwable ex )
  {
    if ( ex == null )
      return "null";
    String ret = ex.getClass().getName() + ": " + ex.getMessage();
    if ( ex instanceof JMSException && ( (JMSException) ex ).getLinkedException() != null && ( (JMSException) ex ).getLinkedException() != ex )
      ret += " [" + pp( ( (JMSException) ex ).getLinkedException() ) + "]";
    return ret;
  }

  static String ppDelMode( int mode )
  {
    return mode == DeliveryMode.PERSISTENT ? "PERSISTENT" : mode == DeliveryMode.NON_PERSISTENT ? "NON_PERSISTENT" : "" + mode;
  }

  private static final String VMID = Long.toHexString( new java.security.SecureRandom().nextLong() & Long.MAX_VALUE );
  private static long s_count = 0;

  /**
   * An ID no other object of this or another JVM has: the prefix, this JVM's random number and
   * a counter.
   */
  static String newID( String prefix )
  {
    long count;
    synchronized ( JMSUtils.class )
    {
      count = ++s_count;
    }
    return prefix + "-" + VMID + "-" + count;
  }

  //===========================================================================
  // CHECKS
  //===========================================================================

  static void checkNull( String func, String param, Object val )
  {
    if ( val == null || ( val instanceof String && isNull( (String) val ) ) )
      throw new IllegalArgumentException( ErrorCodes.getMessage( ErrorCodes.NULL_OBJECT, func, param ) );
  }

  static void noNull( Object info, String param, String val )
    throws InstantiationException
  {
    if ( isNull( val ) )
      toInstantiationException( ErrorCodes.getMessage( ErrorCodes.NULL_OBJECT, info, param ) );
  }

  /**
   * Whether val may be stored in a persistent set: a serializable value; with strict checking a
   * value that is not is an error, otherwise it is just refused.
   */
  static boolean check( boolean strict, String what, Object val )
  {
    if ( val instanceof Serializable )
      return true;
    if ( strict )
      throw new IllegalArgumentException( ErrorCodes.getMessage( ErrorCodes.NOT_SERIALIZABLE, what, val ) );
    return false;
  }

  /**
   * Refused inside a J2EE container when the J2EE 1.4 restrictions are on.
   */
  static void assertNotContainer( Object obj, String func )
    throws JMSException
  {
    if ( JMSServer.J2EE14 && JMSServer.inContainer() )
      throw new javax.jms.IllegalStateException( ErrorCodes.getMessage( ErrorCodes.IN_CONTAINER, obj, func ) );
  }

  /**
   * The object must be of the expected domain, or of the unified one (2).
   */
  static void assertDomain( JMSDomain obj, int expected, int actual )
    throws JMSException
  {
    if ( actual != 2 && actual != expected )
      throw new javax.jms.IllegalStateException( ErrorCodes.getMessage( ErrorCodes.DOMAIN_ERROR, obj, pp( expected ), pp( actual ) ) );
  }

  //===========================================================================
  // CONFIGURATION
  //===========================================================================

  /**
   * The host as jms.xml writes it: "[ALL]" for every address.
   */
  static String normalize( String host )
  {
    return isNull( host ) || host.equalsIgnoreCase( "[ALL]" ) ? "[ALL]" : host;
  }

  /**
   * The address itself, or this host's for the wildcard address.
   */
  static InetAddress normalize( InetAddress addr )
  {
    if ( addr == null || addr.isAnyLocalAddress() )
    {
      try
      {
        return InetAddress.getLocalHost();
      }
      catch ( UnknownHostException e )
      {
        return InetAddress.getLoopbackAddress();
      }
    }
    return addr;
  }

  /**
   * The address of a jms.xml host; null (every address) for none or "[ALL]".
   */
  static InetAddress toAddress( String host )
    throws InstantiationException
  {
    if ( normalize( host ).equals( "[ALL]" ) )
      return null;
    try
    {
      return InetAddress.getByName( host );
    }
    catch ( UnknownHostException e )
    {
      toInstantiationException( ErrorCodes.getMessage( ErrorCodes.NULL_OBJECT, "host", host ) + ": " + e.getMessage() );
      return null;
    }
  }

  static int checkPort( String port, int def )
    throws InstantiationException
  {
    if ( isNull( port ) )
      return def;
    try
    {
      int ret = Integer.parseInt( port.trim() );
      if ( ret > 0 && ret < 65536 )
        return ret;
    }
    catch ( NumberFormatException e )
    {
      // reported below
    }
    toInstantiationException( ErrorCodes.getMessage( ErrorCodes.INVALID_INSTANCE_PORT, port ) );
    return def;
  }

  /**
   * The port the process was started with (-ports "jms:N", as the system property port.jms), else
   * def.
   */
  static int getPort( int def )
    throws InstantiationException
  {
    return checkPort( System.getProperty( "port.jms" ), def );
  }

  /**
   * A persistence file resolved against the folder of the configuration document.
   */
  static String getAbsolutePath( String file, URL url )
    throws InstantiationException
  {
    if ( isNull( file ) )
      return null;
    File f = new File( file );
    if ( !f.isAbsolute() && url != null && "file".equals( url.getProtocol() ) )
      f = new File( new File( url.getFile() ).getParentFile(), file );
    try
    {
      return f.getCanonicalPath();
    }
    catch ( IOException e )
    {
      toInstantiationException( "getAbsolutePath(" + file + ")", e );
      return null;
    }
  }

  static boolean useLockFiles()
  {
    return ( (Boolean) Knobs.getKnob( "oc4j.jms.useLockFiles" ) ).booleanValue();
  }

  /**
   * "queue", "topic" or "unified", in any case.
   */
  static boolean isValid( String domain )
  {
    return domain != null && ( domain.equalsIgnoreCase( "queue" ) || domain.equalsIgnoreCase( "topic" ) || domain.equalsIgnoreCase( "unified" ) );
  }

  static int toDomain( String domain )
  {
    return domain.equalsIgnoreCase( "queue" ) ? 0 : domain.equalsIgnoreCase( "topic" ) ? 1 : 2;
  }

  /**
   * An attribute of a configuration element, or def.
   */
  static String get( Node node, String name, String def )
  {
    String ret = XMLUtils.getNodeAttribute( node, name );
    return ret == null ? def : ret;
  }

  /**
   * Writes one attribute line of an element; nothing for a null value.
   */
  static void encode( PrintWriter out, String indent, String name, String value )
  {
    if ( value != null )
      out.println( indent + "    " + name + "=\"" + XMLUtils.encode( value ) + "\"" );
  }

  /**
   * The elements in order of their text, so the written configuration does not depend on hashing.
   */
  static Iterator sortXMLs( Iterator iter )
  {
    List list = new ArrayList();
    while ( iter.hasNext() )
      list.add( iter.next() );
    Collections.sort( list, new Comparator()
    {
      public int compare( Object a, Object b )
      {
        return String.valueOf( a ).compareTo( String.valueOf( b ) );
      }
    } );
    return list.iterator();
  }

  //===========================================================================
  // MISCELLANEOUS
  //===========================================================================

  static void sleep( long ms )
  {
    try
    {
      Thread.sleep( ms );
    }
    catch ( InterruptedException e )
    {
      Thread.currentThread().interrupt();
    }
  }

  private static long s_lastGc = 0;

  /**
   * Asks for a garbage collection, at most once an expiration interval, after connections or
   * message bodies were let go.
   */
  static void gc()
  {
    long now = System.currentTimeMillis();
    synchronized ( JMSUtils.class )
    {
      if ( now - s_lastGc < JMSServer.EXPIRATION_INTERVAL )
        return;
      s_lastGc = now;
    }
    System.gc();
  }

  /**
   * Drops the weak references to readers that are gone or closed.
   */
  static void sync( Set readers )
  {
    for ( Iterator iter = readers.iterator(); iter.hasNext(); )
    {
      JMSObject reader = (JMSObject) ( (WeakReference) iter.next() ).get();
      if ( reader == null || reader.isClosed() )
        iter.remove();
    }
  }

  static void closeIt( InputStream in )
  {
    try
    {
      if ( in != null )
        in.close();
    }
    catch ( Throwable ex )
    {
      reallyDoNothing( ex );
    }
  }

  static void closeIt( OutputStream out )
  {
    try
    {
      if ( out != null )
        out.close();
    }
    catch ( Throwable ex )
    {
      reallyDoNothing( ex );
    }
  }

  static void closeIt( Writer out )
  {
    try
    {
      if ( out != null )
        out.close();
    }
    catch ( Throwable ex )
    {
      reallyDoNothing( ex );
    }
  }

  static void closeIt( JMSObject obj )
  {
    try
    {
      if ( obj != null )
        obj.close();
    }
    catch ( Throwable ex )
    {
      warn( "close(" + obj + ")", ex );
    }
  }

  /**
   * Iterates over a copy of a collection; remove removes the last element from the collection
   * itself (through its remove, so a persistent collection updates its file).
   */
  public static final class CollectionIterator
    implements Iterator
  {
    private final Collection m_owner;
    private final Iterator m_iter;
    private Object m_last;
    private boolean m_canRemove;

    public CollectionIterator( Collection owner, Iterator iter )
    {
      List copy = new ArrayList();
      while ( iter.hasNext() )
        copy.add( iter.next() );
      m_owner = owner;
      m_iter = copy.iterator();
    }

    public boolean hasNext()
    {
      return m_iter.hasNext();
    }

    public Object next()
    {
      if ( !m_iter.hasNext() )
        throw new NoSuchElementException();
      m_last = m_iter.next();
      m_canRemove = true;
      return m_last;
    }

    public void remove()
    {
      if ( !m_canRemove )
        throw new IllegalStateException();
      m_canRemove = false;
      m_owner.remove( m_last );
    }
  }

  //===========================================================================
  // FACTORIES FOR CLIENTS
  //===========================================================================

  public static ConnectionFactory createConnectionFactory( InetAddress host, int port, String user, String pass )
  {
    return new DorbevelConnectionFactory( host, port, user, pass, null );
  }

  public static XAConnectionFactory createXAConnectionFactory( InetAddress host, int port, String user, String pass )
  {
    return new DorbevelXAConnectionFactory( host, port, user, pass, null );
  }

  public static QueueConnectionFactory createQueueConnectionFactory( InetAddress host, int port, String user, String pass )
  {
    return new DorbevelQueueConnectionFactory( host, port, user, pass, null );
  }

  public static XAQueueConnectionFactory createXAQueueConnectionFactory( InetAddress host, int port, String user, String pass )
  {
    return new DorbevelXAQueueConnectionFactory( host, port, user, pass, null );
  }

  public static TopicConnectionFactory createTopicConnectionFactory( InetAddress host, int port, String user, String pass )
  {
    return new DorbevelTopicConnectionFactory( host, port, user, pass, null );
  }

  public static XATopicConnectionFactory createXATopicConnectionFactory( InetAddress host, int port, String user, String pass )
  {
    return new DorbevelXATopicConnectionFactory( host, port, user, pass, null );
  }

  /**
   * A queue by name, for a client that knows the name of a queue of the server it connects to.
   */
  public static Queue createQueue( String name )
  {
    return new DorbevelQueue( name );
  }

  public static Topic createTopic( String name )
  {
    return new DorbevelTopic( name );
  }
}

/*
 * Part of the stand-in for the vendor JDBC driver (oracle.jdbc.driver). The vendor driver's
 * physical connections, statements and result sets are here dynamic proxies over the objects of a
 * standard JDBC driver (PostgreSQL's in this project); this is their common call handler.
 *
 * A call goes, in this order, to: a public method of the handler class with the same name and
 * parameters (the vendor members done here); the vendor getters, setters and updaters of the
 * oracle.sql value types, done through the standard getters, setObject and updateObject; the
 * standard object itself, when the method is one of its java.sql interfaces. Anything else throws
 * SQLFeatureNotSupportedException, or UnsupportedOperationException where no SQLException is
 * declared. Statements and result sets that come back are wrapped in turn.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.RAW;
import oracle.sql.REF;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

abstract class JdbcWrapper implements InvocationHandler
{
  /**
   * The standard getter that reads each value type; the others are read with getObject.
   */
  private static final Map<Class<?>, String> GETTERS = Map.ofEntries(
    Map.entry( NUMBER.class, "getBigDecimal" ), Map.entry( CHAR.class, "getString" ),
    Map.entry( DATE.class, "getTimestamp" ), Map.entry( TIMESTAMP.class, "getTimestamp" ),
    Map.entry( TIMESTAMPTZ.class, "getTimestamp" ), Map.entry( TIMESTAMPLTZ.class, "getTimestamp" ),
    Map.entry( RAW.class, "getBytes" ), Map.entry( BLOB.class, "getBlob" ), Map.entry( CLOB.class, "getClob" ),
    Map.entry( ARRAY.class, "getArray" ), Map.entry( REF.class, "getRef" ) );

  /**
   * For getOracleObject: the value type of each kind of JDBC value, first match wins.
   */
  private static final Class<?>[][] TYPES = {
    { Number.class, NUMBER.class }, { String.class, CHAR.class }, { Timestamp.class, TIMESTAMP.class },
    { java.util.Date.class, DATE.class }, { byte[].class, RAW.class }, { Blob.class, BLOB.class },
    { Clob.class, CLOB.class }, { Array.class, ARRAY.class }, { Struct.class, STRUCT.class },
    { Ref.class, REF.class }, { RowId.class, ROWID.class } };

  private static final Object NONE = new Object();

  /**
   * The standard JDBC object the calls go to.
   */
  final Object target;

  /**
   * The proxy this handler serves.
   */
  final Object proxy;

  JdbcWrapper( Object target, Class<?> type )
  {
    this.target = target;
    this.proxy = Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type }, this );
  }

  /**
   * The connection the object belongs to.
   */
  abstract ConnectionWrapper connection();

  /**
   * What the proxy returns for a value the standard object returned: statements and result sets
   * are wrapped, the others are returned as they are.
   */
  abstract Object result( Object value );

  public Object invoke( Object proxy, Method method, Object[] args )
    throws Throwable
  {
    try
    {
      if ( method.getDeclaringClass() == Object.class )
      {
        return method.getName().equals( "equals" ) ? proxy == args[0]
          : method.getName().equals( "hashCode" ) ? System.identityHashCode( proxy ) : target.toString();
      }
      Method own = own( method );
      if ( own != null )
      {
        return own.invoke( this, args );
      }
      Object value = values( method, args );
      if ( value != NONE )
      {
        return value;
      }
      if ( method.getDeclaringClass().isInstance( target ) )
      {
        return result( method.invoke( target, args ) );
      }
    }
    catch ( InvocationTargetException e )
    {
      throw e.getCause();
    }
    String text = method.getName() + " is not supported over a standard JDBC driver";
    throw Arrays.asList( method.getExceptionTypes() ).contains( SQLException.class )
      ? new SQLFeatureNotSupportedException( text ) : new UnsupportedOperationException( text );
  }

  private Method own( Method method )
  {
    try
    {
      Method own = getClass().getMethod( method.getName(), method.getParameterTypes() );
      return own.getDeclaringClass() == Object.class || Modifier.isStatic( own.getModifiers() ) ? null : own;
    }
    catch ( NoSuchMethodException e )
    {
      return null;
    }
  }

  /**
   * The vendor members for the value types: get&lt;TYPE&gt;( column ), getOracleObject( column ),
   * getORAData / getCustomDatum( column, factory ), getCursor( column ) and set / update&lt;TYPE&gt;(
   * column, value ). NONE for any other method.
   */
  private Object values( Method method, Object[] args )
    throws Exception
  {
    String name = method.getName();
    Class<?>[] params = method.getParameterTypes();
    if ( name.startsWith( "get" ) && Datum.class.isAssignableFrom( method.getReturnType() ) && params.length == 1 )
    {
      return datum( method.getReturnType(), args[0] );
    }
    if ( name.equals( "getORAData" ) || name.equals( "getCustomDatum" ) )
    {
      Datum datum = datum( Datum.class, args[0] );
      int sqlType = target instanceof ResultSet
        ? ( (ResultSet)target ).getMetaData().getColumnType( column( args[0] ) )
        : ( (PreparedStatement)target ).getParameterMetaData().getParameterType( (Integer)args[0] );
      return args[1] instanceof ORADataFactory ? ( (ORADataFactory)args[1] ).create( datum, sqlType )
        : ( (CustomDatumFactory)args[1] ).create( datum, sqlType );
    }
    if ( name.equals( "getCursor" ) )
    {
      return result( standard( "getObject", args[0] ) );
    }
    if ( params.length == 2 && ( name.startsWith( "set" ) || name.startsWith( "update" ) )
      && ( Datum.class.isAssignableFrom( params[1] ) || params[1] == ORAData.class || params[1] == CustomDatum.class ) )
    {
      Object value = args[1] instanceof ORAData ? ( (ORAData)args[1] ).toDatum( (OracleConnection)connection().proxy )
        : args[1] instanceof CustomDatum ? ( (CustomDatum)args[1] ).toDatum( (OracleConnection)connection().proxy ) : args[1];
      Class<?> api = target instanceof ResultSet ? ResultSet.class : PreparedStatement.class;
      api.getMethod( name.startsWith( "set" ) ? "setObject" : "updateObject", params[0], Object.class )
        .invoke( target, args[0], value == null ? null : ( (Datum)value ).toJdbc() );
      return null;
    }
    return NONE;
  }

  /**
   * The column's value (or the out parameter's) as the given value type, or null for SQL NULL.
   */
  private Datum datum( Class<?> type, Object column )
    throws Exception
  {
    Object value = standard( GETTERS.getOrDefault( type, "getObject" ), column );
    if ( value == null )
    {
      return null;
    }
    if ( type == Datum.class )
    {
      type = OPAQUE.class;
      for ( Class<?>[] pair : TYPES )
      {
        if ( pair[0].isInstance( value ) )
        {
          type = pair[1];
          break;
        }
      }
    }
    try
    {
      return (Datum)type.getConstructor( Object.class ).newInstance( value );
    }
    catch ( InvocationTargetException e )
    {
      throw new SQLException( "A " + value.getClass().getName() + " cannot be read as " + type.getSimpleName(), e.getCause() );
    }
  }

  /**
   * Calls a standard getter of the result set or callable statement for a column index or name.
   */
  private Object standard( String getter, Object column )
    throws Exception
  {
    Class<?> api = target instanceof ResultSet ? ResultSet.class : CallableStatement.class;
    return api.getMethod( getter, column instanceof String ? String.class : int.class ).invoke( target, column );
  }

  private int column( Object column )
    throws SQLException
  {
    return column instanceof String ? ( (ResultSet)target ).findColumn( (String)column ) : (Integer)column;
  }
}

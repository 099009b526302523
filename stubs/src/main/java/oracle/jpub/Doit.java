/*
 * Stands in for the JPublisher code generator (oracle.jpub.Doit) as DBJarGenerator drives it, in
 * its SQL-statement mode: for -sqlstatement.class=C and each -sqlstatement.NAME="SQL" it describes
 * the statement on the database (-url, -user=user[/password]) and writes into -dir (and the
 * -package's directories) the interface C, the class CUser implementing it over JDBC, and for each
 * query a bean NAMERow with one property per column. A query method returns NAMERow[], any other
 * statement's method the update count. Host variables are written :{name type} (the type is taken
 * from the database) or ?. The -style options are accepted; the code is always of the one kind
 * above. The other modes (-sql, -java) are not part of this stand-in.
 */
package oracle.jpub;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * main reads the options into the static fields, which keep their values from one call to the next
 * until initStaticVariables clears them, and it stops at the first option it does not know.
 * generate then opens one connection and prepares each statement in option order to read its
 * column and parameter descriptions. It builds the interface and the implementation text side by
 * side, writes a row bean as each query is met, and writes the two main files only after the
 * connection is closed. Failures are printed to standard error, not thrown.
 */
public class Doit
{
  private static final Pattern HOST_VARIABLE = Pattern.compile( ":\\{\\s*(\\w+)[^}]*\\}|\\?" );

  private static String user;
  private static String password;
  private static String url;
  private static String dir;
  private static String packageName;
  private static String stmtClass;
  private static Map statements;

  static
  {
    initStaticVariables();
  }

  /**
   * forgets the options of an earlier run.
   */
  public static void initStaticVariables()
  {
    user = null;
    password = null;
    url = null;
    dir = ".";
    packageName = null;
    stmtClass = null;
    statements = new LinkedHashMap();
  }

  public static void main( String[] args )
  {
    for( int i = 0; i < args.length; i++ )
    {
      String arg = args[i];
      String value = arg.substring( arg.indexOf( '=' ) + 1 );
      if( arg.startsWith( "-user=" ) )
      {
        int slash = value.indexOf( '/' );
        user = slash < 0 ? value : value.substring( 0, slash );
        password = slash < 0 ? null : value.substring( slash + 1 );
      }
      else if( arg.startsWith( "-url=" ) )
        url = value;
      else if( arg.startsWith( "-dir=" ) )
        dir = value;
      else if( arg.startsWith( "-package=" ) )
        packageName = value;
      else if( arg.startsWith( "-style=" ) )
        continue;
      else if( arg.startsWith( "-sqlstatement.class=" ) )
        stmtClass = value;
      else if( arg.startsWith( "-sqlstatement." ) && arg.indexOf( '=' ) > 0 )
      {
        if( value.length() > 1 && value.startsWith( "\"" ) && value.endsWith( "\"" ) )
          value = value.substring( 1, value.length() - 1 );
        statements.put( arg.substring( "-sqlstatement.".length(), arg.indexOf( '=' ) ), value );
      }
      else
      {
        System.err.println( "Doit: option not handled: " + arg );
        return;
      }
    }
    if( stmtClass == null || statements.isEmpty() )
    {
      System.err.println( "Doit: give -sqlstatement.class and at least one -sqlstatement.NAME" );
      return;
    }
    try
    {
      generate();
    }
    catch( Exception e )
    {
      System.err.println( "Doit: " + e );
    }
  }

  private static void generate()
    throws SQLException, IOException
  {
    File out = packageName == null ? new File( dir )
                                   : new File( dir, packageName.replace( '.', File.separatorChar ) );
    out.mkdirs();
    String header = packageName == null ? "" : "package " + packageName + ";\n\n";
    String userClass = stmtClass + "User";
    StringBuilder iface = new StringBuilder( header + "public interface " + stmtClass + "\n{\n" );
    StringBuilder impl = new StringBuilder( header + "public class " + userClass + " implements "
      + stmtClass + "\n{\n  private java.sql.Connection connection;\n\n  public " + userClass
      + "()\n    throws java.sql.SQLException\n  {\n    this( java.sql.DriverManager.getConnection( "
      + literal( url ) + ", " + literal( user ) + ", " + literal( password ) + " ) );\n  }\n\n  public "
      + userClass + "( java.sql.Connection connection )\n  {\n    this.connection = connection;\n  }\n" );

    Connection conn = DriverManager.getConnection( url, user, password );
    try
    {
      for( Iterator it = statements.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry entry = (Map.Entry)it.next();
        String name = (String)entry.getKey();
        List parameters = new ArrayList();
        String sql = replaceHostVariables( (String)entry.getValue(), parameters );
        PreparedStatement ps = conn.prepareStatement( sql );
        try
        {
          ResultSetMetaData columns = ps.getMetaData();
          ParameterMetaData types = ps.getParameterMetaData();
          String signature = "";
          String binds = "";
          for( int i = 1; i <= parameters.size(); i++ )
          {
            signature += ( i > 1 ? ", " : " " ) + types.getParameterClassName( i ) + " "
              + parameters.get( i - 1 ) + ( i == parameters.size() ? " " : "" );
            binds += "      stmt.setObject( " + i + ", " + parameters.get( i - 1 ) + " );\n";
          }
          boolean query = columns != null && columns.getColumnCount() > 0;
          String row = Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 ) + "Row";
          String head = "  public " + ( query ? row + "[]" : "int" ) + " " + name + "(" + signature
            + ")\n    throws java.sql.SQLException";
          iface.append( head + ";\n" );
          impl.append( "\n" + head + "\n  {\n    java.sql.PreparedStatement stmt = "
            + "connection.prepareStatement( " + literal( sql ) + " );\n    try\n    {\n" + binds );
          if( query )
          {
            impl.append( "      java.sql.ResultSet rs = stmt.executeQuery();\n      java.util.List<"
              + row + "> rows = new java.util.ArrayList<" + row + ">();\n      while( rs.next() )\n"
              + "      {\n        " + row + " row = new " + row + "();\n" );
            writeRow( out, header, row, columns, impl );
            impl.append( "        rows.add( row );\n      }\n      return rows.toArray( new " + row
              + "[0] );\n" );
          }
          else
            impl.append( "      return stmt.executeUpdate();\n" );
          impl.append( "    }\n    finally\n    {\n      stmt.close();\n    }\n  }\n" );
        }
        finally
        {
          ps.close();
        }
      }
    }
    finally
    {
      conn.close();
    }
    write( new File( out, stmtClass + ".java" ), iface.append( "}\n" ) );
    write( new File( out, userClass + ".java" ), impl.append( "}\n" ) );
  }

  /**
   * writes the bean of a query's row, and into impl the lines filling it from rs.
   */
  private static void writeRow( File out, String header, String row, ResultSetMetaData columns,
                                StringBuilder impl )
    throws SQLException, IOException
  {
    StringBuilder bean = new StringBuilder( header + "public class " + row
      + " implements java.io.Serializable\n{\n" );
    StringBuilder accessors = new StringBuilder();
    for( int i = 1; i <= columns.getColumnCount(); i++ )
    {
      String type = columns.getColumnClassName( i );
      String field = columns.getColumnLabel( i ).replaceAll( "\\W", "_" );
      String property = Character.toUpperCase( field.charAt( 0 ) ) + field.substring( 1 );
      bean.append( "  private " + type + " " + field + ";\n" );
      accessors.append( "\n  public " + type + " get" + property + "()\n  {\n    return " + field
        + ";\n  }\n\n  public void set" + property + "( " + type + " " + field + " )\n  {\n    this."
        + field + " = " + field + ";\n  }\n" );
      impl.append( "        row.set" + property + "( (" + type + ")rs.getObject( " + i + " ) );\n" );
    }
    write( new File( out, row + ".java" ), bean.append( accessors ).append( "}\n" ) );
  }

  /**
   * the statement with each host variable made a ?, adding the variables' names to names.
   */
  private static String replaceHostVariables( String text, List names )
  {
    Matcher m = HOST_VARIABLE.matcher( text );
    StringBuffer sql = new StringBuffer();
    while( m.find() )
    {
      names.add( m.group( 1 ) != null ? m.group( 1 ) : "arg" + ( names.size() + 1 ) );
      m.appendReplacement( sql, "?" );
    }
    m.appendTail( sql );
    return sql.toString();
  }

  private static String literal( String s )
  {
    if( s == null )
      return "null";
    return "\"" + s.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ).replace( "\n", "\\n" ) + "\"";
  }

  private static void write( File file, CharSequence text )
    throws IOException
  {
    Writer w = new FileWriter( file );
    try
    {
      w.write( text.toString() );
    }
    finally
    {
      w.close();
    }
  }
}

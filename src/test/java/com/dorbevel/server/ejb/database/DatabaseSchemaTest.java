/*
 * Checks two ways of getting a DatabaseSchema. The first test builds a CREATE TABLE statement from
 * the built-in PostgreSQL schema's type mappings and primary-key and not-null keywords. It then
 * inserts one row holding one value of each CMP field type, reads the row back, and compares each
 * column. It needs a running local PostgreSQL database. The second test builds a schema from a
 * database-schema XML element and checks the name, the keywords, the type lookups and the
 * disallowed field names it reports.
 */
package com.dorbevel.server.ejb.database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The PostgreSQL schema makes tables that PostgreSQL takes and that keep the values of the CMP
 * field types; a database-schema element is read as written.
 */
public class DatabaseSchemaTest
{
  @Test
  public void postgresqlTypesMakeATableThatKeepsTheFieldValues()
    throws Exception
  {
    DatabaseSchema schema = DatabaseSchema.getPostgreSQLSchema();
    // Index i of types describes the value at index i of values and column c<i>, so the three
    // arrays must stay in step.
    Class[] types = { Integer.TYPE, Long.class, Boolean.TYPE, String.class, BigDecimal.class, Timestamp.class, byte[].class, ArrayList.class };
    // 1L << 40 is 1099511627776, which is beyond the int range, so column c1 must hold 64-bit
    // values.
    Object[] values = { new Integer( 7 ), new Long( 1L << 40 ), Boolean.TRUE, "text", new BigDecimal( "12.50" ), new Timestamp( 86400000L ), new byte[] { 1, 2, 3 }, new ArrayList( java.util.Arrays.asList( new String[] { "a" } ) ) };

    StringBuffer create = new StringBuffer( "create table dbschematest (" );
    StringBuffer insert = new StringBuffer( "insert into dbschematest values (" );
    for ( int i = 0; i < types.length; i++ )
    {
      // Only c0 gets the not-null keyword, since it becomes the primary key. The result has the
      // form "c0 <type> not null, c1 <type>, ...", with a trailing comma before the key clause.
      create.append( "c" ).append( i ).append( ' ' ).append( schema.getTypeMapping( types[i] ) ).append( i == 0 ? " " + schema.getNotNull() : "" ).append( ", " );
      insert.append( i > 0 ? ", ?" : "?" );
    }
    // The key clause closes the column list, and the final ")" closes the statement.
    create.append( schema.getPrimaryKey() ).append( " (c0))" );
    insert.append( ')' );

    Connection connection = DriverManager.getConnection( "jdbc:postgresql://127.0.0.1:5432/test", "postgres", "" );
    try
    {
      Statement statement = connection.createStatement();
      // Removes a table left behind by an earlier run that failed before its own drop.
      statement.execute( "drop table if exists dbschematest" );
      statement.execute( create.toString() );

      PreparedStatement prepared = connection.prepareStatement( insert.toString() );
      for ( int i = 0; i < values.length; i++ )
        if ( values[i] instanceof ArrayList )
        {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          new ObjectOutputStream( bytes ).writeObject( values[i] );
          // JDBC parameter indexes start at 1, so value i goes to parameter i + 1.
          prepared.setBytes( i + 1, bytes.toByteArray() );
        }
        else
          prepared.setObject( i + 1, values[i] );
      prepared.executeUpdate();

      ResultSet set = statement.executeQuery( "select * from dbschematest" );
      assertTrue( set.next() );
      assertEquals( 7, set.getInt( 1 ) );
      assertEquals( 1L << 40, set.getLong( 2 ) );
      assertTrue( set.getBoolean( 3 ) );
      assertEquals( "text", set.getString( 4 ) );
      // BigDecimal.equals also compares scale, so 12.50 must come back as 12.50, not 12.5.
      assertEquals( new BigDecimal( "12.50" ), set.getBigDecimal( 5 ) );
      assertEquals( new Timestamp( 86400000L ), set.getTimestamp( 6 ) );
      assertEquals( 3, set.getBytes( 7 ).length );
      // Deserializing the stored bytes must give a list equal to the one that was inserted.
      assertEquals( values[7], new ObjectInputStream( new ByteArrayInputStream( set.getBytes( 8 ) ) ).readObject() );
      statement.execute( "drop table dbschematest" );
    }
    finally
    {
      connection.close();
    }

    // Order is a reserved SQL word, so the schema must refuse it as a field name.
    assertTrue( schema.isDisallowedField( "Order" ) );
    // Serializable types map to bytea, the byte column type the serialized list relies on.
    assertEquals( "bytea", schema.getTypeMapping( Serializable.class ) );
  }

  @Test
  public void schemaElementGivesTypesKeywordsAndReservedNames()
    throws Exception
  {
    String xml = "<database-schema name=\"Tiny\" primary-key=\"constraint pk primary key\">"
                 + "<type-mapping type=\"java.lang.String\" name=\"text\" />"
                 + "<type-mapping type=\"java.util.List\" name=\"blobby\" />"
                 + "<disallowed-field name=\"VALUE\" /></database-schema>";
    // Builds the schema from the root element of the parsed XML.
    DatabaseSchema schema = new DatabaseSchema( DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( xml.getBytes() ) ).getDocumentElement() );

    assertEquals( "Tiny", schema.getName() );
    assertEquals( "constraint pk primary key", schema.getPrimaryKey() );
    // The XML sets no not-null keyword, so this value comes from the schema's default.
    assertEquals( "not null", schema.getNotNull() );
    assertEquals( "text", schema.getTypeMapping( String.class ) );
    // ArrayList has no mapping of its own and is found through the java.util.List mapping, so the
    // lookup also considers the interfaces a class implements.
    assertEquals( "blobby", schema.getTypeMapping( ArrayList.class ) );
    // A type with no mapping, here int, gives null rather than a default.
    assertEquals( null, schema.getTypeMapping( Integer.TYPE ) );
    // VALUE was declared in upper case and value is accepted as disallowed, so the check ignores
    // case.
    assertTrue( schema.isDisallowedField( "value" ) );
  }
}

/*
 * Stand-in for the vendor JDBC driver's object type descriptor oracle.sql.StructDescriptor. The
 * application only passes it on (OraclePreparedStatement.setStructDescriptor), so it has no members
 * here.
 */
package oracle.sql;

public class StructDescriptor
{
}

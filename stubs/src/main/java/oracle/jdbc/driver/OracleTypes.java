/*
 * Stand-in for the vendor JDBC driver's type-code class oracle.jdbc.driver.OracleTypes. The
 * application only loads it by name (DBJarGenerator hands it to the SQLJ translator); no code here
 * reads a type code from it, so it declares none.
 */
package oracle.jdbc.driver;

public class OracleTypes
{
}

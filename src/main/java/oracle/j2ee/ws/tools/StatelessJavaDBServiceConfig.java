/*
 * Configuration of a stateless Java web service backed by the database: the interface the
 * service publishes and the class implementing it, both filled in by DBJarGenerator.
 */
package oracle.j2ee.ws.tools;

public class StatelessJavaDBServiceConfig
{
  public String interfaceName;
  public String className;
}

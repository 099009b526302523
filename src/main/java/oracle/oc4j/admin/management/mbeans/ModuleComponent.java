package oracle.oc4j.admin.management.mbeans;

/**
 * A component inside a module (a servlet or a bean), named by its component, module, application
 * and server.
 */
public interface ModuleComponent
{
  public String getComponentName();

  /**
   * The component name as it goes into an ObjectName, quoted.
   */
  public String getQuotedComponentName();

  public String getComponentType();

  public String getModuleName();

  public String getModuleType();

  public String getApplicationName();

  public String getServerName();
}

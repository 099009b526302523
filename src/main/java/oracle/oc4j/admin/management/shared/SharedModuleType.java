package oracle.oc4j.admin.management.shared;

import java.io.Serializable;

/**
 * The kinds of module a deployment takes: an enterprise archive (EAR), a web module (WAR), an EJB
 * module (EJB), an application client (CAR) or a resource adapter (RAR). Instances travel to JMX
 * clients, so two of the same kind are equal whatever JVM made them.
 */
public final class SharedModuleType
  implements Serializable
{
  static final long serialVersionUID = 1L;

  public static final SharedModuleType EAR = new SharedModuleType( "ear", ".ear", "J2EEApplication" );
  public static final SharedModuleType WAR = new SharedModuleType( "war", ".war", "WebModule" );
  public static final SharedModuleType EJB = new SharedModuleType( "ejb", ".jar", "EJBModule" );
  public static final SharedModuleType CAR = new SharedModuleType( "car", ".jar", "AppClientModule" );
  public static final SharedModuleType RAR = new SharedModuleType( "rar", ".rar", "ResourceAdapterModule" );

  private final String name;
  private final String extension;
  private final String j2eeType;

  private SharedModuleType( String name, String extension, String j2eeType )
  {
    this.name = name;
    this.extension = extension;
    this.j2eeType = j2eeType;
  }

  public boolean isRar()
  {
    return equals( RAR );
  }

  /**
   * The file extension of an archive of this kind, with its dot: ".rar" for a resource adapter.
   */
  public String getModuleExtention()
  {
    return extension;
  }

  /**
   * The j2eeType key of the JSR-77 managed object of a module of this kind.
   */
  public String getManagementJ2eeType()
  {
    return j2eeType;
  }

  public boolean equals( Object other )
  {
    return other instanceof SharedModuleType && ( (SharedModuleType) other ).name.equals( name );
  }

  public int hashCode()
  {
    return name.hashCode();
  }

  public String toString()
  {
    return name;
  }
}

package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * A data source as its JDBCResource managed object sees it: its name and the JNDI locations it is
 * bound at (plain, XA, pooled and for beans), its driver and its URL.
 */
public interface JDBCResourceCallBackIf
{
  public String getDisplayName();

  public String getLocation();

  public String getXALocation();

  public String getPooledLocation();

  public String getEJBLocation();

  public String getConnectionDriver();

  public String getURL();
}

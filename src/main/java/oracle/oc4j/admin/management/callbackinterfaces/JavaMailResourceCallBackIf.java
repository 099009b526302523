package oracle.oc4j.admin.management.callbackinterfaces;

import java.util.Properties;

/**
 * A mail session as its JavaMailResource managed object sees it: its JNDI location, its
 * properties and the XML entry that declares it.
 */
public interface JavaMailResourceCallBackIf
{
  public String getLocation();

  public Properties getProperties();

  public String getXMLDescriptor();
}

/*
 * Holds the fixed JMX object names of the uploader and deployer services, each built once from a
 * string through ObjectNameFactory.
 */
package oracle.oc4j.admin.jmx.shared.deploy;

import javax.management.ObjectName;

import oracle.oc4j.admin.jmx.shared.util.ObjectNameFactory;

public class Constants {

  public static final ObjectName UPLOADER_OBJECT_NAME =
    ObjectNameFactory.create("oc4j:service=uploader");

  public static final ObjectName DEPLOYER_OBJECT_NAME =
    ObjectNameFactory.create("oc4j:service=deployer");

}

/*
 * Entity bean managed object. Each constructor forwards to EjbBase with the component type
 * EntityBean, and the shortest one fills in the default server name. The callback is stored only
 * by EjbBase, and this class reads it back through a cast.
 */
package oracle.oc4j.admin.management.mbeans;

import oracle.oc4j.admin.management.callbackinterfaces.EntityBeanCallBackIf;

/**
 * Represents
 * EntityBean
 *
 */

public class EntityBean extends EjbBase
implements EntityBeanMBean
{

  // Constructors
  public EntityBean(EntityBeanCallBackIf callBackIf
                ,String domain
                ,String j2eeServerName
                ,String j2eeAppName
                ,String moduleName
                ,String compName)
  {
    super(callBackIf, domain, j2eeServerName, j2eeAppName, moduleName
         ,compName, EntityBean);

  }

  public EntityBean(EntityBeanCallBackIf callBackIf
                ,String j2eeServerName
                ,String j2eeAppName
                ,String moduleName
                ,String compName)
  {
    super(callBackIf, j2eeServerName, j2eeAppName, moduleName
         ,compName, EntityBean);

  }

  public EntityBean(EntityBeanCallBackIf callBackIf
                ,String j2eeAppName
                ,String moduleName
                ,String compName)
  {
    super(callBackIf, Constant.OC4JJ2eeServerName, j2eeAppName, moduleName
         ,compName, EntityBean);

  }


  protected final EntityBeanCallBackIf getEntityBeanCallBackIf()
  {
    // The cast holds because each constructor here accepts only an EntityBeanCallBackIf, and
    // EjbBase sets its private callback only in its constructors.
    return (EntityBeanCallBackIf)getCallBackIf();
  }
}

/*
 * Common base for EJB managed beans. The constructors pass the location names, the value EJBModule
 * and a component type to ModuleComponentBase, and keep the callback for subclasses. Statistics
 * are built on demand from the application name, a separately set module id and the component
 * name.
 */
package oracle.oc4j.admin.management.mbeans;

import javax.management.j2ee.statistics.Stats;

import oracle.oc4j.admin.management.callbackinterfaces.EjbCallBackIf;
import oracle.oc4j.admin.management.shared.statistic.EJBStatsImpl;

/**
 * Represents
 * EJB
 *
 */
public class EjbBase extends ModuleComponentBase
                        implements Ejb
{

  private EjbCallBackIf callBackIf_ = null;
  private String dmsModulePath_ = null;

  // Constructors
  protected EjbBase(EjbCallBackIf callBackIf
                ,String domain
                ,String j2eeServerName
                ,String j2eeAppName
                ,String moduleName
                ,String compName
                ,int compType)
  {
    super(domain, j2eeServerName, j2eeAppName, moduleName
         ,EJBModule
         ,compName, compType);

    callBackIf_ = callBackIf;
  }

  protected EjbBase(EjbCallBackIf callBackIf
                ,String j2eeServerName
                ,String j2eeAppName
                ,String moduleName
                ,String compName
                ,int compType)
  {
    super(j2eeServerName, j2eeAppName, moduleName
         ,EJBModule
         ,compName, compType);

    callBackIf_ = callBackIf;
  }

  protected EjbBase(EjbCallBackIf callBackIf
                ,String j2eeAppName
                ,String moduleName
                ,String compName
                ,int compType)
  {
    // With no server given, the fixed name 'standalone' from Constant is used.
    super(Constant.OC4JJ2eeServerName, j2eeAppName, moduleName
         ,EJBModule
         ,compName, compType);

    callBackIf_ = callBackIf;
  }


  protected final EjbCallBackIf getCallBackIf()
  {
    return callBackIf_;
  }

  /**
   * Must be called before getstats for the id to reach the statistics. Until then the stored id is
   * null and getstats passes null on.
   */
  public final void setDmsModuleId(String dmsModuleId)
  {
    dmsModulePath_ = dmsModuleId;
  }

  public final String getDmsModuleId()
  {
    return dmsModulePath_;
  }


  // Impl Stats Interface

  /**
   * This utility property indicates whether this Managed Object
   * provides statistics or not.
   *
   * @return true - is always return true
   */
  public boolean getstatisticsProvider()
  {
    return true;
  }



  /**
   * Returns a statistics object.
   *
   * @return stats
   */
  public Stats getstats()
  {
    // A new stats object is built on each call, so it uses whatever module id is stored at that
    // moment.
    return new EJBStatsImpl(getApplicationName(), getDmsModuleId()
                  ,getComponentName());
  }

}

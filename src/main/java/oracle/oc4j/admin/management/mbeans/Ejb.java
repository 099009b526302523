package oracle.oc4j.admin.management.mbeans;

/**
 * EJB type (intermediate default interface)
 *
 */
public interface Ejb   extends J2EEManagedObject
                              ,StatisticsProvider
{
}

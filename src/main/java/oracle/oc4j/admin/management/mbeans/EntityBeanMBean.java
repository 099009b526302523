package oracle.oc4j.admin.management.mbeans;

/**
 * Entity Bean type (intermediate default interface)
 *
 */
public interface EntityBeanMBean extends Ejb
{
}

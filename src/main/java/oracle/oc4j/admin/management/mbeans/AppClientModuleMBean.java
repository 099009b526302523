package oracle.oc4j.admin.management.mbeans;

/**
 * Application Client Module (intermediate default interface)
 *
 */
public interface AppClientModuleMBean extends    J2EEModule
{
}

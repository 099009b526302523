/*
 * Declares lookups for a JMS resource's location, name and description, and whether it is a queue
 * or a topic.
 */
package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * JMSResource specific operations.
 */

public interface JMSResourceCallBackIf  {

    public String getLocation();

    public String getResourceName();

    public String getDescription();

    public boolean isQueue();

    public boolean isTopic();


}

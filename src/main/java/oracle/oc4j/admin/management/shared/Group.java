package oracle.oc4j.admin.management.shared;

/**
 * The class is used as a data structure to send group information to
 * the client as well as a component to use groups.
 */
public class Group extends SecurityEntity
{
    /**
     * Equality and hash come from SecurityEntity and use the name alone.
     */
    public Group(String name, String description)
    {
        super(name, description);
    }
}

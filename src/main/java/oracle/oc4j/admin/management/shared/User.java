package oracle.oc4j.admin.management.shared;

/**
 * The class is used as a data structure to send user information to
 * the client as well as a component to use users.
 */
public class User extends SecurityEntity
{
    /**
     * Equals any SecurityEntity with the same name, including a Group.
     */
    public User(String name, String description)
    {
        super(name, description);
    }
}

package oracle.oc4j.admin.management.shared;

import java.io.Serializable;

/**
 * The class is used to as an abstraction for Groups and Users
 */
public class SecurityEntity implements Serializable
{
    private String name_ = null;
    private String description_ = null;

    public SecurityEntity(String name, String description)
    {
        name_ = name;
        description_ = description;
    }

    public String getName()
    {
        return name_;
    }

    public String getDescription()
    {
        return description_;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Name       : " + name_ + '\n');
        buf.append("Description: " + description_ + '\n');
        return buf.toString();
    }

    /**
     * Hash and equality use the name alone, so a null name makes both throw NullPointerException.
     */
    public int hashCode()
    {
        return name_.hashCode();
    }

    // Two entities are equal when their names are equal
    public boolean equals(Object obj)
    {
        // The check accepts any SecurityEntity, so a User and a Group with the same name are
        // equal.
        if (!(obj instanceof SecurityEntity))
        {
            return false;
        }
        return name_.equals(((SecurityEntity)obj).name_);
    }

    /*
     * IMPORTANT: Please do not add any other member variables to this class
     */
}

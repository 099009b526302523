/*
 * A Principal that names a group by a string. Equality and hashing use the name only, and any
 * other Principal type is never equal to it.
 */
package oracle.j2ee.connector;

import java.security.Principal;

public class InitiatingGroup
  implements Principal
{
  private String m_groupName;

  public InitiatingGroup(String groupName)
  {
    this.m_groupName = groupName;
  }

  public boolean equals(Object other)
  {
    if (!(other instanceof InitiatingGroup)) return false;
    return this.m_groupName.equals(((InitiatingGroup)other).getName());
  }

  public String getName()
  {
    return this.m_groupName;
  }

  public int hashCode()
  {
    int hash = 0;
    if (this.m_groupName != null) hash = this.m_groupName.hashCode();
    return hash;
  }

  public String toString()
  {
    return getName();
  }
}

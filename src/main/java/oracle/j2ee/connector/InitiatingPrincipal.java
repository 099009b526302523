/*
 * A user principal identified by name, with an optional set of group principals. Equality and
 * hashing use only the user name, so two principals with the same name but different groups are
 * equal.
 */
package oracle.j2ee.connector;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

public class InitiatingPrincipal
  implements Principal
{
  private String m_userName;
  private Set m_groups;

  public InitiatingPrincipal(String userName)
  {
    this.m_userName = userName;
  }

  public boolean equals(Object other)
  {
    if (!(other instanceof InitiatingPrincipal)) return false;
    return this.m_userName.equals(((InitiatingPrincipal)other).getName());
  }

  public String getName()
  {
    return this.m_userName;
  }

  public int hashCode()
  {
    int hash = 0;
    if (this.m_userName != null) hash = this.m_userName.hashCode();
    return hash;
  }

  public String toString()
  {
    return getName();
  }

  public void addGroup(InitiatingGroup group)
  {
    // The group set is created lazily, so getGroups returns null until the first addGroup. Groups
    // with equal names collapse into one entry.
    if (this.m_groups == null) {
      this.m_groups = new HashSet();
    }
    this.m_groups.add(group);
  }

  public Set getGroups()
  {
    // Returns the live set, so changes by the caller affect this principal.
    return this.m_groups;
  }
}

/*
 * Holds one server user account (login name, password, display name, description, locale,
 * free-form properties, certificate issuer and serial, group memberships and two flags) and reads
 * it from or writes it to an XML user element. The Node constructor parses attributes and child
 * elements, and writeXML emits the same attribute and element names, so its output can be parsed
 * back. Permission checks consult only the groups added through addToGroup, while isMemberOf also
 * counts the manager's default groups. The locked flag blocks group changes, and deactivated makes
 * authenticate fail. Equality, hashing and ordering use only the username.
 */
package com.dorbevel.server;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationServerUser implements User, XMLizable, Comparable
{
    /**
     * Supplies group lookup by name while parsing and the default groups consulted by isMemberOf.
     */
    protected UserManager manager;

    /**
     * Display name, read from "realname" or a child "name" element; distinct from username, which
     * getName returns.
     */
    protected String name;

    protected String description;

    protected String username;

    protected String password;
    
    protected Locale locale;

    protected Properties properties;

    /**
     * Created lazily by the first addToGroup and null until then, so every reader checks for null.
     */
    protected Set groups;

    protected boolean deactivated;
    
    /**
     * While true, addToGroup and removeFromGroup throw SecurityException.
     */
    protected boolean locked;
    
    protected String certificateIssuerDN;
    protected BigInteger certificateSerial;

    public ApplicationServerUser(UserManager manager, String username)
    {
        this.manager = manager;

        this.username = username;
    }

    public ApplicationServerUser(UserManager manager, String username, String password)
    {
        this.manager = manager;

        this.username = username;
        this.password = password;
    }

    public ApplicationServerUser(Node parent, UserManager manager) throws InstantiationException
    {
        this.manager = manager;

        // The "username" attribute wins; "name" is read only as a fallback when it is absent.
        username = XMLUtils.getNodeAttribute(parent, "username");
        if (username == null)
            username = XMLUtils.getNodeAttribute(parent, "name");

        deactivated = "true".equalsIgnoreCase(XMLUtils.getNodeAttribute(parent, "deactivated"));
        
        locale = ObjectUtils.toLocale(XMLUtils.getNodeAttribute(parent, "locale"));
        
        // A child "name" element, handled in the loop below, overrides this attribute because it
        // is set later.
        setRealName(XMLUtils.getNodeAttribute(parent, "realname"));
        
        certificateIssuerDN = XMLUtils.getNodeAttribute(parent, "certificate-issuer");
        
        String serialIDString = XMLUtils.getNodeAttribute(parent, "certificate-serial-id");
        // A value that is not a decimal integer makes the BigInteger constructor throw
        // NumberFormatException, which escapes this constructor unwrapped; the same holds for the
        // child element below.
        if (serialIDString != null)
          certificateSerial = new BigInteger(serialIDString);

        setPassword(XMLUtils.getNodeAttribute(parent, "password"));

        // Checked after both attribute reads so the "name" fallback has been tried; past this
        // point username is non-null, which hashCode, equals and compareTo rely on.
        if (username == null)
            throw new InstantiationException("User's username was null");

        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item(i);
            String name = node.getNodeName();
            if (name.equals("name"))
                setRealName(XMLUtils.getStringValue(node));
            else if (name.equals("description"))
                setDescription(XMLUtils.getStringValue(node));
            else if (name.equals("certificate-issuer"))
                certificateIssuerDN = XMLUtils.getStringValue(node);
            else if (name.equals("certificate-serial-id"))
                certificateSerial = new BigInteger(XMLUtils.getStringValue(node));
            else if (name.equals("group-membership"))
            {
                // Group names the manager doesn't know are skipped silently rather than failing
                // the parse.
                String groupName = XMLUtils.getNodeAttribute(node, "group");
                if ( groupName != null )
                {
                    Group group = manager.getGroup(groupName);
                    if ( group != null )
                        addToGroup(group);
                }
            }
        }

        // Read only after the loop: locked is still false while memberships are added, so
        // addToGroup doesn't throw for a user stored as locked.
        locked = "true".equalsIgnoreCase(XMLUtils.getNodeAttribute(parent, "locked"));
    }

    public String getDescription()
    {
        return description;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getName()
    {
        return username;
    }

    public String getRealName()
    {
        return name;
    }

    public boolean authenticate(String password)
    {
        // A deactivated user never authenticates, even with the right password; the comparison is
        // exact and case-sensitive.
        return !deactivated && password.equals(this.password);
    }

    public void setRealName(String realName)
    {
        name = realName;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void addToGroup(Group group)
    {
        // Fails before touching the set, so a locked user's memberships stay unchanged.
        if (locked)
            throw new SecurityException("Cannot add locked user to group");

        if (groups == null)
            groups = new HashSet();

        groups.add(group);
    }

    public void removeFromGroup(Group group) throws java.lang.UnsupportedOperationException
    {
        if (locked)
            throw new SecurityException("Cannot remove locked user from group");
        
        if (groups == null)
            return;

        groups.remove(group);
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * Matches equals: both use username alone, so two objects for the same login act as the same
     * key in sets and maps.
     */
    public int hashCode()
    {
        return username.hashCode();
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof ApplicationServerUser))
            return false;

        return username.equals(((ApplicationServerUser) other).username);
    }

    /**
     * Only explicit memberships grant permissions; the manager's default groups, which isMemberOf
     * honours, are not consulted here.
     */
    public boolean hasPermission(Permission permission)
    {
        if (groups == null)
            return false;

        Iterator i = groups.iterator();
        while (i.hasNext())
        {
            Group group = (Group) i.next();
            if (group.hasPermission(permission))
                return true;
        }

        return false;
    }

    public boolean isMemberOf(Group group)
    {
        // Default groups count as membership for every user, even one with no groups of its own.
        if (manager.getDefaultGroups().contains(group))
            return true;

        if (groups == null)
            return false;

        return groups.contains(group);
    }

    public String toString()
    {
        return username;
    }

    public void writeXML(PrintWriter writer, String indention)
    {
        writer.write(indention + "<user username=\"" + XMLUtils.encode(username) + "\"");

        if (password != null)
            writer.write(" password=\"" + XMLUtils.encode(password) + "\"");

        if (name != null)
            writer.print(" realname=\"" + XMLUtils.encode(name) + "\"");

        if (locale != null)
        {
            // Locale("en","US") is written as locale="en_US"; a locale with an empty country, like
            // Locale("fr"), gives locale="fr".
            String language = locale.getLanguage();
            if (language != null)
            {
                writer.write(" locale=\"");
                writer.write(language);
                if (locale.getCountry() != null && locale.getCountry().length() > 0)
                {
                    writer.write("_");
                    writer.write(locale.getCountry());
                }
                writer.write("\"");
            }
        }

        if (locked)
            writer.write(" locked=\"true\"");
        
        if (deactivated)
            writer.write(" deactivated=\"true\"");

        writer.println(">");

        // Description, certificate data and memberships become child elements one tab deeper than
        // the user tag, using the child names the Node constructor reads.
        if (description != null)
            writer.println(indention
                    + "	<description>"
                    + XMLUtils.encode(description)
                    + "</description>");

        if (certificateIssuerDN != null)
            writer.println(indention
                    + "	<certificate-issuer>"
                    + XMLUtils.encode(certificateIssuerDN)
                    + "</certificate-issuer>");
        
        if (certificateSerial != null)
            writer.println(indention
                    + "	<certificate-serial-id>"
                    + certificateSerial
                    + "</certificate-serial-id>");

        // One group-membership element per group, in HashSet iteration order, so the order can
        // differ between writes.
        if (groups != null && !groups.isEmpty())
        {
          for (Iterator i = groups.iterator(); i.hasNext(); )
            writer.println(indention
                    + "	<group-membership group=\""
                    + XMLUtils.encode(((Group) i.next()).getName())
                    + "\" />");
        }

        writer.println(indention + "</user>");
    }

    public Locale getLocale()
    {
        return locale;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    public void setProperty(String name, String value)
    {
        // A null value removes the key, and the map is dropped once empty, so getProperty returns
        // null both for removed and never-set names.
        if (value == null)
        {
            if (properties == null)
                return;

            properties.remove(name);
            if (properties.isEmpty())
                properties = null;
        }
        else
        {
            if (properties == null)
                properties = new Properties();

            properties.put(name, value);
        }
    }

    public String getProperty(String name)
    {
        if (properties == null)
            return null;

        return properties.getProperty(name);
    }

    public BigInteger getCertificateSerial()
    {
        return certificateSerial;
    }

    public String getCertificateIssuerDN()
    {
        return certificateIssuerDN;
    }

    public void setCertificate(String issuerDN, BigInteger serial)
    {
        certificateIssuerDN = issuerDN;
        certificateSerial = serial;
    }


    public void setCertificate(X509Certificate cert)
    {
        if (cert == null)
        {
            certificateIssuerDN = null;
            certificateSerial = null;
        }
        else
        {
            // The issuer is stored as getIssuerDN().getName(); a null certificate clears both
            // fields instead.
            certificateIssuerDN = cert.getIssuerDN().getName();
            certificateSerial = cert.getSerialNumber();
        }
    }

    public boolean isDeactivated()
    {
        return deactivated;
    }

    public void setDeactivated(boolean deactivated)
    {
        this.deactivated = deactivated;
    }
    
    public void setLocked(boolean locked)
    {
    	this.locked = locked;
    }

    public int compareTo(Object other)
    {
        // Non-User arguments always compare as -1; Users are ordered by username through
        // String.compareTo.
        if (!(other instanceof User))
            return -1;

        return username.compareTo(((User) other).getName());
    }


    /**
     * Returns the set itself, not a copy, or null if no group was ever added.
     */
    public Set getGroups()
    {
        return groups;
    }
}

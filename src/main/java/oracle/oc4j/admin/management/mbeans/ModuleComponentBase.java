/*
 * Holds the naming data of a component inside a J2EE module and builds its JMX object name.
 * Subclasses pass integer module and component codes, which index two string tables to give the
 * type names used as object-name keys. The component name is quoted once with ObjectName.quote and
 * kept alongside the raw name. Once the constructor has run, every getter returns a stored field.
 */
package oracle.oc4j.admin.management.mbeans;

import javax.management.ObjectName;

public class ModuleComponentBase extends J2EEManagedObjectBase implements ModuleComponent
{

    /**
     * Module codes, used only as indexes into moduleNameValues_; valid values are 0 to 2.
     */
    public static final int WebModule         = 0;
    public static final int EJBModule         = 1;
    public static final int ResourceAdapterModule = 2;

    /**
     * Component codes, used only as indexes into compNameValues_; valid values are 0 to 4. They
     * overlap the module codes numerically but index a different table.
     */
    public static final int Servlet              = 0;
    public static final int EntityBean           = 1;
    public static final int MessageDrivenBean    = 2;
    public static final int StatelessSessionBean = 3;
    public static final int StatefulSessionBean  = 4;

    private String j2eeServerName_  = null;
    private String j2eeAppName_     = null;
    private String moduleName_      = null;
    private String moduleType_      = null;
    private String compName_        = null;
    private String compType_        = null;
    private String quotedCompName_  = null;

    // must match values of the MODULE constants defined above
    private static final String[] moduleNameValues_ =
    {
        "WebModule",
        "EJBModule",
        "ResourceAdapterModule"
    };

    /**
     * Its order must follow the component constants above: index 3 must be "StatelessSessionBean",
     * and so on.
     */
    private static final String[] compNameValues_   =
    {
        "Servlet",
        "EntityBean",
        "MessageDrivenBean",
        "StatelessSessionBean",
        "StatefulSessionBean"
    };

    public ModuleComponentBase(String domain, String j2eeServerName, String j2eeAppName,
                               String moduleName, int moduleType, String compName, int compType)
    {
        super(domain);
        j2eeServerName_ = j2eeServerName;
        j2eeAppName_ = j2eeAppName;
        moduleName_ = moduleName;
        // A code outside the table's range throws ArrayIndexOutOfBoundsException before any naming
        // is done.
        moduleType_ = moduleNameValues_[moduleType];
        compName_ = compName;
        // Quote only if compname is non-null
        quotedCompName_ = (compName == null ? null : ObjectName.quote( compName));
        compType_ = compNameValues_[compType];

        // Example: moduleType 1, compType 3 and compName Cart give
        // ":j2eeType=StatelessSessionBean,name=\"Cart\",EJBModule=ejb1,J2EEApplication=app,J2EEServer=srv".
        // A null compName leaves the quoted name null, which concatenation writes as the text
        // null.
        setBaseObjectName(":j2eeType=" + compType_ + ",name=" + quotedCompName_ + "," + moduleType_ +
                          "=" + moduleName_ + ",J2EEApplication=" + j2eeAppName_ + ",J2EEServer=" +
                          j2eeServerName_);
    }

    // Constructor for non standalone deployment
    public ModuleComponentBase(String j2eeServerName, String j2eeAppName, String moduleName, int moduleType,
                               String compName, int compType)
    {
        // No domain is given here; the base class's no-argument constructor runs implicitly.
        j2eeServerName_ = j2eeServerName;
        j2eeAppName_ = j2eeAppName;
        moduleName_ = moduleName;
        moduleType_ = moduleNameValues_[moduleType];
        compName_ = compName;
        // Quote only if compname is non-null
        quotedCompName_ = (compName == null ? null : ObjectName.quote( compName));
        compType_ = compNameValues_[compType];

        setBaseObjectName(":j2eeType=" + compType_ + ",name=" + quotedCompName_ + "," + moduleType_ +
                          "=" + moduleName_ + ",J2EEApplication=" + j2eeAppName_ + ",J2EEServer=" +
                          j2eeServerName_);
    }

    public final String getComponentName()
    {
        return compName_;
    }

    /**
     * Returns the ObjectName.quote form, suitable as an object-name value; getComponentName
     * returns the raw text.
     */
    public final String getQuotedComponentName()
    {
        return quotedCompName_;
    }

    public final String getComponentType()
    {
        return compType_;
    }

    public final String getModuleName()
    {
        return moduleName_;
    }

    public final String getModuleType()
    {
        return moduleType_;
    }

    public final String getApplicationName()
    {
        return j2eeAppName_;
    }

    public final String getServerName()
    {
        return j2eeServerName_;
    }
}

/*
 * Holds the model of one EJB jar and drives its deployment. The parseMainNode helpers read the
 * standard ejb-jar descriptor into lists of beans, roles, permissions, transactions, dependents
 * and relations; the parseDeploymentMainNode helpers then overlay the server descriptor onto items
 * already parsed by name, so the standard descriptor must be read first. Entity beans tied to a
 * persistence manager move from beans into ppms, so lookups that must see every bean consult both
 * lists. isDeployed compares timestamps with the version and time that writeOrionXML records,
 * while other paths answer security and transaction queries, bind JEM handles, translate EJBQL to
 * SQL and notify persistence managers.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.io.LastModifiedContainer;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.archive.ArchiveContext;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationContext;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.deployment.SecurityRoleContainer;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.EJBPackageDeployment;
import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.server.jem.JEMServerExtension;
import com.dorbevel.util.SystemUtils;
import com.dorbevel.xml.XMLUtils;
import com.oracle.server.ejb.container.DeploymentInfo;
import com.oracle.server.ejb.container.codegen.CodeGenerator;
import com.oracle.server.ejb.container.codegen.PMCodeGenerator;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;
import com.oracle.server.ejb.container.deployment.RelationshipDescriptorImpl;
import com.oracle.server.ejb.container.deployment.RelationshipRoleDescriptorImpl;
import com.oracle.server.ejb.persistence.deployment.EntityDescriptor;
import com.oracle.server.ejb.persistence.deployment.RelationshipRoleDescriptor;
import com.oracle.server.ejb.persistence.pm.PersistenceManager;
import com.sun.ejb.sqlgen.OracleGenericDBInfo;
import com.sun.ejb.sqlgen.SQLGenerator;
import com.sun.enterprise.deployment.EjbBundleDescriptor;
import com.sun.enterprise.deployment.EjbBundleDescriptorFactory;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EJBPackage
extends ServerComponent
implements
    EntityResolver,
    SecurityRoleContainer
{
    /**
     * Read once when the class loads from the force.redeployment system boolean, defaulting to
     * false; when true, isDeployed returns a redeployment reason for every package unless
     * always-redeploy already produced one.
     */
    public static final boolean FORCE_REDEPLOYMENT
        = SystemUtils.getSystemBoolean("force.redeployment",false);    
    /**
     * Supplies the class loaders and the module; isDeployed, getBeanByLocationOrLink and bindJEM
     * dereference it, so those calls need it non-null even though the constructor accepts null.
     */
    private EJBPackageDeployment deployment;
    protected EJBContainer container;
    protected SecurityRole defaultSecurityRole;
    protected EnterpriseArchive application;
    protected String smallIcon;
    protected String largeIcon;
    /**
     * Descriptors parsed from enterprise-beans; parseOrionBean removes entity beans that have a
     * persistence manager descriptor and keeps them in ppms instead, so the two lists never hold
     * the same bean.
     */
    protected List beans=new ArrayList();
    /**
     * Persistence manager descriptors keyed by name; addPersistenceManager rejects a second entry
     * under the same name.
     */
    protected Map persistenceManagers=new HashMap();
    /**
     * Stays null until the first role is added; getSecurityRoles hands out the shared empty list
     * in that case.
     */
    protected List securityRoles;
    /**
     * Null until the first client jar path is added; getEJBClientJars then returns the shared
     * empty list.
     */
    protected List ejbClientJars;
    private List containerTransactions;
    private List methodPermissions;
    private boolean remote;
    /**
     * Set from the always-redeploy attribute of the server descriptor root and written back by
     * writeOrionXML; when true, isDeployed asks for redeployment before any other check.
     */
    private boolean alwaysRedeploy;
    private String dependentsDescription;
    private List dependents;

    /**
     * Set by resolveEntity when a DTD id mentions 2_0, or by setEJB2_0; chooses which DOCTYPE
     * writeConfig writes.
     */
    protected boolean ejb2_0;
    protected String relationshipsDescription;
    protected List ejbEntityReferences;
    protected List ejbRelations;
    /**
     * Built lazily on the first getRelationshipDescriptorsForBean call and then reused, keyed by
     * the source role's bean name.
     */
    protected Map relationshipDescriptors;

    protected ExcludeList excludeList;
    // Jem Related Changes...
    XMLJEMServerConfig      jemServerConfig;
    /**
     * JEM deployment configs keyed by JEM name; null until the first jem-deployment element, which
     * bindJEM and unbindJEM treat as nothing to do.
     */
    Map                     jemDeployments;
    /**
     * True only when both JEM elements were parsed and the JEM server class is present; bindJEM
     * clears it again when no handle could be created, and purgeJEMMDB keeps the bridge bean while
     * it is true.
     */
    boolean jemTobeDeployed = false;


    /**
     * A null container is allowed and leaves the superclass config and the application archive
     * null; a null parent loader is rejected with InternalError after the contexts are set.
     */
    public EJBPackage(EJBContainer container,Context context,Context deploymentContext,ClassLoader parent,EJBPackageDeployment deployment,boolean remote) {
        super(container==null ? null : (XMLServerConfig)container.getConfig());

        // Runs before anything else so the default caller role exists for every later step.
        reset();

        this.remote=remote;
        this.deployment=deployment;
        
        setContext(context);
        // The deployment context is optional; without it only the source context is set here.
        if(deploymentContext!=null) {
            setDeploymentContext(deploymentContext);
        }

        if(parent==null)
            throw new InternalError("Parent was null");
        this.container=container;
        // The application archive comes from the container's config, the same object passed to the
        // superclass; the assembler tools have no container.
        application=container==null ? null : (EnterpriseArchive)container.getConfig();
        
        // An alternate descriptor path from the module is resolved against the enterprise archive
        // when the container's application config is available, and kept as given otherwise;
        // getAssemblyDescriptorPath then returns it in place of META-INF/ejb-jar.xml.
        if(deployment != null && deployment.getModule() != null) {
            if(deployment.getModule().getAltDD() != null) {
                String relativeAltDD=deployment.getModule().getAltDD();
                String absoluteAltDD=relativeAltDD;

                if(container != null && container.getApplication() != null && container.getApplication().getConfig() != null) {
                    absoluteAltDD=((EnterpriseArchive)container.getApplication().getConfig()).absoluteAltDD(relativeAltDD);
                }

                setAltDD(absoluteAltDD);
            }
        }
    }

    /**
     * Recreates the catch-all default caller role, which implies every role, and drops the
     * security role list so it is rebuilt lazily by addSecurityRole or getSecurityRole.
     */
    protected void reset()
    {
        defaultSecurityRole=new SecurityRole("<default-ejb-caller-role>");
        defaultSecurityRole.setImpliesAll(true);
        securityRoles=null;
    }

    public ClassLoader getEJBClassLoader()
    {
        return deployment.getEJBClassLoader();
    }

    public boolean isRemote()
    {
        return remote;
    }

    public EJBPackageDeployment getDeployment()
    {
        return deployment;
    }

    /**
     * Returns null when the previous deployment can be reused and otherwise a readable reason to
     * redeploy; checks run in a fixed order and the first hit wins. Example: with no switch set
     * and an unchanged archive, a recorded version equal to the one writeOrionXML writes goes on
     * to the class, descriptor and per-bean checks, while any other version or none returns at
     * once.
     */
    public String isDeployed()
    throws
        IOException,
        InstantiationException
    {
        if(alwaysRedeploy)
            return "Deployment forced by redeployment switch";
        if(FORCE_REDEPLOYMENT)
            return "Redeployment forced";
        if(isArchiveUpdated())
            return "EJB-Jar was updated";

        // Only a deployment recorded with exactly the version string writeOrionXML writes is
        // trusted; anything else falls to the final branch and forces redeployment.
        if(getDeploymentVersion()!=null
        && "10.1.2.0.2".equals(getDeploymentVersion())) {
            // Check dependencies

            try {
                List beans=getBeans();
                
                if(!beans.isEmpty())
                {
                    // Only the first bean's wrapper classes are probed
                    BeanDescriptor descriptor=(BeanDescriptor)beans.get(0);

                    // Loading and initialising the first bean's home wrapper classes through the
                    // wrapper class loader tests whether previously generated code can still be
                    // loaded; a bean with neither wrapper name means no earlier deployment
                    // finished.
                    if(descriptor instanceof ExposableBeanDescriptor)
                    {
                        ExposableBeanDescriptor expDesc=(ExposableBeanDescriptor)descriptor;
                        
                        if(
                           expDesc.getHomeWrapperClassName() == null
                        && expDesc.getLocalHomeWrapperClassName() == null)
                        {
                            return "No complete previous deployment found";
                        }

                        if( expDesc.getHomeWrapperClassName() != null ) {
                            Class.forName(expDesc.getHomeWrapperClassName(),true,
                                          deployment.getWrapperClassLoader());
                        }
                        if( expDesc.getLocalHomeWrapperClassName() != null ) {
                            Class.forName(expDesc.getLocalHomeWrapperClassName(),true,
                                          deployment.getWrapperClassLoader());
                        }
                    }
                }
            }
            catch(Throwable t)
            {
                // Any failure while probing, including linkage errors, is taken to mean the
                // generated classes are stale; the stack trace is printed only when a file named
                // emd-ejb.jar exists in the parent of the working directory, and the class loaders
                // are reset before redeployment.
                if(new File("../emd-ejb.jar").exists())
                    t.printStackTrace();
                deployment.resetClassLoaders();
                return "Classes were updated";
            }
            
            // The server descriptor counts as edited when its modification time is later than the
            // recorded deployment time; a failure to read that time is ignored rather than forcing
            // redeployment.
            if(getDeploymentContext() instanceof LastModifiedContainer)
            {
                try
                {
                    long lastModified=((LastModifiedContainer)getDeploymentContext()).getLastModified("orion-ejb-jar.xml");
                    
                    if(lastModified>getDeploymentTime())
                    {
                        return "orion-ejb-jar.xml had been updated since the previous deployment";
                    }
                }
                catch(IOException ignore)
                {
                }
            }

            long lastModified=getDeploymentFileLastModified();

            // getFileLastModified yields 0 when the source context cannot report times, and 0 is
            // not greater than any non-negative recorded time, so an unknown time does not by
            // itself trigger redeployment.
            if(getFileLastModified("META-INF/ejb-jar.xml")>lastModified) {
                return "ejb-jar.xml had been touched since the previous deployment";
            }

            // Each persistence manager's descriptor file under META-INF is compared between the
            // source and deployment contexts, and the first newer one is reported by its
            // descriptor name.
            Iterator pmDescriptors=getPersistenceManagers().values().iterator();

            while( pmDescriptors.hasNext() ) {
                String pmDescriptor=((PersistenceManagerDescriptor)pmDescriptors.next()).getDescriptorName();
                String file = getDefaultDeploymentSubname()+File.separator+pmDescriptor;
                        
                if(getFileLastModified(file)>getDeploymentFileLastModified(file)) {
                    return pmDescriptor+" had been touched since the previous deployment";
                }
            }

            // Each bean judges itself against the deployment file time; the first non-null reason
            // is returned.
            for( Iterator iterator = getBeans().iterator() ; iterator.hasNext() ; )
            {
                BeanDescriptor bean = (BeanDescriptor)iterator.next();
                String reason;

                if( (reason = bean.isDeployed(lastModified)) != null) {
                    return reason;
                }
            }

            return null;
        }
        else
        {
            // Tells a package that was never deployed, with no version recorded, apart from one
            // recorded under a different version.
            return getDeploymentVersion()==null ? "No previous deployment found" : "New server version detected";
        }
    }

    /**
     * Does nothing when the source context cannot record modification times.
     */
    public void setFileLastModified(String path,long lastModified)
    throws
        IOException
    {
        if(getContext() instanceof LastModifiedContainer) {
            ((LastModifiedContainer)getContext()).setLastModified(path,lastModified);
        }
    }


    /**
     * Returns 0 both when the source context cannot report times and when reading the time fails,
     * so callers cannot tell those cases apart.
     */
    public long getFileLastModified(String path)
    {
        try {
            if(!(getContext() instanceof LastModifiedContainer)) {
                return 0;
            }
            return ((LastModifiedContainer)getContext()).getLastModified(path);
        }
        catch(IOException ignore) {
            return 0;
        }
    }

    /**
     * Same contract as getFileLastModified, but against the deployment context, where
     * writeOrionDescriptor stores the server descriptor.
     */
    public long getDeploymentFileLastModified(String path) throws InstantiationException {
        try
        {
            if(!(getDeploymentContext() instanceof LastModifiedContainer))
            {
                return 0;
            }
            return ((LastModifiedContainer)getDeploymentContext()).getLastModified(path);
        }
        catch(IOException ignore)
        {
            return 0;
        }
    }

    /**
     * Renders the server descriptor into memory in the document encoding and rebinds it as
     * orion-ejb-jar.xml in the deployment context, replacing any earlier copy; since writeOrionXML
     * sets the deployment version and time while writing, the new values are saved in the same
     * bytes.
     */
    public void writeOrionDescriptor()
    throws
        IOException,
        InstantiationException
    {
        ByteArrayOutputStream orionDescriptorOut=new ByteArrayOutputStream();
        PrintWriter orionDescriptorWriter=new PrintWriter(new OutputStreamWriter(orionDescriptorOut,getDocumentEncoding()));

        writeOrionConfig(orionDescriptorWriter);

        // The writer chain buffers encoded output, so without this flush toByteArray could return
        // an incomplete descriptor.
        orionDescriptorWriter.flush();

        byte[] orionDescriptorData=orionDescriptorOut.toByteArray();

        try {
            getDeploymentContext().rebind("orion-ejb-jar.xml",orionDescriptorData);
        } catch(NamingException e) {
            throw new InstantiationException("Error writing orion-descriptor: "+e.getMessage());
        }
        initLastModifieds();
    }

    /**
     * Only archive-backed contexts have a read mode; any other context is left as it is.
     */
    public void setReadMode() throws NamingException
    {
        if(getContext() instanceof ArchiveContext) {
            ((ArchiveContext)getContext()).setReadMode();
        }
    }

    public EJBContainer getContainer()
    {
        return container;
    }

    /**
     * Adds to result every exposable bean matching the given home and component interface names,
     * bean type and ejb-link, then the matching PPM entities; a null filter matches anything. The
     * local flag switches to the local home and local interfaces, and a bean without the selected
     * home never matches. Example: link "orders.jar#Cart" compares only "Cart" with bean names.
     */
    public synchronized void getBeansByInterface(Collection result,
                                                 String homeName,
                                                 String remoteName,
                                                 String type,
                                                 String link,
                                                 boolean local) {
        for(Iterator iterator=getBeans().iterator();iterator.hasNext();) {
            BeanDescriptor bean=(BeanDescriptor)iterator.next();

            if(bean instanceof ExposableBeanDescriptor) {
                ExposableBeanDescriptor exposable=(ExposableBeanDescriptor)bean;

                String linkName = null;
                if (link != null) {
                    linkName = (link.indexOf("#") == -1)
                        ? link
                        : link.substring(link.indexOf("#") + 1);
                }

                // A link mismatch excludes a bean only when the bean's jar reports the same name
                // as this package.
                if((link!=null && !linkName.equals(exposable.getName()) && getName().equals(exposable.jar.getName()))
                || (local ? exposable.getLocalHomeName()==null : exposable.getHomeName()==null)
                || (homeName!=null && !(local ? exposable.getLocalHomeName() : exposable.getHomeName()).equals(homeName))
                || (remoteName!=null && !(local ? exposable.getLocalName() : exposable.getRemoteName()).equals(remoteName))) {
                    continue;
                }
                // Type is compared ignoring case; exposable beans that are neither entity nor
                // session descriptors are not filtered by type at all.
                if(exposable instanceof EntityBeanDescriptor) {
                    if(type!=null && !type.equalsIgnoreCase("Entity")) {
                        continue;
                    }
                }
                else if(bean instanceof SessionBeanDescriptor)
                {
                    if(type!=null && !type.equalsIgnoreCase("Session")) {
                        continue;
                    }
                }
                result.add(bean);
            }
        }
        // PPM entities are searched after the regular beans, so they are added to result after
        // them.
        getBeansByInterfaceNew(result,homeName,remoteName,type,link,local);
    }

    /**
     * Matches exposable beans in the beans list by exact location; PPM entities are not searched,
     * and null is returned when nothing matches.
     */
    public synchronized BeanDescriptor getBeanByLocation(String location) {
        for(Iterator iterator=getBeans().iterator();iterator.hasNext();) {
            BeanDescriptor bean=(BeanDescriptor)iterator.next();

            if(bean instanceof ExposableBeanDescriptor
            && ((ExposableBeanDescriptor)bean).getLocation().equals(location)) {
                return bean;
            }
        }

        return null;
    }

    /**
     * Returns the first exposable bean whose location equals location, the whole link, or the part
     * of the link after '#'; for "ejb3.jar#Magnum" that part is "Magnum". With a null location, a
     * jar-qualified link is first checked against this module's path.
     */
    public synchronized BeanDescriptor getBeanByLocationOrLink(String location, String link) {
        if(location==null &&link.indexOf("#")!=-1) {
                // To handle the alternative situation when a Local reference is defined in a jar and
                // the other side is pointing to it from in the same application but not in this particular
                // jar...
                //
                // some thing like <ejb-link>ejb3.jar#Magnum</ejb-link>
            String linkJarName=link.substring(0,link.indexOf("#"));

            if (!linkJarName.equals(this.getDeployment().getModule().getPath()) )
                return null;
        }
        for(Iterator iterator=getBeans().iterator();iterator.hasNext();) {
            BeanDescriptor bean=(BeanDescriptor)iterator.next();
            if(bean instanceof ExposableBeanDescriptor) {
                ExposableBeanDescriptor ebean=(ExposableBeanDescriptor)bean;
                String linkNameAfterHashSymbol = null;
                if (link != null) {
                    linkNameAfterHashSymbol = (link.indexOf("#") == -1)
                        ? link
                        :link.substring(link.indexOf("#") + 1);
                }

                if(ebean.getLocation().equals(location)
                   || ((link!=null)&& ebean.getLocation().equals(link))
                   || ((linkNameAfterHashSymbol!= null) && ebean.getLocation().equals(linkNameAfterHashSymbol))
                   ) {
                    return bean;
                }
            }
        }
        
        return null;
    }
    
    
    public String toString()
    {
        if( getContext()!=null )
            return getContext().toString();
        return "EJB-package";
    }

    /**
     * Indexes the beans list directly; an index out of range throws IndexOutOfBoundsException.
     */
    public BeanDescriptor getBean(int index)
    {
        return (BeanDescriptor)beans.get(index);
    }

    /**
     * Returns the live list, so callers that change it bypass the property change events that
     * addBean and removeBean fire.
     */
    public List getBeans() {
        return beans;
    }

    /**
     * Also re-asserts that the default caller role implies every role.
     */
    public void setApplication(EnterpriseArchive application)
    {
        this.application=application;
        defaultSecurityRole.setImpliesAll(true);
    }

    public EnterpriseArchive getApplication()
    {
        return application;
    }
    
    /**
     * Dispatches one top-level child of the standard ejb-jar descriptor; comment and id nodes are
     * skipped and unrecognised names go to the superclass.
     */
    public void parseMainNode(Node node) throws InstantiationException
    {
        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.parseMainNode("+node.getNodeName()+"): begin");

        String  name=node.getNodeName();
        
        if(XMLUtils.isCommentOrID(name)) {
            return;
        } else if(name.equals("display-name")) {
            setDisplayName(XMLUtils.getStringValue(node));
        } else if(name.equals("description")) {
            setDescription(XMLUtils.getStringValue(node));
        } else if(name.equals("small-icon")) {
            smallIcon=XMLUtils.getStringValue(node);
        } else if(name.equals("large-icon")) {
            largeIcon=XMLUtils.getStringValue(node);
        } else if(name.equals("enterprise-beans")) {
            parseEnterpriseBeans(node);
        } else if(name.equals("assembly-descriptor")) {
            parseAssemblyDescriptor(node);
        } else if(name.equals("ejb-client-jar")) {
            addEJBClientJarPath(XMLUtils.getStringValue(node));
        } else if(name.equals("dependents")) {
            parseDependents(node);
        } else if(name.equals("relationships")) {
            parseRelationships(node);
        } else {
            super.parseMainNode(node);
        }

        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.parseMainNode("+node.getNodeName()+"): end");
    }

    /**
     * always-redeploy becomes true only for "true" in any case; any other value, including null,
     * turns it off.
     */
    public void parseDeploymentRootNodeValue(String name,String value)
    throws
        InstantiationException
    {
        if(name.equals("always-redeploy")) {
            alwaysRedeploy="true".equalsIgnoreCase(value);
        } else {
            super.parseDeploymentRootNodeValue(name,value);
        }
    }
    
    /**
     * Removing before adding keeps each path once and moves a repeated path to the end; the event
     * reports the path as new even when it was already listed.
     */
    public void addEJBClientJarPath(String path) {
        if(ejbClientJars==null) {
            ejbClientJars=new ArrayList();
        }
        ejbClientJars.remove(path);
        ejbClientJars.add(path);
        
        firePropertyChangeEvent("clientJars",null,path);
    }

    /**
     * Fires the removal event even when the path was not listed, but not when no path was ever
     * added.
     */
    public void removeEJBClientJarPath(String path) {
        if(ejbClientJars==null) {
            return;
        }
        ejbClientJars.remove(path);
        
        firePropertyChangeEvent("clientJars",path,null);
    }

    /**
     * Dispatches one top-level child of the server descriptor; these handlers look up beans, roles
     * and dependents by name, so they only take effect on items the standard descriptor already
     * declared.
     */
    public void parseDeploymentMainNode(Node node)
    throws
        InstantiationException
    {
        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.parseDeploymentMainNode("+node.getNodeName()+"): begin");

        String  name=node.getNodeName();
        
        if(name.equals("enterprise-beans")) {
            parseOrionEnterpriseBeans(node);
        } else if(name.equals("assembly-descriptor")) {
            parseOrionAssemblyDescriptor(node);
        } else if(name.equals("dependents")) {
            parseOrionDependents(node);
        } else {
            super.parseDeploymentMainNode(node);
        }

        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.parseDeploymentMainNode("+node.getNodeName()+"): end");
    }

    /**
     * Appends without checking for a bean of the same name; getBean(String) then returns whichever
     * was added first.
     */
    public void addBean(BeanDescriptor bean)
    {
        beans.add(bean);
        
        if(bean instanceof ExposableBeanDescriptor) {
            ExposableBeanDescriptor desc = (ExposableBeanDescriptor)bean;
        }
        
        firePropertyChangeEvent("beans",null,bean);
    }
    
    /**
     * Names are compared exactly, so names that differ only in case are stored as separate
     * managers.
     */
    protected void addPersistenceManager(PersistenceManagerDescriptor pm)
        throws InstantiationException
    {
        String pmName = pm.getName();

        if( getPersistenceManagers().get(pmName)!=null )
            throw new InstantiationException("Persistence Manager "+pmName+" defined multiple times");
        
        getPersistenceManagers().put(pmName,pm);
    }

    /**
     * Removes by equals and fires the event even when the bean was not in the list.
     */
    public void removeBean(BeanDescriptor bean)
    {
        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.removeBean("+bean.getName()+"): begin");

        beans.remove(bean);

        firePropertyChangeEvent("beans",bean,null);

        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.removeBean("+bean.getName()+"): end");
    }
    
    /**
     * Builds one descriptor per session, entity and message-driven child in document order; any
     * other element aborts the parse with an assembly error.
     */
    public void parseEnterpriseBeans(Node parent)
    throws
        InstantiationException
    {
        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.parseEnterpriseBeans("+parent.getNodeName()+"): begin");

        // Jem changes...
        addJEMMDBNode(parent);

        // The JEM bridge element appended just above is part of this live child list, so the loop
        // also creates a message-driven descriptor for it; purgeJEMMDB later removes that
        // descriptor unless JEM is deployed.
        NodeList nodes=parent.getChildNodes();

        for(int i=0;i<nodes.getLength();i++) {
            Node    node=nodes.item(i);
            String  name=node.getNodeName();

            if(XMLUtils.isCommentOrID(name)) {
            }
            else if(name.equals("session")) {
                addBean(new SessionBeanDescriptor(this,node));
            }
            else if(name.equals("entity")) {
                addBean(new EntityBeanDescriptor(this,node));
            }
            else if(name.equals("message-driven")) {
                addBean(new MessageDrivenBeanDescriptor(this,node));
            }
            else {
                throw new InvalidEJBAssemblyException("Unknown enterprise-beans subtag: "+name,"22.5");
            }
        }

        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.parseEnterpriseBeans("+parent.getNodeName()+"): end");
    }

    /**
     * Collects entity references, relation definitions and the optional description; any other
     * child aborts with InstantiationException.
     */
    public void parseRelationships(Node parent)
    throws
        InstantiationException
    {
        NodeList nodes=parent.getChildNodes();
        
        for(int i=0;i<nodes.getLength();i++)
        {
            Node    node=nodes.item(i);
            String  name=node.getNodeName();
                
            if(XMLUtils.isCommentOrID(name)) {
            } else if(name.equals("ejb-entity-ref")) {
                addEJBEntiyReference(new EJBEntityReference(node,true));
            } else if(name.equals("description")) {
                relationshipsDescription=XMLUtils.getStringValue(node);
            } else if(name.equals("ejb-relation")) {
                addEJBRelation(new EJBRelationship(node));
            } else {
                throw new InstantiationException("Unknown dependents subtag: "+name);
            }
        }
    }
    
    /**
     * Dependents are kept in document order, so getDependentByName returns the first one with a
     * given name.
     */
    public void parseDependents(Node parent)
    throws
        InstantiationException
    {
        NodeList nodes=parent.getChildNodes();
        
        for(int i=0;i<nodes.getLength();i++) {
            Node    node=nodes.item(i);
            String  name=node.getNodeName();

            if(XMLUtils.isCommentOrID(name)) {
            } else if(name.equals("dependent")) {
                addDependent(new Dependent(this,node));
            } else if(name.equals("description")) {
                dependentsDescription=XMLUtils.getStringValue(node);
            } else {
                throw new InstantiationException("Unknown dependents subtag: "+name);
            }
        }
    }
    
    /**
     * Creates the list on first use and appends without a duplicate check.
     */
    public void addDependent(Dependent dependent)
    {
        if(dependents==null) {
            dependents=new ArrayList();
        }
        dependents.add(dependent);
        
        firePropertyChangeEvent("dependents",null,dependent);
    }

    /**
     * Security roles, method permissions and container transactions accumulate in document order;
     * a second exclude-list replaces the first because setExcludeList overwrites the field.
     */
    public void parseAssemblyDescriptor(Node parent)
    throws
        InstantiationException
    {
        NodeList nodes=parent.getChildNodes();

        for(int i=0;i<nodes.getLength();i++) {
            Node    node=nodes.item(i);
            String  name=node.getNodeName();

            if(XMLUtils.isCommentOrID(name)) {
            } else if(name.equals("security-role")) {
                addSecurityRole(new SecurityRole(node));
            } else if(name.equals("method-permission")) {
                addMethodPermission(new MethodPermission(this,node));
            } else if(name.equals("container-transaction")) {
                addContainerTransaction(new ContainerTransaction(this,node));
            } else if(name.equals("exclude-list")) {
                setExcludeList(new ExcludeList(this,node));
            } else {
                throw new InvalidEJBAssemblyException("Unknown assembly-descriptor subtag: "+name,"22.5");
            }
        }
    }
        
    public void setExcludeList(ExcludeList list) {
        excludeList = list;
    }
    
    /**
     * Returns a new set, so duplicate names collapse; only the beans list is read, not PPM
     * entities.
     */
    public Set getBeanNames()
    {
        Set set=new HashSet();

        if( beans != null ) {
            for(Iterator iterator=beans.iterator();iterator.hasNext();)
                set.add(((BeanDescriptor)iterator.next()).getName());
        }
        return set;
    }
    
    /**
     * Linear search by exact name over the beans list only, returning the first match or null;
     * entities moved into ppms are not found here.
     */
    public BeanDescriptor getBean(String name)
    {
        if( beans != null ) {
            for(Iterator iterator=beans.iterator();iterator.hasNext();) {
                BeanDescriptor bean=(BeanDescriptor)iterator.next();

                if(bean.getName().equals(name)) {
                    return bean;
                }
            }
        }
        return null;
    }

    /**
     * Searches only the PPM entries and returns the entity descriptor whose bean name matches, or
     * null.
     */
    public ContainerEntityDescriptor getEntityDescriptor(String name)
    {
        if( ppms != null ) {
            for(Iterator iterator=getPPMs().iterator();iterator.hasNext();) {
                DeploymentInfo di=(DeploymentInfo)iterator.next();
                ContainerEntityDescriptor ed=di.getEntityDescriptor();
                if( ed.getBeanName().equals(name) ) {
                    return ed;
                }
            }
        }
        return null;
    }

    /**
     * Same search as getEntityDescriptor, but returns the persistence manager held by the matching
     * DeploymentInfo.
     */
    public PersistenceManager getPM(String name)
    {
        if( ppms != null ) {
            for(Iterator iterator=getPPMs().iterator();iterator.hasNext();) {
                DeploymentInfo di=(DeploymentInfo)iterator.next();
                ContainerEntityDescriptor ed=di.getEntityDescriptor();
                if( ed.getBeanName().equals(name) ) {
                    return di.getPM();
                }
            }
        }
        return null;
    }

    /**
     * Maps bean name to entity descriptor for every PPM entry in a new map on each call; if two
     * entries share a bean name, the later one is kept.
     */
    public Map getEntityDescriptors()
    {
        HashMap descriptors=new HashMap();
        if( ppms != null ) {
            for(Iterator iterator=ppms.iterator();iterator.hasNext();) {
                DeploymentInfo di=(DeploymentInfo)iterator.next();
                EntityDescriptor ed=di.getEntityDescriptor();
                descriptors.put(ed.getBeanName(),ed);
            }
        }

        return descriptors;
    }

    
    private Map getPersistenceManagers() {
        return persistenceManagers;
    }

    /**
     * Looks up a declared manager by exact name. When none is declared and the name equals,
     * ignoring case, the one built-in default name, a default descriptor is built and stored under
     * the lower-case key; any other unknown name returns null.
     */
    protected PersistenceManagerDescriptor getPersistenceManager(String name)
    {
        PersistenceManagerDescriptor pm=(PersistenceManagerDescriptor)getPersistenceManagers().get(name);
        if (pm != null)
            return pm;

        if(name.equalsIgnoreCase("toplink")){
            PersistenceManagerDescriptor defaultPM = PersistenceManagerDescriptor.buildDefaultDescriptor();
            getPersistenceManagers().put("toplink",defaultPM);

            return defaultPM;
        }

        return null;
    }

    /**
     * Initialises each descriptor in the beans list, in order, with the container; entries already
     * moved to ppms are not included.
     */
    public void initialize(EJBContainer container,ApplicationInstallation installation) throws InstantiationException {
        for( Iterator iterator=beans.iterator(); iterator.hasNext(); ) {
            ((BeanDescriptor)iterator.next()).initialize(container);
        }
    }

    /**
     * Applies the server descriptor's enterprise-beans children: persistence managers are
     * registered, per-bean deployment elements are merged into beans of the same name, and JEM
     * elements are parsed. Any other element aborts with InstantiationException.
     */
    public void parseOrionEnterpriseBeans(Node parent)
    throws
        InstantiationException
    {
        NodeList nodes=parent.getChildNodes();

        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.parseOrionEnterpriseBeans("+parent.getNodeName()+"): begin");

        boolean jemserverExists = false;
        boolean jemdeploymentExists = false;

        for(int i=0;i<nodes.getLength();i++) {
            Node    node=nodes.item(i);
            String  name=node.getNodeName();
            
            if(XMLUtils.isCommentOrID(name)) {
            } else {
                if( name.equals("persistence-manager") ) {
                    parsePersistenceManager(node);
                } else if(
                    name.equals("entity-deployment")
                 || name.equals("session-deployment")
                 || name.equals("message-driven-deployment")
                 || name.equals("ejb-deployment")
                ) {
                    parseOrionBean(node);
                } else if(
                    name.equals("jem-server-extension")
                    ){
                    parseJEM(node);
                    jemserverExists = true;
                } else if(
                          name.equals("jem-deployment")
                          ) {
                    parseJEM(node);
                    jemdeploymentExists = true;
                } else {
                    throw new InstantiationException("Unknown orion-ejb-jar subtag: '"+name+"'");
                }
            }
        }
        if( ApplicationServer.DEBUG )
            System.out.println(
                "JEMServerExtension: EJBPackage.parseOrionEnterpriseBeans; jemserverExists="
                + new Boolean(jemserverExists).toString()
                );
        if( ApplicationServer.DEBUG )
            System.out.println(
                "JEMServerExtension: EJBPackage.parseOrionEnterpriseBeans; jemdeploymentExists="
                + new Boolean(jemdeploymentExists).toString()
                );

        // Both JEM elements must have been seen; either one alone is parsed and written back but
        // does not mark JEM for deployment.
        if (jemserverExists && jemdeploymentExists && JEMServerExtension.isClass("oracle.aurora.jem.JEMServerCommon")) {
            if( ApplicationServer.DEBUG )
                System.out.println(
                    "JEMServerExtension: EJBPackage.parseOrionEnterpriseBeans; jemTobeDeployed=true"
                    );
            jemTobeDeployed = true;
        }
            
        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.parseOrionEnterpriseBeans("+parent.getNodeName()+"): end");
    }

    /**
     * A security-role-mapping must name a role that the standard descriptor declared, or
     * "unchecked", which getSecurityRole creates on demand; otherwise the parse fails. A
     * default-method-access element reconfigures the default caller role from its
     * security-role-mapping child.
     */
    public void parseOrionAssemblyDescriptor(Node parent)
    throws
        InstantiationException
    {
        NodeList nodes=parent.getChildNodes();
        
        for(int i=0;i<nodes.getLength();i++) {
            Node    node=nodes.item(i);
            String  name=node.getNodeName();
            
            if(XMLUtils.isCommentOrID(name)) {
            } else if(name.equals("security-role-mapping")) {
                String roleName=XMLUtils.getNodeAttribute(node,"name");
                
                if(roleName==null) {
                    throw new InstantiationException("security-role-mapping tag with missing 'name' attribute");
                }
                
                // getSecurityRole may hand back the enterprise application's role of the same
                // name, in which case the mapping is applied to that shared role.
                SecurityRole role=getSecurityRole(roleName);
                
                if(role==null) {
                    throw new InstantiationException("Unknown security-role in security-role-mapping: "+roleName);
                }
                role.readNode(node);
            } else if(name.equals("default-method-access")) {
                Node subNode=XMLUtils.getSubnode(node,"security-role-mapping");
                
                if(subNode!=null) {
                    defaultSecurityRole.parseOrionXML(subNode);
                }
            } else {
                throw new InstantiationException("Unknown assembly-descriptor subtag: "+name);
            }
        }
    }
    
    /**
     * Server settings are applied only to dependents the standard descriptor declared; a
     * dependent-deployment naming an unknown dependent is passed over without error.
     */
    public void parseOrionDependents(Node parent)
    throws
        InstantiationException
    {
        NodeList nodes=parent.getChildNodes();
        
        for(int i=0;i<nodes.getLength();i++)
        {
            Node    node=nodes.item(i);
            String  name=node.getNodeName();
            
            if(XMLUtils.isCommentOrID(name)) {
            } else if(name.equals("dependent-deployment")) {
                String dependentName=XMLUtils.getNodeAttribute(node,"name");
                
                if(dependentName==null) {
                    throw new InstantiationException("dependent-deployment tag with missing 'name' attribute");
                }
                Dependent dependent=getDependentByName(dependentName);
                
		//
		// FIX THIS TO DO PROPER VALIDATION
		//
				
                if(dependent!=null)
                {					
                    dependent.parseOrionXML(node);
                }
            } else {
				throw new InstantiationException("Unknown dependents subtag: "+name);
            }
        }
    }
    
    /**
     * Exact name match over the dependents list; first match or null.
     */
    public Dependent getDependentByName(String name)
    {
        if(dependents!=null) {
            for(int i=0;i<dependents.size();i++) {
                Dependent dependent=(Dependent)dependents.get(i);
                
                if(dependent.getName().equals(name)) {
                    return dependent;
                }
            }
        }
        return null;
    }

    /**
     * The descriptor takes its name from the name attribute, which may be absent;
     * addPersistenceManager then rejects a name already registered.
     */
    public void parsePersistenceManager( Node parent )
        throws InstantiationException
    {
        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.parsePersistenceManager("+parent.getNodeName()+"): begin");

        String pmName=XMLUtils.getNodeAttribute(parent,"name");

        PersistenceManagerDescriptor pm = new PersistenceManagerDescriptor(pmName);
        pm.parseOrionXML(parent);
        addPersistenceManager(pm);

        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.parsePersistenceManager("+parent.getNodeName()+"): end");
    }
    
    /**
     * The bean is named by the name attribute or, when that is absent, by an ejb-name child; an
     * unnamed bean or one the standard descriptor did not declare is ignored.
     */
    public void parseOrionBean(Node parent)
    throws
        InstantiationException
    {
        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.parseOrionBean("+parent.getNodeName()+"): begin");

        String beanName=XMLUtils.getNodeAttribute(parent,"name");

        if(beanName==null) {
            beanName=XMLUtils.getSubnodeValue(parent,"ejb-name");
        }
        if(beanName==null) {
            return;
        }
        
        BeanDescriptor bean=getBean(beanName);
        
        if(bean==null) {
            return;
        }
        
        bean.parseOrionXML(parent);

        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.parseOrionBean("+parent.getNodeName()+"): end");
        // An entity bean that now has a persistence manager descriptor moves out of beans into
        // ppms as a DeploymentInfo; getBean no longer finds it, and writeOrionXML writes it from
        // the PPM list instead.
        if (bean instanceof EntityBeanDescriptor) {
            EntityBeanDescriptor ebd = (EntityBeanDescriptor)bean;
            if (ebd.getPersistenceManagerDescriptor() != null) {
                ContainerEntityDescriptor ed = ebd.getEntityDescriptor();
                beans.remove(bean);
                DeploymentInfo di=new DeploymentInfo(ed);
                ppms.add(di);
            }
        }
    }


    /**
     * jem-deployment elements accumulate by JEM name and a repeated name aborts the parse; a
     * jem-server-extension replaces any earlier server config; other names are ignored.
     */
    public void parseJEM(Node node)
        throws InstantiationException
    {
        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.parseJEM("+node.getNodeName()+"): begin");

        String  nodeName=node.getNodeName();

        if( nodeName.equals("jem-deployment") ) {
            if(jemDeployments == null)
                jemDeployments = new HashMap();
            
            XMLJEMDeploymentConfig jemDeploymentConfig = new XMLJEMDeploymentConfig(this);
            jemDeploymentConfig.parseDeploymentMainNode(node);
            if(jemDeployments.containsKey(jemDeploymentConfig.getJEMName())) {
                // Found duplicates, throw exception
                throw new InstantiationException("Duplicate "+jemDeploymentConfig.getJEMName());
            }
            jemDeployments.put(jemDeploymentConfig.getJEMName(), jemDeploymentConfig);
        }
        else if(nodeName.equals("jem-server-extension")) {
            jemServerConfig = new XMLJEMServerConfig(this);
            jemServerConfig.parseDeploymentMainNode(node);
        }

        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.parseJEM("+node.getNodeName()+"): end");
    }

    /**
     * Writes the XML declaration naming the document encoding, then the fixed DOCTYPE, then the
     * body; the underlying writer must use the same encoding, as writeOrionDescriptor arranges.
     */
    public void writeOrionConfig(PrintWriter out) throws IOException
    {
        out.println("<?xml version=\"1.0\" encoding=\""+getDocumentEncoding()+"\"?>");
        out.println("<!DOCTYPE orion-ejb-jar PUBLIC \"-//ORACLE//DTD OC4J Enterprise JavaBeans runtime 9.04//EN\" \"http://xmlns.oracle.com/ias/dtds/orion-ejb-jar-9_04.dtd\">");
        out.println();
        writeOrionXML(out,"");
    }

    /**
     * Writes the whole server descriptor and, as a side effect, sets the deployment version and
     * time that isDeployed later compares against.
     */
    public void writeOrionXML(PrintWriter out,String indention) throws IOException
    {
        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.writeOrionXML("+out+", indention): begin");

        deploymentVersion="10.1.2.0.2";
        // Recorded 2000 ms ahead of the clock and written in hex, so a clock of 1000 ms is stored
        // as bb8, which is 3000. The margin keeps the descriptor file written right afterwards
        // from carrying a modification time later than the recorded deployment time.
        deploymentTime=System.currentTimeMillis()+2000;

        out.print(indention+"<orion-ejb-jar deployment-version=\""+XMLUtils.encode(deploymentVersion)
                  +"\" deployment-time=\""+Long.toHexString(deploymentTime)+"\"");
        if(alwaysRedeploy) {
            out.print(" always-redeploy=\"true\"");
        }
        out.println(">");

        out.println(indention+"	<enterprise-beans>");
        // Persistence managers come first, then regular beans, then entities held in ppms, then
        // JEM configuration; PPM entities are written through the entity bean descriptor that each
        // DeploymentInfo holds.
        for( Iterator iterator = getPersistenceManagers().values().iterator() ; iterator.hasNext() ; ) {
            PersistenceManagerDescriptor descriptor=(PersistenceManagerDescriptor)iterator.next();
            descriptor.writeOrionXML(out,indention+"		");
        }
        for( Iterator iterator = beans.iterator() ; iterator.hasNext() ; ) {
            BeanDescriptor descriptor=(BeanDescriptor)iterator.next();
            descriptor.writeOrionXML(out,indention+"		");
        }
        for( Iterator iterator = ppms.iterator() ; iterator.hasNext() ; ) {
            DeploymentInfo di=(DeploymentInfo)iterator.next();
            ContainerEntityDescriptor ed=di.getEntityDescriptor();
            ed.getEntityBeanDescriptor().writeOrionXML(out,indention+"		");
        }
            // JEM Changes
        if(jemServerConfig != null) {
            jemServerConfig.writeOrionXML(out,indention+"		");
        }
        if( jemDeployments != null) {
            Iterator jem_iterator = jemDeployments.values().iterator();
            while(jem_iterator.hasNext()) {
                XMLJEMDeploymentConfig jemDeplConfig = (XMLJEMDeploymentConfig) jem_iterator.next();
                jemDeplConfig.writeOrionXML(out, indention+"		");
            }
        }
        out.println(indention+"	</enterprise-beans>");
        out.println(indention+"	<assembly-descriptor>");
        // Roles that the enterprise application also defines are left out, so only roles belonging
        // to this module are written here.
        for( Iterator iterator = getSecurityRoles().iterator() ; iterator.hasNext() ; ) {
            SecurityRole role=(SecurityRole)iterator.next();
            
            if(application!=null && application.getSecurityRole(role.getName())!=null) {
                continue;
            }
            role.writeOrionXML(out,indention+"		");
        }
        out.println(indention+"		<default-method-access>");
        defaultSecurityRole.writeOrionXML(out,indention+"			");
        out.println(indention+"		</default-method-access>");
        out.println(indention+"	</assembly-descriptor>");
        
        // initCMPDependentents resets and recomputes each dependent's CMP-used flag, so the
        // section appears only when some dependent is the single-valued target of a relation, and
        // only those dependents are listed.
        if( dependents!=null && initCMPDependentents()) {
            out.println(indention+"	<dependents>");
            for( Iterator iterator = dependents.iterator() ; iterator.hasNext() ; ) {
                Dependent dependent=(Dependent)iterator.next();
                if(dependent.isCMPUsed()) {
                    dependent.writeOrionXML(out,indention+"		");
                }
            }
            out.println(indention+"	</dependents>");
        }
        out.println(indention+"</orion-ejb-jar>");

        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.writeOrionXML("+out+", indention): end");
    }

    /**
     * Chooses the server descriptor DTD in deployment mode and the standard 2.0 DTD otherwise;
     * both paths are relative and begin with META-INF.
     */
    public String getDTDPath()
    {
        if( inDeploymentMode )
            return "META-INF/orion-ejb-jar-9_04.dtd";
        return "META-INF/ejb-jar_2_0.dtd";
    }

    /**
     * Writes the standard descriptor; the DOCTYPE is the 2.0 or 1.1 one depending on ejb2_0, which
     * resolveEntity sets while parsing.
     */
    public void writeConfig(PrintWriter out) throws IOException
    {
        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.writeConfig("+out+"): begin");

        out.println("<?xml version=\"1.0\"?>");

        if( ejb2_0 )
            out.println("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN\" \"http://java.sun.com/dtd/ejb-jar_2_0.dtd\">");
        else
            out.println("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN\" \"http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd\">");

        out.println();
        writeXML(out,"");
    }
    
    /**
     * Writes elements in a fixed order: description, display name, icons, enterprise beans,
     * dependents, relationships, assembly descriptor; optional parts are left out when unset.
     */
    public void writeXML(PrintWriter out,String indention)
    throws
        IOException
    {
        out.println(indention+"<ejb-jar>");
        
        if( getDescription()!=null ) {
            out.println(indention+"	<description>"+XMLUtils.encode(getDescription())+"</description>");
        }
        if( getDisplayName()!=null ) {
            out.println(indention+"	<display-name>"+XMLUtils.encode(getDisplayName())+"</display-name>");
        }
        if( smallIcon!=null ) {
            out.println(indention+"	<small-icon>"+XMLUtils.encode(smallIcon)+"</small-icon>");
        }
        if( largeIcon!=null ) {
            out.println(indention+"	<large-icon>"+XMLUtils.encode(largeIcon)+"</large-icon>");
        }
        
        writeEnterpriseBeans(out,indention+"	");
        
        // The dependents section is written when either the list or its description exists, even
        // if the list holds nothing.
        if( dependents!=null || dependentsDescription!=null ) {
            writeDependents(out,indention+"	");
        }
        
        if ((ejbRelations != null) || (ejbEntityReferences != null) || (relationshipsDescription != null)) {
            writeRelationships(out,indention+"	");
        }
        
        writeAssemblyDescriptor(out,indention+"	");
        out.println("</ejb-jar>");
    }

    public void writeEnterpriseBeans(PrintWriter out,String indention)
    throws
        IOException
    {
        out.println(indention+"<enterprise-beans>");
        XMLUtils.writeAll(beans,out,indention+"	");
        out.println(indention+"</enterprise-beans>");
    }
    
    public void writeDependents(PrintWriter out,String indention)
    throws
        IOException
    {
        out.println(indention+"<dependents>");
        if(dependentsDescription!=null) {
            out.println(indention+"	<description>"+XMLUtils.encode(dependentsDescription)+"</description>");
        }
        if(dependents!=null) {
            XMLUtils.writeAll(dependents,out,indention+"	");
        }
        out.println(indention+"</dependents>");
    }
    
    public void writeRelationships(PrintWriter out,String indention)
    throws
        IOException
    {
        out.println(indention+"<relationships>");
        if (relationshipsDescription != null) {
            out.println(indention+"	<description>"+XMLUtils.encode(relationshipsDescription)+"</description>");
        }
        if (ejbEntityReferences != null) {
            XMLUtils.writeAll(ejbEntityReferences,out,indention+"	");
        }
        if (ejbRelations != null) {
            XMLUtils.writeAll(ejbRelations,out,indention+"	");
        }
        out.println(indention+"</relationships>");
    }
    
    /**
     * The security role list is always written, possibly with no roles; permissions, transactions
     * and the exclude list only when present.
     */
    public void writeAssemblyDescriptor(PrintWriter out,String indention)
    throws
        IOException
    {
        out.println(indention+"<assembly-descriptor>");
        XMLUtils.writeAll(getSecurityRoles(),out,indention+"	");
        if( methodPermissions!=null )
            XMLUtils.writeAll(methodPermissions,out,indention+"	");
        if( containerTransactions!=null )
            XMLUtils.writeAll(containerTransactions,out,indention+"	");
            // Exclude lists...
        if( excludeList != null) {
            excludeList.writeXML(out,indention+"	");
        }

        out.println(indention+"</assembly-descriptor>");
    }

    /**
     * The expected root name depends on inDeploymentMode and is compared ignoring case.
     */
    public void verifyDocumentType(String type)
    throws
        InstantiationException
    {
        if(inDeploymentMode) {
            if(!type.equalsIgnoreCase("orion-ejb-jar")) {
                throw new InstantiationException("orion-ejb-jar file expected");
            }
        } else {
            if(!type.equalsIgnoreCase("ejb-jar")) {
                throw new InstantiationException("ejb-jar file expected");
            }
        }
    }

    public String getDeploymentVersion()
    {
        return deploymentVersion;
    }
    
    /**
     * Falls back to a fixed generic label when no name is set, so callers never receive null.
     */
    public String getName()
    {
        String name=super.getName();
        if(name!=null) {
            return name;
        }
        return "Generic EJBJar";
    }
    
    /**
     * A role already in the list by equals is ignored, and no event is fired for it.
     */
    public void addSecurityRole(SecurityRole role)
    {
        if(securityRoles==null)
        {
            securityRoles=new ArrayList();
        }
        if(securityRoles.contains(role)) {
            return;
        }
        securityRoles.add(role);
        
        firePropertyChangeEvent("securityRoles",null,role);
    }
    
    /**
     * Returns the shared immutable empty list until a role is added; otherwise the live list.
     */
    public List getSecurityRoles()
    {
        if(securityRoles==null) {
            return Collections.EMPTY_LIST;
        }
        return securityRoles;
    }
    
    /**
     * The name "unchecked" yields a new role built with its second flag set, appended to the list
     * on every such call. For any other name a locally declared role is required; when it exists
     * and the enterprise application defines a role of the same name, the application's role is
     * returned instead. Example: module role "admin" plus application role "admin" returns the
     * application's object.
     */
    public SecurityRole getSecurityRole(String name)
    {
        if(name.equals("unchecked"))
        {
            if(securityRoles==null) {
                securityRoles=new ArrayList();
            }
            SecurityRole role=new SecurityRole("unchecked",true);
            securityRoles.add(role);
            return role;
        }
        if(securityRoles==null)
        {
            return null;
        }
        
        for(int i=0;i<securityRoles.size();i++)
        {
            SecurityRole role=(SecurityRole)securityRoles.get(i);
            
            if(role.getName().equals(name)) {
                SecurityRole parentRole=(application==null ? null : application.getSecurityRole(name));
                if(parentRole!=null) {
                    return parentRole;
                }
                return role;
            }
        }
        return null;
    }


    public List getEJBClientJars() {
        if(ejbClientJars==null) {
            return Collections.EMPTY_LIST;
        }
        return ejbClientJars;
    }
    
    /**
     * A new empty list when there is no exclude list, so callers may change the result in that
     * case.
     */
    public List getExcludeListMethods()
    {
        if( excludeList != null) {
            return excludeList.getMethods();
        }
        return new ArrayList();
    }
        
    /**
     * Returns the role names allowed to call the method: a new empty list when the exclude list
     * covers it, the shared empty list when an unchecked permission matches, null when no
     * permission matches, and otherwise the union of role names from every matching permission.
     * The exclude-list kind code is 1 for remote, 2 remote home, 3 local and 4 local home.
     */
    public List getSecurityRoles(String beanName,Method method,boolean home,boolean local)
    {
        List    invokers=null;
        boolean firstOptimized=true;

            // Exclude Lists based...
        if(excludeList != null) {
            for(int i=0;i<excludeList.getMethods().size();i++)
                if(((MethodDescriptor)excludeList.getMethods().get(i)).implies(beanName,method,local ? (home ? 4 : 3) : (home ? 2 : 1))>0)
                    return new ArrayList();
        }

        if(methodPermissions!=null) {
            for(int i=0;i<methodPermissions.size();i++) {
                MethodPermission permission=(MethodPermission)methodPermissions.get(i);
                if(permission.implies(beanName,method,home,local)>0) {
                    if(permission.isUnchecked()) {
                        return Collections.EMPTY_LIST;
                    }
                    // The first matching permission's list is used as is; before anything is added
                    // it is copied once, so no permission's own list is changed. Example: [admin]
                    // followed by [admin, user] gives a copy [admin] extended to [admin, user].
                    if(invokers==null && permission.getRoleNames()!=Collections.EMPTY_LIST) {
                        invokers=permission.getRoleNames();
                    } else {
                        if(firstOptimized && invokers!=null) {
                            invokers=new ArrayList(invokers);
                            firstOptimized=false;
                        }
                        
                        for( int y=0; y < permission.getRoleNames().size(); y++ ) {
                            String name=(String)permission.getRoleNames().get(y);
                            
                            // Reached when no earlier match contributed names; the list is created
                            // with the first name to add.
                            if(invokers==null) {
                                invokers=new ArrayList();
                            } else {
                                if(invokers.contains(name)) {
                                    continue;
                                }
                            }
                            invokers.add(name);
                        }
                    }
                }
            }
        }
        return invokers;
    }

    /**
     * Starts from a default chosen by bean type: REQUIRED for CMP 2.0 entities, NOT_SUPPORTED for
     * message-driven beans and SUPPORTS for everything else, including unknown names. The
     * declaration with the highest match level wins and a tie keeps the earlier one. Example:
     * levels 1 and 3 give the second declaration's type; with no match, level stays 0 and the
     * default stands.
     */
    public int getTransactionType(String beanName,Method method,boolean home,boolean local)
    {
        int level=0;
        int type;
            // Default transaction type depends on the kind of bean
        int beanType = getBeanType(beanName);
        if (beanType == EJBPackage.CMP20)
            type=ContainerTransaction.REQUIRED;
        else if (beanType == EJBPackage.MDB)
            type=ContainerTransaction.NOT_SUPPORTED;
        else
            type=ContainerTransaction.SUPPORTS;
        if(containerTransactions!=null) {
            for(int i=0;i<containerTransactions.size();i++) {
                ContainerTransaction newTransaction=(ContainerTransaction)containerTransactions.get(i);

                int newLevel=newTransaction.implies(beanName,method,home,local);
                if(newLevel>level) {
                    level=newLevel;
                    type=newTransaction.getTransactionType();
                }
            }
        }

        return type;
    }

    /**
     * Remote-interface form of the four-argument lookup.
     */
    public int getTransactionType(String beanName,Method method,boolean home)
    {
        return getTransactionType(beanName, method, home, false);
    }

    /**
     * Unions the role names of every matching method permission into a set, so duplicates collapse
     * and order is lost; it uses the three-argument match and consults neither the exclude list
     * nor the unchecked flag. Returns the shared empty list when nothing matches.
     */
    public Collection getInvokers(String beanName,Method method,boolean home)
    {
        Set collection=null;
        
        if(methodPermissions!=null)
        {
            for(int i=0;i<methodPermissions.size();i++)
            {
                MethodPermission permission=(MethodPermission)methodPermissions.get(i);
                
                if(permission.implies(beanName,method,home)>0)
                {
                    if(collection==null)
                    {
                        collection=new HashSet();
                    }
                    
                    collection.addAll(permission.getRoleNames());
                }
            }
        }
        
        if(collection==null) {
            return Collections.EMPTY_LIST;
        }
        
        return collection;
    }
    
    public List getContainerTransactions() {
        if(containerTransactions==null) {
            return Collections.EMPTY_LIST;
        }

        return containerTransactions;
    }

    public List getMethodPermissions()
    {
        if (methodPermissions == null)
            return Collections.EMPTY_LIST;
        return methodPermissions;
    }

    /**
     * Declarations keep document order, which getTransactionType relies on to break ties between
     * equal levels.
     */
    public void addContainerTransaction(ContainerTransaction transaction)
    {
        if (containerTransactions == null)
            containerTransactions = new ArrayList();
        containerTransactions.add(transaction);
            
        firePropertyChangeEvent("containerTransactions",null,transaction);
    }

    /**
     * Permissions are not de-duplicated; getSecurityRoles merges their role names.
     */
    public void addMethodPermission(MethodPermission permission)
    {
        if (methodPermissions == null)
            methodPermissions = new ArrayList();
        methodPermissions.add(permission);

        firePropertyChangeEvent("methodPermissions",null,permission);
    }

    public void removeMethodPermission(MethodPermission permission)
    {
        if (methodPermissions == null)
            return;

        methodPermissions.remove(permission);
        
        firePropertyChangeEvent("methodPermissions",permission,null);
    }
    
    public long getDeploymentTime()
    {
        return deploymentTime;
    }

    public SecurityRole getDefaultSecurityRole()
    {
        return defaultSecurityRole;
    }

    public String getDefaultDeploymentSubname() {
        return "META-INF";
    }

    /**
     * The alternate descriptor set by the constructor, already resolved against the enterprise
     * archive when possible, takes precedence over META-INF/ejb-jar.xml.
     */
    public String getAssemblyDescriptorPath()
    {
        if(getAltDD()==null) {
            return "META-INF/ejb-jar.xml";
        }
        return getAltDD();
    }

    public String getDeploymentDescriptorPath()
    {
        return "orion-ejb-jar.xml";
    }
    
    /**
     * Any public or system id containing "2_0" marks the package as EJB 2.0 before the superclass
     * resolves the entity; this method only ever sets the flag, never clears it.
     */
    public InputSource resolveEntity(String publicId,String systemId)
    {
        if( (systemId!=null && systemId.indexOf("2_0")>=0) || (publicId!=null && publicId.indexOf("2_0")>=0) )
            ejb2_0=true;
            
        return super.resolveEntity(publicId,systemId);
    }
    
        // EJB2.0 ----
    
    public boolean isEJB2_0()
    {
        return ejb2_0;
    }
    
    public List getDependents()
    {
        if(dependents==null) {
            return Collections.EMPTY_LIST;
        }
        
        return dependents;
    }
    
    public void addEJBEntiyReference(EJBEntityReference reference)
    {
        if(ejbEntityReferences==null) {
            ejbEntityReferences=new ArrayList();
        }
        ejbEntityReferences.add(reference);
    }

    /**
     * Appends without a duplicate check and without firing a property change event.
     */
    public void addEJBEntityReference(EJBEntityReference reference)
    {
        if(ejbEntityReferences==null) {
            ejbEntityReferences=new ArrayList();
        }
        ejbEntityReferences.add(reference);
    }
    
    public void addEJBRelation(EJBRelationship relationship)
    {
        if(ejbRelations==null) {
            ejbRelations=new ArrayList();
        }
        ejbRelations.add(relationship);
        
        firePropertyChangeEvent("relations",null,relationship);
    }

    /**
     * Removes by index, so the list's own bounds check applies; an event fires only for a non-null
     * removed element.
     */
    public EJBRelationship removeEJBRelation(int pos)
    {
        if(ejbRelations==null) {
            return null;
        }
        
        EJBRelationship relation = (EJBRelationship)ejbRelations.remove(pos);

        if(relation!=null) {
            firePropertyChangeEvent("relations",relation,null);
        }

        return relation;
    }
    
    public boolean removeEJBRelation(EJBRelationship relationship)
    {
        if(ejbRelations==null) {
            return false;
        }

        boolean removed=ejbRelations.remove(relationship);
        
        if(removed) {
            firePropertyChangeEvent("relations",relationship,null);
        }
        
        return removed;
    }

    public List getEJBEntityReferences()
    {
        if(ejbEntityReferences==null) {
            return Collections.EMPTY_LIST;
        }
        
        return ejbEntityReferences;
    }

    public List getEJBRelationships()
    {
        if(ejbRelations==null) {
            return Collections.EMPTY_LIST;
        }
        
        return ejbRelations;
    }

    /**
     * Finds the relation in which the given entity, named by ejb-name or abstract schema name,
     * owns a cmr field called fieldName, and returns the opposite role. The first role is checked
     * before the second, the first matching relation wins, and null means none matched.
     */
    public EJBRelationshipRole getPeer(EntityBeanDescriptor descriptor,String fieldName)
    {
        for(Iterator iterator=getEJBRelationships().iterator();iterator.hasNext();) {
            EJBRelationship relationship=(EJBRelationship)iterator.next();
            
            String name=relationship.getFirstRole().getRoleSource().getName();
            if(
                name!=null
            && (name.equals(descriptor.getName()) || (descriptor.getAbstractSchemaName()!=null && descriptor.getAbstractSchemaName().equals(name)))
            ) {
                ContainerManagedRelation relation=relationship.getFirstRole().getRelation();
                if(relation!=null && relation.getName()!=null && relation.getName().equals(fieldName)) {
                    return relationship.getSecondRole();
                }
            }
            name=relationship.getSecondRole().getRoleSource().getName();
            if(
                name!=null
            && (name.equals(descriptor.getName()) || (descriptor.getAbstractSchemaName()!=null && descriptor.getAbstractSchemaName().equals(name)))
            ) {
                ContainerManagedRelation relation=relationship.getSecondRole().getRelation();
                if(relation!=null && relation.getName()!=null && relation.getName().equals(fieldName)) {
                    return relationship.getFirstRole();
                }
            }
        }
        return null;
    }
    
    /**
     * Resolves what a role points at, trying in turn a local ejb-name, a remote entity reached
     * through this package's entity references, and a dependent name; the first kind present in
     * the role source decides, and a failure there throws instead of trying the next kind.
     */
    public PrimaryKeyContext getPeer(EJBRelationshipRole role,EJBDeploymentContext container) throws InstantiationException
    {
        String ejbName=role.getRoleSource().getName();

        if( ejbName != null) {
            BeanDescriptor descriptor=getBean(ejbName);
            if(descriptor==null) {
                throw new InvalidEJBAssemblyException("No ejb by the ejb-name "+ejbName+" as specified by the relationship-role-source in ejb-relationship-role "+role.getDisplayName()+" found","10.3.13");
            }
            if(!(descriptor instanceof EntityBeanDescriptor)) {
                throw new InvalidEJBAssemblyException("illegal relationship-role-source in ejb-relationship, target was not an entity","10.3.13");
            }
            
            return (EntityBeanDescriptor)descriptor;
        }
        
        ejbName=role.getRoleSource().getRemoteEJBName();

        if(ejbName != null) {
			// get remote ejb references for this EJBPackage and see if one of them matches the name of the remote entity!
            BeanDescriptor descriptor=null;
            
            for(Iterator iterator=getEJBEntityReferences().iterator();iterator.hasNext();) {
                EJBEntityReference reference=(EJBEntityReference)iterator.next();
                if(!reference.getName().equals(ejbName))
                    continue;
                // Only the first reference with the given name is tried; the container is asked
                // with the reference's own local flag first and with the opposite flag if that
                // finds nothing, and the first bean returned is taken.
                Collection beans=this.container.getBeansByInterface(reference.getHomeName(),reference.getRemoteName(),reference.getType(), reference.getLink(),reference.isLocal());
                if(beans.isEmpty()) {
                    beans=this.container.getBeansByInterface(reference.getHomeName(),reference.getRemoteName(),reference.getType(), reference.getLink(),!reference.isLocal());
                }
                if(!beans.isEmpty()) {
                    descriptor=(BeanDescriptor)beans.iterator().next();
                }

                break;
            }
            
            if(descriptor==null) {
                throw new InvalidEJBAssemblyException("Unknown relationship-role-source in ejb-relationship, unable to find remote entity "+ejbName,"10.3.13");
            }
            if(!(descriptor instanceof EntityBeanDescriptor)) {
                throw new InvalidEJBAssemblyException("Illegal relationship-role-source in ejb-relationship, target was not an entity","10.3.13");
            }
            
            return (EntityBeanDescriptor)descriptor;
        }

        // With neither an ejb-name nor a remote EJB name, the role must name a dependent, matched
        // by exact name.
        Dependent dependent=null;

        for(Iterator iterator=getDependents().iterator();iterator.hasNext();) {
            Dependent dependentDescriptor=(Dependent)iterator.next();
            if(dependentDescriptor.getName().equals(role.getRoleSource().getDependentName())) {
                dependent=dependentDescriptor;
                break;
            }
        }
        
        if(dependent==null) {
            throw new InstantiationException("Unable to find dependent '"+role.getRoleSource().getDependentName()+"' as specified in the relationship-role-source "+role.getName());
        }
        
        return dependent;
    }

    /**
     * Matches on the dependent's class name, not its name; className must be non-null because
     * equals is called on it.
     */
    public Dependent getDependent(String className)
    {
        if(dependents!=null) {
            for(int i=0;i<dependents.size();i++)
                if(className.equals(((Dependent)dependents.get(i)).getClassName()))
                    return (Dependent)dependents.get(i);
        }
        
        return null;
    }
    
    public void setEJB2_0(boolean is2_0)
    {
        ejb2_0=is2_0;
    }

    /**
     * Fires the removal event whenever the list exists, whether or not the role was in it.
     */
    public void removeSecurityRole(SecurityRole role)
    {
        if(securityRoles==null) {
            return;
        }

        securityRoles.remove(role);
        
        firePropertyChangeEvent("securityRoles",role,null);
    }

        // This returns true if any dependent is the single-valued target of a relationship role
    public boolean initCMPDependentents()
    {
        boolean foundInstances=false;

        if(dependents==null || dependents.isEmpty())
            return false;

            // initially CMP is not used....
        for(Iterator iterator=dependents.iterator();iterator.hasNext();) {
            ((Dependent)iterator.next()).setCMPUsed(false);
        }
            // if it has no relationships then CMP is not used...
        if(ejbRelations==null || ejbRelations.isEmpty())
            return false;
            // mark the dependents referenced by either role of each relationship
        for(Iterator iterator=ejbRelations.iterator();iterator.hasNext();) {
            EJBRelationship relationship=(EJBRelationship)iterator.next();

            // The |= keeps evaluating the second role even after the first found a dependent, so
            // every referenced dependent gets marked.
            foundInstances |= initCMPDependents(relationship.getFirstRole());
            foundInstances |= initCMPDependents(relationship.getSecondRole());
        }

        return foundInstances;
    }

    protected boolean initCMPDependents(EJBRelationshipRole role)
    {
            // if many, no single field
        if(role.isMany())
            return false;

            // if there is no role-source info, no first class dependents are possible, so no cmp dependecy
        if(role.getRoleSource()==null)
            return false;

        // A dependent name that matches no declared dependent marks nothing and returns false.
        if(role.getRoleSource().getDependentName()!=null) {
            Dependent dependent=getDependentByName(role.getRoleSource().getDependentName());

            if(dependent!=null) {
                dependent.setCMPUsed(true);
                return true;
            }
        }

        return false;
    }
    
    /**
     * abstractSchemaName must be non-null; only the beans list is searched and the first entity
     * with that schema name wins.
     */
    public EntityBeanDescriptor getEntityBySchema(String abstractSchemaName)
    {
        for(Iterator iterator=beans.iterator();iterator.hasNext();) {
            Object object = iterator.next();

            if(
                object instanceof EntityBeanDescriptor
            && abstractSchemaName.equals(((EntityBeanDescriptor)object).getAbstractSchemaName())) {
                return (EntityBeanDescriptor)object;
            }
        }

        return null;
    }

    protected void assemblyPostInit()
    throws
        InstantiationException
    {
            // Check to make sure all relationship-role-sources refer to entities and
            // that all relationship-roles define cmr-fields that were referred to
        if(ejbRelations!=null) {
            // Both roles of each relation are processed in list order, and the first invalid role
            // aborts with an exception.
            for(int i=0;i<ejbRelations.size();i++)
            {
                EJBRelationship relationship=(EJBRelationship)ejbRelations.get(i);
                
                processRelationshipRole(relationship.getFirstRole());
                processRelationshipRole(relationship.getSecondRole());
            }
        }
    }

    /**
     * Resolves the role's source to an entity of this package, failing for an unknown name or a
     * non-entity, then gives that entity a container-managed field for the role's cmr field.
     */
    protected void processRelationshipRole(EJBRelationshipRole role)
        throws InstantiationException
    {
        BeanDescriptor bean=getBean(role.getRoleSource().getName());
        if(bean==null) {
            throw new InvalidEJBAssemblyException("Unknown relationship-role-source target in relationship role '"+role.getName()+"': '"+role.getRoleSource().getName()+"', no entity corresponding to that ejb-name","10.3.13");
        }
        if(!(bean instanceof EntityBeanDescriptor)) {
            throw new InvalidEJBAssemblyException("Illegal relationship-role-source target in relationship role '"+role.getName()+"': '"+role.getRoleSource().getName()+"', it's not an entity","10.3.13");
        }

        EntityBeanDescriptor entity=(EntityBeanDescriptor)bean;

        role.getRoleSource().setResolved(entity);

        // When this side lacks a cmr field but the peer has one, a relation is named from the
        // peer's source with dots turned into underscores, then an underscore and the peer's
        // field. Example: peer source "shop.Order" with field "items" gives "shop_Order_items".
        if( role.getRelation()==null ) {
            if( role.getPeer().getRelation()==null ) {
                throw new InstantiationException("At least one side of an ejb-relationship must have a defined cmr-field");
            }
                // get the name in there...
            ContainerManagedRelation relation=new ContainerManagedRelation((role.getPeer().getRoleSource().getName().replace('.', '_')+'_'+role.getPeer().getRelation().getName()),null,true);

            role.setRelation(relation);
        }

        // The new field links back to the role, the relation resolves to it and the entity gains
        // it, so both sides of every processed relation end up with a field.
        ContainerManagedField field=new ContainerManagedField(null,entity,role.getRelation().getName());

        field.setEJBRelationshipRole(role);
        role.getRelation().setResolved(field);
        entity.addContainerManagedField(field);
        if( role.getRelation()==null ) {
            if(role.getPeer().isMany() && !role.isMany()) {
                throw new InstantiationException("No cmr-field defined for collection side of relationship for ejb-relation '"+role.getEJBRelationship().getDescription()+"'");
            }
        }
    }

    /*
     * add a jem-message-driven-bean node to ejb-jar.xml file
     * this node will act as a wrapper for the JEMService MDB.
     */
    void addJEMMDBNode( Node parent ) {

        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.addJEMMDBNode("+parent.getNodeName()+"): begin");

        // Each call appends one more bridge element, complete before the caller's loop reads it: a
        // container-managed message-driven bean named jemBridgeBean on a topic destination, the
        // name purgeJEMMDB looks it up by.
        Document doc = parent.getOwnerDocument();
        Node new_node = doc.createElement("message-driven");
        parent.appendChild(new_node);		

        Node descr_node = doc.createElement("description");
        descr_node.appendChild(doc.createTextNode("jembean"));
        new_node.appendChild(descr_node);
			
        Node ejb_name_node = doc.createElement("ejb-name");
        ejb_name_node.appendChild(doc.createTextNode("jemBridgeBean"));
        new_node.appendChild(ejb_name_node);
			
        Node ejb_class_node = doc.createElement("ejb-class");
        ejb_class_node.appendChild(doc.createTextNode("com.dorbevel.server.jem.JEMMDBImpl"));
        new_node.appendChild(ejb_class_node);

        Node txn_node = doc.createElement("transaction-type");
        txn_node.appendChild(doc.createTextNode("Container"));
        new_node.appendChild(txn_node);

        Node md_dest_node = doc.createElement("message-driven-destination");
        new_node.appendChild(md_dest_node);

        Node dest_type_node = doc.createElement("destination-type");
        dest_type_node.appendChild(doc.createTextNode("javax.jms.Topic"));
        md_dest_node.appendChild(dest_type_node);

        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.addJEMMDBNode("+parent.getNodeName()+"): end");

    }

    /**
     * Returns false and keeps the bridge bean while JEM is to be deployed; otherwise returns true,
     * removing the bean only when remove is true.
     */
    public boolean purgeJEMMDB(boolean remove) {
        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.purgeJEMMDB("+remove+"): begin");

        if(jemTobeDeployed) {
            if (ApplicationServer.DEBUG)
                System.out.println("EJBPackage.purgeJEMMDB("+remove+"): end--returning FALSE");
            return false;
        }

        if(remove) {
            BeanDescriptor beanDescriptor = getBean("jemBridgeBean");
            removeBean(beanDescriptor);
        }

        if (ApplicationServer.DEBUG)
            System.out.println("EJBPackage.purgeJEMMDB("+remove+"): MDB is purged; end");

        return true;
    }

    /**
     * Creates a handle for each JEM deployment config and binds all non-null handles, keyed by JEM
     * name, in the application context in one call, also recording the names on the deployment.
     * When no handle is created, JEM is marked as not to be deployed, which lets purgeJEMMDB drop
     * the bridge bean afterwards. container must be non-null here.
     */
    public void bindJEM(JEMServerExtension jemServerExtension)
        throws InstantiationException {

        if( ApplicationServer.DEBUG )
            System.out.println("EJBPackage.bindJEM(): begin");

        if (jemDeployments==null) {
            return;
        }

	Map jemContextMappings = new HashMap();
	List list = new LinkedList();

        Application application = container.getApplication();
        ApplicationContext context = application.getContext();
        String   applicationName = application.getName();

        for (Iterator iterator=jemDeployments.values().iterator(); iterator.hasNext();) {
            XMLJEMDeploymentConfig jemDeplConfig = (XMLJEMDeploymentConfig)iterator.next();
            Object jemHandle = jemDeplConfig.createJEMHandle(jemServerExtension,applicationName);
            if (jemHandle != null) {
                if( ApplicationServer.DEBUG )
                    System.out.println("EJBPackage.bindJEM(): setting jemContextMappingsMap");

                String jemName = jemDeplConfig.getJEMName();
                list.add(jemName);
                jemContextMappings.put(jemName, jemHandle);
            }
        }
        try {
            if (list.size() > 0) {
                if( ApplicationServer.DEBUG )
                    System.out.println("EJBPackage.bindJEM(): binding jemContextMappingsMap");
                deployment.setJEMDeploymentNames(list);
                ContextUtils.bind(context, jemContextMappings, false);
            } else {
                if( ApplicationServer.DEBUG )
                    System.out.println("EJBPackage.bindJEM(): jemTobeDeployed = false");
                jemTobeDeployed = false;
            }
        }
        catch(NamingException e) {
            throw new InstantiationException("Error binding JEM object: "+e.getMessage());
        }

        if( ApplicationServer.DEBUG )
            System.out.println("EJBPackage.bindJEM(): end");
    }


    /**
     * Unbinds by the same JEM names bindJEM used as keys; the map's values are the names
     * themselves. Nothing happens when no JEM deployment was parsed.
     */
    public void unbindJEM()
    {
        if( ApplicationServer.DEBUG )
            System.out.println("EJBPackage.unbindJEM(): begin");

        if (jemDeployments==null) {
            return;
        }

	Map jemContextMappings = new HashMap();

        Application application = container.getApplication();
        ApplicationContext context = application.getContext();
        String   applicationName = application.getName();

        for(
            Iterator iterator = jemDeployments.values().iterator();
            iterator.hasNext();
            ) {
            XMLJEMDeploymentConfig jemDeplConfig = (XMLJEMDeploymentConfig)iterator.next();

            String jemName = jemDeplConfig.getJEMName();
            jemContextMappings.put(jemName, jemName);
        }

        ContextUtils.unbind(context, jemContextMappings.values());
        if( ApplicationServer.DEBUG )
            System.out.println("EJBPackage.unbindJEM(): end");

    }

    public XMLJEMServerConfig getXMLJEMServerConfig() {
        return jemServerConfig;
    }

    public Map getJEMDeployments() {
        return jemDeployments;
    }

    public boolean jemTobeDeployed() {
        return jemTobeDeployed;
    }

	/**
	 *  This method appends orion application name to some text
	 *  and named: 'applicationname_jarname_name'
	 *
	 * jarname - the name of the bean-jar (bmp, cmp, session)
	 * 
	 *
	 * */
	public String appendNamespace(String name) {
		// Example: name "Order", application "shop" and jar "orders.jar" give "Order_shop_orders";
		// a jar name "x:beans" with no dot keeps the part after the last colon and gives
		// "Order_shop_beans". getApplication must be non-null.
		String result = name;
		String appName = getApplication().getName();
		if (appName != null)
			result += ("_" + appName);
		
		String jarName = getName();
		if ( jarName != null) {
			
			// Only the last dot splits off the extension, so "a.b.jar" becomes "a.b", whose
			// remaining dot cleanText turns into an underscore.
			int dotIdx = jarName.lastIndexOf('.');
			if (dotIdx > -1)
				jarName = jarName.substring(0, dotIdx);
			else { 
				int filecolumn = jarName.lastIndexOf(':');
				if (filecolumn > -1 ){
					
					// A trailing colon leaves an empty jar part, so the result ends with an
					// underscore.
					if (filecolumn + 1 < jarName.length())
						jarName = jarName.substring(filecolumn + 1);
					else 
						jarName  = "";
				}
			}
			result += ("_" + jarName);
		}
		// Trimming happens before cleaning, so only outer whitespace is dropped while inner spaces
		// become underscores.
		result = cleanText(result.trim());
		return result;
	}

	/**
	 * return the st with the non-alphanumeric characters replaced by an underline
	 * */
	private String cleanText (String st) {
		// Only ASCII letters and digits are kept; each other character, accented letters included,
		// becomes one underscore, so "é-x" becomes "__x".
		if (st == null) return "";
		if (st.length()==0) return st;

		StringBuffer buff = new StringBuffer();
		char[] chrs = st.toCharArray();
		for (int i=0;i<chrs.length;i++) {
			char c = chrs[i];
			if ('A'<=c && c <='Z'  ||
				'a' <= c && c <='z' ||
				'0' <= c && c <='9' ) continue;
			chrs[i] = '_';
		}
		buff.append(chrs);
		return buff.toString();
	}


    /**
     * Caches haveEJBQueries: once computed, the answer is reused, so queries added to beans later
     * are not noticed.
     */
    private boolean haveEJBQueriesFlagInitialized = false;
    private boolean haveEJBQueriesFlag = false;
    /**
     * Built once by initializeEjbqlDescriptors from the descriptor bytes and read by the
     * translation steps; null when no translation is needed or it has not been built yet.
     */
    private EjbBundleDescriptor ejbBundleDescriptor;

    /**
     * True when any entity in the beans list at the time of the first call declares at least one
     * query.
     */
    private boolean haveEJBQueries() {
        if(haveEJBQueriesFlagInitialized)
            return haveEJBQueriesFlag;

        for(
            Iterator iterator = getBeans().iterator();
            iterator.hasNext();
            ) {
            BeanDescriptor bd = (BeanDescriptor)iterator.next();
            if(!(bd instanceof EntityBeanDescriptor))
                continue;

            EntityBeanDescriptor ebd = (EntityBeanDescriptor)bd;
            if(ebd.queries != null && ebd.queries.size() > 0) {
                haveEJBQueriesFlag = true;
                break;
            }
        }

        haveEJBQueriesFlagInitialized = true;
        return haveEJBQueriesFlag;
    }

    /**
     * The superclass parse runs first so the beans and their queries exist before
     * initializeEjbqlDescriptors decides whether a bundle is needed.
     */
    public synchronized void init(byte[] data, int start, int length, boolean deployment)
        throws InstantiationException, IOException, SAXException
    {
        super.init(data, start, length, deployment);
        initializeEjbqlDescriptors(data, start, length);
    }

    /**
     * Needs at least one entity query and the disable.ejbql system property not set to true in any
     * case.
     */
    public boolean needEjbqlTranslation() {
        return (haveEJBQueries()
                && !System.getProperty("disable.ejbql","false").equalsIgnoreCase("true")) ;
    }

    /**
     * Skips when nothing needs translating or a bundle already exists; any failure while building
     * becomes an InstantiationException carrying the cause's text.
     */
    private void initializeEjbqlDescriptors(byte[] data, int start, int length)
        throws InstantiationException
    {
        if(!needEjbqlTranslation() || this.ejbBundleDescriptor!=null)
            return;

        try
        {
            this.ejbBundleDescriptor = EjbBundleDescriptorFactory.makeEjbBundleDescriptor(
                this,
                new ByteArrayInputStream(data, start, length),
                true    // Xml File
                );
        }
        catch(Exception e) {
            throw new InstantiationException("Failure to initialize EJBQL descriptors: " + e);
        }
    }

    /**
     * Attaches the matching bundle entry to every CMP 2.0 entity in beans and, through patchEbds,
     * to every EJB 2.0 entity in ppms, then generates SQL for the whole bundle with generic
     * database info; does nothing before the bundle is built.
     */
    public void translateEjbqlQeries() throws Exception {
        if ( needEjbqlTranslation() && this.ejbBundleDescriptor!=null) {
            for(
                Iterator iterator = getBeans().iterator();
                iterator.hasNext();
                ) {
                BeanDescriptor bd = (BeanDescriptor)iterator.next();
                if(!(bd instanceof EntityBeanDescriptor))
                    continue;

                EntityBeanDescriptor ebd = (EntityBeanDescriptor)bd;
                if (! ebd.isCMP2_0()) 
                    continue;

                String name = ebd.getName();
                Object info =this.ejbBundleDescriptor.getEjbByName(name);
                ebd.setEjbqlDescriptor(info);
            }

            patchEbds();
            SQLGenerator.generateSQL(this.ejbBundleDescriptor,null,true,new OracleGenericDBInfo());
        }
    }

    /**
     * Applies one lifecycle step, chosen by the UNDEPLOY, PREINIT, GENERATE_CODE or POSTINIT
     * constant, to every PPM entry in list order; an unknown op only prints a message for each
     * entry.
     */
    public void notifyPMs(int op, Compilation comp) {
        // A Throwable from one persistence manager is printed and does not keep the later ones
        // from being notified; the first one is thrown to the caller once all were notified.
        Throwable failure = null;
        for(int i=0;i<ppms.size();i++) {
            try {
                DeploymentInfo di=(DeploymentInfo)ppms.get(i);
                switch(op) {
                    case UNDEPLOY:
                        di.getPM().undeploy(di.getEntityDescriptor()); break;
                    case PREINIT:
                        di.getPM().preInit(di.getEntityDescriptor()); break;
                    case GENERATE_CODE:
                        // A missing compilation raises an exception that the handler below prints
                        // and passes on to the caller.
                        if( comp == null ) {
                            throw new RuntimeException("Null compilation passed in");
                        }
                        // The persistence manager writes the bean subclass source into memory, and
                        // the text becomes a generator added to the compilation; the flush is
                        // needed because the BufferedWriter would otherwise hold back the end of
                        // the source.
                        StringWriter sw = new StringWriter(4000);
                        PrintWriter out= new PrintWriter(new BufferedWriter(sw));
                        di.getPM().generateBeanSubclass(di.getEntityDescriptor(), out);
                        out.flush();
                        CodeGenerator pmGenerator=new PMCodeGenerator(
                            comp,
                            di.getEntityDescriptor(),
                            sw);
                        comp.addGenerator(pmGenerator);
                        break;
                    case POSTINIT:
                        di.getPM().postInit(di.getEntityDescriptor()); break;
                    default:
                        System.out.println("Unknown operation type: " + op);
                }
            } catch (Throwable t) {
                System.out.println("caught exception notifying PPMs " + t.getMessage());
                if (failure == null) failure = t;
            }
        }
        // An Error is rethrown as it is; a checked Throwable is wrapped in RuntimeException
        // because the method declares no checked exceptions.
        if (failure instanceof Error) throw (Error) failure;
        if (failure != null) throw failure instanceof RuntimeException ? (RuntimeException) failure : new RuntimeException(failure);
    }

    /**
     * Returns the live list of DeploymentInfo entries.
     */
    public List getPPMs() {
        return ppms;
    }

    /**
     * Only EJB 2.0 entity descriptors get an EJBQL entry, looked up in the bundle by bean name.
     */
    private void patchEbds() {
        for(Iterator iterator=getPPMs().iterator();iterator.hasNext();) {
            DeploymentInfo di=(DeploymentInfo)iterator.next();
            ContainerEntityDescriptor ed=di.getEntityDescriptor();

            if(!ed.isEJB20())
                continue;

            String name=ed.getBeanName();
            Object info=this.ejbBundleDescriptor.getEjbByName(name);
            ed.getEntityBeanDescriptor().setEjbqlDescriptor(info);
        }
    }

      /*
       * Returns a collection of container-managed relationship descriptors for
       * a given pojo, including incoming and outgoing relationships.
       */
    public Collection getRelationshipDescriptorsForBean(String beanName) {
        // Built from the current relations on the first call and cached, so later relation changes
        // are not reflected; returns null for a bean that takes part in no relation.
        if( relationshipDescriptors == null ) {
            buildRelationshipDescriptors();
        }
        return (Collection) relationshipDescriptors.get(beanName);
    }


    /**
     * Each relation is registered twice, once under each role's bean name with that role as
     * source, so both ends can find it.
     */
    private void buildRelationshipDescriptors() {
        relationshipDescriptors = new HashMap();
        Iterator relationships = this.getEJBRelationships().iterator();
        while(relationships.hasNext()) {
            EJBRelationship relationship = (EJBRelationship)relationships.next();
                // Just add both roles.
            RelationshipRoleDescriptor role1 = buildRelationshipRoleDescriptor(relationship.getFirstRole());
            RelationshipRoleDescriptor role2 = buildRelationshipRoleDescriptor(relationship.getSecondRole());
                // Add a role descriptor "pointing to" the dependent
            this.addRelationshipDescriptor(role1, role2);
                // Add a role descriptor "pointing to" the dependent
            this.addRelationshipDescriptor(role2, role1);
        }
    }

    /**
     * The target role is always set, the source role only when it names a cmr field; descriptors
     * are grouped in insertion order under the source's bean name, which may be null for a role
     * pointing to a dependent.
     */
    private void addRelationshipDescriptor(RelationshipRoleDescriptor source,
                                           RelationshipRoleDescriptor target) {
        RelationshipDescriptorImpl relationshipDescriptor = new RelationshipDescriptorImpl();
            // xxx I'm only adding a source role if it actually points to a
            // container-managed relationship field. Is this what we want?
        if( source.getCmrFieldName() != null ) {
            relationshipDescriptor.setSourceRole(source);
        }

        relationshipDescriptor.setTargetRole(target);
        String beanName = source.getBeanName();
        Collection beanRelationships = (Collection)((this.relationshipDescriptors).get(beanName));
        if( beanRelationships == null ) {
            beanRelationships = new ArrayList();
            this.relationshipDescriptors.put(beanName, beanRelationships);
        }
        beanRelationships.add(relationshipDescriptor);
    }

    private RelationshipRoleDescriptor buildRelationshipRoleDescriptor(EJBRelationshipRole oldRole) {
        RelationshipRoleDescriptorImpl role = new RelationshipRoleDescriptorImpl();
            // If the role points to a dependent class, I don't have a bean name
        role.setBeanName(oldRole.getRoleSource().getName());
        // A missing or synthetic relation leaves the field name and type unset, so
        // addRelationshipDescriptor then omits that role as a source.
        if( (oldRole.getRelation()!=null) && (!oldRole.getRelation().isSynthetic()) ) {
            role.setCmrFieldName(oldRole.getRelation().getName());
            role.setCmrFieldType(oldRole.getRelation().getType());
        }
        role.setIsMany(oldRole.isMany());
        role.setIsCascadeDelete(oldRole.isCascadeDelete());
        return role;
    }

	/**
	 * After the superclass copy, binds each persistence manager descriptor from the source
	 * META-INF context into a separate deployment context under its plain name. Skipped when not
	 * binding, with no managers, without a separate deployment context or without a source
	 * context; any failure to read or bind a descriptor aborts with an InstantiationException
	 * naming it.
	 */
	public String copyAndDeploy(boolean bindFlag) throws InstantiationException {
		String result = super.copyAndDeploy(bindFlag);
		if ( !bindFlag || getPersistenceManagers().isEmpty() || !isSeparateDeploymentContext() || getContext()==null)
			return result;

		Context attachedDeploymentContext = null;
		try {
			attachedDeploymentContext = (Context)getContext().lookup(getDefaultDeploymentSubname());
		} catch (NamingException ne) {
			//do nothing
		}

		Context jarDeploymentDist = getDeploymentContext();
		Iterator pmDescriptors = getPersistenceManagers().values().iterator();
		while( pmDescriptors.hasNext() ) {
			String pmDescriptor = ((PersistenceManagerDescriptor)pmDescriptors.next()).getDescriptorName();
			try {
				Object dataObject = attachedDeploymentContext.lookup(pmDescriptor);
				jarDeploymentDist.bind(pmDescriptor, (byte[])dataObject);
			} catch (Exception ne) {
				String message = "Unable to find/read persistence descriptorfor "+pmDescriptor+" ("+ne.getMessage()+")";
				if (ApplicationServer.DEBUG) System.out.println("Exception: "+message);
				throw new InstantiationException(message);
			}
		}
		return result;
	}


    public void setCompilation(Compilation comp) {
        compilation=comp;
    }
    public Compilation getCompilation() {
        return compilation;
    }

    /**
     * Applies the same filters as getBeansByInterface to the entity descriptors held in ppms; a
     * type other than Entity excludes them all, and the entity bean descriptor rather than the
     * DeploymentInfo is added.
     */
    private void getBeansByInterfaceNew(Collection result,
                                        String homeName,
                                        String remoteName,
                                        String type,
                                        String link,
                                        boolean local)
{
        for(Iterator iterator=getPPMs().iterator();iterator.hasNext();) {
            DeploymentInfo di=(DeploymentInfo)iterator.next();

            ContainerEntityDescriptor ed=di.getEntityDescriptor();
            ExposableBeanDescriptor exposable=ed.getEntityBeanDescriptor();

            String linkName = null;
            if (link != null) {
                linkName = (link.indexOf("#") == -1)
                    ? link
                    : link.substring(link.indexOf("#") + 1);
            }

            if(
               (type!=null && !type.equalsIgnoreCase("Entity"))
            || (link!=null && !linkName.equals(exposable.getName()) && getName().equals(exposable.jar.getName()))
            || (local ? exposable.getLocalHomeName()==null : exposable.getHomeName()==null)
            || (homeName!=null && !(local ? exposable.getLocalHomeName() : exposable.getHomeName()).equals(homeName))
            || (remoteName!=null && !(local ? exposable.getLocalName() : exposable.getRemoteName()).equals(remoteName))) {
                continue;
            }
            result.add(exposable);
        }
    }

    /**
     * DeploymentInfo entries for entities moved out of beans by parseOrionBean; initialised here,
     * so it is never null.
     */
    List ppms=new ArrayList();
    private Compilation compilation;
    /**
     * Operation codes accepted by notifyPMs.
     */
    public static final int UNDEPLOY = 0;
    public static final int PREINIT = 1;
    public static final int GENERATE_CODE = 2;
    public static final int POSTINIT = 3;

    /**
     * Bean kind codes returned by getBeanType; NONE means no bean of that name is in the beans
     * list.
     */
    public static final int SLSB=99;
    public static final int SFSB=98;
    public static final int BMP=97;
    public static final int CMP20=96;
    public static final int MDB=95;
    public static final int CMP=94;
    public static final int NONE=-1;

    /**
     * Only the beans list is consulted, so an entity moved into ppms reports NONE. Session beans
     * split on statefulness and entities on container-managed persistence and version; for
     * example, a container-managed entity that is not 2.0 gives CMP and a bean-managed one gives
     * BMP.
     */
    public int getBeanType(String beanName) {
        BeanDescriptor beanDescriptor = getBean(beanName);
        if (beanDescriptor instanceof MessageDrivenBeanDescriptor)
            return MDB;
        else if (beanDescriptor instanceof SessionBeanDescriptor) {
            if (((SessionBeanDescriptor) beanDescriptor).isStateful())
                return SFSB;
            else
                return SLSB;
        } else if (beanDescriptor instanceof EntityBeanDescriptor) {
            EntityBeanDescriptor ebd = (EntityBeanDescriptor)beanDescriptor;
            if (ebd.isContainerManaged()) {
                if (ebd.isCMP2_0())
                    return CMP20;
                return CMP;
            }
            return BMP;
        }
        return NONE;
    }

}

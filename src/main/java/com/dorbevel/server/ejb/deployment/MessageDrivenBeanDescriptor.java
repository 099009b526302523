/*
 * Reads and writes the deployment settings of a message-driven bean in two XML forms. The standard
 * assembly form is parsed by the Node constructor and written by writeXML. The server-specific
 * form is parsed by parseOrionXML and parseOrionAttribute and written by writeOrionXML. Both
 * parsers and writers share the same fields, so what a parser stores is what the matching writer
 * emits, and the writers leave out values still at their defaults. initialize runs after the
 * superclass setup and checks the bean class against javax.ejb.MessageDrivenBean, and
 * initDeployment copies the server-specific settings from another descriptor.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessageDrivenBeanDescriptor extends BeanDescriptor {

    private String messageSelector;
    /**
     * Only 1 (Auto-acknowledge) or 3 (Dups-ok-acknowledge) is ever stored by setAcknowledgeMode,
     * and writeXML emits an acknowledge-mode element only for these two values.
     */
    private int acknowledgeMode = 1;
    private String destinationType;
    /**
     * Stays false unless subscription-durability reads Durable; when true, writeXML emits the
     * destination block even if no destination type is set.
     */
    private boolean durable;

    private String destinationLocation;
    private String connectionFactoryLocation;
    private String resUser = null;
    private String resPassword = null;
    private String subscriptionName;

    /**
     * 0 is the default; writeOrionXML writes min-instances only when this is above 0.
     */
    private int minInstances;
    /**
     * -1 means "never"; writeOrionXML omits the value when it is 60 and writes "never" for any
     * negative value.
     */
    private int cacheTimeout = 60;
    private int lsnrThreads = 1; // default

    /**
     * 24*60*60 = 86400; writeOrionXML writes transaction-timeout only when the value differs from
     * this.
     */
    private int txnTimeout = 24 * 60 * 60;// default

    /**
     * A count of 0 and an interval of 60 are treated as defaults and are not written by
     * writeOrionXML.
     */
    private int dequeue_retry_cnt = 0;
    private int dequeue_retry_interval = 60;

    public MessageDrivenBeanDescriptor(EJBPackage jar) {
        super(jar);
        beanType = "message-driven";
    }

    /**
     * Each child element is handled here if it is one of four known subtags and is otherwise
     * offered to parseAssemblyNode; any element neither claims raises InvalidEJBAssemblyException
     * tagged "22.5". Comment and ID nodes are skipped.
     */
    public MessageDrivenBeanDescriptor(EJBPackage jar, Node node) throws InstantiationException {
        super(jar);
        beanType = "message-driven";
        NodeList children = node.getChildNodes();

        for (int j = 0; j < children.getLength(); j++) {
            Node child = children.item(j);
            String childName = child.getNodeName();

            if (XMLUtils.isCommentOrID(childName)) {
                continue;
            }

            // The string value is read before dispatch even for message-driven-destination, whose
            // nested elements are read by parseMessageDrivenDestination instead.
            String value = XMLUtils.getStringValue(child);

            if (childName.equals("message-selector")) {
                setMessageSelector(value);
            } else if (childName.equals("transaction-type")) {
                setTransactionType(value);
            } else if (childName.equals("acknowledge-mode")) {
                setAcknowledgeMode(value);
            } else if (childName.equals("message-driven-destination")) {
                parseMessageDrivenDestination(child);
            } else {
                if (super.parseAssemblyNode(child))
                    continue;
                throw new InvalidEJBAssemblyException(
                    "Unknown message-driven subtag: " + childName,
                    "22.5");
            }
        }

        // The name check runs only after every child is read, so ejb-name may appear anywhere
        // among the subtags.
        if (getName() == null)
            throw new InvalidEJBAssemblyException(
                "message-driven tag with missing ejb-name subtag",
                "22.5");
    }

    /**
     * destination-type is stored as found, including null when absent. Durability is matched
     * case-insensitively: "durable" gives true, "NONDURABLE" gives false, any other value throws,
     * and an absent element leaves durable unchanged.
     */
    protected void parseMessageDrivenDestination(Node node) throws InstantiationException {
        destinationType = XMLUtils.getSubnodeValue(node, "destination-type");

        String value = XMLUtils.getSubnodeValue(node, "subscription-durability");
        if (value != null) {
            if (value.equalsIgnoreCase("Durable"))
                durable = true;
            else {
                if (!value.equalsIgnoreCase("NonDurable"))
                    throw new InvalidEJBAssemblyException(
                        "Illegal subscription-durability value: "
                            + value
                            + ", legal values are Durable and NonDurable",
                        "22.5");
                durable = false;
            }
        }
    }

    /**
     * Returns null because message-driven beans have no home, so callers must accept a null home.
     */
    public AbstractEJBHome createHomeInstance(EJBContainer container, ClassLoader loader) {
        // no home
        return null;
    }

    public void setMessageSelector(String selector) {
        messageSelector = selector;
    }

    /**
     * Matching ignores case, so the "Auto-Acknowledge" spelling that writeXML emits parses back to
     * 1.
     */
    public void setAcknowledgeMode(String mode)
        throws InstantiationException {
        if (mode.equalsIgnoreCase("Auto-acknowledge"))
            acknowledgeMode = 1;
        else if (mode.equalsIgnoreCase("Dups-ok-acknowledge"))
            acknowledgeMode = 3;
        else
            throw new InvalidEJBAssemblyException(
                "Illegal acknowledge mode: "
                    + mode
                    + " (legal values are 'Auto-acknowledge' and 'Dups-ok-acknowledge')",
                "22.5");
    }

    public int getAcknowledgeMode() {
        return acknowledgeMode;
    }

    /**
     * Writes the standard message-driven element with its children in a fixed order, each child
     * indented one tab deeper than the opening tag. Optional elements are written only when their
     * field is set.
     */
    public void writeXML(PrintWriter out, String i) throws IOException {
        if (ApplicationServer.DEBUG) {
            System.out.println("MessageDrivenBeanDescriptor.writeXML(out, indention): begin");
        }
        out.println(i + "<message-driven>");

        super.writeXML(out, i);

        // Any transaction type other than BEAN_MANAGED_TRANSACTIONS is written as Container.
        out.println(
            i
                + "\t<transaction-type>"
                + ((transactionType == BEAN_MANAGED_TRANSACTIONS)
                    ? "Bean"
                    : "Container")
                + "</transaction-type>");

        // Transaction scope is written only when it equals Local, ignoring case; any other value
        // produces no element.
        if ((transactionScope != null)
            && transactionScope.equalsIgnoreCase("Local"))
            out.println(
                i + "\t<transaction-scope>Local</transaction-scope>");

        if (messageSelector != null) {
            out.println(
                i
                    + "\t<message-selector>"
                    + XMLUtils.encode(messageSelector)
                    + "</message-selector>");
        }

        if (acknowledgeMode == 1) {
            out.println(
                i
                    + "\t<acknowledge-mode>Auto-Acknowledge</acknowledge-mode>");
        } else if (acknowledgeMode == 3) {
            out.println(
                i
                    + "\t<acknowledge-mode>Dups-Ok-Acknowledge</acknowledge-mode>");
        }

        // Inside the block, subscription-durability is always written, so a bean with a
        // destination type but durable false gets an explicit NonDurable.
        if ((destinationType != null) || durable) {
            out.println(i + "\t<message-driven-destination>");
            if (destinationType != null)
                out.println(
                    i
                        + "\t\t<destination-type>"
                        + XMLUtils.encode(destinationType)
                        + "</destination-type>");

            out.println(
                i
                    + "\t\t<subscription-durability>"
                    + (durable ? "Durable" : "NonDurable")
                    + "</subscription-durability>");

            out.println(i + "\t</message-driven-destination>");
        }

        XMLUtils.writeAll(
            getEnvironmentEntries(),
            out,
            i + "\t");

        if (ejbReferences != null) {
            // The reference list is sorted in place, so writing changes the order this descriptor
            // holds; the elements must be mutually Comparable or Collections.sort throws.
            Collections.sort(ejbReferences);
            XMLUtils.writeAll(getEJBReferences(), out, i + "\t");
        }

        if (securityIdentity != null)
            securityIdentity.writeXML(out, i + "\t");

        XMLUtils.writeAll(getResourceReferences(), out, i + "\t");
        XMLUtils.writeAll(
            getResourceEnvironmentReferences(),
            out,
            i + "\t");

        out.println(i + "</message-driven>");
        if (ApplicationServer.DEBUG) {
            System.out.println("MessageDrivenBeanDescriptor.writeXML(out, indention): end");
        }

    }

    /**
     * Handles server-specific attribute names one by one and passes any other name to the
     * superclass. The "location" attribute is accepted and its value discarded.
     */
    public void parseOrionAttribute(String name, String value)
        throws InstantiationException {
        if (name.equals("max-instances")) {
            maxInstances = XMLUtils.parseInt("max-instances", value);
        } else if (name.equals("min-instances")) {
            minInstances = XMLUtils.parseInt("min-instances", value);
        } else if (name.equals("location")) {
            // accepted but ignored
        } else if (name.equals("cache-timeout")) {
            // "never" in any case maps to -1. Otherwise the value must parse as an int, so "120"
            // gives 120 and "abc" raises InstantiationException.
            if (value.equalsIgnoreCase("never")) {
                cacheTimeout = -1;
            } else {
                try {
                    cacheTimeout = Integer.parseInt(value);
                } catch (NumberFormatException ne) {
                    throw new InstantiationException("Invalid cache-timoeout value: '" + value + "', must be numeric or 'never'");
                }
            }
        } else if (name.equals("destination-location")) {
            destinationLocation = value;
        } else if (name.equals("connection-factory-location")) {
            connectionFactoryLocation = value;
        } else if (name.equals("res-user")) {
            resUser = value;
        } else if (name.equals("res-password")) {
            resPassword = value;

        } else if (name.equals("subscription-name")) {
            subscriptionName = value;
        } else if (name.equals("listener-threads")) {
            lsnrThreads = XMLUtils.parseInt("listener-threads", value);
        } else if (name.equals("dequeue-retry-count")) {
            dequeue_retry_cnt =
                XMLUtils.parseInt("dequeue_retry_cnt", value);
        } else if (name.equals("dequeue-retry-interval")) {
            dequeue_retry_interval =
                XMLUtils.parseInt("dequeue_retry_interval", value);
        } else if (name.equals("transaction-timeout")) {
            txnTimeout = XMLUtils.parseInt("transaction-timeout", value);
        } else {
            super.parseOrionAttribute(name, value);
        }
    }

    /**
     * The superclass parses the node first, and every child must then be claimed by parseOrionNode
     * or an InstantiationException is thrown. Afterwards res-user and res-password are checked as
     * a pair. A password without a user is rejected. A user of "" or "null" is rejected. A user
     * without a password is rejected. For example, user "scott" with password "null" passes, and
     * the password then becomes null.
     */
    public void parseOrionXML(Node node) throws InstantiationException {
 if(ApplicationServer.DEBUG)
 System.out.println("MessageDrivenBeanDescriptor.parseOrionXML("+node.getNodeName()+"): begin");       
        super.parseOrionXML(node);
        NodeList children = node.getChildNodes();
        if (children != null) {
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                String name = child.getNodeName();
                if (XMLUtils.isCommentOrID(name))
                    continue;
                if (super.parseOrionNode(child))
                    continue;
                throw new InstantiationException("Unknown message-driven-deployment tag: " + name);
            }
        }
        //Check that res-user and res-password are consistent
        if (resUser == null) {
            //if res-pass is set that is error
            if (resPassword != null) {
                throw new InstantiationException("no res-user supplied with non-null res-password");
            }
        } else {
            //res-user is set
            //if it is set to "" or "null", that is error 
            if (resUser.equals("") || resUser.equals("null")) {
                throw new InstantiationException("res-user cannot be set to empty or \"null\" string");
            }
            //if res-password is not supplied that is error
            if (resPassword == null) {
                throw new InstantiationException("res-user supplied with null res-password. If you do want to set a null password, set its value to \"null\" string");
            }
        }
        //if res-pass is set to "null" that is interpreted as setting it to null.
        if (resPassword != null && resPassword.equals("null")) {
            // This conversion runs after the checks, so the "null" string still counts as a
            // supplied password when the pair is validated.
            resPassword = null;
        }
if(ApplicationServer.DEBUG)  System.out.println("MessageDrivenBeanDescriptorparseOrionXML("+node.getNodeName()+"): end"); 
    }

    /**
     * Writes one message-driven-deployment element. Every set attribute is written first. Nested
     * elements follow only if a reference list, environment entry or security identity is present;
     * otherwise the tag is closed inline. A bean named jemBridgeBean, in any case, is written only
     * when the package reports jemTobeDeployed.
     */
    public void writeOrionXML(PrintWriter out, String indent) throws IOException {
if(ApplicationServer.DEBUG)  System.out.println("MessageDrivenBeanDescriptor.writeOrionXML(out, indentation): begin"); 

	if(getName().equalsIgnoreCase("jemBridgeBean") && !jar.jemTobeDeployed()){
if(ApplicationServer.DEBUG)  System.out.println("MessageDrivenBeanDescriptor.writeOrionXML(out, indentation): end--jemTobeDeployed is FALSE"); 
	    return; 
	}      
        out.print(indent
            + "<message-driven-deployment name=\""
            + XMLUtils.encode(getName())
            + "\"");

        if (destinationLocation != null) {
            out.print(" destination-location=\""
                + XMLUtils.encode(destinationLocation) + "\"");
            //outside java:comp/resource the transaction timeout is reset to the default
            if (!destinationLocation.startsWith("java:comp/resource")) {
                // Writing has a side effect: outside java:comp/resource the timeout is reset to
                // 86400 before it is compared below, so no transaction-timeout is written and
                // getTxnTimeout returns the default from then on.
                txnTimeout = 24 * 60 * 60; // default
            }
        }
        if (connectionFactoryLocation != null) {
            out.print(" connection-factory-location=\""
                + XMLUtils.encode(connectionFactoryLocation) + "\"");
        }
        if (resUser != null) {
            out.print(" res-user=\"" + XMLUtils.encode(resUser) + "\"");
        }
        if (resPassword != null) {
            // The "null" string written for a user with a null password is what parseOrionXML
            // turns back into null, so the pair survives being written and read again.
            out.print(" res-password=\"" + XMLUtils.encode(resPassword) + "\"");
        } else if (resUser != null) {
            // a null password is read from the "null" string
            out.print(" res-password=\"null\"");
        }
        if (subscriptionName != null) {
            out.print(" subscription-name=\""
                + XMLUtils.encode(subscriptionName) + "\"");
        }
        // Only values differing from the defaults are written: more than 1 thread, a retry count
        // above 0, a retry interval other than 60.
        if (lsnrThreads > 1)
            out.print(" listener-threads=" + "\"" + lsnrThreads + "\"");
        if (dequeue_retry_cnt > 0)
            out.print(" dequeue-retry-count=\"" + dequeue_retry_cnt + "\"");
        if (dequeue_retry_interval != 60)
            out.print(" dequeue-retry-interval=\"" + dequeue_retry_interval + "\"");
        if ((txnTimeout != 24 * 60 * 60))
            out.print(" transaction-timeout=" + "\"" + txnTimeout + "\"");

        if (maxInstances > 0)
            out.print(" max-instances=\"" + maxInstances + "\"");

        if (minInstances > 0)
            out.print(" min-instances=\"" + minInstances + "\"");

        // Negative timeouts, including the -1 set for "never", are written as the word never
        // rather than as a number.
        if (cacheTimeout != 60)
            if (cacheTimeout < 0)
                out.print(" cache-timeout=\"never\"");
            else
                out.print(" cache-timeout=\"" + cacheTimeout + "\"");

        // Opens a body only when there is something for super.writeOrionXML to write; otherwise
        // the element closes with " />".
        if ((ejbReferences != null && !ejbReferences.isEmpty())
            || (environmentEntries != null && !environmentEntries.isEmpty())
            || (resourceReferences != null && !resourceReferences.isEmpty())
            || securityIdentity != null
            || (resourceEnvironmentReferences != null && !resourceEnvironmentReferences.isEmpty())) {
            out.println(">");
            super.writeOrionXML(out, indent);
            out.println(indent + "</message-driven-deployment>");
        } else
            out.println(" />");
if(ApplicationServer.DEBUG)  System.out.println("MessageDrivenBeanDescriptor.writeOrionXML(out, indentation): end"); 
    }

    public String getDestinationType() {
        return destinationType;
    }

    public void setDestinationType(String destinationType) {
        this.destinationType = destinationType;
    }

    public String getDestinationLocation() {
        return destinationLocation;
    }

    public String getConnectionFactoryLocation() {
        return connectionFactoryLocation;
    }

    public String getResUser() {
        return resUser;
    }

    public String getResPassword() {
        return resPassword;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    public String getMessageSelector() {
        return messageSelector;
    }

    public boolean isDurable() {
        return durable;
    }

    public void setDurable(boolean durable) {
        this.durable = durable;
    }

    /**
     * Raising min above a positive max pulls max up with it. For example, max 5 and min 8 give max
     * 8. A max of 0 is left unchanged.
     */
    public void setMinInstances(int min) {
        minInstances = min;

        if (maxInstances < minInstances && maxInstances > 0)
            maxInstances = minInstances;
    }

    public void setCacheTimeout(int timeout) {
        cacheTimeout = timeout;
    }

    /**
     * Skips the class check for jemBridgeBean. Otherwise it loads javax.ejb.MessageDrivenBean once
     * into the shared static field and rejects, under "15.7.2", any ejbClass that is not
     * assignable to it.
     */
    public void initialize(EJBDeploymentContext container)
        throws InstantiationException {
        super.initialize(container);
        if(getName().equalsIgnoreCase("jemBridgeBean")) return; 
        if (messageDrivenBeanClass == null)
            messageDrivenBeanClass =
                MessageDrivenBeanDescriptor.loadClass("javax.ejb.MessageDrivenBean");

        if (!messageDrivenBeanClass.isAssignableFrom(ejbClass))
            throw new InvalidEJBAssemblyException(
                ejbClass.getName()
                    + " does not implement javax.ejb.MessageDrivenBean",
                "15.7.2");
    }

    public int getCacheTimeout() {
        return cacheTimeout;
    }

    public int getMinInstances() {
        return minInstances;
    }

    public int getLsnrThreads() {
        return lsnrThreads;
    }
    public int getDequeue_Retry_Cnt() {
        return dequeue_retry_cnt;
    }
    public int getDequeue_Retry_Interval() {
        return dequeue_retry_interval;
    }

    public int getTxnTimeout() {
        return txnTimeout;
    }

    /**
     * Lowering a positive max below min pulls min down with it. For example, min 8 and max 5 give
     * min 5. A max of 0 or less leaves min unchanged.
     */
    public void setMaxInstances(int max) {
        maxInstances = max;

        if (max > 0 && minInstances > maxInstances)
            minInstances = max;
    }

    public void setLsnrThreads(int threads) {
        lsnrThreads = threads;
    }
    public void setDequeue_Retry_Interval(int i) {
        dequeue_retry_interval = i;
    }
    public void setDequeue_Retry_Cnt(int i) {
        dequeue_retry_cnt = i;
    }

    public void setTxnTimeout(int timeout) {
        txnTimeout = timeout;
    }

    public void setDestinationLocation(String destinationLocation) {
        this.destinationLocation = destinationLocation;
    }

    public void setConnectionFactoryLocation(String connLoc) {
        this.connectionFactoryLocation = connLoc;
    }

    public void setResUser(String resUser) {
        this.resUser = resUser;
    }

    public void setResPassword(String resPassword) {
        this.resPassword = resPassword;
    }

    public void setSubscriptionName(String subscriptionName) {
        this.subscriptionName = subscriptionName;
    }

    //copies deployment settings from another descriptor
    public void initDeployment(MessageDrivenBeanDescriptor serverDesc) {
        // Copies each field that parseOrionAttribute sets. messageSelector, acknowledgeMode,
        // destinationType and durable are not copied and keep their values from the assembly
        // descriptor.
        this.destinationLocation =
            serverDesc.destinationLocation;
        this.connectionFactoryLocation =
            serverDesc.connectionFactoryLocation;
        this.resUser =
            serverDesc.resUser;
        this.resPassword =
            serverDesc.resPassword;
        this.subscriptionName =
            serverDesc.subscriptionName;
        this.cacheTimeout =
            serverDesc.cacheTimeout;
        this.maxInstances =
            serverDesc.maxInstances;
        this.minInstances =
            serverDesc.minInstances;
        this.dequeue_retry_cnt =
            serverDesc.dequeue_retry_cnt;
        this.dequeue_retry_interval =
            serverDesc.dequeue_retry_interval;
            
        this.lsnrThreads =
           serverDesc.lsnrThreads;
        this.txnTimeout =
           serverDesc.txnTimeout;  
    }

    /**
     * Shared by all instances and filled lazily on the first initialize call that reaches the
     * class check.
     */
    static Class messageDrivenBeanClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError, an Error, so callers need not handle a
     * checked exception.
     */
    static Class loadClass(String clazz) {
        try {
            return Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

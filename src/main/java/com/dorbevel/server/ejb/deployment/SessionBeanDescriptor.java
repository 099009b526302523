/*
 * Reads a session element and its server-descriptor attributes, and writes both back. The node
 * constructor handles session-type and transaction-type itself and passes every other child to
 * parseAssemblyNode, failing on any child that method does not accept. After the loop it checks
 * the interfaces and requires that a session-type was given. initialize later checks the loaded
 * bean class. The replication attribute is stored as an index into REPLICATION_TYPES and written
 * back only when it is not none.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.ejb.SessionBean;

import org.w3c.dom.Node;

/**
 * A &lt;session&gt; bean, stateless or stateful. The server's descriptor may name a file its
 * stateful sessions are kept in over restarts (persistence-filename) and how they are replicated
 * in a cluster (replication: none, onShutdown, VMTermination or endOfCall).
 */
public class SessionBeanDescriptor
  extends ExposableBeanDescriptor
{
  /**
   * The array position is the value getReplicationType returns, and index 0 is both the default
   * and the value written by omission.
   */
  private static final String[] REPLICATION_TYPES = { "none", "onShutdown", "VMTermination", "endOfCall" };

  private boolean stateful;
  /**
   * Needed because stateful being false cannot tell an explicit Stateless from a missing
   * session-type.
   */
  private boolean sessionTypeSet;
  private String persistenceFilename;
  private int replicationType;

  public SessionBeanDescriptor( EJBPackage jar )
  {
    super( jar );
    beanType = "session";
  }

  public SessionBeanDescriptor( EJBPackage jar, Node node )
    throws InstantiationException
  {
    this( jar );

    for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      String tag = child.getNodeName();

      if ( XMLUtils.isCommentOrID( tag ) )
        continue;
      else if ( tag.equals( "session-type" ) )
        setSessionType( XMLUtils.getStringValue( child ) );
      else if ( tag.equals( "transaction-type" ) )
        setTransactionType( XMLUtils.getStringValue( child ) );
      else if ( !parseAssemblyNode( child ) )
        throw new InvalidEJBAssemblyException( "Unknown session subtag: " + tag, "22.5" );
    }

    // Runs before the session-type check, so an interface problem is reported first.
    checkInterfaces();
    if ( !sessionTypeSet )
      throw new InvalidEJBAssemblyException( "session tag with missing session-type subtag for " + getName(), "22.5" );
  }

  private void setSessionType( String type )
    throws InstantiationException
  {
    // Matching ignores case, so "stateful" and "STATEFUL" are both accepted.
    if ( "Stateful".equalsIgnoreCase( type ) )
      stateful = true;
    else if ( "Stateless".equalsIgnoreCase( type ) )
      stateful = false;
    else
      throw new InvalidEJBAssemblyException( "Illegal session-type value for " + getName() + ": " + type + ", legal values are Stateful and Stateless", "22.5" );
    sessionTypeSet = true;
  }

  public boolean isStateful()
  {
    return stateful;
  }

  public void setStateful( boolean stateful )
  {
    boolean old = this.stateful;
    this.stateful = stateful;
    sessionTypeSet = true;
    // Setting the type in code counts as giving it, the same as a parsed session-type.
    firePropertyChangeEvent( "stateful", Boolean.valueOf( old ), Boolean.valueOf( stateful ) );
  }

  protected boolean isStatelessSession()
  {
    return !stateful;
  }

  /**
   * The file (without ".ser") the stateful sessions are stored in when the server stops; null
   * when they are not kept.
   */
  public String getPerstistenceFilename()
  {
    return persistenceFilename;
  }

  /**
   * 0 none, 1 onShutdown, 2 VMTermination, 3 endOfCall.
   */
  public int getReplicationType()
  {
    return replicationType;
  }

  /**
   * Checks that the bean class is a SessionBean and that a stateless bean has no session
   * synchronization.
   */
  public void initialize( EJBDeploymentContext container )
    throws InstantiationException
  {
    super.initialize( container );
    checkAssignable( SessionBean.class, ejbClass, "ejb-class", "7.10.2" );
    // Checked only once the bean class is known; a stateful bean may implement
    // SessionSynchronization.
    if ( !stateful && javax.ejb.SessionSynchronization.class.isAssignableFrom( ejbClass ) )
      throw new InvalidEJBAssemblyException( "The stateless session bean " + getName() + " may not implement javax.ejb.SessionSynchronization", "7.5.3" );
  }

  public void parseOrionAttribute( String name, String value )
    throws InstantiationException
  {
    if ( name.equals( "persistence-filename" ) )
      persistenceFilename = value;
    else if ( name.equals( "replication" ) )
    {
      // Scans from index 3 down to 1 and stops on a case-insensitive match. "ENDOFCALL" gives 3,
      // while "none" or an unknown value leaves the loop at 0.
      for ( replicationType = REPLICATION_TYPES.length - 1; replicationType > 0; replicationType-- )
        if ( REPLICATION_TYPES[replicationType].equalsIgnoreCase( value ) )
          break;
      // When the scan ends at 0, this tells a real "none" from an unknown or null value. For
      // "bogus" the index is 0 and the name does not match "none", so parsing fails;
      // equalsIgnoreCase returns false for null, so a null value fails as well.
      if ( replicationType == 0 && !REPLICATION_TYPES[0].equalsIgnoreCase( value ) )
        throw new InstantiationException( "Illegal replication value for " + getName() + ": " + value );
    }
    else
      super.parseOrionAttribute( name, value );
  }

  protected void writeOrionAttributes( PrintWriter out )
  {
    super.writeOrionAttributes( out );
    writeAttribute( out, "persistence-filename", persistenceFilename );
    // none is the default, so it is left out and read back as 0.
    if ( replicationType != 0 )
      writeAttribute( out, "replication", REPLICATION_TYPES[replicationType] );
  }

  public void writeXML( PrintWriter out, String indention )
    throws IOException
  {
    out.println( indention + "<session>" );
    super.writeXML( out, indention );
    out.println( indention + "\t<session-type>" + ( stateful ? "Stateful" : "Stateless" ) + "</session-type>" );
    // Any transaction type other than BEAN_MANAGED_TRANSACTIONS is written as Container.
    out.println( indention + "\t<transaction-type>" + ( transactionType == BEAN_MANAGED_TRANSACTIONS ? "Bean" : "Container" ) + "</transaction-type>" );
    writeEnvironmentXML( out, indention + "\t" );
    out.println( indention + "</session>" );
  }
}

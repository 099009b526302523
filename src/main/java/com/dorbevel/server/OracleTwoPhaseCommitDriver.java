/*
 * Commits a distributed transaction over Oracle XA resources with a single server-side call
 * instead of per-resource prepare and commit. commit first groups the caller's Xids by each
 * resource's database link into allResources. It then looks up an OrionCMTDataSource by the
 * configured JNDI name through the default application's context and marks the transaction as
 * committing. Finally it serializes the grouped Xids into OracleMultiPhaseArgs bytes, which
 * thinTwoPhase sends to a PL/SQL block. setProperties and setTransactionHandle must both run
 * before commit, since commit needs the JNDI name, the credentials and the transaction.
 */
package com.dorbevel.server;

import com.dorbevel.security.SecuritySensitive;
import com.dorbevel.sql.OracleXAPoolConnection;
import com.dorbevel.sql.OrionCMTDataSource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.jdbc.xa.OracleMultiPhaseArgs;
import oracle.jdbc.xa.OracleXAException;
import oracle.jdbc.xa.OracleXAResource;

public class  OracleTwoPhaseCommitDriver implements TwoPhaseCommitProvider
{
  /**
   * Read from the "datasource" property; commit throws RollbackException when it is null.
   */
  String jndiName;    // datasource jndiName
  private String username;
  private String password;
  /**
   * Maps each database link string to a Vector of the Xids whose resources use that link; rebuilt
   * by each gatherAllResources call and read by getMultiPhaseArgs.
   */
  private Hashtable allResources;
  private boolean JTAdebug = false;
  private ApplicationServerTransaction  txn ;

  public OracleTwoPhaseCommitDriver()
  {
    // Tracing to standard output is on only when the transaction.debug system property equals
    // "true", ignoring case.
    JTAdebug = System.getProperty("transaction.debug", "false").equalsIgnoreCase("true");
  }

  public void setProperties(Properties properties)
  {
    jndiName = properties.getProperty("datasource");
    username = properties.getProperty("username");

    // The stored password is the global SecuritySensitive decoding of the raw property, and the
    // trace below masks it.
    password = SecuritySensitive.global().decode(properties.getProperty("password"));
    if(JTAdebug) System.out.println("datasourceJNDIname = " + jndiName + " user = " + username + " password=****");

  }

  public void  setTransactionHandle (ApplicationServerTransaction t) { this.txn = t; }

  /**
   * resources and xid are parallel arrays, so xid[j] belongs to resources[j]; every resource must
   * resolve to a non-null OracleXAResource with a non-null database link or IllegalStateException
   * is thrown. Example: links A, B, A yield {A: [xid0, xid2], B: [xid1]}.
   */
  void gatherAllResources (XAResource[] resources, Xid[] xid) throws IllegalStateException, SQLException
  {
    if(JTAdebug)System.out.println("OracleTwoPhaseCommitDriver:gatherAllResources, resources.length = " + resources.length +" :begin");
    allResources = new Hashtable();
    OracleXAResource[] oresources = new OracleXAResource[resources.length];
    for(int i=0; i<resources.length;i++)
    {
      if(resources[i] instanceof OracleXAPoolConnection)
      {
        // A pooled connection is unwrapped to the XA resource it holds before the type is checked.
        oresources[i] = (OracleXAResource) ((OracleXAPoolConnection)resources[i]).getXAResource();
      }
      else if(resources[i] instanceof OracleXAResource)
      {
        oresources[i] = (OracleXAResource) resources[i];
      }
      else
      {
        if(JTAdebug)System.out.println("Into OracleTwoPhaseCommitDriver.gatherAllResources: oresources[i] is not an instance of OracleXAResource ");
        throw new IllegalStateException ("Not all resources are OracleXAResource");
      }
      if(oresources[i]==null)
      {
        if(JTAdebug)System.out.println("Into OracleTwoPhaseCommitDriver.gatherAllResources: oresources[i] is null ");
        throw new IllegalStateException ("Resource in twoPhaseCommit is null");
      }
    }
    /*
     *  organize my xids into a list of XidSets according to the dbnames
     */
    for(int i=0; i<oresources.length;i++)
    {
      Vector v;
      OracleXAResource oResource = (OracleXAResource) oresources[i];
      if(oResource.getDBLink()==null)
        throw new IllegalStateException ("DBLink in twoPhaseCommit is null");

      // Only the first resource seen for a link builds that link's Vector, scanning all resources
      // for matches; later resources with the same link find the entry present, so each Xid is
      // added once.
      if((v= (Vector)allResources.get (oResource.getDBLink()))==null)
      {
          v = new Vector ();
        for(int j=0; j<resources.length;j++)
        {
          if(JTAdebug) System.out.println("dblink = " + oResource.getDBLink());
          //compare resource against resources
          if(oResource.getDBLink().equals(((OracleXAResource)oresources[j]).getDBLink()))
          {
            v.addElement (xid[j]);
            if(JTAdebug) System.out.println("Added resource" + oResource.getDBLink());
          }
        }
        allResources.put (oResource.getDBLink(),v);
      }
    }
    if(JTAdebug)System.out.println("Into OracleTwoPhaseCommitDriver:gatherAllResources:end");
  }

  public boolean commit(XAResource[] resources, Xid[] xids) throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException
  {
    if(JTAdebug) System.out.println("Into OracleTwoPhaseCommitDriver:commit: begin");
    OracleMultiPhaseArgs multiPhaseArgs = null;
    boolean retValue = false;
    int ret   = -1;
    // An empty resource array returns false before any lookup or status change.
    if(resources.length==0) return false;
    Object dataSourceObject = null;
    Connection conn = null;
    try {
      gatherAllResources (resources, xids);
      if(JTAdebug) System.out.println("trying to get the connection:" + jndiName + " , " + username);
      if(jndiName == null) throw new RollbackException("JNDI name for datasource in commit co-ordinator properties is null");
      dataSourceObject =  null;
      // When there is no context, dataSourceObject stays null and the check below throws
      // RollbackException.
      if ( getContext() != null )
      { try
        { dataSourceObject =  getContext().lookup(jndiName); }
        catch (NameNotFoundException e)
        {
          System.out.println("No datasource found " + jndiName);
          throw new RollbackException("No datasource found for OracleTwoPhaseCommitDriver " + jndiName);
        }
        catch (NamingException e)
        {
          System.out.println("No datasource found " + jndiName);
          throw new RollbackException("No datasource jndi name found for OracleTwoPhaseCommitDriver " + jndiName);
        }
      }
      if (dataSourceObject ==null  || (!((dataSourceObject) instanceof OrionCMTDataSource)))
      { if (dataSourceObject ==null )
          throw new RollbackException("internal error: defaultContext is null");
        throw new RollbackException ("dataSource for CommitCoOrdinator should be of type OrionCMTDataSource");
      }
      if(JTAdebug) System.out.println("Looked up datasource in OracleTwoPhaseCommitDriver" + " and Got hold of Object " + dataSourceObject);

      txn.getStatus();
      // The status moves to committing only after the datasource lookup and type check have
      // passed.
      txn.setStatus (Status.STATUS_COMMITTING);

      // The supplied credentials are used only when both username and password are set; otherwise
      // the datasource's default connection is taken.
      if(username==null || password==null)
        conn = ((OrionCMTDataSource)dataSourceObject).getConnection();
      else
        conn = ((OrionCMTDataSource)dataSourceObject).getConnection(username, password); // gets local connection

      conn.getMetaData().getUserName();

      if(conn==null) return retValue;

      multiPhaseArgs = getMultiPhaseArgs (1);
      if(multiPhaseArgs==null) return retValue;
      byte[] toServer = multiPhaseArgs.toByteArray();
      if(toServer==null) return retValue;

      ret = thinTwoPhase(conn, toServer);
    } catch (SQLException e) {
        // An SQLException leaves ret at -1, so commit returns false rather than throwing, while an
        // IllegalStateException from gatherAllResources becomes a RollbackException.
        e.printStackTrace();
        ret = -1;
    } catch (IllegalStateException e) {
      System.out.println("IllegalState in gather resources");
      throw new RollbackException(e.getMessage());
    } finally {
      // Runs on every exit, including the early returns, so the connection is closed whenever one
      // was obtained.
      try {
          if ( conn != null )
            conn.close();
      } catch (SQLException e){ e.printStackTrace(); }
    }
    // Only a database result of exactly 0 counts as committed.
    if(ret==0) retValue= true;
    if(JTAdebug) System.out.println("Into OracleTwoPhaseCommitDriver:commit:end retvalue = " + ret);
    return retValue;
  }

  /**
   * Reaches the server's default application through the transaction's manager, so
   * setTransactionHandle must have been called first.
   */
  ApplicationContext getContext()
  {
    Application app= txn.manager.server.getDefaultApplication();
    return app.getContext ();
  }

  // build the multi-phase arguments from the xids grouped by dblink
  private OracleMultiPhaseArgs getMultiPhaseArgs (int action) throws  IllegalStateException
  {
    if(JTAdebug) System.out.println("OracleTransactionContext.getMultiPhaseArguments: begin");
    OracleMultiPhaseArgs mpargs;

    // Each Xid adds three entries to xids (format id as Integer, global transaction id, branch
    // qualifier) and one to dblinks, so two Xids give two dblinks entries and six xids entries.
    Vector dblinks = new Vector ();
    Vector xids = new Vector  ();

    Enumeration eDBLinks = allResources.keys();
    while(eDBLinks.hasMoreElements())
    {
      Vector v;
      String dblink = (String)eDBLinks.nextElement();
      if(JTAdebug) System.out.println("dblink in OracleMultiPhaseArgs = " + dblink);
      v = (Vector)allResources.get (dblink);
      for (int i = 0; i<v.size(); i++)
      {
          Xid xid = (Xid)v.elementAt (i);
          xids.addElement(new Integer(xid.getFormatId()));
          xids.addElement(xid.getGlobalTransactionId());
          xids.addElement(xid.getBranchQualifier());
          dblinks.addElement(dblink);

          if(JTAdebug)
          {
            System.out.println ("xid.getFormatId = " + xid.getFormatId() + "  xid.getGlobalTransactionId = " +xid.getGlobalTransactionId()+ " xid.getBranchQualifier = " +xid.getBranchQualifier());
            System.out.println("Added element "+  dblink + " into dblinks");
          }
      }
    }
    // The count passed is dblinks.size(), which equals the number of Xids, not the number of
    // distinct links.
    mpargs = new OracleMultiPhaseArgs (action, dblinks.size(), xids, dblinks);
    if(JTAdebug) System.out.println("OracleTransactionContext.getMultiPhaseArguments: end");
    return mpargs;
  }

  private int thinTwoPhase(Connection conn, byte[] toServer) throws SystemException
  {
    if(JTAdebug) System.out.println("OracleTwoPhaseDriver.thinTwoPhase: begin");

    int retValue = -1;
    CallableStatement cstmt = null;
    try {
      // The first placeholder receives the numeric result of JAVA_XA.xa_thinTwophase called with
      // the serialized arguments bound to the second.
      cstmt = conn.prepareCall (" begin ? := JAVA_XA.xa_thinTwophase (?); end; ");
      cstmt.registerOutParameter (1, Types.NUMERIC);
      cstmt.setBytes (2, toServer);
      cstmt.execute();
      retValue= cstmt.getInt (1);
    } catch (SQLException e){
      // Any SQL failure while preparing or running the call is rethrown as a SystemException
      // carrying the vendor error code.
      throw new SystemException ("Could not commit: error code "+e.getErrorCode()+"- for additional error code check Oracle log file");
    } finally {
      try {
          if ( cstmt != null )
            cstmt.close();
      } catch (SQLException e){ e.printStackTrace(); }
    }
    if(JTAdebug) System.out.println("OracleTwoPhaseDriver.thinTwoPhase: end: retValue = "+ retValue);
    // A positive result is an XA error code; OracleXAException splits it into primary and
    // secondary errors, which are printed and thrown, while zero or a negative value is returned
    // to commit.
    if(retValue>0)
    {
      OracleXAException oe = new OracleXAException (retValue);
      System.out.println ("Primary error = "+ oe.getOracleError());
      System.out.println ("Secondary error = "+ oe.getOracleSQLError());
      throw new SystemException ("Primary error = "+ oe.getOracleError()+" and Secondary error = "+ oe.getOracleSQLError());
    }
    return retValue;
  }
  public boolean		 rollback(XAResource[] resources, Xid[] xids) throws SystemException
  {
    return true;
  }

  public int getStatus()
  {
      return 0;
  }
}

/*
 * Stand-in for the vendor JDBC driver's oracle.jdbc.xa.client.OracleXAResource: the XA resource of
 * a physical connection from OracleXADataSource. A standard JDBC connection offers no two-phase
 * commit, so a branch is the connection's local transaction: start turns auto-commit off, prepare
 * checks the branch and votes XA_OK, commit and rollback end the local transaction and turn
 * auto-commit on again. No branch outlives its connection, so recover finds none and forget knows
 * none, and only this resource is the same resource manager as itself.
 */
package oracle.jdbc.xa.client;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class OracleXAResource extends oracle.jdbc.xa.OracleXAResource
{
  /**
   * The branch the connection's transaction belongs to; null outside one.
   */
  private Xid branch;

  public OracleXAResource( Connection connection )
  {
    super( connection );
  }

  public synchronized void start( Xid xid, int flags )
    throws XAException
  {
    if ( ( flags & ( TMJOIN | TMRESUME ) ) != 0 )
    {
      check( xid );
      return;
    }
    if ( branch != null )
    {
      throw new XAException( XAException.XAER_PROTO );
    }
    try
    {
      getConnection().setAutoCommit( false );
    }
    catch ( SQLException e )
    {
      throw error( e );
    }
    branch = xid;
  }

  public synchronized void end( Xid xid, int flags )
    throws XAException
  {
    check( xid );
  }

  public synchronized int prepare( Xid xid )
    throws XAException
  {
    check( xid );
    return XA_OK;
  }

  public synchronized void commit( Xid xid, boolean onePhase )
    throws XAException
  {
    finish( xid, true );
  }

  public synchronized void rollback( Xid xid )
    throws XAException
  {
    finish( xid, false );
  }

  public void forget( Xid xid )
    throws XAException
  {
    throw new XAException( XAException.XAER_NOTA );
  }

  public Xid[] recover( int flag )
  {
    return new Xid[0];
  }

  public boolean isSameRM( XAResource other )
  {
    return other == this;
  }

  public int getTransactionTimeout()
  {
    return 0;
  }

  /**
   * A local transaction has no timeout to set, so this is refused.
   */
  public boolean setTransactionTimeout( int seconds )
  {
    return false;
  }

  private void check( Xid xid )
    throws XAException
  {
    if ( branch == null || branch.getFormatId() != xid.getFormatId()
      || !Arrays.equals( branch.getGlobalTransactionId(), xid.getGlobalTransactionId() )
      || !Arrays.equals( branch.getBranchQualifier(), xid.getBranchQualifier() ) )
    {
      throw new XAException( XAException.XAER_NOTA );
    }
  }

  private void finish( Xid xid, boolean commit )
    throws XAException
  {
    check( xid );
    branch = null;
    try
    {
      if ( commit )
      {
        getConnection().commit();
      }
      else
      {
        getConnection().rollback();
      }
      getConnection().setAutoCommit( true );
    }
    catch ( SQLException e )
    {
      throw error( e );
    }
  }

  private static XAException error( SQLException e )
  {
    XAException error = new XAException( XAException.XAER_RMERR );
    error.initCause( e );
    return error;
  }
}

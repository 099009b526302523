package com.dorbevel.sql;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XADataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Emulated XAResource over a non-XA connection.  The work is committed on the physical
 * connection during prepare (or during a one-phase commit) and rolled back on rollback.
 */
public class DriverManagerXAResource implements XAResource
{
    private DriverManagerXAConnection m_emulatedXAConnection;
    /**
     * Auto-commit state seen by start. Commit, prepare and rollback switch auto-commit back on
     * only if it was on then. A start that joins or resumes keeps it.
     */
    private boolean m_previousCommitOption;

    /**
     * Creates an XAResource for an emulated XAConnection.
     *
     * @param emulatedXAConnection the emulated XAConnection this resource works on.
     */
    public DriverManagerXAResource(DriverManagerXAConnection emulatedXAConnection)
    {
        if (emulatedXAConnection == null)
            throw new IllegalArgumentException("The emulated XAConnection can not be null.");

        this.m_emulatedXAConnection = emulatedXAConnection;
    }

    /**
     * Commit the work previously performed on a connection.
     * Only a one-phase commit touches the physical connection.
     *
     * @param xid the xid that was used on the start
     * @param onePhase performs a transaction commit in one-phase
     * @exception XAException something went wrong
     */
    public void commit(Xid xid, boolean onePhase)
    throws XAException
    {
        if (xid == null)
        {
            String errMsg = "During commit the xid was null";
            // ThrowXaErr always throws, so a null xid never reaches the code below.
            ThrowXaErr(errMsg, XAException.XAER_NOTA);
        }

        // A two-phase commit does nothing here because prepare already committed the physical
        // connection.
        if (onePhase == true)
        {
            try
            {
                Connection con = getPhysicalConnection();
                con.commit();

                // Auto-commit is turned back on only if start turned it off. A connection that was
                // already in manual mode stays that way.
                if (m_previousCommitOption == true && con.getAutoCommit() == false)
                    con.setAutoCommit(true);
            }
            catch (SQLException sqlException)
            {
                String errMsg = "Commit (onePhase) failed.";
                // A failed one-phase commit is reported as rolled back (XA_RBROLLBACK).
                ThrowXaErr(errMsg, XAException.XA_RBROLLBACK);
            }
        }
    }

    /**
     * End the work previously performed on a connection
     *
     * @param xid the xid that was used on the start
     * @param flags @see XaResource#end
     * @exception XAException the xid was null
     */
    public void end(Xid xid, int flags) throws XAException
    {
        if (xid == null)
        {
            String errMsg = "During end the xid was null";
            ThrowXaErr(errMsg, XAException.XAER_NOTA);
        }
    }

    /**
     * Forget any work done previously.
     *
     * @param xid the xid that was used on the start
     */
    public void forget(Xid xid) throws XAException
    {
        // forget always fails with XAER_PROTO.
        String errMsg = "It is invalid to call forget on an emulated XARsource.";
        ThrowXaErr(errMsg, XAException.XAER_PROTO);
    }

    /**
     * Get the current transaction timeout
     *
     * @return timeout 0 always
     */
    public int getTransactionTimeout() throws XAException
    {
        return 0;
    }

    /**
     * Returns whether or not two XAResources refer to the same underlying work.
     *
     * @param xaResource The xa resource to compare too
     *
     * @return true if this XAResource and xaResource refer to the same work; otherwise, false.
     */
    public boolean isSameRM(XAResource xaResource) throws XAException
    {
        if ((xaResource instanceof DriverManagerXAResource) == false)
            return false;

        // Two resources count as the same RM only when their current logical connections are
        // equal. If either has no connection, this throws XAException.
        return this.getPhysicalConnection().equals(((DriverManagerXAResource) xaResource).getPhysicalConnection());
    }

    /**
     * Prepare the current piece of work.
     * Actually performs the commit on the physical connection.
     *
     * @param xid the xid that was used on the start
     * @return zero always
     */
    public int prepare(Xid xid) throws XAException
    {
        if (xid == null)
        {
            String errMsg = "During prepare the xid was null";
            ThrowXaErr(errMsg, XAException.XAER_NOTA);
        }

        try
        {
            Connection con = getPhysicalConnection();
            // The work is committed here, during prepare. A later rollback of this xid finds
            // nothing left to undo on the connection.
            con.commit();

            if (m_previousCommitOption == true && con.getAutoCommit() == false)
                con.setAutoCommit(true);
        }
        catch (SQLException sqlException)
        {
            String errMsg = "During prepare the commit on the physical connection failed.  Exception: " + sqlException;
            ThrowXaErr(errMsg, XAException.XAER_RMERR);
        }

        // 0 is XA_OK, so the transaction manager goes on to commit(xid, false), which does
        // nothing.
        return 0;
    }

    /**
     * Recover any work in an unknown state.
     *
     * @param flag ignored
     * @return Xid[] Array containing no xids.
     */
    public Xid[] recover(int flag) throws XAException
    {
        // Nothing is held between prepare and commit, so there is never in-doubt work to report.
        return new Xid[0];
    }

    /**
     * Rollback any work done previously.
     *
     * @param xid the xid that was used on the start
     */
    public void rollback(Xid xid)  throws XAException
    {
        if (xid == null)
        {
            String errMsg = "During rollback the xid was null";
            ThrowXaErr(errMsg, XAException.XAER_NOTA);
        }

        try
        {
            Connection con = getPhysicalConnection();
            con.rollback();

            if (m_previousCommitOption == true && con.getAutoCommit() == false)
                con.setAutoCommit(true);
        }
        catch (SQLException sqlException)
        {
            String errMsg = "During rollback the commit on the physical connection failed.  Exception: " + sqlException;
            ThrowXaErr(errMsg, XAException.XAER_RMERR);
        }
    }

    /**
     * Set the current transaction timeout
     *
     * @param timeout timeout (ignored)
     * @return always false
     */
    public boolean setTransactionTimeout(int timeout)  throws XAException
    {
        // false tells the caller that the timeout was not applied.
        return false;
    }

    /**
     * Start work on an XAConnection.  Save away the previous
     * commit option and set auto-commit to false.
     *
     * @param xid the xid that was used on the start
     * @param flags @see XaResource#end
     * @exception XAException There was a physical connection error
     */
    public void start(Xid xid, int flags) throws XAException
    {
        if (xid == null)
        {
            String errMsg = "During start the xid was null";
            ThrowXaErr(errMsg, XAException.XAER_NOTA);
        }

        try
        {
            Connection con = getPhysicalConnection();

            // The previous auto-commit state is saved before it is changed, so the completion
            // methods know whether to restore it.
            if ((flags & (XAResource.TMJOIN | XAResource.TMRESUME)) == 0)
                m_previousCommitOption = con.getAutoCommit();

            if (m_previousCommitOption == true)
                con.setAutoCommit(false);
        }
        catch (SQLException sqlException)
        {
            String errMsg = "During start an exception was encountered.  Exception: " + sqlException;
            ThrowXaErr(errMsg, XAException.XAER_RMERR);
        }
    }

    /**
     * Throws an XAException with the given message and errCode
     *
     * @param errMsg the message of the XAException
     * @param errCode the resulting XA error code
     * @exception XAException resulting exception
     */
    private void ThrowXaErr(String errMsg, int errCode) throws XAException
    {
        XAException e = new XAException(errMsg);
        // XAException(String) sets only the message, so the XA error code is assigned through the
        // public field.
        e.errorCode = errCode;
        throw e;
    }

    /**
     * Gets the XADataSource that this connection is associated with.
     * @return XADataSource
     */
    public XADataSource getXADataSource()
    {
        return m_emulatedXAConnection.getXADataSource();
    }

    /**
     * Returns the current logical connection
     *
     * @return Connection
     */
    Connection getPhysicalConnection() throws XAException
    {
        // This returns the emulated connection's current logical connection. A null is turned into
        // XAER_RMERR, so callers never receive null.
        Connection con = m_emulatedXAConnection.getCurrentLogicalConnection();

        if (con == null)
        {
            String errMsg = "The physical connection was null.";
            ThrowXaErr(errMsg, XAException.XAER_RMERR);
        }

        return con;
    }
}

package com.dorbevel.sql;

import com.dorbevel.server.ThreadState;
import com.dorbevel.util.ExternalComparator;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.Xid;

/**
 * Wraps a plain DataSource so that its connections can take part in XA transactions through
 * DriverManagerXAConnection. It also acts as the ExternalComparator for Xid keys, comparing them
 * by content rather than by identity.
 */
public class DriverManagerXADataSource implements XADataSource, Serializable, ExternalComparator
{
    private DataSource m_dataSource;
    /**
     * The log writer is transient, so after deserialization it is null until setLogWriter is
     * called again.
     */
    private transient PrintWriter m_logWriter;
    /**
     * The login timeout is only stored and returned; nothing in this class passes it on to the
     * wrapped DataSource.
     */
    protected int m_loginTimeout;
    private boolean JTADebug = false;

    /**
     * Creates a new DriverManagerXADataSource
     */
    public DriverManagerXADataSource()
    {}

    /**
     * Creates a new DriverManagerXADataSource using the pre-existing
     * non-XA DataSource passed in
     *
     * @param dataSource the DataSource to wrap for XA transactions
     * @exception IllegalArgumentException if the dataSource is null
     */
    public DriverManagerXADataSource(DataSource dataSource)
    throws IllegalArgumentException
    {
        if (dataSource == null)
            throw new IllegalArgumentException("The dataSource for DriverManagerXADataSource cannot be null.");

        m_dataSource = dataSource;

        // The debug flag is read only in this constructor. An instance built with the no-arg
        // constructor plus setDataSource never prints debug output, whatever the property says.
        if ("true".equalsIgnoreCase(System.getProperty("transaction.debug"))) JTADebug = true;

        if (JTADebug)
        {
            debug("Constructor(dataSource): begin");
            debug("Constructor(dataSource): begin---dataSource=" + dataSource);
            debug("Constructor(dataSource): end");
        }
    }

    /**
     * Gets the log writer
     */
    public java.io.PrintWriter getLogWriter()
    {
        return m_logWriter;
    }

    /**
     * Sets the log writer
     */
    public void setLogWriter(PrintWriter printWriter) throws SQLException
    {
        m_logWriter = printWriter;
    }

    /**
     * Get the login timeout
     */
    public int getLoginTimeout()
    {
        return m_loginTimeout;
    }

    /**
     * Set the login timeout
     */
    public void setLoginTimeout(int loginTimeout)
    {
        m_loginTimeout = loginTimeout;
    }

    /** Gets the underlying DataSource */
    public DataSource getDataSource()
    {
        return m_dataSource;
    }

    /** Sets the underlying DataSource
     *
     * @param dataSource the DataSource to wrap for XA transactions
     * @exception IllegalArgumentException if the dataSource is null
     */
    public void setDataSource(DataSource dataSource)
    throws IllegalArgumentException
    {
        if (dataSource == null)
            throw new IllegalArgumentException("Setting the dataSource to null for DriverManagerXADataSource is illegal.");

        m_dataSource = dataSource;
    }


    /** Gets an XAConnection to the data source */
    public XAConnection getXAConnection() throws SQLException
    {
        // The no-arg constructor leaves m_dataSource null until setDataSource is called. This
        // check reports that case as an SQLException instead of a NullPointerException.
        if (m_dataSource == null)
            throw new SQLException("DriverManagerXADataSource: The underlying data source is null.  Unable to get an XAConnection.");

        return new DriverManagerXAConnection(this, m_dataSource.getConnection());
    }

    /**
     * Get an XAConnection for a given user.
     *
     * @param userId to connect as
     * @param password to connect as
     * @exception SQLException if the underlying data source is null or the connection fails
     */
    public XAConnection getXAConnection(String userId, String password) throws SQLException
    {
        if (m_dataSource == null)
            throw new SQLException("DriverManagerXADataSource: The underlying data source is null.  Unable to get an XAConnection.");

        return new DriverManagerXAConnection(this, m_dataSource.getConnection(userId, password));
    }


    // ---------------------- ExternalComparator Interface -----------------------------------------------------------------------

    /**
     * Compare two object to determine if they equal.
     *<P><B>N.B.</B>Objects that are not javax.transaction.xa.Xid are compared with their own equals.</P>
     *@return true If the two objects equal.
     *@param One of the object compared for equality.
     *@param The other object compared for equality.
     */
    public boolean equals(Object obj1, Object obj2)
    {
        try
        {
            // A non-Xid argument throws ClassCastException here and falls through to obj1.equals.
            // A null argument passes the cast and then throws an uncaught NullPointerException.
            Xid xid1 = (Xid) obj1;
            Xid xid2 = (Xid) obj2;
            byte bytes1[] = xid1.getGlobalTransactionId();
            byte bytes2[] = xid2.getGlobalTransactionId();

            // Global id, branch qualifier and format id must all match. Comparing lengths first
            // keeps the loop from indexing past the shorter array.
            if (bytes1.length != bytes2.length)
                return false;

            for (int i = 0; i < bytes1.length; i++)
                if (bytes1[i] != bytes2[i])
                    return false;

            bytes1 = xid1.getBranchQualifier();
            bytes2 = xid2.getBranchQualifier();

            if (bytes1.length != bytes2.length)
                return false;

            for (int j = 0; j < bytes1.length; j++)
                if (bytes1[j] != bytes2[j])
                    return false;

            if (xid1.getFormatId() != xid2.getFormatId())
                return false;

            return true;
        }
        catch (ClassCastException e)
        {
            // This branch is also taken when only one argument is an Xid, so the result then
            // depends on obj1's own equals.
            return obj1.equals(obj2);
        }
    }

    /**
     * Returns an (approximate) hash code based on the xid value.
     * <P><B>N.B.</B>Objects that are not javax.transaction.xa.Xid
     * return their own hash code.</P>
     * @return int The hash code of the Xid to use.
     * @param Xid for which a hash is being requested.
     */
    public int hashCode(Object obj)
    {
        try
        {
            Xid xid = (Xid) obj;
            // The hash uses the same three parts as equals, so equal Xids hash alike. For example,
            // global id {1,2}, branch {3} and format 5 give ((1*2+2)*2+3)+5 = 16. Bytes are
            // signed, so negative bytes subtract. Doubling wraps the int, so a byte followed by 32
            // or more bytes no longer affects the result.
            int hash = 0;
            byte bytes[] = xid.getGlobalTransactionId();

            for (int j = 0; j < bytes.length; j++)
                hash = (2 * hash) + bytes[j];

            bytes = xid.getBranchQualifier();

            for (int k = 0; k < bytes.length; k++)
                hash = (2 * hash) + bytes[k];

            hash += xid.getFormatId();

            return hash;
        }
        catch (ClassCastException e)
        {
            // Non-Xid objects keep their own hash code, which matches the fallback in equals.
            return obj.hashCode();
        }
    }

    protected void debug(String text)
    {
        // Debug output goes to System.out, not to m_logWriter.
        System.out.println("Thr[" + ThreadState.getCurrentState().toString() +
                           "]-DriverManagerXADataSource." + text);
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException("No java.util.logging logger");
    }
}

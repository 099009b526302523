/*
 * Exposes the OracleCallableStatement extension methods on a wrapped callable statement by
 * forwarding each call to the statement underneath. Each extension method gets the physical
 * statement from the FilterCallableStatement base, casts it to OracleCallableStatement and calls
 * the same method with the same arguments, passing back any result. A SQLException from either
 * step goes to the base class's handleSQLException and is then rethrown, while a failed cast
 * becomes a new SQLException. The few methods declared here without a throws clause instead return
 * -1 or do nothing when a step fails. The owning OrclCMTConnection is kept only so the intercept
 * hook can be passed on to it.
 */
package com.dorbevel.sql;

import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSetCache;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.RAW;
import oracle.sql.REF;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * This class adds one field, the connection, and no parameter or result state of its own. Every
 * value set or read below goes to or comes from the physical statement that the base class hands
 * back at the moment of the call.
 */
public class OrclCallableStatement
    extends FilterCallableStatement
    implements OracleCallableStatement
{
    /**
     * Typed as OrclCMTConnection rather than a plain Connection so intercept() can call that
     * class's own intercept method without a cast. It is assigned once in the constructor and not
     * changed anywhere in this class.
     */
    private OrclCMTConnection connection;

    /**
     * Takes the owning connection and the statement to be wrapped. Java requires the base
     * constructor to run first, so both arguments go there before the connection is also stored in
     * this class's field.
     */
    public OrclCallableStatement(OrclCMTConnection connection, CallableStatement orig)
    {
        super(connection, orig);

        // Without this assignment intercept() would fail on a null field, because the base class
        // keeps its own copy of the connection and this field is separate from it.
        this.connection = connection;
    }

    /**
     * Passes this statement's intercept step to the owning connection, so the connection's logic
     * decides the outcome. A SQLException thrown there reaches the caller unchanged, because
     * nothing is caught here.
     */
    protected void intercept()
      throws SQLException
    {
        this.connection.intercept();
    }

    /**
     * Reads an ARRAY out-parameter. Most methods below follow the same three steps: get the
     * physical statement, cast it and forward the call, then map the two kinds of failure. Only
     * the method name and arguments differ.
     */
    public ARRAY getARRAY(int paramIndex)
        throws SQLException
    {
        try
        {
            // The statement is fetched again on every call rather than cached in a field, so each
            // call uses whatever the base class returns at that moment. If this fetch itself
            // throws a SQLException, the first catch below handles it exactly like a driver error.
            CallableStatement orig = super.getPhysicalCallableStatement();

            // The cast is what gives access to the Oracle extension. If the physical object
            // implements only the standard CallableStatement interface, the cast throws
            // ClassCastException and control jumps to the second catch. The one-based paramIndex
            // is passed through unchecked, so index validation is left to the driver.
            return ((OracleCallableStatement)orig).getARRAY(paramIndex);
        }
        catch(SQLException ex)
        {
            // The base class sees the driver error first. The same exception object is then
            // rethrown, unless handleSQLException throws an exception of its own, in which case
            // that one propagates instead.
            super.handleSQLException(ex);
            // Rethrowing the original object keeps its SQLState, vendor error code, message and
            // stack trace intact for the caller.
            throw ex;
        }
        catch(ClassCastException ex)
        {
            // Only this message reaches the caller. The ClassCastException is not attached as a
            // cause, and handleSQLException is not called on this path. A ClassCastException
            // raised inside the driver call itself also lands here and gets the same message.
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * The stream comes from the driver and is returned without any wrapper from this class.
     * Reading it therefore goes directly against the physical statement's parameter data.
     */
    public InputStream getAsciiStream(int paramIndex)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getAsciiStream(paramIndex);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Same forwarding as getARRAY, for a BFILE out-parameter. A SQLException from either the fetch
     * or the driver call is first seen by the base class and then rethrown.
     */
    public BFILE getBFILE(int paramIndex)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getBFILE(paramIndex);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Returns the driver's BLOB object as it is. No copy or wrapper is made here, so changes made
     * through it act on the driver's locator.
     */
    public BLOB getBLOB(int paramIndex)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getBLOB(paramIndex);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Forwards to the driver's getBinaryStream with the same index. The stream is handed back
     * untouched, just as in getAsciiStream.
     */
    public InputStream getBinaryStream(int paramIndex)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getBinaryStream(paramIndex);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Returns the CHAR value from the driver. Character set handling is done by the driver, not
     * here.
     */
    public CHAR getCHAR(int paramIndex)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getCHAR(paramIndex);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Returns the driver's CLOB object directly, with no wrapping, in the same way getBLOB returns
     * its BLOB.
     */
    public CLOB getCLOB(int paramIndex)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getCLOB(paramIndex);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Returns the driver's ResultSet for a cursor out-parameter as it is. Because it is not
     * wrapped, calling getStatement on it leads to the physical statement, not to this wrapper.
     */
    public ResultSet getCursor(int i)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getCursor(i);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * The factory is forwarded unchecked. The driver uses it to build the returned object, so a
     * null factory is left to the driver to reject.
     */
    public Object getCustomDatum(int paramIndex, CustomDatumFactory factory)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getCustomDatum(paramIndex, factory);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Same forwarding for a DATE out-parameter. The two failure paths are identical to those of
     * getARRAY.
     */
    public DATE getDATE(int paramIndex)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getDATE(paramIndex);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Returns the NUMBER value from the driver without converting it. A caller wanting a Java
     * number converts it afterwards.
     */
    public NUMBER getNUMBER(int paramIndex)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getNUMBER(paramIndex);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Forwards for an OPAQUE out-parameter. A failed cast gives the same "Not an
     * OracleCallableStatement" error as every other throwing method here.
     */
    public OPAQUE getOPAQUE(int paramIndex)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getOPAQUE(paramIndex);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Counterpart of getCustomDatum for the ORADataFactory interface. The two methods are
     * independent and neither calls the other.
     */
    public Object getORAData(int paramIndex, ORADataFactory factory)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getORAData(paramIndex, factory);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Returns the value as the general Datum type. Here the parameter is called i, but it is
     * passed in the same position as paramIndex in the other getters.
     */
    public Datum getOracleObject(int i)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getOracleObject(i);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Reads an index-by table out-parameter as an array of Datum. It forwards to a different
     * driver method from getPlsqlIndexTable below, which returns a plain Object.
     */
    public Datum[] getOraclePlsqlIndexTable(int i)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getOraclePlsqlIndexTable(i);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * The one-argument form leaves the choice of element type to the driver.
     */
    public Object getPlsqlIndexTable(int i)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getPlsqlIndexTable(i);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * The Class argument lets the caller choose the Java element type of the returned array. It is
     * forwarded without any checking here.
     */
    public Object getPlsqlIndexTable(int i, Class class1)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getPlsqlIndexTable(i, class1);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Forwards for a RAW out-parameter, using the same catch handling as the methods above.
     */
    public RAW getRAW(int i)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getRAW(i);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Returns the REF value from the driver. It is not wrapped or copied here.
     */
    public REF getREF(int i)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getREF(i);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Forwards for a ROWID out-parameter, with the same error mapping as the other getters.
     */
    public ROWID getROWID(int i)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getROWID(i);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Returns the STRUCT value from the driver as it is.
     */
    public STRUCT getSTRUCT(int i)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getSTRUCT(i);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * The three timestamp getters that follow differ only in the Oracle type they return: plain,
     * local time zone and time zone. Each forwards to the driver method of the same name.
     */
    public TIMESTAMP getTIMESTAMP(int i)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getTIMESTAMP(i);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    public TIMESTAMPLTZ getTIMESTAMPLTZ(int i)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getTIMESTAMPLTZ(i);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }


    /**
     * Placed after getTIMESTAMPLTZ but otherwise forwards in exactly the same way.
     */
    public TIMESTAMPTZ getTIMESTAMPTZ(int i)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getTIMESTAMPTZ(i);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Forwards to the driver's getUnicodeStream with the same index and returns its stream
     * unwrapped.
     */
    public InputStream getUnicodeStream(int paramIndex)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getUnicodeStream(paramIndex);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * The index-table out-parameter is registered on the physical statement, not in this wrapper.
     * It has to be registered before execution so that getPlsqlIndexTable or
     * getOraclePlsqlIndexTable has a value to read afterwards.
     */
    public void registerIndexTableOutParameter(int paramIndex, int dumbArrayMaxLength, int elemInternalType, int elemMaxLength)
        throws SQLException
    {
        try
        {
            // Like every other method here, the registration is fetched and made through the
            // statement the base class returns now. If the base ever returned a different physical
            // statement, the registration would be attached to that one.
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).registerIndexTableOutParameter(paramIndex,
                                                                           dumbArrayMaxLength,
                                                                           elemInternalType,
                                                                           elemMaxLength);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * The four-argument form adds both scale and length, and forwards them to the driver together
     * with the SQL type.
     */
    public void registerOutParameter(int paramIndex, int sqlType, int scale, int length)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).registerOutParameter(paramIndex,
                                                                 sqlType,
                                                                 scale,
                                                                 length);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Returns the driver's count without change. The queued rows it sends are those held by the
     * physical statement under the batch size set through setExecuteBatch.
     */
    public int sendBatch()
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).sendBatch();
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * The batch size is stored in the physical statement, and getExecuteBatch reads it back from
     * there. Nothing is stored in this wrapper.
     */
    public void setExecuteBatch(int val)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setExecuteBatch(val);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Forwards the parameter type definition, including maxSize, to the driver unvalidated.
     */
    public void defineParameterType(int paramIndex, int sqlType, int maxSize)
      throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).defineParameterType(paramIndex,
                                                                sqlType,
                                                                maxSize);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Declared without a throws clause, so failures cannot surface as exceptions. Both a
     * SQLException and a failed cast return -1, and handleSQLException is never called on these
     * paths.
     */
    public int getExecuteBatch()
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getExecuteBatch();
        }
        catch(SQLException ex)
        {
            // For example, if fetching the physical statement throws, the caller gets -1 rather
            // than an error. This result cannot be told apart from the cast failure below.
            return -1;
        }
        catch(ClassCastException ex)
        {
            return -1;
        }
    }

    /**
     * From here on the setters bind values on the physical statement. Each passes its argument to
     * the driver method of the same name, with no null check of its own.
     */
    public void setARRAY(int paramIndex, ARRAY a_val)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setARRAY(paramIndex, a_val);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * setBfile and the next method, setBFILE, each forward to the driver method with the identical
     * spelling. Neither method routes to the other.
     */
    public void setBfile(int paramIndex, BFILE bfile)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setBfile(paramIndex, bfile);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    public void setBFILE(int paramIndex, BFILE bfile)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setBFILE(paramIndex, bfile);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Binds the BLOB through the driver. The failure handling is the same as in the getters.
     */
    public void setBLOB(int paramIndex, BLOB blob)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setBLOB(paramIndex, blob);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Binds a CHAR value. Any conversion of its character set is done by the driver.
     */
    public void setCHAR(int paramIndex, CHAR chr)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setCHAR(paramIndex, chr);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Binds the CLOB through the driver, in the same way setBLOB binds its BLOB.
     */
    public void setCLOB(int paramIndex, CLOB clob)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setCLOB(paramIndex, clob);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * The ResultSet argument is forwarded as it is. If the caller passes a wrapped ResultSet, the
     * driver receives the wrapper, not the physical object.
     */
    public void setCursor(int paramIndex, ResultSet resultSet)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setCursor(paramIndex, resultSet);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Binds a CustomDatum value, using the same forwarding pattern as the other setters.
     */
    public void setCustomDatum(int paramIndex, CustomDatum customDatum)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setCustomDatum(paramIndex, customDatum);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Binds through the ORAData interface. The parameter name shadows the ORAData type inside this
     * method, but it is used only as the value to bind.
     */
    public void setORAData(int paramIndex, ORAData ORAData)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setORAData(paramIndex, ORAData);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Forwards the DATE value to the driver unchanged.
     */
    public void setDATE(int paramIndex, DATE date)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setDATE(paramIndex, date);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * The String is forwarded unchanged. Any fixed-width CHAR handling is applied by the driver,
     * not here.
     */
    public void setFixedCHAR(int paramIndex, String str)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setFixedCHAR(paramIndex, str);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Binds the NUMBER value through the driver.
     */
    public void setNUMBER(int paramIndex, NUMBER number)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setNUMBER(paramIndex, number);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Binds the OPAQUE value through the driver.
     */
    public void setOPAQUE(int paramIndex, OPAQUE opaque)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setOPAQUE(paramIndex, opaque);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Binds any Datum through the general setter. The driver chooses the bind type from the object
     * it receives.
     */
    public void setOracleObject(int paramIndex, Datum datum)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setOracleObject(paramIndex, datum);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Forwards the descriptor that the driver uses for a STRUCT parameter at this position.
     */
    public void setStructDescriptor(int paramIndex, StructDescriptor structdescriptor)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setStructDescriptor(paramIndex, structdescriptor);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Binds the RAW value through the driver.
     */
    public void setRAW(int paramIndex, RAW raw)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setRAW(paramIndex, raw);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Binds a REF value through setREF.
     */
    public void setREF(int paramIndex, REF ref)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setREF(paramIndex, ref);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Forwards to setRefType, a separate driver method from setREF above, although both take a REF
     * argument.
     */
    public void setRefType(int paramIndex, REF ref)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setRefType(paramIndex, ref);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Binds the ROWID value through the driver.
     */
    public void setROWID(int paramIndex, ROWID rowid)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setROWID(paramIndex, rowid);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Binds the STRUCT value through the driver.
     */
    public void setSTRUCT(int paramIndex, STRUCT struct)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setSTRUCT(paramIndex, struct);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * The three timestamp setters mirror the getters above, one for each Oracle timestamp type.
     */
    public void setTIMESTAMP(int paramIndex, TIMESTAMP ts)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setTIMESTAMP(paramIndex, ts);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    public void setTIMESTAMPTZ(int paramIndex, TIMESTAMPTZ ts)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setTIMESTAMPTZ(paramIndex, ts);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    public void setTIMESTAMPLTZ(int paramIndex, TIMESTAMPLTZ ts)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setTIMESTAMPLTZ(paramIndex, ts);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Declared without a throws clause, so both kinds of failure are dropped. The call does
     * nothing if the physical statement cannot be fetched or is not an Oracle statement.
     */
    public void setCheckBindTypes(boolean checkbindtypes)
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setCheckBindTypes(checkbindtypes);
        }
        catch(SQLException ex)
        {
            // Eat this.
        }
        catch(ClassCastException ex)
        {
            // Eat this.
        }
    }

    /**
     * arr_length is the number of elements actually bound from dumbArray, while dumbArrayMaxLength
     * is the table's capacity. For example, binding 3 values into a table declared for 10 passes
     * arr_length 3 and dumbArrayMaxLength 10.
     */
    public void setPlsqlIndexTable(int paramNum, Object dumbArray, int dumbArrayMaxLength, int arr_length, int elemInternalType, int elemMaxLength)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setPlsqlIndexTable(paramNum,
                                                               dumbArray,
                                                               dumbArrayMaxLength,
                                                               arr_length,
                                                               elemInternalType,
                                                               elemMaxLength);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Like setCheckBindTypes, this method throws nothing. A form-of-use value that the driver
     * rejects is lost without any signal.
     */
    public void setFormOfUse(int paramNum, short formOfUse)
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setFormOfUse(paramNum, formOfUse);
        }
        catch(SQLException ex)
        {
            // Eat this.
        }
        catch(ClassCastException ex)
        {
            // Eat this
        }
    }

    /**
     * Failures are dropped here too, so a caller cannot confirm that statement caching was
     * actually disabled on the physical statement.
     */
    public void setDisableStmtCaching(boolean flag)
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setDisableStmtCaching(flag);
        }
        catch(SQLException ex)
        {
            // Eat this
        }
        catch(ClassCastException ex)
        {
            // Eat this
        }
    }

    /**
     * Clears the column definitions held by the physical statement, which are set through the
     * defineColumnType methods below.
     */
    public void clearDefines()
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).clearDefines();
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * The three defineColumnType overloads, and defineColumnTypeChars, each forward to the driver
     * method with the same arguments. None of them calls another overload.
     */
    public void defineColumnType(int column_index, int type)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).defineColumnType(column_index, type);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Adds max_size to the definition, which is forwarded as given.
     */
    public void defineColumnType(int column_index, int type, int max_size)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).defineColumnType(column_index, type, max_size);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Forwards to the driver's defineColumnTypeChars. It is separate from defineColumnTypeBytes
     * further below.
     */
    public void defineColumnTypeChars(int column_index, int type, int max_size)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).defineColumnTypeChars(column_index, type, max_size);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * The class name String is forwarded unchecked, so a name that the driver cannot use fails
     * inside the driver call.
     */
    public void defineColumnType(int column_index, int type, String clsName) throws SQLException {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).defineColumnType(column_index, type, clsName);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Returns -1 in place of any failure, in the same way as getExecuteBatch, because no throws
     * clause is declared.
     */
    public int getRowPrefetch()
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).getRowPrefetch();
        }
        catch(SQLException ex)
        {
            return -1;
        }
        catch(ClassCastException ex)
        {
            return -1;
        }
    }

    /**
     * The cache object is handed to the physical statement. This wrapper does not keep a reference
     * to it.
     */
    public void setResultSetCache(OracleResultSetCache cache)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setResultSetCache(cache);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * The prefetch count is forwarded unvalidated, so zero, negative or very large values are left
     * to the driver to accept or reject.
     */
    public void setRowPrefetch(int value)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).setRowPrefetch(value);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Closing with a key is done on the physical statement. This method changes no state in the
     * wrapper itself.
     */
    public void closeWithKey(String cacheTag)
        throws SQLException
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            ((OracleCallableStatement)orig).closeWithKey(cacheTag);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * A return of -1 means that the physical statement could not be fetched or cast, not a state
     * reported by the driver.
     */
    public int creationState()
    {
        try
        {
            CallableStatement orig = super.getPhysicalCallableStatement();

            return ((OracleCallableStatement)orig).creationState();
        }
        catch(SQLException ex)
        {
            return -1;
        }
        catch(ClassCastException ex)
        {
            return -1;
        }
    }

    /**
     * From here to the end, each method fetches the statement through getPhysicalStatement, typed
     * as a plain Statement, rather than getPhysicalCallableStatement. The cast is then the only
     * type check, and a mismatch still ends in the same error message.
     */
    public void defineColumnTypeBytes(int column_index, int type , int max_size) throws SQLException {
        try
        {
            // Declared only as Statement, so the cast below has to go all the way to
            // OracleCallableStatement in one step.
            Statement orig = super.getPhysicalStatement();

            ((OracleCallableStatement)orig).defineColumnTypeBytes(column_index, type, max_size);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Forwards the parameter type definition with its size in bytes.
     */
    public void defineParameterTypeBytes(int param_index, int type , int max_size) throws SQLException {
        try
        {
            Statement orig = super.getPhysicalStatement();

            ((OracleCallableStatement)orig).defineParameterTypeBytes(param_index, type, max_size);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Forwards the parameter type definition with its size in characters. It has the same shape as
     * defineParameterTypeBytes.
     */
    public void defineParameterTypeChars(int param_index, int type , int max_size) throws SQLException {
        try
        {
            Statement orig = super.getPhysicalStatement();

            ((OracleCallableStatement)orig).defineParameterTypeChars(param_index, type, max_size);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Binds a year-to-month interval value through the driver.
     */
    public void setINTERVALYM(int paramIndex, INTERVALYM value) throws SQLException {
        try
        {
            Statement orig = super.getPhysicalStatement();

            ((OracleCallableStatement)orig).setINTERVALYM(paramIndex, value);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Returns the interval value unwrapped. The failure handling is the same as in the getters at
     * the top of the class.
     */
    public INTERVALYM getINTERVALYM(int paramIndex) throws SQLException {
        try
        {
            Statement orig = super.getPhysicalStatement();

            return ((OracleCallableStatement)orig).getINTERVALYM(paramIndex);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Registers the out-parameter with its maximum length in bytes, passing internalType and scale
     * through to the driver.
     */
    public void registerOutParameterBytes(int paramIndex, int internalType, int scale, int maxLength) throws SQLException {
        try
        {
            Statement orig = super.getPhysicalStatement();

            ((OracleCallableStatement)orig).registerOutParameterBytes(paramIndex, internalType, scale, maxLength);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

    /**
     * Registers the out-parameter with its maximum length in characters. Otherwise it is identical
     * to registerOutParameterBytes.
     */
    public void registerOutParameterChars(int paramIndex, int internalType, int scale, int maxLength) throws SQLException {
        try
        {
            Statement orig = super.getPhysicalStatement();

            ((OracleCallableStatement)orig).registerOutParameterChars(paramIndex, internalType, scale, maxLength);
        }
        catch(SQLException ex)
        {
            super.handleSQLException(ex);
            throw ex;
        }
        catch(ClassCastException ex)
        {
            throw new SQLException("Not an OracleCallableStatement");
        }
    }

}

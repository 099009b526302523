/*
 * Wraps a physical Oracle prepared statement so that calls pass through this program's statement
 * filter before they reach the driver. Nearly every method repeats one pattern: get the physical
 * statement from the superclass, cast it to OraclePreparedStatement and forward the call. A driver
 * SQLException goes to handleSQLException and is then rethrown, and a failed cast becomes an
 * SQLException. Methods whose signatures cannot throw return -1 or do nothing when either failure
 * happens. executeQuery first runs the connection's interception, and then returns the driver's
 * result wrapped with this statement.
 */
package com.dorbevel.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSetCache;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.ORAData;
import oracle.sql.RAW;
import oracle.sql.REF;
import oracle.sql.ROWID;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Adds the Oracle driver's prepared-statement extensions on top of the generic filter. Callers can
 * treat the wrapper as an OraclePreparedStatement, but every Oracle-specific call only works if
 * the wrapped physical statement really is one.
 */
public class OrclPreparedStatement extends FilterPreparedStatement implements OraclePreparedStatement {

    /**
     * The database specific connection object.
     */
    private OrclCMTConnection connection;

    /**
     * Constructor.
     */
    public OrclPreparedStatement(OrclCMTConnection connection, PreparedStatement statement) {
        // The same connection object goes to the filter base class, so the base and this class
        // share one connection for their handling of the statement.
        super(connection, statement);
        // A typed reference is kept here as well because intercept needs OrclCMTConnection's own
        // method, which the base class's connection type may not offer. A null connection is not
        // rejected here; it would fail later in intercept.
        this.connection = connection;
    }

    /**
     * Executes the precompiled query in the database.
     *
     * @return query results
     * @throws SQLException if there is a problem executing the query
     */
    public ResultSet executeQuery() throws SQLException {
        // Interception runs before the driver executes anything. If intercept throws, the query is
        // never sent and no result set is created.
        intercept();
        // statement is the physical statement held by the base class. Its raw result set is
        // wrapped together with this wrapper, so the caller gets an OrclPreparedResultSet rather
        // than the driver's own object.
        return new OrclPreparedResultSet(statement.executeQuery(), this);
    }

    /**
     * Delegates interception to the connection.
     */
    protected void intercept() throws SQLException {
        // Interception state belongs to the connection, not to the statement. Every statement
        // built on the same OrclCMTConnection therefore goes through the same check.
        connection.intercept();
    }

    /**
     * Forwards the Oracle parameter type definition. The pattern in this method is the template
     * for the methods below that throw: driver errors are reported and rethrown, and a wrong
     * statement type becomes an SQLException.
     */
    public void defineParameterType(int param_index, int type, int max_size)
            throws SQLException {
        try {
            // The physical statement is fetched again on every call rather than cached, so the
            // driver object the base class holds at that moment is the one that gets used.
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).defineParameterType(
                    param_index, type, max_size);
        } catch (SQLException e) {
            // handleSQLException lets the base class react to the driver error, for example
            // through the connection, before the caller sees it.
            super.handleSQLException(e);
            /* If the method returned the SQLException is thrown */
            throw e;
        } catch (ClassCastException e) {
            // The cast can only fail when the physical statement comes from a driver that is not
            // Oracle's. The new exception carries only this message, without the
            // ClassCastException as its cause.
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * getExecuteBatch declares no checked exception, so both failure paths are mapped to a return
     * value instead of being thrown.
     */
    public int getExecuteBatch() {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            // On success this returns the driver's own batch size, which is a positive count.
            return ((OraclePreparedStatement) physicalStatement).getExecuteBatch();
        } catch (SQLException e) {
            // -1 is the sentinel for "could not ask the driver". For example, a closed physical
            // statement that makes getPhysicalPreparedStatement throw gives -1, and
            // handleSQLException is not called on this path.
            return -1;
        } catch (ClassCastException e) {
            return -1;
        }
    }

    /**
     * Forwards the request to flush any rows queued under Oracle-style batching. The result is the
     * driver's count of rows processed, passed back unchanged.
     */
    public int sendBatch()
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            return ((OraclePreparedStatement) physicalStatement).sendBatch();
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds an Oracle collection value to a parameter index. The index keeps the driver's 1-based
     * numbering, because the value is passed straight through.
     */
    public void setARRAY(int paramIndex, ARRAY arr)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setARRAY(paramIndex, arr);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * setBfile and setBFILE below are separate driver methods, and each one forwards only to its
     * own counterpart.
     */
    public void setBfile(int paramIndex, BFILE file)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setBfile(paramIndex, file);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Same pattern as setBfile, but it calls the driver's upper-case setBFILE method.
     */
    public void setBFILE(int paramIndex, BFILE file)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setBFILE(paramIndex, file);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds an Oracle BLOB. The wrapper does not check or copy the LOB; the driver receives the
     * object the caller passed.
     */
    public void setBLOB(int paramIndex, BLOB lob)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setBLOB(paramIndex, lob);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds an Oracle CHAR value unchanged.
     */
    public void setCHAR(int paramIndex, CHAR ch)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setCHAR(paramIndex, ch);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds an Oracle CLOB unchanged.
     */
    public void setCLOB(int paramIndex, CLOB lob)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setCLOB(paramIndex, lob);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Forwards a ResultSet as a cursor bind. The argument goes to the driver as given, so if it is
     * one of this program's result-set wrappers, the driver sees the wrapper.
     */
    public void setCursor(int paramIndex, ResultSet rs)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setCursor(paramIndex, rs);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds a CustomDatum value by delegating to the driver's method of the same name.
     */
    public void setCustomDatum(int paramIndex, CustomDatum x)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setCustomDatum(paramIndex, x);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds an ORAData value by delegating to the driver.
     */
    public void setORAData(int paramIndex, ORAData x)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setORAData(paramIndex, x);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds an Oracle DATE value unchanged.
     */
    public void setDATE(int paramIndex, DATE date)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setDATE(paramIndex, date);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Sets the Oracle batch size that getExecuteBatch reports back. The value goes to the driver
     * without any range check here, so any limits are the driver's to enforce.
     */
    public void setExecuteBatch(int batchValue)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setExecuteBatch(batchValue);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds a String through the driver's fixed-CHAR binding, so the comparison semantics are
     * those of the driver method rather than setString.
     */
    public void setFixedCHAR(int paramIndex, String x)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setFixedCHAR(paramIndex, x);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds an Oracle NUMBER value unchanged.
     */
    public void setNUMBER(int paramIndex, NUMBER num)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setNUMBER(paramIndex, num);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds an Oracle OPAQUE value unchanged.
     */
    public void setOPAQUE(int paramIndex, OPAQUE val)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setOPAQUE(paramIndex, val);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds any Datum subtype. The driver, not this wrapper, chooses the concrete binding from the
     * runtime type.
     */
    public void setOracleObject(int paramIndex, Datum x)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setOracleObject(paramIndex, x);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Supplies a struct descriptor for a parameter. Like the other calls, it is forwarded only
     * after the physical statement has been fetched and cast.
     */
    public void setStructDescriptor(int paramIndex, StructDescriptor desc)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setStructDescriptor(
                    paramIndex, desc);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds an Oracle RAW value unchanged.
     */
    public void setRAW(int paramIndex, RAW raw)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setRAW(paramIndex, raw);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds a REF value through the driver's setREF.
     */
    public void setREF(int paramIndex, REF ref)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setREF(paramIndex, ref);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds a REF value through the driver's separate setRefType method.
     */
    public void setRefType(int paramIndex, REF ref)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setRefType(paramIndex, ref);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds an Oracle ROWID value unchanged.
     */
    public void setROWID(int paramIndex, ROWID rowid)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setROWID(paramIndex, rowid);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds a STRUCT value unchanged.
     */
    public void setSTRUCT(int paramIndex, STRUCT struct)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setSTRUCT(paramIndex, struct);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Binds an Oracle TIMESTAMP value unchanged.
     */
    public void setTIMESTAMP(int paramIndex, TIMESTAMP x)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setTIMESTAMP(paramIndex, x);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Sets the designated parameter to the given oracle.sql.TIMESTAMPTZ
     * value.
     *
     * @param paramIndex the first parameter is 1, the second is 2, ...
     * @param x          the parameter value
     * @throws SQLException if the underlying statement fails or is not an
     *                      <code>OraclePreparedStatement</code>
     */
    public void setTIMESTAMPTZ(int paramIndex, TIMESTAMPTZ x)
            throws SQLException {
        // The failure handling matches the other setters: driver errors are handled and rethrown,
        // and a non-Oracle statement becomes an SQLException.
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setTIMESTAMPTZ(paramIndex, x);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Sets the designated parameter to the given oracle.sql.TIMESTAMPLTZ
     * value.
     *
     * @param paramIndex the first parameter is 1, the second is 2, ...
     * @param x          the parameter value
     * @throws SQLException if the underlying statement fails or is not an
     *                      <code>OraclePreparedStatement</code>
     */
    public void setTIMESTAMPLTZ(int paramIndex, TIMESTAMPLTZ x)
            throws SQLException {
        // The value is forwarded as is, so any session time-zone handling happens in the driver.
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setTIMESTAMPLTZ(
                    paramIndex, x);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Sets a flag indicating whether or not to check for type consistency of
     * arguments passed to <code>setXXX()</code> methods. Errors are ignored.
     *
     * @param flag <code>true</code> enables strong type checking, <code>false</code>
     *             disables it.
     */
    public void setCheckBindTypes(boolean flag) {
        // Both catch blocks below are empty, so the caller gets no signal when the flag could not
        // be applied.
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setCheckBindTypes(flag);
        } catch (SQLException e) {
        } catch (ClassCastException e) {

        }
    }

    /**
     * Sets an index-by table parameter on the underlying statement.
     *
     * @param paramIndex  the parameter index
     * @param arrayData   the user array (java type)
     * @param maxLen      the maximum length of the array
     * @param curLen      the current length of the array
     * @param elemSqlType the SQL type of the array elements
     * @param elemMaxLen  the maximum size of each array element
     */
    public void setPlsqlIndexTable(int paramIndex, Object arrayData, int maxLen,
                                   int curLen,
                                   int elemSqlType, int elemMaxLen)
            throws SQLException {
        // All six arguments go to the driver untouched. The wrapper does not compare curLen with
        // maxLen or check the type of arrayData.
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setPlsqlIndexTable(
                    paramIndex, arrayData, maxLen, curLen, elemSqlType,
                    elemMaxLen);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * The signature has no throws clause, so a failure to fetch the physical statement and a
     * non-Oracle statement are both ignored, and the call simply has no effect.
     */
    public void setFormOfUse(int paramIndex, short formOfUse) {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setFormOfUse(paramIndex, formOfUse);
        } catch (SQLException e) {
        } catch (ClassCastException e) {

        }
    }

    /**
     * Enable or disable statement caching
     */
    public void setDisableStmtCaching(boolean cache) {
        // The boolean is passed unchanged to the driver's setDisableStmtCaching, so true selects
        // the driver's disable behaviour. Failures are ignored for the same reason as in
        // setFormOfUse.
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setDisableStmtCaching(cache);
        } catch (SQLException e) {
        } catch (ClassCastException e) {

        }
    }

    /**
     * Release all defines on the underlying statement.
     */
    public void clearDefines() throws SQLException {
        // Clears the column definitions made through the defineColumnType family below. Errors
        // follow the throwing pattern.
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).clearDefines();
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * There are three defineColumnType overloads. Each one forwards to the driver overload with
     * the same arguments, and they differ only in how much type detail they pass.
     */
    public void defineColumnType(int column_index, int type)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).defineColumnType(
                    column_index, type);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * This overload adds a maximum size to the column type definition, unchanged.
     */
    public void defineColumnType(int column_index, int type, int max_size)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).defineColumnType(
                    column_index, type, max_size);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * The size is passed to the driver's character-based variant rather than the generic overload
     * above.
     */
    public void defineColumnTypeChars(int column_index, int type, int max_size)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).defineColumnTypeChars(
                    column_index, type, max_size);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * This overload passes a type name along with the type code, which the driver uses for named
     * types.
     */
    public void defineColumnType(int column_index, int typeCode, String typeName)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).defineColumnType(
                    column_index, typeCode, typeName);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Like getExecuteBatch, this cannot throw, so -1 means the driver could not be reached or is
     * not Oracle's. Any real prefetch value comes straight from the driver.
     */
    public int getRowPrefetch() {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            return ((OraclePreparedStatement) physicalStatement).getRowPrefetch();
        } catch (SQLException e) {
            return -1;
        } catch (ClassCastException e) {
            return -1;
        }
    }

    /**
     * Hands a result-set cache to the driver. This wrapper does not keep the cache object.
     */
    public void setResultSetCache(OracleResultSetCache cache)
            throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setResultSetCache(cache);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Changes the prefetch count that getRowPrefetch reports back. The value is not validated
     * here.
     */
    public void setRowPrefetch(int value) throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).setRowPrefetch(value);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Forwards the keyed close to the driver. This wrapper's own closing logic, if the base class
     * has any, is not run by this path.
     */
    public void closeWithKey(String key) throws SQLException {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            ((OraclePreparedStatement) physicalStatement).closeWithKey(key);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }

    /**
     * Returns the driver's creation-state code, or -1 on either failure, in the same way as the
     * other non-throwing getters.
     */
    public int creationState() {
        try {
            PreparedStatement physicalStatement = super.getPhysicalPreparedStatement();
            return ((OraclePreparedStatement) physicalStatement).creationState();
        } catch (SQLException e) {
            return -1;
        } catch (ClassCastException e) {
            return -1;
        }
    }

    /**
     * Unlike the methods above, this one and the three after it fetch the physical statement
     * through getPhysicalStatement as a plain Statement. It is then cast straight to
     * OraclePreparedStatement, so a non-Oracle or non-prepared statement ends in the same "Not an
     * OraclePreparedStatement" error.
     */
    public void defineColumnTypeBytes(int column_index, int type, int max_size) throws SQLException {
        try {
            Statement physicalStatement = super.getPhysicalStatement();
            ((OraclePreparedStatement) physicalStatement).defineColumnTypeBytes(column_index, type, max_size);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }

    }

    /**
     * Forwards a parameter type definition with the size counted in bytes, using the
     * getPhysicalStatement route described above.
     */
    public void defineParameterTypeBytes(int param_index, int type, int max_size) throws SQLException {
        try {
            Statement physicalStatement = super.getPhysicalStatement();
            ((OraclePreparedStatement) physicalStatement).defineParameterTypeBytes(param_index, type, max_size);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }
    }


    /**
     * Character-counted counterpart of defineParameterTypeBytes, with the same lookup and error
     * handling.
     */
    public void defineParameterTypeChars(int param_index, int type, int max_size) throws SQLException {
        try {
            Statement physicalStatement = super.getPhysicalStatement();
            ((OraclePreparedStatement) physicalStatement).defineParameterTypeChars(param_index, type, max_size);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }

    }

    /**
     * Binds an Oracle year-month interval unchanged. A cast failure is reported with the same
     * message as everywhere else in the class.
     */
    public void setINTERVALYM(int paramIndex, INTERVALYM x) throws SQLException {
        try {
            Statement physicalStatement = super.getPhysicalStatement();
            ((OraclePreparedStatement) physicalStatement).setINTERVALYM(paramIndex, x);
        } catch (SQLException e) {
            super.handleSQLException(e);
            throw e;
        } catch (ClassCastException e) {
            throw new SQLException("Not an OraclePreparedStatement");
        }

    }
}

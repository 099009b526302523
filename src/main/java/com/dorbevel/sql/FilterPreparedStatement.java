/*
 * Wraps a back-end PreparedStatement so that each PreparedStatement call made on the wrapper is
 * passed to the same call on the back-end statement. Every method first calls the inherited
 * intercept hook, then forwards the call inside a try block. If the back-end throws SQLException,
 * the exception is given to the inherited handleSQLException and then rethrown, so callers still
 * receive the driver's own exception. Results such as ResultSet, row counts and metadata come back
 * exactly as the back-end produced them. Wrappers can nest, and getPhysicalPreparedStatement walks
 * such a chain down to the innermost statement.
 */
package com.dorbevel.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/** An implementation of PreparedStatement that simply forwards to the back-end statement.
 */
public class FilterPreparedStatement extends FilterStatement implements PreparedStatement
{
    /**
     * The same back-end object that the constructor hands to the superclass, kept here with its
     * PreparedStatement type so parameter setters and the no-argument execute methods can be
     * called without a cast. It may itself be another FilterPreparedStatement, which
     * getPhysicalPreparedStatement relies on.
     */
    protected PreparedStatement statement;

    /**
     * The owning connection and the back-end statement go to the superclass first; the typed field
     * is set only after super returns, so it is still null while the superclass constructor runs.
     */
    public FilterPreparedStatement(FilterConnection connection, PreparedStatement backEndPreparedStatement)
    {
        super(connection, backEndPreparedStatement);
        statement = backEndPreparedStatement;
    }

    /**
     * Adds a set of parameters to the batch
     *
     */
    public void addBatch() throws SQLException
    {
        // intercept is called before the try block, so a SQLException thrown by intercept itself
        // reaches the caller without passing through handleSQLException. Every method in this
        // class keeps this order.
        intercept();

        try
        {
            // Adds the parameter values set so far to the back-end statement's batch; this class
            // keeps no record of batch entries itself.
            statement.addBatch();
        }
        catch (SQLException e)
        {
            // handleSQLException only observes the failure. The original exception object is
            // rethrown on the next line, so error code and SQL state reach the caller unchanged;
            // if handleSQLException throws instead, that exception replaces this one.
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set binary stream
     *
     * @param i The parameter index
     * @param stream the input stream
     * @param length the length of the input stream
     */
    public void setBinaryStream(int i, InputStream stream, int length) throws SQLException
    {
        intercept();

        try
        {
            // The int-length overload. Long-length and no-length overloads appear further down and
            // forward to the matching back-end overloads, so the one that runs is picked by the
            // caller's argument types: passing 100 picks this one, passing 100L picks the long
            // one.
            statement.setBinaryStream(i, stream, length);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set a boolean value
     *
     * @param i The parameter index
     * @param b the boolean
     */
    public void setBoolean(int i, boolean b) throws SQLException
    {
        intercept();

        try
        {
            // The parameter index is passed through unchanged and, as in JDBC, is 1-based. No
            // range check is made here, so an index of 0 or one past the last placeholder fails in
            // the back-end and takes the handleSQLException path.
            statement.setBoolean(i, b);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set a byte value
     *
     * @param i The parameter index
     * @param b the byte
     */
    public void setByte(int i, byte b) throws SQLException
    {
        intercept();

        try
        {
            statement.setByte(i, b);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set a URL value
     *
     * @param i The parameter index
     * @param x the URL
     */
    public void setURL(int i, java.net.URL x) throws SQLException
    {
        intercept();

        try
        {
            // The URL object is passed as is; the wrapper performs no conversion to a string.
            statement.setURL(i, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set a short value
     *
     * @param i The parameter index
     * @param s the short
     */
    public void setShort(int i, short s) throws SQLException
    {
        intercept();

        try
        {
            statement.setShort(i, s);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set a int value
     *
     * @param i The parameter index
     * @param value the int
     */
    public void setInt(int i, int value) throws SQLException
    {
        intercept();

        try
        {
            // Like the other typed setters, this binds the value for the next execute or addBatch
            // on the back-end; the wrapper holds no copy of bound values.
            statement.setInt(i, value);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set a long value
     *
     * @param i The parameter index
     * @param value the long
     */
    public void setLong(int i, long value) throws SQLException
    {
        intercept();

        try
        {
            statement.setLong(i, value);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set a float value
     *
     * @param i The parameter index
     * @param value the float
     */
    public void setFloat(int i, float value) throws SQLException
    {
        intercept();

        try
        {
            statement.setFloat(i, value);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set a double value
     *
     * @param i The parameter index
     * @param value the double
     */
    public void setDouble(int i, double value) throws SQLException
    {
        intercept();

        try
        {
            statement.setDouble(i, value);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set a BigDecimal value
     *
     * @param i The parameter index
     * @param value the BigDecimal
     */
    public void setBigDecimal(int i, BigDecimal value) throws SQLException
    {
        intercept();

        try
        {
            statement.setBigDecimal(i, value);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set a String value
     *
     * @param i The parameter index
     * @param value the String
     */
    public void setString(int i, String value) throws SQLException
    {
        intercept();

        try
        {
            // A null value is forwarded unchanged; how the back-end binds it is left to the
            // back-end.
            statement.setString(i, value);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set an array of bytes value
     *
     * @param i The parameter index
     * @param value the array of bytes
     */
    public void setBytes(int i, byte[] value) throws SQLException
    {
        intercept();

        try
        {
            // The array reference goes straight to the back-end without being copied here, so
            // changing the array before execution is not guarded by the wrapper.
            statement.setBytes(i, value);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set a SQL Date value
     *
     * @param i The parameter index
     * @param value the Date
     */
    public void setDate(int i, java.sql.Date value) throws SQLException
    {
        intercept();

        try
        {
            statement.setDate(i, value);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Executes a statement.
     *
     * @return int the number of update rows
     * @exception SQLException something went wrong
     */
    public int executeUpdate() throws SQLException
    {
        intercept();

        try
        {
            // The update count is returned as the back-end computed it; the wrapper neither counts
            // nor adjusts rows.
            return statement.executeUpdate();
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Executes the prepared statement
     *
     * @return boolean the result of the back-end statement's execute
     * @exception SQLException something went wrong
     */
    public boolean execute() throws SQLException
    {
        intercept();

        try
        {
            // Per JDBC, true means the first result is a ResultSet and false means an update count
            // or no result; the value is passed back untouched.
            return statement.execute();
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Executes the prepared query
     *
     * @return ResultSet the return data from the query
     * @exception SQLException something went wrong
     */
    public ResultSet executeQuery() throws SQLException
    {
        intercept();

        try
        {
            // The returned ResultSet is the back-end's own object, not wrapped, so calls on it do
            // not pass through intercept or handleSQLException.
            return statement.executeQuery();
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * int-length ASCII stream; the stream is handed over, not read, here, so it must stay open
     * until the back-end consumes it.
     */
    public void setAsciiStream(int i, InputStream inputStream, int length) throws SQLException
    {
        intercept();

        try
        {
            statement.setAsciiStream(i, inputStream, length);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set unicode stream
     *
     * @param i The parameter index
     * @param value the Unicode stream
     * @param length the length of the stream
     */
    public void setUnicodeStream(int i, InputStream value, int length) throws SQLException
    {
        intercept();

        try
        {
            // setUnicodeStream is deprecated in the JDBC API; it is forwarded like any other
            // setter and any refusal by the back-end follows the usual exception path.
            statement.setUnicodeStream(i, value, length);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set to null
     *
     * @param i The parameter index
     * @param type the data type of the null
     */
    public void setNull(int i, int type) throws SQLException
    {
        intercept();

        try
        {
            // type is a java.sql.Types code, passed on unchanged.
            statement.setNull(i, type);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Clear all parameters
     *
     */
    public void clearParameters() throws SQLException
    {
        intercept();

        try
        {
            // Clears the bound values on the back-end statement; since the wrapper stores no
            // values, nothing needs clearing locally.
            statement.clearParameters();
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set an Object
     *
     * @param i The parameter index
     * @param value the Object
     */
    public void setObject(int i, Object value) throws SQLException
    {
        intercept();

        try
        {
            // The three setObject overloads each forward to the back-end overload with the same
            // arguments, so the back-end chooses the SQL type from the Java type here and from
            // targetSqlType in the others.
            statement.setObject(i, value);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set an Object
     *
     * @param i The parameter index
     * @param value the Object
     */
    public void setObject(int i, Object value, int targetSqlType) throws SQLException
    {
        intercept();

        try
        {
            statement.setObject(i, value, targetSqlType);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set an Object
     *
     * @param i The parameter index
     * @param value the Object
     */
    public void setObject(int i, Object value, int targetSqlType, int scale) throws SQLException
    {
        intercept();

        try
        {
            // scale matters for DECIMAL and NUMERIC targets, for example a scale of 2 binds two
            // digits after the decimal point; it is passed through without a check.
            statement.setObject(i, value, targetSqlType, scale);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setTimestamp(int parameterIdx, Timestamp x) throws SQLException
    {
        intercept();

        try
        {
            statement.setTimestamp(parameterIdx, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setTime(int parameterIdx, Time x) throws SQLException
    {
        intercept();

        try
        {
            statement.setTime(parameterIdx, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setRef(int parameterIdx, Ref x) throws SQLException
    {
        intercept();

        try
        {
            statement.setRef(parameterIdx, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setBlob(int parameterIdx, Blob x) throws SQLException
    {
        intercept();

        try
        {
            statement.setBlob(parameterIdx, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setClob(int parameterIdx, Clob x) throws SQLException
    {
        intercept();

        try
        {
            statement.setClob(parameterIdx, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setArray(int parameterIdx, Array x) throws SQLException
    {
        intercept();

        try
        {
            statement.setArray(parameterIdx, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public ResultSetMetaData getMetaData() throws SQLException
    {
        intercept();

        try
        {
            // The ResultSetMetaData is returned as the back-end gives it; per JDBC this may be
            // null when the back-end cannot describe the columns before execution.
            return statement.getMetaData();
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setDate(int i, Date value, java.util.Calendar calendar) throws SQLException
    {
        intercept();

        try
        {
            // The Calendar versions of setDate, setTime and setTimestamp pass the calendar on, so
            // any time-zone conversion is done by the back-end.
            statement.setDate(i, value, calendar);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setTime(int i, Time value, java.util.Calendar calendar) throws SQLException
    {
        intercept();

        try
        {
            statement.setTime(i, value, calendar);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setTimestamp(int i, Timestamp value, Calendar calendar) throws SQLException
    {
        intercept();

        try
        {
            statement.setTimestamp(i, value, calendar);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setNull(int i, int j, String value) throws SQLException
    {
        intercept();

        try
        {
            // This overload also carries a type name, which JDBC uses for user-defined and REF
            // parameters; both values are forwarded unchanged.
            statement.setNull(i, j, value);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Returns the meta data
     *
     * @return ParameterMetaData the meta data
     */
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        intercept();

        try
        {
            // The ParameterMetaData object is returned unwrapped, like the other metadata results.
            return statement.getParameterMetaData();
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Set a character stream value
     *
     * @param i The parameter index
     * @param value the character stream
     * @param length the length of the character stream
     */
    public void setCharacterStream(int i, Reader value, int length) throws SQLException
    {
        intercept();

        try
        {
            statement.setCharacterStream(i, value, length);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * long-length overload of setAsciiStream; it is distinct from the int-length one above and
     * maps to the back-end's long version.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        intercept();

        try
        {
            statement.setAsciiStream(parameterIndex, x, length);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * No-length overload: the back-end reads the stream until its end.
     */
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
    {
        intercept();

        try
        {
            statement.setAsciiStream(parameterIndex, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
    {
        intercept();

        try
        {
            statement.setBinaryStream(parameterIndex, x, length);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * No-length binary stream; as with the ASCII version, the stream is consumed by the back-end,
     * not by this wrapper.
     */
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
    {
        intercept();

        try
        {
            statement.setBinaryStream(parameterIndex, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The InputStream forms of setBlob hand the raw stream over, in contrast with setBlob(int,
     * Blob) above, which passes a Blob object.
     */
    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException
    {
        intercept();

        try
        {
            statement.setBlob(parameterIndex, x, length);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setBlob(int parameterIndex, InputStream x) throws SQLException
    {
        intercept();

        try
        {
            statement.setBlob(parameterIndex, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException
    {
        intercept();

        try
        {
            statement.setCharacterStream(parameterIndex, x, length);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setCharacterStream(int parameterIndex, Reader x) throws SQLException
    {
        intercept();

        try
        {
            statement.setCharacterStream(parameterIndex, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * The Reader forms of setClob and setNClob pass a character source; the NClob overload below
     * passes an NClob object instead.
     */
    public void setClob(int parameterIndex, Reader x, long length) throws SQLException
    {
        intercept();

        try
        {
            statement.setClob(parameterIndex, x, length);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setClob(int parameterIndex, Reader x) throws SQLException
    {
        intercept();

        try
        {
            statement.setClob(parameterIndex, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException
    {
        intercept();

        try
        {
            statement.setNCharacterStream(parameterIndex, x, length);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException
    {
        intercept();

        try
        {
            statement.setNCharacterStream(parameterIndex, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setNClob(int parameterIndex, Reader x, long length) throws SQLException
    {
        intercept();

        try
        {
            statement.setNClob(parameterIndex, x, length);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setNClob(int parameterIndex, Reader x) throws SQLException
    {
        intercept();

        try
        {
            statement.setNClob(parameterIndex, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setNClob(int parameterIndex, NClob x) throws SQLException
    {
        intercept();

        try
        {
            statement.setNClob(parameterIndex, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * National-character string, forwarded to the back-end's setNString.
     */
    public void setNString(int parameterIndex, String x) throws SQLException
    {
        intercept();

        try
        {
            statement.setNString(parameterIndex, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException
    {
        intercept();

        try
        {
            statement.setRowId(parameterIndex, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException
    {
        intercept();

        try
        {
            statement.setSQLXML(parameterIndex, x);
        }
        catch (SQLException e)
        {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Returns the PreparedStatement in the innermost FilterPreparedStatement.
     *
     * @return PreparedStatement
     */
    protected PreparedStatement getPhysicalPreparedStatement() throws SQLException
    {
        // intercept runs at every level of the walk, so a chain of two wrappers calls intercept
        // twice before the physical statement is returned.
        intercept();

        // Recurses while the wrapped statement is itself a filter. Example: wrapper A wraps
        // wrapper B, which wraps driver statement D; A recurses into B, B finds D is not a
        // FilterPreparedStatement and returns D, and A returns D.
        if (statement instanceof FilterPreparedStatement)
            return ((FilterPreparedStatement) statement).getPhysicalPreparedStatement();

        // Reached when the wrapped statement is not a filter, so for a single wrapper the result
        // is the object given to the constructor.
        return statement;
    }

}

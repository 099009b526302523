/*
 * Wraps a pooled JDBC connection so that it can stand in for the Oracle driver's internal
 * connection type, with failures routed through one error hook. Most Oracle-specific methods fetch
 * the physical connection from the superclass, cast it to the Oracle interface and delegate to it.
 * An SQLException goes to handleSQLException, which may clean the pool's available connections and
 * then rethrows. Methods that declare SQLException let it reach the caller, while those that
 * cannot throw swallow it and return a fallback such as -1, false or null. Statement factories
 * wrap the driver's statements in Orcl statement classes, each given a reference back to this
 * connection.
 */
package com.dorbevel.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import oracle.jdbc.OracleOCIFailover;
import oracle.jdbc.internal.OracleConnection;

public class OrclCMTConnection extends FilterConnection implements oracle.jdbc.internal.OracleConnection {
	/**
	 * Pool to clean on fatal errors; it stays null until setOrionPooledDataSource is called, and
	 * while it is null handleSQLException only rethrows.
	 */
	private OrionPooledDataSource	m_orionPooledDataSource;

	/**
	 * The statement factories below use the inherited connection field, while the Oracle-specific
	 * delegates reach the physical connection through getPhysicalConnection.
	 */
	public OrclCMTConnection(Connection connection) {
		super(connection);
	}

	/**
	 * Can be called at any time after construction; errors raised before it is set clean no pool.
	 */
	public void setOrionPooledDataSource(OrionPooledDataSource orionPooledDataSource) {
		m_orionPooledDataSource = orionPooledDataSource;
	}

	// Cleans the pool on fatal errors, then always rethrows the exception
	@Override
	public void handleSQLException(SQLException sqlException) throws SQLException {
		if (m_orionPooledDataSource != null) {
			boolean cleanConnections = false;

			// DbUtil decides from the exception and the physical connection whether the error is
			// fatal; if that check itself fails with an SQLException, the error counts as fatal
			// and the pool is cleaned anyway.
			try {
				cleanConnections = DbUtil.oracleFatalError(
						sqlException,
						getPhysicalConnection(false));
			}
			catch (SQLException ex) {
				cleanConnections = true;
			}

			if (cleanConnections) {
				// A failure while cleaning is swallowed, so the caller still receives the original
				// SQLException and not the cleanup error.
				try {
					m_orionPooledDataSource.cleanAvailableConnections();
				}
				catch (Exception ex) {
				}
			}
		}
		// Reached on every path, so this method never returns normally; in this class any
		// statement after a call to it only satisfies the compiler.
		throw sqlException;
	}

	@Override
	public void archive(int mode, int aseq, String acstext)
			throws SQLException {
		// Pattern for delegates that declare SQLException: an SQLException goes through
		// handleSQLException first so the pool can be checked, while a physical connection that is
		// not an Oracle connection becomes an SQLException with a fixed message and never reaches
		// the pool check.
		try {
			Connection connection = super.getPhysicalConnection();
			((oracle.jdbc.internal.OracleConnection)connection).archive(mode, aseq, acstext);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	/**
	 * Same pattern; the driver's auto-close value passes through unchanged.
	 */
	@Override
	public boolean getAutoClose() throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getAutoClose();
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public int getDefaultExecuteBatch() {
		// Pattern for delegates that cannot throw: the exception rethrown by handleSQLException is
		// dropped after the pool check and -1 is returned, so a result of -1 may be either a
		// failure or the driver's own value.
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getDefaultExecuteBatch();
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return -1;
		} catch (ClassCastException cce) {
			return -1;
		}
	}

	@Override
	public int getDefaultRowPrefetch() {
		// Same -1 fallback as the batch getter, whether the failure was an SQLException or a
		// non-Oracle physical connection.
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getDefaultRowPrefetch();
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return -1;
		} catch (ClassCastException cce) {
			return -1;
		}
	}

	@Override
	public Object getDescriptor(String sql_name) {
		// Returns null on either failure; only the SQLException case reaches the pool check.
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getDescriptor(sql_name);
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return null;
		} catch (ClassCastException cce) {
			return null;
		}
	}

	@Override
	public boolean getIncludeSynonyms() {
		// false is both the fallback and a legal setting, so a failed lookup reads the same as
		// synonyms being excluded.
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getIncludeSynonyms();
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return false;
		} catch (ClassCastException cce) {
			return false;
		}
	}

	@Override
	public boolean getRestrictGetTables() {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getRestrictGetTables();
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return false;
		} catch (ClassCastException cce) {
			return false;
		}
	}

	@Override
	public Object getJavaObject(String sql_name) throws SQLException {
		// Unlike the other throwing delegates, a non-Oracle physical connection yields null here
		// instead of an SQLException; the null after handleSQLException is never reached in this
		// class, because that method always throws.
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getJavaObject(sql_name);
		} catch (SQLException ex) {
			handleSQLException(ex);
			return null;
		} catch (ClassCastException cce) {
			return null;
		}
	}

	@Override
	public boolean getRemarksReporting() {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getRemarksReporting();
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return false;
		} catch (ClassCastException cce) {
			return false;
		}
	}

	@Override
	public String getSQLType(Object object) throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getSQLType(object);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public int getStmtCacheSize() {
		// Returns -1 on failure, like the other int getters in this class.
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getStmtCacheSize();
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return -1;
		} catch (ClassCastException cce) {
			return -1;
		}
	}

	@Override
	public short getStructAttrCsId() throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getStructAttrCsId();
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public String getUserName() throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getUserName();
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public boolean getUsingXAFlag() {
		// Unlike its setter, this reads through the inherited connection field cast to
		// OrionCMTConnection rather than the physical connection, and it has no catch, so a
		// ClassCastException reaches the caller.
		return ((OrionCMTConnection)connection).getUsingXAFlag();
	}

	@Override
	public boolean getXAErrorFlag() {
		// On failure this reports false, the same as no XA error being flagged.
		try {
			Connection connection = super.getPhysicalConnection();
			return ((oracle.jdbc.internal.OracleConnection)connection).getXAErrorFlag();
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return false;
		} catch (ClassCastException cce) {
			return false;
		}
	}

	@Override
	public int pingDatabase(int timeOutInSeconds) throws SQLException {
		// The driver's ping result passes through unchanged; a ping that fails with an
		// SQLException also gets the fatal-error check, so it can lead to the pool's available
		// connections being cleaned.
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).pingDatabase(timeOutInSeconds);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public void putDescriptor(String sql_name, Object desc) throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			((OracleConnection)connection).putDescriptor(sql_name, desc);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public void registerSQLType(String sql_name, Class java_class)
			throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			((OracleConnection)connection).registerSQLType(sql_name, java_class);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public void registerSQLType(String sql_name, String java_class_name)
			throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			((OracleConnection)connection).registerSQLType(sql_name, java_class_name);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public void setAutoClose(boolean on) throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			((OracleConnection)connection).setAutoClose(on);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public void setDefaultExecuteBatch(int batch) throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			((OracleConnection)connection).setDefaultExecuteBatch(batch);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public void setDefaultRowPrefetch(int value) throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			((OracleConnection)connection).setDefaultRowPrefetch(value);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public void setIncludeSynonyms(boolean synonyms) {
		// Setters that cannot throw drop every failure, so the caller gets no sign that the
		// setting was not applied.
		try {
			Connection connection = super.getPhysicalConnection();
			((OracleConnection)connection).setIncludeSynonyms(synonyms);
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
		} catch (ClassCastException cce) {
		}
	}

	@Override
	public void setRestrictGetTables(boolean restrict) {
		try {
			Connection connection = super.getPhysicalConnection();
			((OracleConnection)connection).setRestrictGetTables(restrict);
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
		} catch (ClassCastException cce) {
		}
	}

	@Override
	public void setStmtCacheSize(int size) throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			((OracleConnection)connection).setStmtCacheSize(size);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public void setStmtCacheSize(int size, boolean clearMetaData)
			throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			((OracleConnection)connection).setStmtCacheSize(
					size,
					clearMetaData);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public void setUsingXAFlag(boolean value) {
		try {
			Connection connection = super.getPhysicalConnection();
			((OracleConnection)connection).setUsingXAFlag(value);
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
		} catch (ClassCastException cce) {
		}
	}

	@Override
	public void setXAErrorFlag(boolean value) {
		try {
			Connection connection = super.getPhysicalConnection();
			((oracle.jdbc.internal.OracleConnection)connection).setXAErrorFlag(value);
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
		} catch (ClassCastException cce) {
		}
	}

	@Override
	public void shutdown(int mode) throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			((oracle.jdbc.internal.OracleConnection)connection).shutdown(mode);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public void startup(String startup_str, int mode) throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			((oracle.jdbc.internal.OracleConnection)connection).startup(startup_str, mode);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public void setCreateStatementAsRefCursor(boolean refCursor) {
		try {
			Connection connection = super.getPhysicalConnection();
			((oracle.jdbc.internal.OracleConnection)connection).setCreateStatementAsRefCursor(refCursor);
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
		} catch (ClassCastException cce) {
		}
	}

	@Override
	public boolean getCreateStatementAsRefCursor() {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getCreateStatementAsRefCursor();
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return false;
		} catch (ClassCastException cce) {
			return false;
		}
	}

	@Override
	public void setSessionTimeZone(String regionName) throws SQLException {
		try {
			// regionName passes through unchecked, so a null or unknown name is left for the
			// driver to handle, and any SQLException it raises then gets the pool check.
			Connection connection = super.getPhysicalConnection();
			((oracle.jdbc.internal.OracleConnection)connection).setSessionTimeZone(regionName);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public String getSessionTimeZone() {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((oracle.jdbc.internal.OracleConnection)connection).getSessionTimeZone();
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return null;
		} catch (ClassCastException cce) {
			return null;
		}
	}

	@Override
	public void assertComplete() throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			((oracle.jdbc.internal.OracleConnection)connection).assertComplete();
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public boolean getSynchronousMode() {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getSynchronousMode();
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return false;
		} catch (ClassCastException cce) {
			return false;
		}
	}

	@Override
	public void setSynchronousMode(boolean isSynchronous) {
		try {
			Connection connection = super.getPhysicalConnection();
			((OracleConnection)connection).setSynchronousMode(isSynchronous);
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
		} catch (ClassCastException cce) {
		}
	}

	@Override
	public void registerApiDescription(String apiName, short major, short minor, String className) {
		try {
			Connection connection = super.getPhysicalConnection();
			((oracle.jdbc.internal.OracleConnection)connection).registerApiDescription(apiName, major, minor, className);
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
		} catch (ClassCastException cce) {
		}
	}

	@Override
	public Object openJoltConnection(String apiName, short major, short minor) {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).openJoltConnection(apiName, major, minor);
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return null;
		} catch (ClassCastException cce) {
			return null;
		}
	}

	/**
	 * Hands out the physical connection itself, so later calls on it bypass this wrapper's error
	 * handling; returns null, after the pool check, when fetching it fails.
	 */
	public Connection _getPC() {
		try {
			return super.getPhysicalConnection();
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return null;
		} catch (ClassCastException cce) {
			return null;
		}
	}

	/**
	 * Always true, whatever the physical connection reports about itself.
	 */
	public boolean isLogicalConnection() {
		return true;
	}

	public void registerTAFCallback(OracleOCIFailover oracleOCIFailover,
			Object o) throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			((oracle.jdbc.internal.OracleConnection)connection).registerTAFCallback(oracleOCIFailover, o);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	/**
	 * intercept runs before anything is created, so if it throws, no statement is made and its
	 * SQLException also gets the pool check; the driver statement is then wrapped with this
	 * connection as owner.
	 */
	public Statement createStatement() throws SQLException {
		try {
			intercept();
			return new OrclStatement(this, connection.createStatement());
		}
		catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		try {
			intercept();
			return new OrclStatement(this, connection.createStatement(resultSetType, resultSetConcurrency));
		}
		catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		}
	}

	/**
	 * Built on the inherited connection field instead of getPhysicalConnection, and nothing is
	 * cast, so only SQLException needs handling.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		try {
			intercept();
			return new OrclPreparedStatement(this, connection.prepareStatement(sql));
		}
		catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		try {
			intercept();
			return new OrclPreparedStatement(this, connection.prepareStatement(sql, resultSetType, resultSetConcurrency));
		}
		catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		try {
			intercept();
			return new OrclCallableStatement(this, connection.prepareCall(sql, resultSetType, resultSetConcurrency));
		}
		catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		}
	}

	/**
	 * Same intercept-then-wrap order as the three-argument overload above.
	 */
	public CallableStatement prepareCall(String sql) throws SQLException {
		try {
			intercept();
			return new OrclCallableStatement(this, connection.prepareCall(sql));
		}
		catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		}
	}

	@Override
	public Statement createStatementWithKey(String key) throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			OrclStatement stmt = new OrclStatement(
					this,
					((OracleConnection)connection).createStatementWithKey(key));
			return stmt;
		}
		catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		}
		catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public PreparedStatement prepareStatementWithKey(String key) throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			PreparedStatement stmt = ((OracleConnection)connection).prepareStatementWithKey(key);
			// A null from the driver's keyed lookup is returned as null rather than wrapped.
			if (stmt == null) {
				return null;
			}
			return new OrclPreparedStatement(this, stmt);
		}
		catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		}
		catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	@Override
	public CallableStatement prepareCallWithKey(String key) throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			CallableStatement stmt = ((OracleConnection)connection).prepareCallWithKey(key);
			// Same null pass-through as prepareStatementWithKey; only a found statement is
			// wrapped.
			if (stmt == null) {
				return null;
			}
			return new OrclCallableStatement(this, stmt);
		}
		catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		}
		catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	public Properties getDBAccessProperties() throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getDBAccessProperties();
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	public short getVersionNumber() throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((oracle.jdbc.internal.OracleConnection)connection).getVersionNumber();
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		} catch (NullPointerException npe) {
			throw npe;
		}
	}

	public String getDatabaseProductVersion() throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getDatabaseProductVersion();
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	public String getURL() throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getURL();
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	/**
	 * Tracing failures never reach the caller; an SQLException still gets the pool check.
	 */
	public void trace(String message) {
		try {
			Connection connection = super.getPhysicalConnection();
			((OracleConnection)connection).trace(message);
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
		} catch (ClassCastException cce) {
		}
	}

	public java.util.Map getJavaObjectTypeMap() {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((OracleConnection)connection).getJavaObjectTypeMap();
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return null;
		} catch (ClassCastException cce) {
			return null;
		}
	}

	public void setJavaObjectTypeMap(java.util.Map map) {
		try {
			Connection connection = super.getPhysicalConnection();
			((OracleConnection)connection).setJavaObjectTypeMap(map);
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
		} catch (ClassCastException cce) {
		}
	}

	/**
	 * The three DB-access factories return the driver's objects unwrapped, so calls made later on
	 * those objects do not pass through handleSQLException.
	 */
	public oracle.sql.BfileDBAccess createBfileDBAccess() throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((oracle.jdbc.internal.OracleConnection)connection).createBfileDBAccess();
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	public oracle.sql.BlobDBAccess createBlobDBAccess() throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((oracle.jdbc.internal.OracleConnection)connection).createBlobDBAccess();
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	public oracle.sql.ClobDBAccess createClobDBAccess() throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((oracle.jdbc.internal.OracleConnection)connection).createClobDBAccess();
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	public void setDefaultFixedString(boolean fixedString) {
		try {
			Connection connection = super.getPhysicalConnection();
			((oracle.jdbc.internal.OracleConnection)connection).setDefaultFixedString(fixedString);
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
		} catch (ClassCastException cce) {
		}
	}

	public boolean getDefaultFixedString() {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((oracle.jdbc.internal.OracleConnection) connection).getDefaultFixedString();
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return false;
		} catch (ClassCastException cce) {
			return false;
		}
	}

	public void setRemarksReporting(boolean flag) {
		try {
			Connection connection = super.getPhysicalConnection();
			((oracle.jdbc.internal.OracleConnection)connection).setRemarksReporting(flag);
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
		} catch (ClassCastException cce) {
		}
	}

	/**
	 * The cancel request goes to the physical connection; an SQLException from it also gets the
	 * fatal-error check.
	 */
	public void cancel() throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			((oracle.jdbc.internal.OracleConnection)connection).cancel();
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	/**
	 * Prints the inherited connection field inside brackets, using string concatenation, so a null
	 * field prints as null instead of throwing.
	 */
	public String toString() {
		return "[Connection : "+this.connection+"]";
	}

	public void setDataSizeUnits(String size) throws SQLException {
		try {
			Connection connection = super.getPhysicalConnection();
			((oracle.jdbc.internal.OracleConnection)connection).setDataSizeUnits(size);
		} catch (SQLException ex) {
			handleSQLException(ex);
			throw ex;
		} catch (ClassCastException cce) {
			throw new SQLException("Not an OracleConnection");
		}
	}

	/**
	 * Only forwards to FilterConnection's check; the four statement factories that use the
	 * inherited connection field call it before creating each statement.
	 */
	@Override
	public void intercept() throws SQLException {
		super.intercept();
	}

	@Override
	public oracle.jdbc.OracleConnection unwrap() {
		try {
			Connection connection = super.getPhysicalConnection();
			return ((oracle.jdbc.internal.OracleConnection)connection).unwrap();
		} catch (SQLException ex) {
			try {
				handleSQLException(ex);
			} catch (SQLException ex2) {
			}
			return null;
		} catch (ClassCastException cce) {
			return null;
		}
	}


}

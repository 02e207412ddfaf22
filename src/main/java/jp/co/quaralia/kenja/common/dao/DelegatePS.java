/*
 * Wraps another PreparedStatement and forwards every JDBC call to it unchanged, returning what the
 * delegate returns and letting its SQLException pass through. The wrapper keeps no state besides
 * the delegate, so settings, bound values, results and the closed flag all live in the delegate
 * and are read back from there. A subclass changes behavior by overriding single methods. Because
 * no method here calls another method of this class, overriding one overload leaves its siblings
 * as they are. Only unwrap and isWrapperFor do more than forward: they check the wrapper itself
 * before asking the delegate.
 */
package jp.co.quaralia.kenja.common.dao;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * すべての呼出しを委譲先のPreparedStatementへ渡すPreparedStatement。
 * サブクラスで必要なメソッドだけを上書きする。
 */
public class DelegatePS implements PreparedStatement {

	/**
	 * Fixed at construction. Every method dereferences it, so it must not be null.
	 */
	private final PreparedStatement _delegate;

	/**
	 * Wraps a statement that is already prepared; the SQL and driver belong to it. Calling close()
	 * on this wrapper closes it.
	 */
	public DelegatePS(final PreparedStatement delegate) {
		_delegate = delegate;
	}

	/**
	 * Runs the delegate's SQL with the values bound so far. A subclass that must act on every run
	 * has to override executeQuery, executeUpdate and executeBatch as well, since each forwards on
	 * its own.
	 */
	public boolean execute() throws SQLException {
		return _delegate.execute();
	}

	/**
	 * Each setter forwards straight to the delegate method of the same name. A subclass that
	 * overrides setString sees only values passed to setString; values given through setObject or
	 * setNString reach the driver without passing through it.
	 */
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		_delegate.setBoolean(parameterIndex, x);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		_delegate.setByte(parameterIndex, x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		_delegate.setShort(parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		_delegate.setInt(parameterIndex, x);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		_delegate.setLong(parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		_delegate.setFloat(parameterIndex, x);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		_delegate.setDouble(parameterIndex, x);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		_delegate.setURL(parameterIndex, x);
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		_delegate.setArray(parameterIndex, x);
	}

	/**
	 * The Calendar and plain overloads forward independently, so overriding setTime(int, Time)
	 * leaves setTime(int, Time, Calendar) unchanged. The same holds for setDate and setTimestamp.
	 */
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		_delegate.setTime(parameterIndex, x, cal);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		_delegate.setTime(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		_delegate.setDate(parameterIndex, x, cal);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		_delegate.setDate(parameterIndex, x);
	}

	/**
	 * The ResultSet is the delegate's own, so its getStatement() gives the delegate rather than
	 * this wrapper.
	 */
	public ResultSet executeQuery() throws SQLException {
		return _delegate.executeQuery();
	}

	public int executeUpdate() throws SQLException {
		return _delegate.executeUpdate();
	}

	/**
	 * Both NULL-binding overloads forward separately, so a subclass that tracks null values needs
	 * to override both.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		_delegate.setNull(parameterIndex, sqlType);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		_delegate.setNull(parameterIndex, sqlType, typeName);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		_delegate.setBigDecimal(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		_delegate.setString(parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		_delegate.setBytes(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		_delegate.setTimestamp(parameterIndex, x, cal);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		_delegate.setTimestamp(parameterIndex, x);
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		_delegate.setAsciiStream(parameterIndex, x);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		_delegate.setAsciiStream(parameterIndex, x, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		_delegate.setAsciiStream(parameterIndex, x, length);
	}

	/**
	 * Deprecated in JDBC. It is forwarded as is, so the delegate's driver decides whether it is
	 * supported.
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		_delegate.setUnicodeStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		_delegate.setBinaryStream(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		_delegate.setBinaryStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		_delegate.setBinaryStream(parameterIndex, x, length);
	}

	/**
	 * Clears the delegate's bound values. A subclass that keeps its own record of parameters has
	 * to override this too to stay in step.
	 */
	public void clearParameters() throws SQLException {
		_delegate.clearParameters();
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		_delegate.setObject(parameterIndex, x);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
		_delegate.setObject(parameterIndex, x, targetSqlType, scale);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		_delegate.setObject(parameterIndex, x, targetSqlType);
	}

	/**
	 * Adds the delegate's current values to its batch. Overridden setters saw those values when
	 * they were bound, not again here.
	 */
	public void addBatch() throws SQLException {
		_delegate.addBatch();
	}

	public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
		_delegate.setCharacterStream(parameterIndex, x, length);
	}

	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
		_delegate.setCharacterStream(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		_delegate.setCharacterStream(parameterIndex, x, length);
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		_delegate.setRef(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		_delegate.setBlob(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, InputStream x) throws SQLException {
		_delegate.setBlob(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
		_delegate.setBlob(parameterIndex, x, length);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		_delegate.setClob(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
		_delegate.setClob(parameterIndex, x, length);
	}

	public void setClob(int parameterIndex, Reader x) throws SQLException {
		_delegate.setClob(parameterIndex, x);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return _delegate.getMetaData();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return _delegate.getParameterMetaData();
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		_delegate.setRowId(parameterIndex, x);
	}

	public void setNString(int parameterIndex, String x) throws SQLException {
		_delegate.setNString(parameterIndex, x);
	}

	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
		_delegate.setNCharacterStream(parameterIndex, x);
	}

	public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		_delegate.setNCharacterStream(parameterIndex, x, length);
	}

	public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
		_delegate.setNClob(parameterIndex, x, length);
	}

	public void setNClob(int parameterIndex, Reader x) throws SQLException {
		_delegate.setNClob(parameterIndex, x);
	}

	public void setNClob(int parameterIndex, NClob x) throws SQLException {
		_delegate.setNClob(parameterIndex, x);
	}

	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
		_delegate.setSQLXML(parameterIndex, x);
	}

	/**
	 * The Statement methods that take SQL text are forwarded too. JDBC has a PreparedStatement
	 * reject them with SQLException, so the outcome is whatever the delegate's driver does.
	 */
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		return _delegate.execute(sql, autoGeneratedKeys);
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return _delegate.execute(sql, columnIndexes);
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException {
		return _delegate.execute(sql, columnNames);
	}

	public boolean execute(String sql) throws SQLException {
		return _delegate.execute(sql);
	}

	/**
	 * Closes the delegate itself. Afterwards isClosed() reports the delegate's state, and further
	 * calls fail in the driver.
	 */
	public void close() throws SQLException {
		_delegate.close();
	}

	/**
	 * The wrapper adds no locking, so a cancel from another thread acts on the delegate as far as
	 * the driver allows.
	 */
	public void cancel() throws SQLException {
		_delegate.cancel();
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		return _delegate.executeQuery(sql);
	}

	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		return _delegate.executeUpdate(sql, autoGeneratedKeys);
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return _delegate.executeUpdate(sql, columnIndexes);
	}

	public int executeUpdate(String sql) throws SQLException {
		return _delegate.executeUpdate(sql);
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		return _delegate.executeUpdate(sql, columnNames);
	}

	public void addBatch(String sql) throws SQLException {
		_delegate.addBatch(sql);
	}

	/**
	 * Limits and options such as max rows, fetch size and query timeout are stored only in the
	 * delegate. Reading or setting them here is the same as doing so on the delegate.
	 */
	public int getMaxFieldSize() throws SQLException {
		return _delegate.getMaxFieldSize();
	}

	public void setMaxFieldSize(int max) throws SQLException {
		_delegate.setMaxFieldSize(max);
	}

	public int getMaxRows() throws SQLException {
		return _delegate.getMaxRows();
	}

	public void setMaxRows(int rows) throws SQLException {
		_delegate.setMaxRows(rows);
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		_delegate.setEscapeProcessing(enable);
	}

	public int getQueryTimeout() throws SQLException {
		return _delegate.getQueryTimeout();
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		_delegate.setQueryTimeout(seconds);
	}

	public SQLWarning getWarnings() throws SQLException {
		return _delegate.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		_delegate.clearWarnings();
	}

	public void setCursorName(String name) throws SQLException {
		_delegate.setCursorName(name);
	}

	public ResultSet getResultSet() throws SQLException {
		return _delegate.getResultSet();
	}

	/**
	 * Update count, extra results and the current result set describe the delegate's last
	 * execution, whether it was started through the wrapper or not.
	 */
	public int getUpdateCount() throws SQLException {
		return _delegate.getUpdateCount();
	}

	public boolean getMoreResults(int current) throws SQLException {
		return _delegate.getMoreResults(current);
	}

	public boolean getMoreResults() throws SQLException {
		return _delegate.getMoreResults();
	}

	public void setFetchDirection(int direction) throws SQLException {
		_delegate.setFetchDirection(direction);
	}

	public int getFetchDirection() throws SQLException {
		return _delegate.getFetchDirection();
	}

	public void setFetchSize(int rows) throws SQLException {
		_delegate.setFetchSize(rows);
	}

	public int getFetchSize() throws SQLException {
		return _delegate.getFetchSize();
	}

	public int getResultSetConcurrency() throws SQLException {
		return _delegate.getResultSetConcurrency();
	}

	public int getResultSetType() throws SQLException {
		return _delegate.getResultSetType();
	}

	public void clearBatch() throws SQLException {
		_delegate.clearBatch();
	}

	public int[] executeBatch() throws SQLException {
		return _delegate.executeBatch();
	}

	/**
	 * Returns the delegate's connection, which knows nothing of this wrapper.
	 */
	public Connection getConnection() throws SQLException {
		return _delegate.getConnection();
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		return _delegate.getGeneratedKeys();
	}

	public int getResultSetHoldability() throws SQLException {
		return _delegate.getResultSetHoldability();
	}

	public boolean isClosed() throws SQLException {
		return _delegate.isClosed();
	}

	public void setPoolable(boolean poolable) throws SQLException {
		_delegate.setPoolable(poolable);
	}

	public boolean isPoolable() throws SQLException {
		return _delegate.isPoolable();
	}

	public void closeOnCompletion() throws SQLException {
		_delegate.closeOnCompletion();
	}

	public boolean isCloseOnCompletion() throws SQLException {
		return _delegate.isCloseOnCompletion();
	}

	/**
	 * Answers with the wrapper first. If iface is any type this object has, such as
	 * PreparedStatement, DelegatePS or a subclass, this object is returned; only other types go to
	 * the delegate. So unwrap(PreparedStatement.class) yields the wrapper, not the driver's
	 * statement.
	 */
	public Object unwrap(Class iface) throws SQLException {
		return iface.isInstance(this) ? this : _delegate.unwrap(iface);
	}

	/**
	 * Mirrors unwrap. It returns true when the wrapper itself matches, and otherwise gives the
	 * delegate's answer.
	 */
	public boolean isWrapperFor(Class iface) throws SQLException {
		return iface.isInstance(this) || _delegate.isWrapperFor(iface);
	}
}

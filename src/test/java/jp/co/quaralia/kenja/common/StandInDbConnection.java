package jp.co.quaralia.kenja.common;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import jp.co.quaralia.kenja.common.dao.DbConnection;
import jp.co.quaralia.kenja.common.util.KenjaParameters;
import db2standin.Db2StandIn;

/**
 * The DbConnection a caller of the library hands in, here over a stand-in database: every
 * getRWConnection/getROConnection opens a new connection, with autocommit off.
 */
public class StandInDbConnection implements DbConnection {
	private final String _url;
	private final KenjaParameters _params;

	public StandInDbConnection(final String url, final KenjaParameters params) {
		_url = url;
		_params = params;
	}

	public DataSource getDataSource() {
		return null;
	}

	public Connection getRWConnection() throws SQLException {
		final Connection conn = Db2StandIn.connect(_url);
		conn.setAutoCommit(false);
		return conn;
	}

	public Connection getROConnection() throws SQLException {
		// Read-only callers get the same kind of writable connection, with autocommit off.
		return getRWConnection();
	}

	public String getDbUrl() {
		return _url;
	}

	public KenjaParameters getParameters() {
		return _params;
	}

	public String getDbHost() {
		return "localhost";
	}

	public String getDbName() {
		// The URL doubles as the database name.
		return _url;
	}

	public String getDriverName() {
		return "H2";
	}

	public String getDriverVersion() {
		return "1.4.200";
	}

	/**
	 * No field holds a connection, so there is nothing here to release.
	 */
	public void close() {
	}

	public void closeQuietly() {
	}
}

/*
 * Keeps one update statement per instance, prepares it on first use and reuses it until
 * closeQuietly. A subclass gets the statement from ps(), binds its values and then calls
 * executeUpdate(). The order matters because ps() clears any values already bound. A failed update
 * is rethrown with the SQL text attached.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.SQLException;

import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.lang.QuietlyClosable;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.logging.Log;

/**
 * 1つの更新SQLを実行するDAO。
 * 文は初めて使うときに準備し、closeQuietlyまで使い回す。Connectionはcommit、rollback、closeしない。
 */
public abstract class AbstractDaoUpdator implements QuietlyClosable {

	private final Log _logger;
	private final Connection _connection;
	private final ControlMaster _controlMaster;
	private final KenjaParameters _parameters;
	/**
	 * Null until the first ps call and again after closeQuietly.
	 */
	private KenjaPS _ps;

	/**
	 * @param cm コントロールマスタ。nullも可
	 * @param params パラメータ。nullも可
	 */
	public AbstractDaoUpdator(final Log log, final Connection conn, final ControlMaster cm,
			final KenjaParameters params) {
		_logger = log;
		_connection = conn;
		_controlMaster = cm;
		_parameters = params;
	}

	/** @return 更新SQL */
	public abstract String getUpdateSql();

	/** @return パラメータを消去した文 */
	protected KenjaPS ps() throws SQLException {
		return ps(true);
	}

	/**
	 * @param clearParameters 準備済みの文のパラメータを消去するか
	 * @return 文。初めての場合は準備する
	 */
	protected KenjaPS ps(final boolean clearParameters) throws SQLException {
		if (null == _ps) {
			// A new statement needs no clearing. getUpdateSql is asked here once, and the
			// statement keeps that SQL until it is closed.
			_ps = new KenjaPS(_connection.prepareStatement(getUpdateSql()));
		} else if (clearParameters) {
			_ps.clearParameters();
		}
		return _ps;
	}

	/**
	 * 設定済みのパラメータのまま実行する。
	 * @return 更新件数
	 */
	protected int executeUpdate() throws SQLException {
		try {
			// Passes false so the values the subclass has just bound are kept; calling ps() here
			// would erase them.
			return ps(false).executeUpdate();
		} catch (final SQLException e) {
			final String msg = e.getMessage() + " sql=" + getUpdateSql();
			_logger.debug(msg);
			// The new exception keeps the SQLState and error code and chains the original. Callers
			// see the SQL without losing the driver's error.
			final SQLException rtn = new SQLException(msg, e.getSQLState(), e.getErrorCode());
			rtn.setNextException(e);
			throw rtn;
		}
	}

	protected ControlMaster getControlMaster() {
		return _controlMaster;
	}

	protected KenjaParameters getParameters() {
		return _parameters;
	}

	/**
	 * 文だけを閉じる。Connectionは閉じない。
	 */
	public void closeQuietly() {
		DbUtils.closeQuietly(_ps);
		// Reset so that a later ps() prepares a fresh statement instead of reusing a closed one.
		_ps = null;
	}
}

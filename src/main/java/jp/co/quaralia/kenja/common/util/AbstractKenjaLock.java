/*
 * Takes and releases a lock held as a database row. lock() runs a subclass-supplied INSERT and
 * unlock() runs a subclass-supplied DELETE, each on a read-write connection from the DbConnection,
 * and each commits and records the outcome in _isLocked. Each direction calls its pre-hook,
 * executes through an inner DAO, commits, closes the connection and then calls its post-hook. The
 * inner DAOs call back into the outer instance for the SQL text and parameter binding. An insert
 * that adds no row, or one that fails with the SQLException matched at the catch, is reported as
 * false rather than thrown.
 */
package jp.co.quaralia.kenja.common.util;

import java.sql.Connection;
import java.sql.SQLException;

import jp.co.quaralia.kenja.common.dao.DaoUtils;
import jp.co.quaralia.kenja.common.dao.DbConnection;
import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.dao.update.AbstractDaoUpdator;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.logging.Log;

public abstract class AbstractKenjaLock {
	
	final Log _log;
	private final DbConnection _dbcon;
	/**
	 * Set to true only after a lock commit succeeds and to false only after an unlock commit
	 * succeeds, so a failed unlock leaves the previous value in place.
	 */
	private boolean _isLocked;
	
	/**
	 * コンストラクタ
	 */
	public AbstractKenjaLock(final Log log, final DbConnection dbcon) {
		_log = log;
		_dbcon = dbcon;
		_isLocked = false;
	}
	
	/**
	 * Kenja_LockのTABLENAME値を返す。
	 * @return Kenja_LockのTABLENAME値
	 */
	public abstract String getTableName();
	
	/**
	 * Kenja_Lockのロックを取得する前に呼び出される
	 */
	public void preLock(final DbConnection dbcon) {
	}

	/**
	 * Kenja_Lockのロックに成功した後で呼び出される
	 */
	public void postLock(final DbConnection dbcon) {
	}
	
	/**
	 * Kenja_Lockのロック取得用SQL(INSERT)を返す
	 * @return ロック取得用SQL
	 */
	protected abstract String getLockSql();

	/**
	 * Kenja_Lockのロック取得用SQLのパラメータ設定を行う
	 * @param ps
	 */
	protected abstract void getLockParams(final KenjaPS ps) throws SQLException;

	/**
	 * Kenja_Lockのロックが取得済みかどうかを返す
	 * @return ロック状態
	 */
	public final boolean isLocked() {
		return _isLocked;
	}
	
	/**
	 * ロック取得を行う
	 * @return ロックに成功した場合真
	 */
	public boolean lock() throws SQLException {
		// The hook runs before any connection is opened and runs even when the lock then fails; no
		// hook is called on failure.
		preLock(_dbcon);
		Connection conn = null;
		DAOLock lockObj = null;
		try {
			conn = _dbcon.getRWConnection();
			lockObj = new DAOLock(conn);
			final int rows = lockObj.lock(); // 実行
			// No row inserted means the lock is not taken; this returns without commit, and the
			// finally block still closes the DAO and the connection.
			if (rows <= 0) {
				_log.info("ロック獲得できない");
				return false;
			}
			// A failed commit goes to the catch below and the lock is not taken. Once committed,
			// the connection is closed and conn set to null so the finally block does not close it
			// a second time.
			conn.commit();
			DbUtils.closeQuietly(conn);
			// postLock receives the DbConnection, not the already closed conn, and _isLocked
			// becomes true only after postLock returns.
			postLock(_dbcon);
			conn = null;
			_isLocked = true;
			_log.info("ロック獲得:成功");
			return true;
		} catch (final SQLException e) {
			try {
				// conn is still null if getRWConnection threw; DbUtils.rollback does nothing for a
				// null connection.
				DbUtils.rollback(conn);
			} catch (final SQLException ex) {
				_log.error("ロック獲得失敗のrollbackで例外発生", ex);
				// A rollback failure replaces the original exception e, which is then neither
				// logged nor rethrown.
				throw ex;
			}
			// An exception matching this error code and SQL state gets the same result as an
			// insert that affected no rows: false, with no exception.
			if (DaoUtils.compareSQLException(e, -803, "23505")) {
				_log.info("ロック獲得できない");
				return false;
			}
			_log.fatal("ロック獲得時に例外発生", e);
			throw e;
			
		} finally {
			// Runs on every path; after a successful commit conn is null, so only the DAO is
			// closed here.
			if (null != lockObj) {
				lockObj.closeQuietly();
			}
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Kenja_Lockのロックを解放する前に呼び出される
	 */
	public void preUnlock(final DbConnection dbcon) {
	}

	/**
	 * Kenja_Lockのロックを解放した後で呼び出される
	 */
	public void postUnlock(final DbConnection dbcon) {
	}
	
	/**
	 * Kenja_Lockのロック解放用SQL(DELETE)を返す
	 * @return ロック解放用SQL
	 */
	protected abstract String getUnlockSql();

	/**
	 * Kenja_Lockのロック解放用SQLのパラメータ設定を行う
	 * @param ps
	 */
	protected abstract void getUnlockParams(final KenjaPS ps) throws SQLException;
	
	/**
	 * ロック解放を行う。
	 */
	public void unlock() {
		// Unlike lock(), every SQLException is logged and swallowed, so callers can detect a
		// failed release only through isLocked().
		preUnlock(_dbcon);
		Connection conn = null;
		DAOUnlock unlockObj = null;
		try {
			conn = _dbcon.getRWConnection();
			unlockObj = new DAOUnlock(conn);
			// The row count is ignored, so a DELETE that matches nothing still commits and clears
			// _isLocked.
			unlockObj.unlock(); // 実行
			conn.commit();
			DbUtils.closeQuietly(conn);
			postUnlock(_dbcon);
			conn = null;
			_isLocked = false;
			_log.info("ロック解放:成功");
		} catch (final SQLException e) {
			try {
				DbUtils.rollback(conn);
			} catch (final SQLException ex) {
				// Here a rollback failure is only logged, not rethrown as in lock().
				_log.error("ロック解放失敗のrollbackで例外発生", ex);
			}
			_log.error("ロック解放時に例外発生", e);
		} finally {
			if (null != unlockObj) {
				unlockObj.closeQuietly();
			}
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Lock用DAO
	 */
	private class DAOLock extends AbstractDaoUpdator {
		
		/**
		 * コンストラクタ
		 */
		public DAOLock(final Connection conn) {
			super(_log, conn, null, null);
		}
		
		public String getUpdateSql() {
			return AbstractKenjaLock.this.getLockSql();
		}
		
		/**
		 * Parameters are bound on the statement from ps(false) before executeUpdate, whose
		 * affected-row count lock() checks.
		 */
		int lock() throws SQLException {
			AbstractKenjaLock.this.getLockParams(ps(false));
			return executeUpdate();
		}
	}
	
	/**
	 * UnLock用DAO
	 */
	private class DAOUnlock extends AbstractDaoUpdator {
		
		/**
		 * コンストラクタ
		 */
		public DAOUnlock(final Connection conn) {
			super(_log, conn, null, null);
		}
		
		public String getUpdateSql() {
			return AbstractKenjaLock.this.getUnlockSql();
		}
		
		/**
		 * Mirrors DAOLock.lock() with the unlock SQL and parameters; its return value is not used
		 * by unlock().
		 */
		int unlock() throws SQLException {
			AbstractKenjaLock.this.getUnlockParams(ps(false));
			return executeUpdate();
		}
	}
}

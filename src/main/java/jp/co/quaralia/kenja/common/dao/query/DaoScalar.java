/*
 * Runs one query with SQL and parameters from a subclass and returns one column of the first row.
 * It closes the statement and result set but never the connection. AsDate narrows the result to a
 * KenjaDateImpl.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.logging.Log;

/**
 * 1つの値を検索する。最初の行の指定列を返す。
 */
public abstract class DaoScalar {

	private final Log _log;
	/**
	 * JDBC column index, starting at 1.
	 */
	private final int _columnIndex;

	/** 読込み中のコントロールマスタ */
	protected ControlMaster _cm;

	protected DaoScalar(final Log log, final int columnIndex) {
		_log = log;
		_columnIndex = columnIndex;
	}

	protected abstract String getQuerySql();

	protected abstract Object[] getQueryParams();

	/**
	 * @return 最初の行の値。行がない場合、SQLのNULLの場合はnull
	 */
	public Object load(final Connection conn, final ControlMaster cm) throws SQLException {
		// Set before getQueryParams runs so a subclass can build parameters from the control
		// master.
		_cm = cm;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AbstractDaoLoader.prepare(_log, conn, getQuerySql(), getQueryParams());
			rs = ps.executeQuery();
			// Any rows after the first are ignored.
			return rs.next() ? rs.getObject(_columnIndex) : null;
		} finally {
			DbUtils.closeQuietly(null, ps, rs);
		}
	}

	/**
	 * 日付を検索する。
	 */
	public static abstract class AsDate extends DaoScalar {
		protected AsDate(final Log log, final int columnIndex) {
			super(log, columnIndex);
		}

		public KenjaDateImpl load(final Connection conn, final ControlMaster cm) throws SQLException {
			// The column must hold a java.util.Date, such as java.sql.Date, or the cast throws
			// ClassCastException.
			return KenjaDateImpl.getInstance((Date) super.load(conn, cm));
		}
	}
}

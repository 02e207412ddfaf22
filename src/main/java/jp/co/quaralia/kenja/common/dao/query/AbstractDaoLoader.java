/*
 * Runs one query and hands each result row to a subclass hook that builds domain objects. It
 * counts read and rejected rows and logs each rejection together with its row. Subclasses supply
 * the SQL, its positional parameters and mapToInstance, and may add work before and after through
 * preLoad and postLoad. The connection and control master of the current load stay in fields so
 * those hooks can read them. Other DAOs in the package reuse prepare to log and bind their SQL.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.util.KenjaToStrUtils;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * 検索結果を1行ずつmapToInstanceへ渡してドメインオブジェクトを作るローダ。
 * <pre>
 * load(conn, cm)の流れ:
 *   preLoad() → getQuerySql()/getQueryParams(cm)で検索 → 行ごとにmapToInstance(行Map) → postLoad()
 * mapToInstanceが空でない文字列を返した行は、その理由とともに不採用として記録する。
 * 空文字列は記録しない読み飛ばし、それ以外(nullを含む)は採用。
 * Connectionはcommit、rollback、closeしない。
 * </pre>
 */
public abstract class AbstractDaoLoader {

	private final Log _log;

	/** 読込み中のConnection */
	protected Connection _conn;

	/** 読込み中のコントロールマスタ */
	protected ControlMaster _cm;

	protected AbstractDaoLoader(final Log log) {
		_log = log;
	}

	/**
	 * 読み込む。
	 */
	public void load(final Connection conn, final ControlMaster cm) throws SQLException {
		// Stored before preLoad so every hook of this load sees them; the next load overwrites
		// them.
		_conn = conn;
		_cm = cm;
		preLoad();

		int read = 0;
		int rejected = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepare(_log, conn, getQuerySql(), getQueryParams(cm));
			rs = ps.executeQuery();
			final ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				read++;
				// Case-insensitive keys let mapToInstance read a column as "CHAIRCD" or "chaircd".
				// Keys are column labels, so a SQL alias replaces the column name.
				final Map row = new CaseInsensitiveMap();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				final Object r = mapToInstance(row);
				// Only a non-empty String counts as a rejection and is logged. "" is skipped
				// silently, and any other return value, null included, counts as taken.
				if (r instanceof String && StringUtils.isNotEmpty((String) r)) {
					rejected++;
					_log.warn(r + " " + KenjaToStrUtils.toString(row, null, null, null, null));
				}
			}
		} finally {
			// The null argument leaves the connection open. If the query or a hook throws, the
			// statement and result set are still closed but postLoad is not reached.
			DbUtils.closeQuietly(null, ps, rs);
		}
		if (_log.isDebugEnabled()) {
			_log.debug("read=" + read + " rejected=" + rejected);
		}
		postLoad();
	}

	/**
	 * sqlを準備し、paramsを位置順に設定する。
	 */
	static PreparedStatement prepare(final Log log, final Connection conn, final String sql,
			final Object[] params) throws SQLException {
		if (log.isDebugEnabled()) {
			log.debug("sql=" + sql + " params=" + (null == params ? null : Arrays.asList(params)));
		}
		final PreparedStatement ps = conn.prepareStatement(sql);
		// Values bind by 1-based position in array order. A null array binds nothing.
		for (int i = 0; null != params && i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	/** 検索の前に呼ばれる */
	protected void preLoad() throws SQLException {
	}

	/** すべての行の後に呼ばれる */
	protected void postLoad() throws SQLException {
	}

	/**
	 * 1行をドメインオブジェクトにする。
	 * @return 不採用の場合はその理由。""は記録しない読み飛ばし
	 */
	public abstract Object mapToInstance(Map row);

	public abstract String getQuerySql();

	/**
	 * @return 位置順のパラメータ。プレースホルダがない場合はnull
	 */
	public abstract Object[] getQueryParams(ControlMaster cm);
}

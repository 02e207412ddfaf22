/*
 * Reads the students on each chair's roster on one date, over a connection held between open() and
 * close(). getMeiboMapList needs open() first unless the chair set is empty. It binds the control
 * master's year, current semester and the date, and limits CHAIRCD to the given chairs. Each row's
 * student is then added to the list of its chair.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.quaralia.kenja.common.dao.DbConnection;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Student;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 講座名簿(CHAIR_STD_DAT)を読む。open()で読込み専用の接続を得て、close()で閉じる。
 */
public class DaoMeibo {
	private static final Log log = LogFactory.getLog(DaoMeibo.class);

	private final DbConnection _dbcon;
	private final ControlMaster _cm;
	/**
	 * Null until open() and again after close().
	 */
	private Connection _conn;

	public DaoMeibo(final DbConnection dbcon, final ControlMaster cm) {
		_dbcon = dbcon;
		_cm = cm;
	}

	public void open() throws SQLException {
		_conn = _dbcon.getROConnection();
	}

	/** 接続を閉じる。開いていなければ何もしない */
	public void close() {
		DbUtils.closeQuietly(_conn);
		_conn = null;
	}

	/**
	 * @param date 名簿の日付
	 * @param chairs 講座の集合
	 * @return 講座(Chair) → その日の名簿の生徒(Student)のList。生徒のいない講座は空のList
	 */
	public Map getMeiboMapList(final KenjaDateImpl date, final Set chairs) throws SQLException {
		final Map rtn = new HashMap();
		// An empty set returns an empty map without touching the database.
		if (chairs.isEmpty()) {
			return rtn;
		}
		// Every requested chair gets a list up front, which is why a chair with no roster rows
		// maps to an empty list.
		for (final Iterator it = chairs.iterator(); it.hasNext();) {
			rtn.put(it.next(), new ArrayList());
		}
		final StringBuffer sql = new StringBuffer();
		sql.append("select CHAIRCD, SCHREGNO from CHAIR_STD_DAT");
		// A row counts only when the date lies within its start and end dates, both inclusive.
		sql.append(" where YEAR = ? and SEMESTER = ? and ? between APPDATE and APPENDDATE");
		DaoChairsUtils.sqlChairCondition(" and ", "CHAIRCD", sql, chairs);
		// Ordering by SCHREGNO fills each chair's list in that order.
		sql.append(" order by CHAIRCD, SCHREGNO");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AbstractDaoLoader.prepare(log, _conn, sql.toString(), new Object[] {
					_cm.getCurrentYearAsString(),
					_cm.getCurrentSemester().getCodeAsString(),
					date.getSQLDate(),
			});
			rs = ps.executeQuery();
			while (rs.next()) {
				final List students = (List) rtn.get(Chair.getInstance(_cm.getCategory(), rs.getString(1)));
				final Student student = Student.getInstance(_cm.getCategory(), rs.getString(2));
				// A row is skipped if its chair is not one of the requested keys, or if its chair
				// code or student number is not known in the category.
				if (null != students && null != student) {
					students.add(student);
				}
			}
		} finally {
			DbUtils.closeQuietly(null, ps, rs);
		}
		return rtn;
	}
}

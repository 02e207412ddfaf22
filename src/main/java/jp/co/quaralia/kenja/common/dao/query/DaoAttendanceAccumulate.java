/*
 * Computes one student's attendance totals for one subject: absences, late/early counts and a
 * converted absence total. getAttendanceAccumulate first builds a ChairCondition, which keeps only
 * the subject's chairs that list the student's home room and turns them into a CHAIRCD clause.
 * That clause goes into two queries on ATTEND_DAT. query1 counts absence rows from the start of
 * the year scope up to the reference date. query2 counts late/early rows per semester through a
 * union of one select per semester. The statements use the shared _conn, and that connection is
 * left open.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Semester;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.domain.SubClass;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 出席簿から累積データ(欠時数/遅刻数/欠課数)を列挙します。
 * <br>
 *
 *
 */
public final class DaoAttendanceAccumulate {
	/** log */
	static final Log log = LogFactory.getLog(DaoAttendanceAccumulate.class);

	/**
	 * コネクション
	 */
	private final Connection _conn;

	/**
	 * 年度・学期・累積検索基準日
	 */
	private final ControlMaster _cm;

	/**
	 * コンストラクター
	 * @param conn コネクション
	 * @param cm 年度・学期・累積検索基準日
	 */
	public DaoAttendanceAccumulate(final Connection conn,final ControlMaster cm) {
		_conn = conn;
		_cm = cm;
	}

	/**
	 * SQL1(累積欠時のSQL)を作成します。<br>
	 * @param sqlChair 講座の条件式
	 * @return SQL
	 */
	private String sql1(final String sqlChair) {
		// Builds a single count query. Its placeholders are bound in this order: student code,
		// year-scope start date, reference date (exclusive) and year string, followed by one code
		// per chair in the chair clause.
		final StringBuffer sql = new StringBuffer(1024 + sqlChair.length());
		sql.append("select");
		sql.append("    count(*) as count");

		sql.append("  from ").append("ATTEND_DAT");
		sql.append("  where SCHREGNO = ?");
		sql.append("    and ? <= ATTENDDATE and ATTENDDATE < ?");
		sql.append("    and DI_CD in ('4','5','6','11','12','13','14')");
		sql.append("    and YEAR = ?");
		sql.append(sqlChair);

		return sql.toString();
	}

	/**
	 * 累積欠時(madokaの欠課を加算したくない事由による欠時で累積)を取得します。<br>
	 * @param throughTheYear [スコープ]年度
	 * @param date 基準日時
	 * @param student 生徒
	 * @param chairCondition 条件式付きの講座
	 * @return 欠時数(累積)
	 * @throws SQLException SQL例外が発生した場合
	 */
	private int query1(
			final Semester throughTheYear,
			final KenjaDateImpl date,
			final Student student,
			final ChairCondition chairCondition
	) throws SQLException {
		// The chair clause and its placeholder count both come from the same ChairCondition, so
		// the codes that setChairsCode binds line up with the "?" marks appended at the end.
		final String sql = sql1(chairCondition.getSQL());
		final KenjaPS ps = new KenjaPS(_conn.prepareStatement(sql));
		ps.clearParameters();

		ResultSet rs = null;
		try {
			int c = 1;
			ps.setString(c++, student.getCode());
			ps.setDate(c++, throughTheYear.getSDate());
			ps.setDate(c++, date);
			ps.setString(c++, _cm.getCurrentYearAsString());
			c = chairCondition.setChairsCode(ps, c);

			rs = ps.executeQuery();
			// When no row comes back, -1 is returned, and getAttendanceAccumulate passes it
			// unchanged into rtn[0] and rtn[2].
			if (!rs.next()) {
				/// レコードがない場合(通常は存在せず、あっても異常発生時)
				return -1;
			}

			return rs.getInt(1);
		} finally {
			// Only the statement and result set are closed here; the connection is passed as null
			// so that _conn stays open for the next query.
			DbUtils.closeQuietly(null, ps, rs);
		}
	}


	/**
	 * SQL2(遅刻/早退のSQL)を作成します。<br>
	 * 注意) 同時刻にあった場合、遅刻/早退のように不可算されることもある<br>
	 * @param semesNum [スコープ]学期(学年末を除く)の数
	 * @param sqlChair 講座の条件式
	 * @return SQL
	 */
	private String sql2(final int semesNum,final String sqlChair) {
		// Each semester gets one select that carries its own semester code as a column. This lets
		// the rows be sorted by semester after the union. With 2 semesters and 2 chairs, the SQL
		// has 2*(6+2)=16 placeholders.
		final StringBuffer sql = new StringBuffer(semesNum*(1024 + sqlChair.length()));

		// The separator starts empty and is set after the first select, so "union" only appears
		// between selects.
		String union = "";
		for (int i=0; i<semesNum; i++) {
			sql.append(union);
			union = "\n union ";

			sql.append("select");
			sql.append("    count(*) as count,");
			sql.append("    cast(? as integer) as semester");

			sql.append("  from ").append("ATTEND_DAT");
			sql.append("  where SCHREGNO = ?");
			sql.append("    and ATTENDDATE between ? and ?");
			sql.append("    and ATTENDDATE < ?");	/// 基準日時
			sql.append("    and DI_CD in ('15','16')");	/// 遅刻早退
			sql.append("    and YEAR = ?");
			sql.append(sqlChair);
		}
		sql.append("\n order by semester");

		return sql.toString();
	}

	/**
	 * 指定された年度における学年末以外の学期を列挙するコレクションを返します。<br>
	 * @param throughTheYear 年度
	 * @return この年度で有効な学期のコレクション
	 */
	private static List semes(final Semester throughTheYear) {
		// Copies the category's semester list so that removals leave the source list unchanged.
		// The year-scope semester itself is then dropped. For example, a list with codes 1, 2 and
		// 9 gives back [1, 2].
		final List rtn = new LinkedList(Semester.getEnumList(throughTheYear.getCategory()));
		rtn.remove(throughTheYear);

		// 学年末(コード9)は除外
		final Iterator it = rtn.iterator();
		// Also removes any other entry with code 9, so only ordinary semesters are left.
		while (it.hasNext()) {
			final Semester semester = (Semester)it.next();
			if (9 == semester.getCode()) 
				it.remove();
		}

		return rtn;
	}

	/**
	 * 遅刻/早退による累積欠時数の配列を取得します。<br>
	 * 注意) 同時刻にあった場合、遅刻/早退のように不可算されることもある<br>
	 * @param throughTheYear [スコープ]年度
	 * @param date 基準日時
	 * @param student 生徒
	 * @param chairCondition 条件式付きの講座
	 * @return 配列
	 * @throws SQLException SQL例外が発生した場合
	 */
	private int[] query2(
			final Semester throughTheYear,
			final KenjaDateImpl date,
			final Student student,
			final ChairCondition chairCondition
	) throws SQLException {
		/// 基準日時を年度末とした場合の学期リスト
		final List semes = semes(throughTheYear);

		/// SQL
		final String sql = sql2(semes.size(),chairCondition.getSQL());
		// The SQL holds one select for each entry in semes, so the binding loop below has to walk
		// that same list in the same order.
		final KenjaPS ps = new KenjaPS(_conn.prepareStatement(sql));
		ps.clearParameters();

		ResultSet rs = null;
		try{
			// The binding order follows sql2 exactly: semester code, student, semester start,
			// semester end, reference date, year, then the chair codes. It then repeats for each
			// semester.
			int c = 1;
			final Iterator it = semes.iterator();
			while (it.hasNext()) {
				final Semester semester = (Semester)it.next();
				ps.setInt(c++,semester.getCode());	/// semester
				ps.setString(c++,student.getCode());	/// SCHREGNO
				ps.setDate(c++,semester.getSDate());	/// 学期開始日
				ps.setDate(c++,semester.getEDate());	/// 学期終了日
				ps.setDate(c++,date);					/// 基準日時
				ps.setString(c++,_cm.getCurrentYearAsString());	/// 年度
				c = chairCondition.setChairsCode(ps, c);
			}

			// Array slots are filled in the order rows arrive, which is sorted by semester code.
			// If fewer rows come back than there are semesters, the remaining slots stay 0.
			int n = 0;
			final int rtn[] = new int[semes.size()];

			rs = ps.executeQuery();
			while (rs.next()) {
				final int lateCount = rs.getInt(1);
				final int semCd = rs.getInt(2);
				log.debug("    遅刻早退回数=" + lateCount + ", 学期コード=" + semCd);
				rtn[n++] = lateCount;
			}

			return rtn;
		} finally {
			DbUtils.closeQuietly(null, ps, rs);
		}
	}

	/**
	 * 累積欠時数,遅刻数,欠課数
	 * @param date 基準日時
	 * @param student 生徒
	 * @param subClass 科目
	 * @return 累積欠時数,遅刻数,欠課数
	 * @throws SQLException SQL例外が発生した場合
	 */
	public double[] getAttendanceAccumulate(
			final KenjaDateImpl date,final Student student,final SubClass subClass)
	throws SQLException{
		// The stopwatch is appended to the closing log line, so that line shows how long the whole
		// calculation took.
		final StopWatch sw = new StopWatch();
		sw.start();

		/// 講座条件付きの科目
		final ChairCondition chairCondition = new ChairCondition(student.getHomeRoom(),subClass.getChairs());
		// These are the chairs that remain after the home-room filter. Only they are used in the
		// queries and written to the log.
		final Collection chairs = chairCondition.getChairs();

		/// LOG
		{
			final StringBuffer sb = new StringBuffer(128);
			sb.append("累積検索開始...:");
			sb.append(student.getHomeRoom()).append(",");
			sb.append(student.getAttendNo()).append(",");
			sb.append(student).append(", ");
			sb.append("科目=").append(subClass.getAbbr()).append(", ");
			sb.append("講座=(").append(chairs.size()).append(")").append(chairs);
			// Written at fatal level, as is the result line further down.
			log.fatal(sb);
		}

		/// 累積欠時(madokaの欠課を加算したくない事由による欠時で累積)
		/// 学年末(コード9)の学期を年度として使う
		final Semester throughTheYear = Semester.getInstance(_cm.getCategory(),9);
		final int absenceCount = query1(throughTheYear, date, student, chairCondition);

		/// 遅刻/早退の配列
		/// 注意) 同時刻にあった場合、遅刻/早退のように不可算されることもある
		final int[] lates = query2(throughTheYear, date, student, chairCondition);
		/// 遅刻/早退の累積回数
		int sum = 0;
		// The per-semester late/early counts are added into a single total. For example, [2, 1]
		// gives 3.
		for (int i=0; i<lates.length; i++) sum += lates[i];

		/// 累積欠時,累積遅刻,累積欠課<br>
		/// [注意]<br>
		///    時間とコマ数を関連づける設定が、SCHOOL_MSTにある時は、そのデータで算出している（rtn[1]は遅刻のコマ数）<br>
		///    もし、時間とコマ数を同じにしていないところがあれば、ここの処理で実装している（学校毎の対応）<br>
		final double rtn[] = new double[3];
		// rtn[0] is the raw absence count, and rtn[1] is the summed late/early total. rtn[2] adds
		// the absences to the school master's conv result for the per-semester array. With
		// absences 3 and lates [2, 1], rtn[2] becomes 3 + conv([2, 1]).
		rtn[0] = absenceCount;
		rtn[1] = sum;
		rtn[2] = absenceCount + _cm.getSchoolMaster().conv(lates);

		{
			final StringBuffer sb = new StringBuffer();
			sb.append(sw);
			sb.append(", 欠時数=" + rtn[0]);
			sb.append(", 遅刻数=" + rtn[1]);
			sb.append(", 欠課数=" + rtn[2]);
			log.fatal(sb.toString());
		}

		return rtn;
	}

	/**
	 * 講座・SQL付きクラス<br>
	 * <br>
	 *
	 *
	 */
	private static class ChairCondition {
		/**
		 * 講座コレクション
		 */
		private final Collection _chairs;

		/**
		 * 講座コレクションを条件に持つ<code>SQL</code>
		 */
		private final String _sql;

		/**
		 * コンストラクター<br>
		 * @param homeRoom 講座の担任クラス
		 * @param chairs 講座コレクション
		 */
		public ChairCondition(final HomeRoom homeRoom,final Collection chairs) {
			// The HashSet drops duplicate chairs according to Chair's equals. The result is
			// wrapped as unmodifiable so that the chairs cannot change after the SQL has been
			// built from their count.
			final Set tmp = new HashSet();

			for (final Iterator it=chairs.iterator(); it.hasNext(); ) {
				final Chair chair = (Chair) it.next();

				/// 講座の担任クラスに、現在調べている対象者が含まれている場合のみ、講座として認める
				if (chair.getHomeRooms().contains(homeRoom)) tmp.add(chair);
			}

			_chairs = Collections.unmodifiableCollection(tmp);
			_sql = createSQL(_chairs);
		}

		/**
		 * SQLに<code>コード</code>をセットします。<br>
		 * startAtから上は、SQLにセットした数の<code>_chairs.size()</code>で可変長して下さい。
		 * @param ps '?'パラメータがあるSQL
		 * @param startAt パラメータのセットを開始する位置
		 * @return 最後に見た「'?'パラメータ」の次の位置
		 * @throws SQLException SQL例外が発生した場合
		 */
		public int setChairsCode(final PreparedStatement ps,final int startAt) throws SQLException {
			// Binds each chair code starting at startAt and returns the next free index. Every
			// chair placeholder is a plain "?", so the iteration order does not matter.
			int c = startAt;

			for (final Iterator it = _chairs.iterator(); it.hasNext(); ) {
				final Chair chair = (Chair)it.next();
				ps.setString(c++, chair.getCode());
			}

			return c;
		}

		/**
		 * 対応する<code>SQL</code>を取得します。<br>
		 * @return SQL
		 */
		public String getSQL() {
			return _sql;
		}

		/**
		 * 対応する講座コレクションを取得します。<br>
		 * @return 講座コレクション
		 */
		public Collection getChairs() { return _chairs; }

		/**
		 * 講座コレクションを条件に持つSQLを作成します。<br>
		 * 1) 該当する講座(Chairs)が存在しない場合：相当する条件なし<br>
		 * 2) 該当する講座(Chairs)が1つの場合：=と?のみ<br>
		 * 3) 該当する講座(Chairs)が複数の場合：inと複数の?とcomma<br>
		 * @param chairs 講座
		 * @return SQL
		 */
		private static String createSQL(final Collection chairs) {
			// With no matching chairs, the clause is empty and no chair filter applies. The counts
			// then cover every chair of the student in that year.
			if (null == chairs || chairs.isEmpty()) return "";

			if (1 == chairs.size()) {
				return "    and CHAIRCD = ?";
			}

			// Three chairs, for example, produce "    and CHAIRCD in (?,?,?)".
			final StringBuffer sql = new StringBuffer(chairs.size()*16);
			sql.append("    and CHAIRCD in (");

			String comma = "";
			for (int i=0;i<chairs.size();i++) {
				sql.append(comma);
				comma = ",";
				sql.append("?");
			}

			sql.append(")");

			return sql.toString();
		}
	}
}

/*
 * Loads one day's ATTEND_DAT rows into an AttendMatrix through the shared base loader, then loads
 * petitions into the same matrix. getInstance puts the matrix, date and optional student filter
 * onto the one shared instance. The base loader is expected to call getQuerySql and
 * getQueryParams, map each row with mapToInstance, and then call postLoad.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.AttendMatrix;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Kintai;
import jp.co.quaralia.kenja.common.domain.KintaiRemark;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Student;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 出欠データをロードする。
 * このクラスはシングルトンパターンです。
 */
public final class DaoAttendance extends AbstractDaoLoader {

	public static final String TABLE_NAME = "ATTEND_DAT";
	private final static Log log = LogFactory.getLog(DaoAttendance.class);

	/**
	 * There is only this one instance, so each getInstance call replaces the state that the
	 * previous caller set.
	 */
	private final static DaoAttendance INSTANCE = new DaoAttendance();

	private AttendMatrix _matrix;
	private KenjaDateImpl _date;
	private Collection _students;

	private DaoAttendance() {
		super(log);
	}

	/**
	 * インスタンスを取得。
	 * @param matrix 本結果を格納するマトリックス
	 * @param date   対象日付
	 * @param students 取得対象生徒。null可
	 * @return インスタンス
	 */
	public static DaoAttendance getInstance(final AttendMatrix matrix, final KenjaDateImpl date, final Collection students) {
		INSTANCE._matrix = matrix;
		INSTANCE._date = date;
		INSTANCE._students = students;
		return INSTANCE;
	}

	/**
	 * 事後処理。
	 * 出勤データのロード後に、ペトリションのロードを行う。
	 */
	protected void postLoad() throws SQLException {
		// The petition load is skipped when the target is the matrix returned by
		// AttendMatrix.getInstance().
		if (_matrix.equals(AttendMatrix.getInstance())) {
			return;
		}
		final AbstractDaoLoader loader = DaoPetition.getInstance(_matrix);
		// Reuses the connection and control master held by this loader.
		loader.load(_conn, _cm);
	}

	/**
	 * ResultSetをDomainへ変換。
	 */
	public Object mapToInstance(final Map map) {
		// Returns null when the row is assigned. It returns a message string for an unknown
		// student, period, chair or kintai code, checked in that order so that the first failure
		// wins. It returns an empty string for a known student who is not in the matrix.
		Object rtn = null;
		final Student student = Student.getInstance(_cm.getCategory(), MapUtils.getString(map, "schregno"));

		if (null == student) {
			rtn = "不明な学籍番号(schregno)";
		} else if (!_matrix.getStudents().contains(student)) {
			rtn = "";
		} else {
			final Period period = Period.getInstance(_cm.getCategory(), MapUtils.getString(map, "period"));
			if (null == period) {
				rtn = "不明な校時コード(period)";
			} else {
				final Chair chair = Chair.getInstance(_cm.getCategory(), MapUtils.getString(map, "chair"));
				if (null == chair) {
					rtn = "不明な講座コード(chair)";
				} else {
					final Kintai kintai = Kintai.getInstance(_cm.getCategory(), MapUtils.getString(map, "kintai"));
					if (null == kintai) {
						rtn = "不明な勤怠コード(kintai)";
					} else {
						// An empty or missing remark code becomes a null remark and not a lookup.
						final KintaiRemark remark = getRemark(MapUtils.getString(map, "remarkCd"));
						final String remarkText = MapUtils.getString(map, "remarkText");
						_matrix.assign(student, period, chair, kintai, remark, remarkText, false);
					}
				}
			}
		}
		return rtn;
	}

	private KintaiRemark getRemark(final String remarkCd) {
		if (StringUtils.isEmpty(remarkCd)) {
			return null;
		}
		return KintaiRemark.getInstance(_cm.getCategory(), remarkCd);
	}

	private static void whereCondition(final StringBuffer sql, final Collection students) {
		// Student codes go into the SQL as quoted literals with quotes escaped by escapeSql, so
		// they add no "?" and the two query parameters stay as they are; for example, codes A and
		// B give "SCHREGNO in ( 'A','B')".
		sql.append("  and SCHREGNO in ( ");
		String comma = "";
		for (final Iterator it = students.iterator(); it.hasNext();) {
			sql.append(comma);
			final Student student = (Student) it.next();
			sql.append("'").append(StringEscapeUtils.escapeSql(student.getCode())).append("'");
			comma = ",";
		}
		sql.append(")");
	}

	/**
	 * 出勤データロードSQL。
	 */
	public String getQuerySql() {
		// With null or empty students the SCHREGNO filter is left out, so every student's rows for
		// that date and year are read.
		final int num = null == _students ? 0 : _students.size();
		final StringBuffer sql = new StringBuffer(1024 + num * 16);
		sql.append("select");
		sql.append("    SCHREGNO as schregno,");
		sql.append("    PERIODCD as period,");
		sql.append("    CHAIRCD as chair,");
		sql.append("    DI_CD as kintai,");
		sql.append("    DI_REMARK_CD as remarkCd, ");
		sql.append("    DI_REMARK as remarkText ");
		sql.append("  from ").append(TABLE_NAME);
		sql.append("  where");
		sql.append("    ATTENDDATE = ?");
		if (0 < num) {
			whereCondition(sql, _students);
		}
		sql.append("  and");
		sql.append("    YEAR = ?");
		sql.append("  order by");
		sql.append("    SCHREGNO, PERIODCD");
		return sql.toString();
	}

	/**
	 * 検索パラメータ（対象日付、年度）。
	 */
	public Object[] getQueryParams(final ControlMaster cm) {
		// The order must match the placeholders in getQuerySql: ATTENDDATE first, then YEAR.
		return new Object[] {_date.getSQLDate(), cm.getCurrentYearAsString()};
	}

}

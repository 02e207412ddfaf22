/*
 * Reads the provisional attendance entries of ATTEND2_DAT for one date and the current year, and
 * writes each entry's attendance code into an AttendMatrix. getInstance stores the matrix, date,
 * students and pending schedules in fields of the single shared instance. getQuerySql,
 * getQueryParams and mapToInstance all read those fields, so getInstance must be called right
 * before each load and loads must not overlap. Student and chair codes are written into the SQL as
 * quoted IN lists, while the date and year go through placeholders. A row for a student outside
 * the matrix, or with an unknown code, leaves the matrix unchanged.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.AttendMatrix;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Kintai;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.Student;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 出欠簿のデータ
 * シングルトン・パターン
 */
public final class DaoTemporallyAttendance extends AbstractDaoLoader {
    /** DBテーブル名 */
    public static final String TABLE_NAME = "ATTEND2_DAT";

    /** ログクラス */
    private static final Log log = LogFactory.getLog(DaoTemporallyAttendance.class);

    /** このクラスがロード対象にするクエリ */
    private static final DaoTemporallyAttendance INSTANCE = new DaoTemporallyAttendance();

    /**
     * This is the target of every assign. Rows whose student is not in its student list are
     * skipped.
     */
    private AttendMatrix _matrix;

    /**
     * Bound to the ATTENDDATE placeholder as an SQL date.
     */
    private KenjaDateImpl _date;

    /**
     * Restricts SCHREGNO, and its size also decides whether either IN filter is written at all.
     */
    private Collection _students;

    /**
     * Only the chair of each schedule is used, to build the CHAIRCD filter.
     */
    private Collection _callRolledNotYetSchedules;

    private DaoTemporallyAttendance() {
        super(log);
    }

    /**
     * @param matrix ここに出欠簿の値を(保存)格納
     * @param date 出欠簿を参照する日付
     * @param students 参照対象生徒
     * @param callRolledNotYetSchedules 参照対象時間割
     * @return 本クラスのインスタンス
     */
    public static DaoTemporallyAttendance getInstance(
            final AttendMatrix matrix,
            final KenjaDateImpl date,
            final Collection students,
            final Collection callRolledNotYetSchedules) {
        // Overwrites the previous call's settings and returns the same object every time.
        INSTANCE._matrix = matrix;
        INSTANCE._date = date;
        INSTANCE._students = students;
        INSTANCE._callRolledNotYetSchedules = callRolledNotYetSchedules;
        return INSTANCE;
    }

    /**
     * 仮の出欠データをロードして、引数のMatrixに設定する
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#mapToInstance(java.util.Map)
     */
    public Object mapToInstance(Map map) {
        // Stays null when the row is assigned. Otherwise it holds a message or an empty string.
        Object rtn = null;

        // --- 生徒(学籍番号) ---
        Student student = Student.getInstance(
                _cm.getCategory(),
                MapUtils.getString(map, "schregno"));
        if (null == student) {
            // 必須項目である
            rtn = "不明な学籍番号(schregno)";
        }
        else if (!_matrix.getStudents().contains(student)) {
            // An empty string keeps this case apart from both the unknown-code messages and the
            // null success result.
            rtn = ""; // Matrixの対象外の生徒
        }
        else {
            // --- 校時 ---
            Period period = Period.getInstance(
                _cm.getCategory(),
                MapUtils.getString(map, "period"));
            if (null == period) {
                // 必須項目である
                rtn = "不明な校時コード(period)";
            }
            else {
                // --- 講座 ---
                Chair chair = Chair.getInstance(
                    _cm.getCategory(),
                    MapUtils.getString(map, "chair"));
                if (null == chair) {
                    // 必須項目である
                    rtn = "不明な講座コード(chair)";
                }
                else {
                    // --- 勤怠 ---
                    Kintai kintai = Kintai.getInstance(
                        _cm.getCategory(),
                        MapUtils.getString(map, "kintai"));
                    if (null == kintai) {
                        // 必須項目である
                        rtn = "不明な勤怠コード(kintai)";
                    }
                    else {
                        // The student, period, chair and attendance code must all be resolved
                        // before assign is called, with two nulls and true as the remaining
                        // arguments.
                        _matrix.assign(student, period, chair, kintai, null, null, true);
                    }
                }
            }
        }
        return rtn;
    }


    /**
     * Writes each student's code as a quoted literal, with single quotes escaped by escapeSql. For
     * two students A and B the output is: and SCHREGNO in ( 'A','B').
     */
    private static void whereConditionSchregno(
            final StringBuffer sql, final Collection students) {
        sql.append("  and SCHREGNO in ( ");
        String comma = "";
        for (Iterator it=students.iterator(); it.hasNext();) {
            sql.append(comma);
            Student student = (Student)it.next();
            sql.append("'").append(StringEscapeUtils.escapeSql(student.getCode())).append("'");
            comma = ",";
        }
        sql.append(")");
    }

    private static void whereConditionChairCd(
            final StringBuffer sql, final Collection callRolledNotYetSchedules) {
        // Null or empty schedules add a condition that is never true. As a result no row matches,
        // rather than an empty IN list being written.
        if (null == callRolledNotYetSchedules || callRolledNotYetSchedules.isEmpty()) {
            sql.append("  and 1 = 0");
            return;
        }
        sql.append("  and CHAIRCD in ( ");
        String comma = "";
        for (Iterator it=callRolledNotYetSchedules.iterator(); it.hasNext();) {
            sql.append(comma);
            Schedule schedule = (Schedule)it.next();
            // A chair shared by several schedules is written once per schedule. The IN list still
            // matches the same rows.
            sql.append("'").append(StringEscapeUtils.escapeSql(schedule.getChair().getCode())).append("'");
            comma = ",";
        }
        sql.append(")");
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
     */
    public String getQuerySql() {
        final int num = null == _students ? 0 : _students.size();
        // Reserves 16 extra characters per student for the SCHREGNO list. For example, 30 students
        // give an initial capacity of 1504.
        final StringBuffer sql = new StringBuffer(1024+(num*16));
        sql.append("select");
        sql.append("    SCHREGNO as schregno,");
        sql.append("    PERIODCD as period,");
        sql.append("    CHAIRCD as chair,");
        sql.append("    DI_CD as kintai");
        sql.append("  from ").append(TABLE_NAME);
        sql.append("  where");
        sql.append("    ATTENDDATE = ?");

        // Both IN filters depend only on the student count. With no students, every row for the
        // date and year is read; with students but no pending schedule, no row is.
        if (0 < num) {
            whereConditionSchregno(sql, _students);
            whereConditionChairCd(sql, _callRolledNotYetSchedules);
        }

        sql.append("  and");
        sql.append("    YEAR = ?");
        sql.append("  order by");
        sql.append("    schregno, period");

        return sql.toString();
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQueryParams(jp.co.quaralia.kenja.common.domain.ControlMaster)
     */
    public Object[] getQueryParams(final ControlMaster cm) {
        // There are only two placeholders whatever the list sizes, because the IN lists are
        // inlined. The date comes first, then the year.
        return new Object[]{
            _date.getSQLDate(),
            cm.getCurrentYearAsString(),
        };
    }
}

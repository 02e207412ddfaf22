/*
 * Reads each student's absence limit rows for the current year from SCHREG_ABSENCE_HIGH_DAT and
 * attaches them to the SubClass of that student's Attendance. load does nothing when the school
 * master counts lessons by the legal method. Otherwise it builds a Cache whose student part and
 * subject part each derive a WHERE fragment, and a matching parameter binder, from the same
 * student→attendance map. query binds the year, then the students, then the subjects, which is the
 * order in which sql1 appends the fragments. Each row that is kept is stored by div in a
 * StudentAbsenceHigh, which is created the first time a student and subject pair appears.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.Attendance;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.domain.StudentAbsenceHigh;
import jp.co.quaralia.kenja.common.domain.SubClass;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 生徒欠課数上限値情報を取得する。<br>
 * <br>
 * 法定のばあい取得しない。<br>
 * <br>
 */
public class DaoStudentAbsenceHigh {
    /** 生徒欠課数上限値情報テーブル名。 */
    public static final String TABLE_NAME = "SCHREG_ABSENCE_HIGH_DAT";
    /** ログ。 */
    static final Log log = LogFactory.getLog(DaoStudentAbsenceHigh.class);
    /** コネクション。 */
    protected final Connection _conn;
    /** コントロールマスター。 */
    protected final ControlMaster _cm;

    /**
     * コンストラクタ。
     * @param conn             コネクション
     * @param cm               コントロールマスター
     */
    public DaoStudentAbsenceHigh(final Connection conn, final ControlMaster cm) {
        _conn = conn;
        _cm = cm;
    }

    /**
     * 生徒ごとの授業出欠情報の科目について欠課数上限値を読み込む。
     * @param studentsMap 生徒→授業出欠情報マップ
     * @throws SQLException SQL例外
     */
    public void load(final Map studentsMap) throws SQLException {
        // Under legal counting the method returns before any query, so the map and its subjects
        // are left unchanged.
        if (_cm.getSchoolMaster().isLessonCountingLegal()) {
            log.debug("授業時数カウントフラグ:法定");
            return;
        }

        final StopWatch sw = new StopWatch();
        sw.start();
        // Cache fixes both WHERE fragments and their placeholder counts in its constructor from
        // the current key set. The map must not change between here and the binding in query, or
        // the parameter count will no longer match.
        final Cache cache = new Cache(_cm.getCategory(), studentsMap);
        query(cache);
        log.debug("sw=" + sw);

        if (log.isDebugEnabled()) {
            // This dump walks every map entry, so it runs only when debug logging is on.
            debug(_cm, studentsMap);
        }
    }

    /**
     * @param cm {@link ControlMaster}
     * @param studentsMap マップ
     */
    private static void debug(final ControlMaster cm, final Map studentsMap) {
        // Null keys and null values are logged as errors and skipped rather than stopping the
        // dump.
        final Iterator it = studentsMap.keySet().iterator();
        while (it.hasNext()) {
            final Student student = (Student) it.next();
            if (null == student) {
                log.error("studentがnull");
                continue;
            }
            final Attendance attendance = (Attendance) studentsMap.get(student);
            if (null == attendance) {
                log.error("attendanceがnull:" + student);
                continue;
            }
            log.debug("レベル=" + attendance.getLevel(cm.getSchoolMaster()) + ",数=" + attendance.getAbsenceCount() + ", 生徒=" + student);
        }
    }

    /**
     * 生徒の取得。
     * @param rs           RS
     * @param c            生徒コードの列
     * @return 生徒。コードがnullならnull
     * @throws SQLException SQL例外
     */
    private Student getStudent(final ResultSet rs, final int c) throws SQLException {
        // A null student code gives null, and query then skips the row.
        final String code = rs.getString(c);
        if (null == code) {
            return null;
        }
        final Student student = Student.getInstance(_cm.getCategory(), code);
        return student;
    }

    /**
     * 科目の取得。
     * @param rs                RS
     * @param classCdIndex      教科コードの列
     * @param schoolKindIndex   校種の列
     * @param curriculumCdIndex 教育課程コードの列
     * @param subClassCdIndex   科目コードの列
     * @return 科目。いずれかのコードがnullならnull
     * @throws SQLException SQL例外
     */
    private SubClass getSubClass(final ResultSet rs, final int classCdIndex, final int schoolKindIndex, final int curriculumCdIndex, final int subClassCdIndex) throws SQLException {
        final String classCd = rs.getString(classCdIndex);
        final String schoolKind = rs.getString(schoolKindIndex);
        final String curriculumCd = rs.getString(curriculumCdIndex);
        final String subClassCd = rs.getString(subClassCdIndex);
        // A subject needs all four key parts; if any one is null, no subject is returned and the
        // row is skipped.
        if (   null == classCd
            || null == schoolKind
            || null == curriculumCd
            || null == subClassCd) {
            return null;
        }
        final SubClass subClass = SubClass.getInstance(_cm.getCategory(), classCd, schoolKind, curriculumCd, subClassCd);
        return subClass;
    }

    /**
     * 検索を実行する。
     * @param cache キャッシュ
     * @throws SQLException SQL例外
     */
    private void query(final Cache cache) throws SQLException {
        final String sql = sql1(cache);
        // The statement is prepared before the try. If preparing fails there is nothing to close,
        // and any later failure reaches the finally block.
        final PreparedStatement ps = _conn.prepareStatement(sql);
        ps.clearParameters();
        ResultSet rs = null;
        try {
            // c holds the next placeholder index, and each setPS returns the index after the last
            // one it bound. For example, with 3 students and 2 subjects the year goes to 1, the
            // students to 2–4 and the subjects to 5–12, and the final value is 13.
            int c = 1;
            ps.setString(c++, _cm.getCurrentYearAsString());
            // Students must be bound after the year and before the subjects, the same order in
            // which sql1 appends their fragments.
            c = cache.students().setPS(ps, c);
            c = cache.subClasses().setPS(ps, c);
            rs = ps.executeQuery();
            while (rs.next()) {
                final Student student = getStudent(rs, 1);
                if (null == student) {
                    continue;
                }
                final Attendance attendance = cache.get(student);
                if (null == attendance) {
                    continue;
                }
                final SubClass subClass = getSubClass(rs, 2, 3, 4, 5);
                if (null == subClass) {
                    continue;
                }
                // The WHERE clause matches any listed student with any listed subject, so a row
                // can pair a student with a subject that belongs to another student's attendance.
                // This check keeps only the student's own subject.
                if (!attendance.getSubClass().equals(subClass)) {
                    continue;
                }
                // Rows with different divs for the same student and subject share one
                // StudentAbsenceHigh, which is created and registered only when the first of them
                // arrives.
                StudentAbsenceHigh sah = subClass.getStudentAbsenceHigh(student);
                if (sah == null) {
                    sah = new StudentAbsenceHigh();
                    subClass.addAbsenceHigh(student, sah);
                }

                final StudentAbsenceHigh.Div div = StudentAbsenceHigh.Div.getDiv(rs.getInt(6));
                // Columns 7 and 8 are wrapped in VALUE(…, 0) in the SQL, so a null limit reaches
                // this code as 0.
                final double absenceHighValue = rs.getDouble(7);
                final double getAbsenceHighValue = rs.getDouble(8);
                final KenjaDateImpl appointedDate = KenjaDateImpl.getInstance(rs.getDate(9));
                final StudentAbsenceHigh.AbsenceHigh absenceHigh = new StudentAbsenceHigh.AbsenceHigh(div, student, absenceHighValue, getAbsenceHighValue, appointedDate);
                log.debug(subClass + " : " + absenceHigh);
                sah.setAbsenceHigh(div, absenceHigh);
            }
        } finally {
            // This closes only the result set and the statement. The connection is passed as null,
            // so it stays open and remains owned by the caller.
            DbUtils.closeQuietly(null, ps, rs);
        }
    }

    /**
     * 欠課数上限値を求めるＳＱＬ。
     * @param cache キャッシュ
     * @return ＳＱＬ
     */
    private String sql1(final Cache cache) {
        final StringBuffer stb = new StringBuffer();
        stb.append("select");
        stb.append("    SCHREGNO as student,");
        stb.append("    CLASSCD as classCd,");
        stb.append("    SCHOOL_KIND as schoolKind,");
        stb.append("    CURRICULUM_CD as curriculumCd,");
        stb.append("    SUBCLASSCD as subClassCd,");
        stb.append("    DIV as div, ");
        // VALUE returns its second argument when the first is null, so a missing limit is read as
        // 0.
        stb.append("    VALUE(COMP_ABSENCE_HIGH, 0) as compAbsenceHigh, ");
        stb.append("    VALUE(GET_ABSENCE_HIGH, 0) as getAbsenceHigh, ");
        stb.append("    APPOINTED_DATE as appointedDate");
        stb.append("  from SCHREG_ABSENCE_HIGH_DAT");
        stb.append(" where YEAR = ?");
        // The student fragment must come before the subject fragment, because query binds the
        // parameters in that order.
        stb.append(cache.students().where());
        stb.append(cache.subClasses().where());
        return stb.toString();
    }


    /**
     * キャッシュ。
     */
    private static class Cache {
        /** 授業出欠情報マップ。 */
        final Map _studentsMap;
        /** 生徒。 */
        final CacheStudents _cacheStudents;
        /** 科目。 */
        private final CacheSubClasses _cacheSubClasses;

        /**
         * コンストラクタ。
         * @param cat カテゴリー
         * @param studentsMap 生徒→授業出欠情報マップ
         */
        Cache(final MyEnum.Category cat, final Map studentsMap) {
            _studentsMap = studentsMap;
            _cacheStudents = new CacheStudents();
            _cacheSubClasses = new CacheSubClasses();
        }

        /**
         * @return 生徒キャッシュ
         */
        CacheStudents students() {
            return _cacheStudents;
        }

        /**
         * @return 科目キャッシュ
         */
        CacheSubClasses subClasses() {
            return _cacheSubClasses;
        }

        /**
         * @param student 生徒
         * @return 授業出欠情報 Attendance
         */
        Attendance get(final Student student) {
            // Any value that is not an Attendance, null included, is reported as null, so query
            // skips that student.
            final Object obj = _studentsMap.get(student);
            if (obj instanceof Attendance) {
                return (Attendance) obj;
            }
            return null;
        }

        private class CacheStudents {
            /** 生徒群。 */
            private final Collection _students;
            /** 生徒のWhere文。 */
            private final String _where;

            /**
             * コンストラクタ。
             */
            CacheStudents() {
                // The key set is used directly, and setPS iterates it again later. The
                // placeholders are all the same, so only the count, fixed here by the size, has to
                // match.
                _students = _studentsMap.keySet();
                _where = whereStudent();
            }

            /**
             * @return 生徒のWhere文。
             */
            String where() {
                return _where;
            }

            /**
             * @param ps PreparedStatement
             * @param startAt セット開始
             * @return 最終PS値+1
             * @throws SQLException SQL例外
             */
            int setPS(final PreparedStatement ps, final int startAt) throws SQLException {
                int c = startAt;
                final Iterator it = _students.iterator();
                while (it.hasNext()) {
                    final Student student = (Student) it.next();
                    ps.setString(c++, student.getCode());
                }
                return c;
            }

            /**
             * 全ての生徒のWhere文。
             * @return 生徒のWhere文
             */
            private String whereStudent() {
                if (   null == _students
                    || _students.isEmpty()) {
                    // With no students the condition is a literal comparison with no placeholder,
                    // which matches setPS binding nothing for an empty set.
                    return " and SCHREGNO = 'X'";
                }
                // One student gives an equality test, and more give an IN list; for example, n = 3
                // gives " and SCHREGNO in (?,?,?)".
                final int n = _students.size();
                if (1 == n) {
                    return " and SCHREGNO = ?";
                }
                final StringBuffer sb = new StringBuffer(80 + n * 3);
                sb.append(" and SCHREGNO in (");
                String comma = "";
                for (int i = 0; i < n; i++) {
                    sb.append(comma);
                    comma = ",";
                    sb.append("?");
                }
                sb.append(")");
                return sb.toString();
            }
        }

        private class CacheSubClasses {
            /** 科目キー群。 */
            private final Collection _subClasses;
            /** 科目キーのWhere文。 */
            private final String _where;

            /**
             * コンストラクタ。
             */
            CacheSubClasses() {
                // A HashSet collapses subjects shared by several students into one key tuple.
                // Values that are not Attendance objects add no subject.
                final Collection students = _studentsMap.keySet();
                _subClasses = new HashSet();
                final Iterator it = students.iterator();
                while (it.hasNext()) {
                    final Student student = (Student) it.next();
                    final Object obj = _studentsMap.get(student);
                    if (obj instanceof Attendance) {
                        _subClasses.add(((Attendance) obj).getSubClass());
                    }
                }
                _where = whereSubClass();
            }

            /**
             * @return 科目キーのWhere文。
             */
            String where() {
                return _where;
            }

            /**
             * @param ps PreparedStatement
             * @param startAt セット開始
             * @return 最終PS値+1
             * @throws SQLException SQL例外
             */
            int setPS(final PreparedStatement ps, final int startAt) throws SQLException {
                int c = startAt;
                final Iterator it = _subClasses.iterator();
                while (it.hasNext()) {
                    final SubClass subClass = (SubClass) it.next();
                    // Four values are bound for each subject, in the same column order as the
                    // tuple in the WHERE fragment.
                    ps.setString(c++, subClass.getClassCd());
                    ps.setString(c++, subClass.getSchoolKind());
                    ps.setString(c++, subClass.getCurriculumCd());
                    ps.setString(c++, subClass.getSubClassCd());
                }
                return c;
            }

            /**
             * 全ての科目キーのWhere文。
             * @return 科目キーのWhere文
             */
            private String whereSubClass() {
                if (   null == _subClasses
                    || _subClasses.isEmpty()) {
                    // With no subjects the condition is a literal comparison with no placeholders,
                    // consistent with setPS binding nothing for an empty set.
                    return " and SUBCLASSCD = 'X'";
                }
                final int n = _subClasses.size();
                if (1 == n) {
                    // One subject gives a tuple equality with four placeholders. For example, n =
                    // 2 gives "in ((?,?,?,?),(?,?,?,?))", which needs 8 parameters.
                    return " and (CLASSCD, SCHOOL_KIND, CURRICULUM_CD, SUBCLASSCD) = (?,?,?,?)";
                }
                final StringBuffer sb = new StringBuffer(80 + n * 3);
                sb.append(" and (CLASSCD, SCHOOL_KIND, CURRICULUM_CD, SUBCLASSCD) in (");
                String comma = "";
                for (int i = 0; i < n; i++) {
                    sb.append(comma);
                    comma = ",";
                    sb.append("(?,?,?,?)");
                }
                sb.append(")");
                return sb.toString();
            }
        }
    }
}

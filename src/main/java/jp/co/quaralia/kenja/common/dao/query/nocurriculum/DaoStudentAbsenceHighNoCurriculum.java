/*
 * Reads per-student absence limits for the current year and attaches them to subject objects. load
 * does no work when the school master counts lessons by the legal method. Otherwise it builds a
 * Cache over the given student-to-Attendance map, and query runs one statement whose WHERE clause
 * lists every student and every distinct subject taken from that map. Each result row is matched
 * back to its student's Attendance and kept only when its subject equals that attendance's
 * subject. The row is then stored by division in a StudentAbsenceHigh held on the subject. The
 * statement and result set are closed here, but the connection is left to its owner.
 */
package jp.co.quaralia.kenja.common.dao.query.nocurriculum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import jp.co.quaralia.kenja.common.dao.query.DaoStudentAbsenceHigh;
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
 * 欠課制限情報DAO
 *
 */
public class DaoStudentAbsenceHighNoCurriculum extends DaoStudentAbsenceHigh {
    /** テーブル名 */
    public static final String TABLE_NAME = "SCHREG_ABSENCE_HIGH_DAT";

    /** ロガー */
    static final Log log = LogFactory.getLog(DaoStudentAbsenceHigh.class);

    /**
     * コンストラクタ
     * @param conn コネクション
     * @param cm コントロールマスタ
     */
    public DaoStudentAbsenceHighNoCurriculum(final Connection conn, final ControlMaster cm) {
        super(conn, cm);
    }

    /**
     * 生徒の欠課制限情報を取得し、科目に設定する。
     * 授業時数カウントフラグが法定の場合は何もしない。
     * @param studentsMap 対象生徒をキーに持ち、{@link Attendance}を値に持つマップ
     * @throws SQLException SQL例外
     */
    public void load(final Map studentsMap) throws SQLException {
        // With the legal counting flag set, the method returns before any query, leaving every
        // subject's limits untouched.
        if (_cm.getSchoolMaster().isLessonCountingLegal()) {
            if (log.isDebugEnabled()) {
                log.debug("授業時数カウントフラグ:法定");
            }
            return;
        }
        final StopWatch sw = new StopWatch();
        sw.start();
        // The cache reads the map's keys and values now and fixes the placeholder counts. The map
        // must not change before query has bound its parameters, or the counts and the bound codes
        // would diverge.
        final Cache cache = new Cache(_cm.getCategory(),studentsMap);
        query(cache);
        if (log.isDebugEnabled()) {
            log.debug("sw=" + sw);
        }
        if (log.isDebugEnabled()) {
            debug(_cm, studentsMap);
        }
    }

    /**
     * Logs each student's attendance level and absence count. A null key or a null value is logged
     * as an error and skipped instead of stopping the loop.
     */
    private static void debug(final ControlMaster cm, final Map studentsMap) {
        final Iterator it = studentsMap.keySet().iterator();
        while (it.hasNext()) {
            final Student student = (Student) it.next();
            if (null == student) {
                log.error("studentがnull");
                continue;
            }
            final Attendance a = (Attendance) studentsMap.get(student);
            if (null == a) {
                log.error("attendanceがnull:" + student);
                continue;
            }
            log.debug("レベル=" + a.getLevel(cm.getSchoolMaster())
                    + ",数=" + a.getAbsenceCount() + ", 生徒=" + student);
        }
    }

    /**
     * A null code column yields null without a lookup; query treats any null student as a row to
     * skip.
     */
    private Student getStudent(final ResultSet rs, final int c) throws SQLException {
        final String code = rs.getString(c);
        if (null == code) {
            return null;
        }
        final Student student = Student.getInstance(_cm.getCategory(),code);
        return student;
    }

    private SubClass getSubClass(final ResultSet rs, final int c) throws SQLException {
        final String code = rs.getString(c);
        if (null == code) {
            return null;
        }
        final SubClass subClass = SubClass.getInstance(_cm.getCategory(),null,null,null,code);
        return subClass;
    }

    /**
     * Binding order must follow the text built by sql1: the year first, then one code per student,
     * then one code per subject, each in its collection's iteration order. For example, two
     * students and three subjects give six placeholders, indexes 1 to 6.
     */
    private void query(final Cache cache) throws SQLException {
        final String sql = sql1(cache);
        final PreparedStatement ps = _conn.prepareStatement(sql);
        ps.clearParameters();
        ResultSet rs = null;
        try {
            int c = 1;
            ps.setString(c++, _cm.getCurrentYearAsString());
            // setPS returns the next free index, and the subject binding continues from it.
            c = cache.students().setPS(ps,c);
            c = cache.subClasses().setPS(ps,c);
            rs = ps.executeQuery();
            while (rs.next()) {
                final Student student = getStudent(rs,1);
                if (null == student) {
                    continue;
                }
                // Students whose map value is not an Attendance are skipped here, although their
                // codes were still bound into the query.
                final Attendance attendance = cache.get(student);
                if (null == attendance) {
                    continue;
                }
                final SubClass subClass = getSubClass(rs,2);
                // The subject list covers all students, so a row can pair a student with another
                // student's subject. Only the subject of that student's own Attendance is kept.
                if (null==subClass || !attendance.getSubClass().equals(subClass)) {
                    continue;
                }
                // Limits are held per student on the subject. A holder is created and registered
                // on first use, so later rows for the same student and subject go into the same
                // holder.
                StudentAbsenceHigh sah = subClass.getStudentAbsenceHigh(student);
                if (sah == null) {
                	sah = new StudentAbsenceHigh();
                	subClass.addAbsenceHigh(student, sah);
                }
                // Columns 3 to 6 are the division, the two limits and the appointed date. The
                // limits pass through VALUE(...,0), so a null limit in the table arrives as 0.
                final StudentAbsenceHigh.Div div = StudentAbsenceHigh.Div.getDiv(rs.getInt(3));
                final double absenceHighValue=rs.getDouble(4);
                final double getAbsenceHighValue=rs.getDouble(5);
                final KenjaDateImpl appointedDate = KenjaDateImpl.getInstance(rs.getDate(6));
                final StudentAbsenceHigh.AbsenceHigh absenceHigh = new StudentAbsenceHigh.AbsenceHigh(
                        div, student, absenceHighValue, getAbsenceHighValue, appointedDate);

                if (log.isDebugEnabled()) {
                    log.debug(subClass + " : " + absenceHigh);
                }

                sah.setAbsenceHigh(div, absenceHigh);
            }
        } finally {
            // The result set and statement are closed even when the query fails. Null is passed
            // for the connection, so it stays open for its owner.
            DbUtils.closeQuietly(null, ps, rs);
        }
    }

    /**
     * SQL
     * @param cache キャッシュ
     * @return SQL
     */
    private String sql1(final Cache cache) {
        // The student and subject conditions are appended after the year condition. Each begins
        // with " and", so the text stays valid when either list is empty.
        final String rtn="select"+
            "    SCHREGNO as student,"+
            "    SUBCLASSCD as subClass,"+
            "    DIV as div, "+
            "    VALUE(COMP_ABSENCE_HIGH, 0) as compAbsenceHigh, "+
            "    VALUE(GET_ABSENCE_HIGH, 0) as getAbsenceHigh, "+
            "    APPOINTED_DATE as appointedDate "+
            "  from "+TABLE_NAME+
            "  where YEAR = ?"+
        cache.students().where()+cache.subClasses().where()+
        "" ;
        return rtn;
    }

    /**
     * Holds the caller's map and the two condition builders derived from it. Each builder fixes
     * its WHERE fragment when it is constructed.
     */
    private static class Cache {
        final Map _studentsMap;
        final CacheStudents _cacheStudents;
        private final CacheSubClasses _cacheSubClasses;
        Cache(final MyEnum.Category cat,final Map studentsMap) {
            // The map is stored before the inner caches are built because their constructors read
            // it.
            _studentsMap=studentsMap;
            _cacheStudents = new CacheStudents();
            _cacheSubClasses = new CacheSubClasses();
        }
        CacheStudents students() {
            return _cacheStudents;
        }
        CacheSubClasses subClasses() {
            return _cacheSubClasses;
        }
        /**
         * Returns null both for students absent from the map and for keys mapped to something
         * other than an Attendance.
         */
        Attendance get(final Student student) {
            final Object obj = _studentsMap.get(student);
            if (obj instanceof Attendance){
                return (Attendance) obj;
            }
            return null;
        }
        private class CacheStudents {
            private final Collection _students;
            private final String _where;
            CacheStudents() {
                // The key set is used directly, so setPS walks the same collection whose size
                // fixed the placeholder count.
                _students = _studentsMap.keySet();
                _where = whereStudent();
            }
            String where() {
                return _where;
            }
            int setPS(final PreparedStatement ps, final int startAt) throws SQLException {
                int c = startAt;
                for (final Iterator it = _students.iterator(); it.hasNext();) {
                    final Student student = (Student) it.next();
                    ps.setString(c++, student.getCode());
                }
                return c;
            }
            private String whereStudent() {
                if (null != _students && !_students.isEmpty()) {
                    final int n = _students.size();
                    // One student gives an equality test, and n students give an IN list. For
                    // example, three students give " and SCHREGNO in (?,?,?)".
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
                // A null or empty student collection yields a fixed literal with no placeholder,
                // which matches setPS binding nothing.
                return " and SCHREGNO = 'X'";
            }
        }
        private class CacheSubClasses {
            private final Collection _subClasses;
            private final String _where;
            CacheSubClasses() {
                // Subjects go into a HashSet, so students sharing a subject produce one
                // placeholder rather than one each. Only Attendance values contribute a subject.
                final Collection students = _studentsMap.keySet();
                _subClasses = new HashSet();
                for (final Iterator it = students.iterator(); it.hasNext();) {
                    final Student student = (Student) it.next();
                    final Object obj = _studentsMap.get(student);
                    if (obj instanceof Attendance){
                        _subClasses.add(((Attendance) obj).getSubClass());
                    }
                }
                _where = whereSubClass();
            }
            String where() {
                return _where;
            }
            /**
             * Binds each distinct subject code in the set's iteration order; the size of this same
             * set fixed the placeholder count.
             */
            int setPS(final PreparedStatement ps, final int startAt) throws SQLException {
                int c = startAt;
                for (final Iterator it = _subClasses.iterator(); it.hasNext();) {
                    final SubClass subClass = (SubClass) it.next();
                    ps.setString(c++, subClass.getCode());
                }
                return c;
            }
            private String whereSubClass() {
                if (null != _subClasses && !_subClasses.isEmpty()) {
                    final int n = _subClasses.size();
                    if (1 == n) {
                        return " and SUBCLASSCD = ?";
                    }
                    final StringBuffer sb = new StringBuffer(80 + n * 3);
                    sb.append(" and SUBCLASSCD in (");
                    String comma = "";
                    for (int i = 0; i < n; i++) {
                        sb.append(comma);
                        comma = ",";
                        sb.append("?");
                    }
                    sb.append(")");
                    return sb.toString();
                }
                // As with students, an empty subject set adds a literal condition and no
                // placeholder.
                return " and SUBCLASSCD = 'X'";
            }
        }
    }
}

/*
 * Loads, for each student's subject, the absence total over the school year and the per-semester
 * count of lates plus early leaves, writing both into the Attendance objects held as values of the
 * caller's student map. load builds a Cache from that map, which fixes the WHERE clauses and bind
 * order for the student and subclass filters. It then runs query1 and query2 in that order. query1
 * creates each AbsenceCount; query2 only adds late counts to an AbsenceCount already present, so
 * reversing the two calls would drop every late count. Both queries read the same table and leave
 * out the through-the-year semester row.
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

import jp.co.quaralia.kenja.common.domain.AbsenceCount;
import jp.co.quaralia.kenja.common.domain.Attendance;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Semester;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.domain.SubClass;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 生徒ごとの科目別欠課数と遅刻・早退数をロードする。
 */
public class DaoAbsenceCount {
	public static final String TABLE_NAME = "ATTEND_SUBCLASS_DAT";
	final static Log log = LogFactory.getLog(DaoAbsenceCount.class);

	/**
	 * Shared by both queries; it is not closed here, because query1 and query2 close only their
	 * own statement and result set.
	 */
	protected final Connection _conn;
	protected final ControlMaster _cm;
	/**
	 * Worked out once from the category and bound as the excluded SEMESTER in both queries.
	 */
	protected final Semester _throughTheYear;
	/**
	 * Passed to every AbsenceCount that query1 creates.
	 */
	protected final int _numSemes;

	public DaoAbsenceCount(final Connection conn, final ControlMaster cm) {
		_conn = conn;
		_cm = cm;
		_throughTheYear = Semester.throughTheYear(_cm.getCategory());
		_numSemes = semes(_cm.getCategory(), _throughTheYear);
	}

	/**
	 * The map must not change until load returns, because the Cache sizes its placeholders from
	 * the map when it is built, and setPS binds one value per entry later.
	 */
	public void load(final Map studentsMap) throws SQLException {

		final StopWatch sw = new StopWatch();
		sw.start();

		// Built once and shared by both queries, so both bind the same parameters in the same
		// order.
		final Cache cache = new Cache(_cm.getCategory(), studentsMap);

		query1(cache);
		query2(cache);

		log.debug("sw=" + sw);

		// Walking the whole map only for logging, so this is guarded by the log level.
		if (log.isDebugEnabled()) {
			debug(_cm, studentsMap);
		}
	}

	/**
	 * Logs each student's level and count; a null key or a null value is logged as an error and
	 * skipped, not thrown.
	 */
	private static void debug(final ControlMaster cm, final Map studentsMap) {
		for (final Iterator it = studentsMap.keySet().iterator(); it.hasNext();) {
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
			log.debug("レベル=" + a.getLevel(cm.getSchoolMaster()) + ",数=" + a.getAbsenceCount() + ", 生徒=" + student);
		}
	}

	/**
	 * Counts the semesters in the category's list other than the through-the-year one; for
	 * example, a list of four entries where one is through-the-year gives 3.
	 */
	private static int semes(final MyEnum.Category category, final Semester throughTheYear) {
		int rtn = 0;
		for (final Iterator it = Semester.getEnumList(category).iterator(); it.hasNext();) {
			final Semester semester = (Semester) it.next();
			if (!throughTheYear.equals(semester)) {
				rtn += 1;
			}
		}
		return rtn;
	}

	/**
	 * Returns null for a SQL NULL code, and both queries skip such rows.
	 */
	private Student getStudent(final ResultSet rs, final int c) throws SQLException {
		final String code = rs.getString(c);
		if (null == code) {
			return null;
		}
		final Student student = Student.getInstance(_cm.getCategory(), code);
		return student;
	}

	/**
	 * Returns null if any of the four key columns is NULL, so only a complete key is looked up.
	 */
	private SubClass getSubClass(final ResultSet rs, final int c1, final int c2, final int c3, final int c4) throws SQLException {
		final String classCd = rs.getString(c1);
		final String schoolKind = rs.getString(c2);
		final String curriculumCd = rs.getString(c3);
		final String subClassCd = rs.getString(c4);
		if ( null == classCd
		  || null == schoolKind
		  || null == curriculumCd
		  || null == subClassCd) {
			return null;
		}
		final SubClass subClass = SubClass.getInstance
		(
			_cm.getCategory(),
			classCd,
			schoolKind,
			curriculumCd,
			subClassCd
		);
		return subClass;
	}

	/**
	 * getInt gives 0 for a SQL NULL, so no null check is needed before the lookup; the caller
	 * still skips a null Semester.
	 */
	private Semester getSemester(final ResultSet rs, final int c) throws SQLException {
		final int code = rs.getInt(c);
		final Semester semester = Semester.getInstance(_cm.getCategory(), code);
		return semester;
	}

	private void query1(final Cache cache) throws SQLException {
		final String sql = sql1(cache);
		final PreparedStatement ps = _conn.prepareStatement(sql);
		ps.clearParameters();
		ResultSet rs = null;
		try {
			// Bind order must match sql1: year, then the excluded semester, then one value per
			// student, then four values per distinct subclass.
			int c = 1;
			ps.setString(c++, _cm.getCurrentYearAsString());
			ps.setString(c++, _throughTheYear.getCodeAsString());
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
				if (null != subClass) {
					// A student holds a single subclass in its Attendance, so rows for that
					// student's other subclasses are ignored. A row whose subclass key is
					// incomplete is not filtered here and still sets the count.
					if (!attendance.getSubClass().equals(subClass)) {
						continue;
					}
				}
				final int sumSbsence = rs.getInt(6);
				// Replaces any earlier count, so each student ends up with the value from its last
				// matching row.
				attendance.setAbsenceCount(new AbsenceCount(sumSbsence, _numSemes));
			}
		} finally {
			DbUtils.closeQuietly(null, ps, rs);
		}
	}

	private String sql1(final Cache cache) {
		final StringBuffer sql = new StringBuffer();

		sql.append("select");
		sql.append("    SCHREGNO as student,");
		sql.append("    CLASSCD as classCd,");
		sql.append("    SCHOOL_KIND as schoolKind,");
		sql.append("    CURRICULUM_CD as curriculumCd,");
		sql.append("    SUBCLASSCD as subClassCd,");
		// NULL columns count as 0 before adding; for example, semester rows (1,0,2,NULL) and
		// (0,1,0,0) for one student and subclass sum to 4.
		sql.append("    sum(coalesce(SICK,0) + coalesce(NOTICE,0) + coalesce(NONOTICE,0) + coalesce(NURSEOFF,0)) as sumSbsence");
		sql.append("  from ").append(DaoAbsenceCount.TABLE_NAME);
		sql.append("  where");
		sql.append(" YEAR = ?");
		// Removes the through-the-year row, so the sum covers only the real semesters.
		sql.append("    and SEMESTER <> ?");
		sql.append(cache.students().where());
		sql.append(cache.subClasses().where());
		sql.append("  group by");
		sql.append("    SCHREGNO, CLASSCD, SCHOOL_KIND, CURRICULUM_CD, SUBCLASSCD");

		return sql.toString();
	}

	private void query2(final Cache cache) throws SQLException {
		final String sql = sql2(cache);
		final PreparedStatement ps = _conn.prepareStatement(sql);
		ps.clearParameters();
		ResultSet rs = null;
		try {
			int c = 1;
			ps.setString(c++, _cm.getCurrentYearAsString());
			// Same bind order as query1, because sql2 has the same placeholders in the same order.
			ps.setString(c++, _throughTheYear.getCodeAsString());
			c = cache.students().setPS(ps, c);
			c = cache.subClasses().setPS(ps, c);
			rs = ps.executeQuery();
			while (rs.next()) {
				// The semester is the first column because sql2 groups per semester as well, so
				// each student and subclass can give several rows.
				final Semester semester = getSemester(rs, 1);
				if (null == semester) {
					continue;
				}
				final Student student = getStudent(rs, 2);
				if (null == student) {
					continue;
				}
				final Attendance attendance = cache.get(student);
				if (null == attendance) {
					continue;
				}
				final SubClass subClass = getSubClass(rs, 3, 4, 5, 6);
				if (null == subClass) {
					continue;
				}
				if (!attendance.getSubClass().equals(subClass)) {
					continue;
				}
				// A missing count means query1 found no row for this student and subclass, and the
				// lates are then dropped.
				final AbsenceCount count = attendance.getAbsenceCount();
				if (null == count) {
					continue;
				}
				final int sumLates = rs.getInt(7);
				count.setLates(semester, sumLates);
			}
		} finally {
			DbUtils.closeQuietly(null, ps, rs);
		}
	}

	private String sql2(final Cache cache) {
		final StringBuffer sql = new StringBuffer();

		sql.append("select");
		sql.append("    int(SEMESTER),");
		sql.append("    SCHREGNO as student,");
		sql.append("    CLASSCD as classCd,");
		sql.append("    SCHOOL_KIND as schoolKind,");
		sql.append("    CURRICULUM_CD as curriculumCd,");
		sql.append("    SUBCLASSCD as subClassCd,");
		// Lates and early leaves are added into one per-semester figure, with NULL treated as 0.
		sql.append("    sum(coalesce(LATE,0) + coalesce(EARLY,0)) as sumLates");
		sql.append("  from ").append(DaoAbsenceCount.TABLE_NAME);
		sql.append("  where");
		sql.append(" YEAR = ?");
		sql.append("    and SEMESTER <> ?");
		sql.append(cache.students().where());
		sql.append(cache.subClasses().where());
		sql.append("  group by");
		sql.append("    SEMESTER, SCHREGNO, CLASSCD, SCHOOL_KIND, CURRICULUM_CD, SUBCLASSCD");

		return sql.toString();
	}

	/**
	 * キャッシュ。
	 */
	private static class Cache {
		/**
		 * The caller's map, kept as is; its keys are the students and its values are looked up as
		 * Attendance.
		 */
		final Map _studentsMap;
		final CacheStudents _cacheStudents;
		private final CacheSubClasses _cacheSubClasses;

		Cache(final MyEnum.Category cat, final Map studentsMap) {
			_studentsMap = studentsMap;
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
		 * Returns null both for a missing key and for a value that is not an Attendance, and the
		 * queries skip either case.
		 */
		Attendance get(final Student student) {
			final Object obj = _studentsMap.get(student);
			if (obj instanceof Attendance) {
				return (Attendance) obj;
			}
			return null;
		}

		private class CacheStudents {
			private final Collection _students;
			private final String _where;

			CacheStudents() {
				// This is the live key set of the map, so the placeholder count here and the bind
				// loop in setPS stay equal only while the map is unchanged.
				_students = _studentsMap.keySet();
				_where = whereStudent();
			}

			String where() {
				return _where;
			}

			/**
			 * Binds codes in key-set iteration order, which is only safe to pair with the
			 * placeholders because each one is a plain "?" of the same kind. It returns the next
			 * free index.
			 */
			int setPS(final PreparedStatement ps, final int startAt) throws SQLException {
				int c = startAt;
				for (final Iterator it = _students.iterator(); it.hasNext();) {
					final Student student = (Student)  it.next();
					ps.setString(c++, student.getCode());
				}
				return c;
			}

			private String whereStudent() {
				// For example, three students give " and SCHREGNO in (?,?,?)". An empty set gives
				// a clause with no placeholder, matching setPS, which then binds nothing.
				if (null != _students) {
					if (!_students.isEmpty()) {
						final int n = _students.size();
						if (1 == n) {
							return " and SCHREGNO = ?";
						} else {
							// The capacity is only a starting size, and the buffer grows if the
							// estimate is short.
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
				}
				return " and SCHREGNO = 'X'";
			}
		}

		private class CacheSubClasses {
			private final Collection _subClasses;
			private final String _where;

			CacheSubClasses() {
				final Collection students = _studentsMap.keySet();
				// The HashSet merges students who share a subclass, so each distinct subclass gets
				// a single four-value group; entries whose value is not an Attendance add nothing.
				_subClasses = new HashSet();

				for (final Iterator it = students.iterator(); it.hasNext();) {
					final Student student = (Student) it.next();
					final Object obj = _studentsMap.get(student);
					if (obj instanceof Attendance) {
						_subClasses.add(((Attendance) obj).getSubClass());
					}
				}

				_where = whereSubClass();
			}

			String where() {
				return _where;
			}

			/**
			 * Binds four values per subclass in the same order as the column tuple in the WHERE
			 * clause, and returns the next free index.
			 */
			int setPS(final PreparedStatement ps, final int startAt) throws SQLException {
				int c = startAt;
				for (final Iterator it = _subClasses.iterator(); it.hasNext();) {
					final SubClass subClass = (SubClass)  it.next();
					ps.setString(c++, subClass.getClassCd());
					ps.setString(c++, subClass.getSchoolKind());
					ps.setString(c++, subClass.getCurriculumCd());
					ps.setString(c++, subClass.getSubClassCd());
				}
				return c;
			}

			private String whereSubClass() {
				if (null != _subClasses) {
					if (!_subClasses.isEmpty()) {
						final int n = _subClasses.size();
						// One subclass uses tuple equality and more use IN over tuples; for
						// example, two subclasses give "in ((?,?,?,?),(?,?,?,?))".
						if (1 == n) {
							return " and (CLASSCD, SCHOOL_KIND, CURRICULUM_CD, SUBCLASSCD) = (?,?,?,?)";
						} else {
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
				// With no subclasses this clause has no placeholder, which matches setPS binding
				// nothing.
				return " and SUBCLASSCD = 'X'";
			}
		}
	}
}

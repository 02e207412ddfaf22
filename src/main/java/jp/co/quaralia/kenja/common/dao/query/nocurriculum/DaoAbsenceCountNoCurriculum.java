/*
 * Fills each Attendance in a student-to-Attendance map with absence and late counts from
 * ATTEND_SUBCLASS_DAT for the current year, leaving out the through-the-year semester. A Cache is
 * built once per load. From the map it derives the student list and the set of subclasses, and it
 * supplies matching placeholder clauses and bindings to both queries. query1 sums the absence
 * columns per student and subclass and sets a new AbsenceCount on each Attendance. query2 then
 * sums late and early columns per semester into that AbsenceCount, so it must run second.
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

import jp.co.quaralia.kenja.common.dao.query.DaoAbsenceCount;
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
 * 指定した学生、科目に合致する科目別欠席記録。
 */
public class DaoAbsenceCountNoCurriculum extends DaoAbsenceCount {
	/** for table name */
	public static final String TABLE_NAME = "ATTEND_SUBCLASS_DAT";  

	/** for logger */
	static final Log log = LogFactory.getLog(DaoAbsenceCount.class);

	/**
	 * コンストラクター<br>
	 * @param conn コネクション。
	 * @param cm コントロールマスタ。
	 */
	public DaoAbsenceCountNoCurriculum(final Connection conn, final ControlMaster cm) {
		super(conn, cm);
	}
	
	/**
	 * 検索して、欠席数と遅刻数を設定する。
	 * @param studentsMap 学生と欠席記録を要素として格納先マップ。
	 * @throws SQLException 
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void load(final Map studentsMap) throws SQLException {
		final StopWatch sw = new StopWatch();
		sw.start();
		final Cache cache = new Cache(_cm.getCategory(), studentsMap);
		// Both queries build their SQL from the same Cache, so their student and subclass
		// placeholders are identical.
		query1(cache);
		query2(cache);
		log.debug("sw=" + sw);
		// The guard means the walk over every student runs only when debug logging is on.
		if (log.isDebugEnabled()) {
			debug(_cm, studentsMap);
		}
	}
	
	/**
	 * デバッグ用。取得した内容を出力。
	 */
	@SuppressWarnings("rawtypes")
	private static void debug(final ControlMaster cm, final Map studentsMap) {
		final Iterator it = studentsMap.keySet().iterator();
		while (it.hasNext()) {
			final Student student = (Student) it.next();
			if (null == student) {
				log.error("studentがnull");
			} else {
				final Attendance a = (Attendance) studentsMap.get(student);
				if (null == a) {
					log.error("attendanceがnull:" + student);
				} else {
					log.debug("レベル=" + a.getLevel(cm.getSchoolMaster()) + ",数=" + a.getAbsenceCount() + ", 生徒=" + student);
				}
			}
		}
	}

	/**
	 * 
	 * @param category カテゴリー。
	 * @param throughTheYear 通年の学期。
	 * @return throughtheyear以外の学期の数
	 */
	private static int semes(final MyEnum.Category category, final Semester throughTheYear) {
		// Counts the category's semesters other than the through-the-year one. With four semesters
		// including it, the result is 3.
		int rtn = 0;
		final Iterator it = Semester.getEnumList(category).iterator();
		while (it.hasNext()) {
			final Semester semester = (Semester) it.next();
			if (!throughTheYear.equals(semester)) {
				++rtn;
			}
		}
		return rtn;
	}
	
	/**
	 * Returns null for a SQL NULL code, and otherwise the Student for that code in the current
	 * category.
	 */
	private Student getStudent(final ResultSet rs, final int c) throws SQLException {
		final String code = rs.getString(c);
		if (null == code) {
			return null;
		} else {
			final Student student = Student.getInstance(_cm.getCategory(), code);
			return student;
		}
	}
	
	private SubClass getSubClass(final ResultSet rs, final int c) throws SQLException {
		final String code = rs.getString(c);
		if (null == code) {
			return null;
		} else {
			final SubClass subClass = SubClass.getInstance(_cm.getCategory(), null, null, null, code);
			return subClass;
		}
	}
	
	private Semester getSemester(final ResultSet rs, final int c) throws SQLException {
		// getInt yields 0 for SQL NULL, and that code is passed on like any other. A null Semester
		// is skipped by query2.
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
			// Binding order follows sql1: year, the through-the-year semester code, each student
			// code, then each subclass code. With 3 students and 2 subclasses, the students fill 3
			// to 5, the subclasses fill 6 to 7, and setPS returns 8.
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
				final SubClass subClass = getSubClass(rs, 2);
				// The two IN lists form a cross product, so a row may pair a student with another
				// student's subclass. With student A on X and student B on Y, rows A-Y and B-X are
				// dropped here, while a row with a null subclass code is kept.
				if (null != subClass && !attendance.getSubClass().equals(subClass)) {
					continue;
				}
				final int sumSbsence = rs.getInt(3);
				// Each matching row replaces the student's AbsenceCount with a new one built from
				// the summed absences and the inherited _numSemes.
				attendance.setAbsenceCount(new AbsenceCount(sumSbsence, _numSemes));
			}
		} finally {
			// Passing null for the connection closes only the statement and the result set, so
			// _conn stays open for query2.
			DbUtils.closeQuietly(null, ps, rs);
		}
	}
	
	private String sql1(final Cache cache) {
		return new StringBuffer()
			.append("select")
			.append("    SCHREGNO as student")
			.append(",    SUBCLASSCD as subClass")
			.append(",    sum(coalesce(SICK,0)")
			.append(" + coalesce(NOTICE,0)")
			.append(" + coalesce(NONOTICE,0)")
			.append(" + coalesce(NURSEOFF,0)) as sumSbsence")
			.append("  from ").append(TABLE_NAME)
			.append("  where YEAR = ?")
			.append("    and SEMESTER <> ?")
			.append(cache.students().where())
			.append(cache.subClasses().where())
			.append("  group by")
			.append("    SCHREGNO, SUBCLASSCD")
			.toString();
	}
	
	private void query2(final Cache cache) throws SQLException {
		final String sql = sql2(cache);
		final PreparedStatement ps = _conn.prepareStatement(sql);
		ps.clearParameters();

		ResultSet rs = null;
		try {
			int c = 1;
			ps.setString(c++, _cm.getCurrentYearAsString()); 
			ps.setString(c++, _throughTheYear.getCodeAsString());
			c = cache.students().setPS(ps, c);
			c = cache.subClasses().setPS(ps, c);
			rs = ps.executeQuery();
			while (rs.next()) {
				// Column 1 is int(SEMESTER), cast in SQL so it can be read with getInt.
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
				final SubClass subClass = getSubClass(rs, 3);
				if (null == subClass) {
					continue;
				}
				// Unlike query1, rows with a null subclass are skipped here too, along with rows
				// for another student's subclass.
				if (!attendance.getSubClass().equals(subClass)) {
					continue;
				}
				// Only students that query1 gave an AbsenceCount receive lates, which is why
				// query1 must run first.
				final AbsenceCount count = attendance.getAbsenceCount();
				if (null == count) {
					continue;
				}
				final int sumLates = rs.getInt(4);
				// Lates are stored per semester, one call for each grouped row.
				count.setLates(semester, sumLates);
			}
		} finally {
			DbUtils.closeQuietly(null, ps, rs);
		}
	}
	
	private String sql2(final Cache cache) {
		return new StringBuffer()
			.append("select")
			.append("    int(SEMESTER)")
			.append(",    SCHREGNO as student")
			.append(",    SUBCLASSCD as subClass")
			.append(",    sum(coalesce(LATE,0) + coalesce(EARLY,0)) as sumLates")
			.append("  from ").append(TABLE_NAME)
			.append("  where YEAR = ?")
			.append("    and SEMESTER <> ?")
			.append(cache.students().where())
			.append(cache.subClasses().where())
			.append("  group by")
			.append("    SEMESTER, SCHREGNO, SUBCLASSCD")
			.toString();
	}
	
	/**
	 * パラメータのキャッシュ。
	 */
	private static class Cache {
		/**
		 * This is assigned before the inner caches are built, because their constructors read it
		 * through this outer instance. Building them first would hit a NullPointerException.
		 */
		final Map _studentsMap;

		final CacheStudents _cacheStudents;
		private final CacheSubClasses _cacheSubClasses;

		@SuppressWarnings("rawtypes")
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
		 * Returns null for a missing student or for a value that is not an Attendance, and both
		 * queries skip such rows.
		 */
		Attendance get(final Student student) {
			final Object obj = _studentsMap.get(student);
			if (obj instanceof Attendance) {
				return (Attendance) obj;
			} else {
				return null;
			}
		}
		
		@SuppressWarnings("rawtypes")
		private class CacheStudents {
			private final Collection _students;
			private final String _where;
			CacheStudents() {
				// This is a view of the map's keys that setPS walks again later, so the map must
				// not change between building the SQL and binding it.
				_students = _studentsMap.keySet();
				_where = whereStudent();
			}
			String where() {
				return _where;
			}
			/**
			 * Binds one code per student starting at startAt and returns the next free index.
			 * Order inside an IN list does not matter, so only the count has to match where().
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
			
		    private String whereStudent() {
		    	// An empty student set gives a literal condition with no placeholder, which
		    	// matches setPS binding nothing, so the parameter count stays aligned.
		    	if (null == _students || _students.isEmpty()) {
		    		return " and SCHREGNO = 'X'";
		    	}
		        final int n = _students.size();
		        if (1 == n) {
		            return " and SCHREGNO = ?";
		        } else {
		            // Builds one placeholder per student, so n = 3 gives " and SCHREGNO in
		            // (?,?,?)".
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
		
		@SuppressWarnings("rawtypes")
		private class CacheSubClasses {
			private final Collection _subClasses;
			private final String _where;
			CacheSubClasses() {
				// Collects the distinct subclasses of all Attendance values. The HashSet means
				// students sharing a subclass add one placeholder, not several.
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
			String where() {
				return _where;
			}
			int setPS(final PreparedStatement ps, final int startAt) throws SQLException {
				int c = startAt;
				final Iterator it = _subClasses.iterator();
				while (it.hasNext()) {
					final SubClass subClass = (SubClass) it.next();
					ps.setString(c++, subClass.getCode());
				}
				return c;
			}
			
		    private String whereSubClass() {
		    	// Handles the empty, single and multiple cases the same way as whereStudent,
		    	// applied to SUBCLASSCD.
		    	if (null == _subClasses || _subClasses.isEmpty()) {
		    		return " and SUBCLASSCD = 'X'";
		    	}
		        final int n = _subClasses.size();
		        if (1 == n) {
		            return " and SUBCLASSCD = ?";
		        } else {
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
		    }

		}
		
	}

}

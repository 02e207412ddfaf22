/*
 * Sets up one school year, a credit master row and per-semester subject attendance for four
 * students. It then checks the warning level each student's Attendance reports, and the
 * accumulated totals for one student. Master DAOs load into the shared ControlMaster first; the
 * per-student DAOs then fill counts and limits into a map of Attendance objects keyed by Student.
 * The second half of the level test switches to a fresh category and the real-hours setting, and
 * its finally block puts the setting and cm's lesson counts back.
 */
package jp.co.quaralia.kenja.common;

import static jp.co.quaralia.kenja.common.TestSupport.date;
import static jp.co.quaralia.kenja.common.TestSupport.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.quaralia.kenja.common.dao.query.DaoAbsenceCount;
import jp.co.quaralia.kenja.common.dao.query.DaoAttendanceAccumulate;
import jp.co.quaralia.kenja.common.dao.query.DaoCreditMaster;
import jp.co.quaralia.kenja.common.dao.query.DaoLessonCount;
import jp.co.quaralia.kenja.common.dao.query.DaoStudentAbsenceHigh;
import jp.co.quaralia.kenja.common.dao.query.nocurriculum.DaoAbsenceCountNoCurriculum;
import jp.co.quaralia.kenja.common.dao.query.nocurriculum.DaoCreditMasterNoCurriculum;
import jp.co.quaralia.kenja.common.dao.query.nocurriculum.DaoStudentAbsenceHighNoCurriculum;
import jp.co.quaralia.kenja.common.domain.AbsenceCount;
import jp.co.quaralia.kenja.common.domain.Attendance;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Kintai;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs: absence counts and warning levels; accumulated totals. Subject 010101 (chair C3) allows
 * 10 absences to complete and 8 to earn credit, warning 2 before each; 3 lates make an absence,
 * counted over the year.
 */
public class AbsenceCountTest extends StandInDatabase {

	@Before
	public void setUp() throws Exception {
		exec(conn, "insert into SCHOOL_MST values ('2020', '2', 3)");
		exec(conn, "insert into V_SCHOOL_MST values ('2020', '0', '0', '0', '0', '0', '0', '1', 1, 3, 2, 3, 50, 35, '2')");
		exec(conn, "insert into V_CREDIT_MST (YEAR, COURSECD, MAJORCD, COURSECODE, GRADE, CLASSCD, SCHOOL_KIND, CURRICULUM_CD,"
				+ " SUBCLASSCD, CREDITS, ABSENCE_HIGH, GET_ABSENCE_HIGH, ABSENCE_WARN_RISHU_SEM1, ABSENCE_WARN_SHUTOKU_SEM1,"
				+ " REQUIRE_FLG) values ('2020', '1', '001', '0001', '01', '01', 'H', '2', '010101', 2, 10, 8, 2, 2, '1')");
		// The parameters are semester, student, sick, notice and late, in that order. A null
		// leaves the column null.
		final String sql = "insert into ATTEND_SUBCLASS_DAT (YEAR, SEMESTER, SCHREGNO, CLASSCD, SCHOOL_KIND, CURRICULUM_CD,"
				+ " SUBCLASSCD, SICK, NOTICE, LATE) values ('2020', ?, ?, '01', 'H', '2', '010101', ?, ?, ?)";
		// 4 absences and 6 lates: 4 + 2 = 6, not over 6
		exec(conn, sql, "1", "20200001", new Integer(3), new Integer(1), new Integer(5));
		exec(conn, sql, "2", "20200001", null, null, new Integer(1));
		// 7: over 8 - 2 = 6 for credit
		exec(conn, sql, "1", "20200002", new Integer(7), null, null);
		// 9: over 10 - 2 = 8 to complete
		exec(conn, sql, "2", "20200003", null, new Integer(9), null);
		exec(conn, sql, "1", "20200004", new Integer(9), null, null);
		// Moving this student's only row to subject 999999 leaves nothing to count for 010101.
		// That is why the level test expects a null absence count for 20200004.
		exec(conn, "update ATTEND_SUBCLASS_DAT set SUBCLASSCD = '999999' where SCHREGNO = '20200004'");
	}

	/** student → attendance in chair C3 on 2020-06-08 period 2, for each student of the school */
	private Map studentsMap(final MyEnum.Category category) {
		// Every student gets a seated Attendance at the same lesson, so only the loaded counts and
		// limits can make the levels differ. The Student keys come from getInstance, which level()
		// calls again to find them.
		final Chair c3 = Chair.getInstance(category, "C3");
		final UsualSchedule usual = new UsualSchedule(Schedule.DirtyMark.CLEAN, date("2020-06-08"),
				Period.getInstance(category, "2"), c3, UsualSchedule.RollCalledDiv.NOTYET, UsualSchedule.DataDiv.USUAL);
		final Kintai seated = Kintai.create(category, "0", "出席", "", null, true);
		final Map rtn = new HashMap();
		for (int i = 1; i <= 4; i++) {
			final Student student = Student.getInstance(category, "2020000" + i);
			rtn.put(student, new Attendance(false, student, usual, seated, null, null, false));
		}
		return rtn;
	}

	/**
	 * Looks the student up by the category of the given master, so the map must have been built
	 * with that same category.
	 */
	private AbsenceCount.Level level(final Map map, final ControlMaster master, final int i) {
		return ((Attendance) map.get(Student.getInstance(master.getCategory(), "2020000" + i))).getLevel(master.getSchoolMaster());
	}

	@Test
	public void levelsAgainstTheCreditMasterAndPerStudentLimits() throws Exception {
		TestSupport.school(cat);
		DaoLessonCount.getInstance().load(conn, cm);
		DaoCreditMaster.getInstance().load(conn, cm);
		final Map map = studentsMap(cat);
		new DaoAbsenceCount(conn, cm).load(map);
		new DaoStudentAbsenceHigh(conn, cm).load(map);
		// Student 1 has 6, not over 6, so NORMAL. Student 2 has 7, over the credit threshold of 6,
		// so ADVISORY. Student 3 has 9, over the completion threshold of 8, so WARNING.
		assertEquals(AbsenceCount.Level.NORMAL, level(map, cm, 1));
		assertEquals(AbsenceCount.Level.ADVISORY, level(map, cm, 2));
		assertEquals(AbsenceCount.Level.WARNING, level(map, cm, 3));
		assertNull(((Attendance) map.get(Student.getInstance(cat, "20200004"))).getAbsenceCount());

		// counted by real hours, each student's own limits apply: 20200001 may miss 7 (warning 2 before)
		final MyEnum.Category noCurr = new MyEnum.Category();
		// A new category gives separate masters and instances, so the real-hours run does not
		// change what cm holds.
		try {
			TestSupport.school(noCurr, false);
			final ControlMaster cm2 = TestSupport.controlMaster(noCurr);
			exec(conn, "update V_SCHOOL_MST set JUGYOU_JISU_FLG = '2'");
			exec(conn, "insert into SCHREG_ABSENCE_HIGH_DAT values ('2020', '20200001', '01', 'H', '2', '010101', '2', 7, 12, null)");
			DaoLessonCount.getInstance().load(conn, cm2);
			DaoCreditMasterNoCurriculum.getInstance().load(conn, cm2);
			final Map map2 = studentsMap(noCurr);
			new DaoAbsenceCountNoCurriculum(conn, cm2).load(map2);
			new DaoStudentAbsenceHighNoCurriculum(conn, cm2).load(map2);
			// Student 1's own limit of 7 less the margin of 2 leaves 5, and the count of 6 is over
			// it, so the level rises to WARNING. Student 3 shows NORMAL under these settings.
			assertEquals(AbsenceCount.Level.WARNING, level(map2, cm2, 1));
			assertEquals(AbsenceCount.Level.NORMAL, level(map2, cm2, 3));
		} finally {
			KenjaReInitializer.runAll(noCurr);
			// Restores the lesson-count setting and reloads cm's lesson counts, so later tests do
			// not see counts loaded under the real-hours setting.
			exec(conn, "update V_SCHOOL_MST set JUGYOU_JISU_FLG = '1'");
			DaoLessonCount.getInstance().load(conn, cm);
		}
	}

	@Test
	public void accumulatedTotalsUpToADate() throws Exception {
		TestSupport.school(cat);
		DaoLessonCount.getInstance().load(conn, cm);
		final String sql = "insert into ATTEND_DAT (SCHREGNO, ATTENDDATE, PERIODCD, CHAIRCD, DI_CD, YEAR)"
				+ " values ('20200001', ?, ?, ?, ?, '2020')";
		exec(conn, sql, date("2020-05-11"), "2", "C3", "4");
		exec(conn, sql, date("2020-05-12"), "2", "C3", "6");
		exec(conn, sql, date("2020-05-13"), "1", "C2", "4");
		exec(conn, sql, date("2020-06-01"), "2", "C3", "15");
		exec(conn, sql, date("2020-06-02"), "2", "C3", "16");
		exec(conn, sql, date("2020-06-03"), "2", "C3", "15");
		exec(conn, sql, date("2020-06-08"), "2", "C3", "4");
		// Totals for student 20200001 in the subject of chair C3, as of the last record's day. The
		// records above mix chairs C2 and C3, and one of them falls on that day.
		final double[] totals = new DaoAttendanceAccumulate(conn, cm).getAttendanceAccumulate(date("2020-06-08"),
				Student.getInstance(cat, "20200001"), Chair.getInstance(cat, "C3").getSubClass());
		// Compared as printed text, so the three doubles must match exactly and in order.
		assertEquals(Arrays.toString(new double[] {2, 3, 3}), Arrays.toString(totals));
	}
}

/*
 * Loads schedules through the query DAOs from the inherited conn, cm and cat. Each test inserts
 * rows with TestSupport.exec, runs a loader's load(conn, cm), then checks what reaches a
 * ScheduleMatrix, a Set or a return value. A basic pattern loads through its header into a weekday
 * matrix. Dated and exam rows in SCH_CHR_DAT are split by DATADIV between DaoUsualSchedule and
 * DaoExamSchedule. Side tables for staff, facilities, count flags and per-home-room roll calls
 * attach to the loaded schedules. The last tests cover one staff member's day, the last finished
 * roll-call date, and BasicSchedule.toUsual without a database.
 */
package jp.co.quaralia.kenja.common;

import static jp.co.quaralia.kenja.common.TestSupport.date;
import static jp.co.quaralia.kenja.common.TestSupport.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.co.quaralia.kenja.common.dao.query.DaoBasicSchedule;
import jp.co.quaralia.kenja.common.dao.query.DaoBasicScheduleHeader;
import jp.co.quaralia.kenja.common.dao.query.DaoExamSchedule;
import jp.co.quaralia.kenja.common.dao.query.DaoFacility;
import jp.co.quaralia.kenja.common.dao.query.DaoStaffSchedule;
import jp.co.quaralia.kenja.common.dao.query.DaoUsualSchedule;
import jp.co.quaralia.kenja.common.dao.query.DaoUsualScheduleRollCalledFinalDate;
import jp.co.quaralia.kenja.common.domain.BasicSchedule;
import jp.co.quaralia.kenja.common.domain.BasicScheduleHeader;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ChargeDiv;
import jp.co.quaralia.kenja.common.domain.DayOfWeek;
import jp.co.quaralia.kenja.common.domain.ExamScheduleMatrixView;
import jp.co.quaralia.kenja.common.domain.ExamUsualSchedule;
import jp.co.quaralia.kenja.common.domain.Facility;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.KenjaPermission;
import jp.co.quaralia.kenja.common.domain.LessonModeImpl;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.ScheduleUtils;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;

import org.junit.Before;
import org.junit.Test;

/** Jobs: load basic patterns, dated and exam timetables, a staff member's day; roll-call state. */
public class ScheduleLoadTest extends StandInDatabase {
	private Period p1;
	private Period p2;
	private HomeRoom hr1;
	private HomeRoom hr2;

	@Before
	public void setUp() throws Exception {
		// Sets up the staff, chairs and home rooms the inserted codes refer to; must run before
		// any code lookup.
		TestSupport.school(cat);
		p1 = Period.getInstance(cat, "1");
		p2 = Period.getInstance(cat, "2");
		// Grade 01, class 001; it matches the GRADE and HR_CLASS values in the inserted flag rows.
		hr1 = HomeRoom.getInstance(cat, "01", "001");
		hr2 = HomeRoom.getInstance(cat, "01", "002");
	}

	private Staff staff(final String code) {
		return Staff.getInstance(cat, code);
	}

	private Chair chair(final String code) {
		return Chair.getInstance(cat, code);
	}

	/**
	 * Inserts one SCH_CHR_DAT row for year 2020, semester 1. In these tests EXECUTED '1' means the
	 * roll call is finished; DATADIV '2' marks exam rows, '0' loads as DataDiv.BASIC, and '1' is a
	 * plain dated lesson.
	 */
	private void usualRow(final String date, final String period, final String chair, final String executed,
			final String dataDiv) throws Exception {
		exec(conn, "insert into SCH_CHR_DAT (EXECUTEDATE, PERIODCD, CHAIRCD, EXECUTED, DATADIV, YEAR, SEMESTER)"
				+ " values (?, ?, ?, ?, ?, '2020', '1')", date(date), period, chair, executed, dataDiv);
	}

	@Test
	public void basicPatternWithSpecialStaffAndCountFlags() throws Exception {
		// Two headers exist, but only seq 1 of semester '1' is loaded; getInstance for seq 2
		// returns null.
		exec(conn, "insert into SCH_PTRN_HDAT (YEAR, BSCSEQ, SEMESTER, TITLE, UPDATED) values ('2020', 1, '1', '前期', current timestamp)");
		exec(conn, "insert into SCH_PTRN_HDAT (YEAR, BSCSEQ, SEMESTER, TITLE, UPDATED) values ('2020', 2, '2', '後期', current timestamp)");
		final String sql = "insert into SCH_PTRN_DAT (YEAR, SEMESTER, BSCSEQ, DAYCD, PERIODCD, CHAIRCD) values ('2020', '1', 1, ?, ?, ?)";
		// DAYCD '2' is read as Monday and '3' as Tuesday, matching the get calls below.
		exec(conn, sql, "2", "1", "C1");
		exec(conn, sql, "3", "2", "C3");
		// A special staff row for C3 puts the lesson in S4's row, so S3's row stays empty.
		exec(conn, "insert into SCH_PTRN_STF_DAT (YEAR, SEMESTER, BSCSEQ, DAYCD, PERIODCD, CHAIRCD, STAFFCD)"
				+ " values ('2020', '1', 1, '3', '2', 'C3', 'S4')");
		// COUNTFLG '0' for home room 01-001 loads as Boolean.FALSE under hr1.
		exec(conn, "insert into SCH_PTRN_COUNTFLG_DAT (YEAR, SEMESTER, BSCSEQ, DAYCD, PERIODCD, CHAIRCD, GRADE, HR_CLASS, COUNTFLG)"
				+ " values ('2020', '1', 1, '2', '1', 'C1', '01', '001', '0')");
		DaoBasicScheduleHeader.getInstance().load(conn, cm);
		assertNull(BasicScheduleHeader.getInstance(cat, 2));
		final BasicScheduleHeader header = BasicScheduleHeader.getInstance(cat, 1);
		assertEquals("前期", header.getTitle());

		final ScheduleMatrix matrix = new ScheduleMatrix(cat, header, new DayOfWeek[] {DayOfWeek.MONDAY,
				DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY});
		DaoBasicSchedule.getInstance(header, matrix).load(conn, cm);
		final Schedule c1 = matrix.get(DayOfWeek.MONDAY, p1, staff("S1"));
		assertTrue(c1 instanceof BasicSchedule);
		assertEquals(Collections.singletonMap(hr1, Boolean.FALSE), c1.getCountFlags());
		assertSame(chair("C3"), matrix.get(DayOfWeek.TUESDAY, p2, staff("S4")).getChair());
		assertNull(matrix.get(DayOfWeek.TUESDAY, p2, staff("S3")));
		assertEquals(Collections.singleton(staff("S4")), matrix.get(DayOfWeek.TUESDAY, p2, chair("C3")).getSpecialStaffs());
		assertSame(header, matrix.getBasicScheduleHeader());
		// Filling the matrix through the loader does not mark it modified.
		assertFalse(matrix.isModified());
	}

	@Test
	public void datedWeekWithStaffFacilitiesFlagsAndRollCall() throws Exception {
		// Lesson mode 01 must exist so the LESSON_MODE '01' in the count-flag row resolves.
		LessonModeImpl.create(cat, "01", "自習", "自", false, "1");
		exec(conn, "insert into V_FACILITY_MST values ('2020', '0101', '理科室', 40)");
		DaoFacility.getInstance().load(conn, cm);
		usualRow("2020-06-08", "1", "C1", "0", "1");
		usualRow("2020-06-09", "2", "C3", "1", "0");
		// C9 is not a known chair, and the C4 row on Thursday has DATADIV '2'; neither ends up in
		// the matrix.
		usualRow("2020-06-10", "1", "C9", "0", "1");
		usualRow("2020-06-11", "1", "C4", "0", "2");
		// A staff row for C1 replaces the chair's own staff, so C1 is found under S4 and not S1.
		exec(conn, "insert into SCH_STF_DAT (EXECUTEDATE, PERIODCD, CHAIRCD, STAFFCD) values ('2020-06-08', '1', 'C1', 'S4')");
		exec(conn, "insert into SCH_FAC_DAT (EXECUTEDATE, PERIODCD, CHAIRCD, FACCD, YEAR, SEMESTER)"
				+ " values ('2020-06-08', '1', 'C1', '0101', '2020', '1')");
		exec(conn, "insert into SCH_CHR_COUNTFLG (EXECUTEDATE, PERIODCD, CHAIRCD, GRADE, HR_CLASS, COUNTFLG, LESSON_MODE)"
				+ " values ('2020-06-08', '1', 'C1', '01', '001', '0', '01')");
		// Only home room 001 of C3 has a finished roll call, so C3 is MIXED overall and FINISHED
		// for hr1 alone.
		exec(conn, "insert into SCH_CHR_HRATE_DAT (EXECUTEDATE, PERIODCD, CHAIRCD, GRADE, HR_CLASS, EXECUTED)"
				+ " values ('2020-06-09', '2', 'C3', '01', '001', '1')");
		final KenjaDate[] week = TestSupport.week();
		// without an end, the matrix has no term and the loaders use the first and last day
		final ScheduleMatrix matrix = new ScheduleMatrix(cat, week, week[0], null);
		DaoUsualSchedule.getInstance(matrix).load(conn, cm);

		final UsualSchedule c1 = (UsualSchedule) matrix.get(week[0], p1, staff("S4"));
		assertSame(chair("C1"), c1.getChair());
		assertNull(matrix.get(week[0], p1, staff("S1")));
		assertEquals(Collections.singleton(Facility.getInstance(cat, "0101")), c1.getFacilities());
		assertEquals(Boolean.FALSE, c1.getCountFlags().get(hr1));
		assertEquals("01", c1.getLessonMode(hr1).getCode());
		// C1 is not yet roll-called and stays editable; C3, with EXECUTED '1', does not.
		assertTrue(c1.isEditable());

		final UsualSchedule c3 = (UsualSchedule) matrix.get(week[1], p2, chair("C3"));
		assertSame(UsualSchedule.DataDiv.BASIC, c3.getDataDiv());
		assertSame(UsualSchedule.RollCalledDiv.MIXED, ScheduleUtils.getHRRollCalledDiv(c3));
		assertSame(UsualSchedule.RollCalledDiv.FINISHED, ScheduleUtils.getHRRollCalledDiv(c3, Collections.singleton(hr1)));
		assertFalse(c3.isEditable());
		// the unknown chair is rejected and the exam row is left to the exam loader
		assertEquals(2, matrix.toList().size());
	}

	@Test
	public void examTimetableGroupsOneDateAndPeriod() throws Exception {
		// Three exam rows at Thursday period 1, plus C2 at period 2 with DATADIV '1', which the
		// exam loader skips.
		usualRow("2020-06-11", "1", "C1", "0", "2");
		usualRow("2020-06-11", "1", "C4", "0", "2");
		usualRow("2020-06-11", "1", "C3", "0", "2");
		usualRow("2020-06-11", "2", "C2", "0", "1");
		// a chair without a home room sorts last in its column
		Chair.create(cat, "C5", "講座C5", chair("C1").getSubClass(), null, null, null).addStaff(ChargeDiv.REGULAR, staff("S2"));
		usualRow("2020-06-11", "1", "C5", "0", "2");
		// Only C1 has a test row, but the exam found through S1 holds both C1 and C4 with item 01.
		exec(conn, "insert into SCH_CHR_TEST (EXECUTEDATE, PERIODCD, CHAIRCD, TESTKINDCD, TESTITEMCD, YEAR, SEMESTER)"
				+ " values ('2020-06-11', '1', 'C1', '01', '01', '2020', '1')");
		final KenjaDate[] week = TestSupport.week();
		final ScheduleMatrix matrix = new ScheduleMatrix(cat, week);
		DaoExamSchedule.getInstance(matrix).load(conn, cm);

		// Thursday is week[3]; its period 1 is column 3 * 3 + 0 = 9, the value toColumn returns
		// here.
		final ExamUsualSchedule exam = (ExamUsualSchedule) matrix.get(week[3], p1, staff("S1"));
		assertEquals(2, exam.size());
		assertSame(chair("C1"), exam.getChair());
		assertSame(chair("C4"), exam.get(1).getChair());
		assertEquals("01", exam.getExamItem().getCode());
		assertTrue(exam.getExamItem().getKind().isFixed());
		assertNull(matrix.get(week[3], p2, staff("S2")));

		// One row per chair in the exam column, ordered C1, C3, C4, C5 in this data.
		final ExamScheduleMatrixView view = new ExamScheduleMatrixView(matrix);
		final int column = matrix.toColumn(exam);
		assertEquals(4, view.getRowCount());
		assertSame(chair("C1"), view.get(0, column).getChair());
		assertSame(chair("C3"), view.get(1, column).getChair());
		assertSame(chair("C4"), view.get(2, column).getChair());
		assertSame(chair("C5"), view.get(3, column).getChair());
	}

	@Test
	public void oneStaffMembersLessonsOnADate() throws Exception {
		usualRow("2020-06-08", "1", "C1", "0", "1");
		usualRow("2020-06-08", "2", "C4", "1", "1");
		usualRow("2020-06-08", "3", "C3", "0", "1");
		// CHAIR_DAT and CHAIR_STF_DAT make S1 the teacher of C1 and C4 and S3 the teacher of C3.
		exec(conn, "insert into CHAIR_DAT values ('2020', '1', 'C1')");
		exec(conn, "insert into CHAIR_DAT values ('2020', '1', 'C4')");
		exec(conn, "insert into CHAIR_DAT values ('2020', '1', 'C3')");
		exec(conn, "insert into CHAIR_STF_DAT values ('2020', '1', 'C1', 'S1')");
		exec(conn, "insert into CHAIR_STF_DAT values ('2020', '1', 'C4', 'S1')");
		exec(conn, "insert into CHAIR_STF_DAT values ('2020', '1', 'C3', 'S3')");
		// Roll call for home room 002 of C4 is finished, which drives the FINISHED expected for C4
		// below.
		exec(conn, "insert into SCH_CHR_HRATE_DAT (EXECUTEDATE, PERIODCD, CHAIRCD, GRADE, HR_CLASS, EXECUTED)"
				+ " values ('2020-06-08', '2', 'C4', '01', '002', '1')");
		final Set schedules = new HashSet();
		// With permission NONE the set receives only S1's two lessons on 2020-06-08.
		DaoStaffSchedule.getInstance(date("2020-06-08"), staff("S1"), KenjaPermission.NONE, false, schedules).load(conn, cm);
		assertEquals(2, schedules.size());
		for (final java.util.Iterator it = schedules.iterator(); it.hasNext();) {
			final UsualSchedule usual = (UsualSchedule) it.next();
			assertEquals(usual.getChair() == chair("C4") ? UsualSchedule.RollCalledDiv.FINISHED
					: UsualSchedule.RollCalledDiv.NOTYET, ScheduleUtils.getHRRollCalledDiv(usual));
		}
		final Set all = new HashSet();
		// With READABLE the set receives all three lessons of that date, C3 included.
		DaoStaffSchedule.getInstance(date("2020-06-08"), staff("S1"), KenjaPermission.READABLE, false, all).load(conn, cm);
		assertEquals(3, all.size());
	}

	@Test
	public void lastFinishedRollCallDateOfTheSemester() throws Exception {
		// Finished C1 rows fall on 06-08 and 06-15; 06-22 is not finished and 06-29 is C3, so the
		// latest is 06-15.
		usualRow("2020-06-08", "1", "C1", "1", "1");
		usualRow("2020-06-15", "1", "C1", "1", "1");
		usualRow("2020-06-22", "1", "C1", "0", "1");
		usualRow("2020-06-29", "1", "C3", "1", "1");
		final DaoUsualScheduleRollCalledFinalDate dao = new DaoUsualScheduleRollCalledFinalDate(chair("C1"));
		assertEquals(date("2020-06-15"), dao.load(conn, cm));
		// A chair with no rows gives null.
		assertNull(new DaoUsualScheduleRollCalledFinalDate(chair("C2")).load(conn, cm));
	}

	@Test
	public void basicScheduleToADate() {
		// A CLEAN pattern for Monday with special staff S4 and a FALSE count flag for hr2.
		final BasicSchedule basic = new BasicSchedule(Schedule.DirtyMark.CLEAN, DayOfWeek.MONDAY, p1, chair("C3"));
		basic.setStaffs(Collections.singleton(staff("S4")));
		basic.setCountFlag(hr2, false);
		// The dated copy is DataDiv BASIC, NOTYET and EDITED, keeps the staff and hr2's flag, and
		// reports TRUE for hr1, which was never set.
		final UsualSchedule usual = basic.toUsual(date("2020-06-08"));
		assertSame(UsualSchedule.DataDiv.BASIC, usual.getDataDiv());
		assertSame(UsualSchedule.RollCalledDiv.NOTYET, usual.getRollCalledDiv());
		assertSame(Schedule.DirtyMark.EDITED, usual.getDirtyMark());
		assertEquals(Collections.singleton(staff("S4")), usual.getStaffs());
		assertEquals(Boolean.FALSE, usual.getCountFlags().get(hr2));
		assertEquals(Boolean.TRUE, usual.getCountFlags().get(hr1));
	}
}

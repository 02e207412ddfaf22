/*
 * Checks how screen parameters become a date, a period, a mode and an open-or-closed state. It
 * also checks how attendance moves between the database and an AttendMatrix. Regular and temporary
 * records and petitions are loaded by separate DAOs, and setEditable opens cells one by one.
 * DaoUpdateAttendance then writes the cells and marks lessons, homeroom rows and petitions as
 * executed. The tests depend on the three lessons inserted in setUp, which all start unexecuted,
 * and on the order of the loads within each test.
 */
package jp.co.quaralia.kenja.common;

import static jp.co.quaralia.kenja.common.TestSupport.date;
import static jp.co.quaralia.kenja.common.TestSupport.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import jp.co.quaralia.kenja.common.dao.query.DaoAttendance;
import jp.co.quaralia.kenja.common.dao.query.DaoTemporallyAttendance;
import jp.co.quaralia.kenja.common.dao.query.DaoUsualSchedule;
import jp.co.quaralia.kenja.common.dao.update.DaoUpdateAttendance;
import jp.co.quaralia.kenja.common.domain.AttendMatrix;
import jp.co.quaralia.kenja.common.domain.AttendParameter;
import jp.co.quaralia.kenja.common.domain.Attendance;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.KenjaPermission;
import jp.co.quaralia.kenja.common.domain.Kintai;
import jp.co.quaralia.kenja.common.domain.KintaiRemark;
import jp.co.quaralia.kenja.common.domain.Meibo;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs: attendance-screen parameters; taking attendance in chair, homeroom and no mode. On
 * 2020-06-08, C1 (homeroom 001) and C2 (002) meet in period 1, C3 (both) in period 2.
 */
public class AttendanceTest extends StandInDatabase {
	private static final KenjaDateImpl DAY = date("2020-06-08");
	private Period p1;
	private Period p2;
	private Kintai seated;
	private Kintai absent;
	private Kintai late;
	private KintaiRemark hospital;
	/**
	 * Maps each chair to its list of students. C3 takes homeroom 001's students followed by 002's.
	 */
	private final Map roster = new HashMap();

	@Before
	public void setUp() throws Exception {
		TestSupport.school(cat);
		p1 = Period.getInstance(cat, "1");
		p2 = Period.getInstance(cat, "2");
		// Codes "0", "4" and "15" are the ones the database rows below use, so loaded records
		// resolve to these same instances. The assertSame checks rely on that.
		seated = Kintai.create(cat, "0", "出席", "", null, true);
		absent = Kintai.create(cat, "4", "欠席", "欠", null, false);
		late = Kintai.create(cat, "15", "遅刻", "遅", null, false);
		hospital = KintaiRemark.create(cat, "通院", "001");
		final HomeRoom hr1 = HomeRoom.getInstance(cat, "01", "001");
		final HomeRoom hr2 = HomeRoom.getInstance(cat, "01", "002");
		final List all = new ArrayList(hr1.getStudents());
		all.addAll(hr2.getStudents());
		roster.put(chair("C1"), new ArrayList(hr1.getStudents()));
		roster.put(chair("C2"), new ArrayList(hr2.getStudents()));
		roster.put(chair("C3"), all);
		Meibo.create(cat, chair("C1"), Collections.singleton(hr1));
		Meibo.create(cat, chair("C2"), Collections.singleton(hr2));
		Meibo.create(cat, chair("C3"), Arrays.asList(new HomeRoom[] {hr1, hr2}));
		// All three lessons start with EXECUTED '0'. The save tests check which of them turn to
		// '1'.
		final String sql = "insert into SCH_CHR_DAT (EXECUTEDATE, PERIODCD, CHAIRCD, EXECUTED, DATADIV, YEAR, SEMESTER)"
				+ " values ('2020-06-08', ?, ?, '0', '1', '2020', '1')";
		exec(conn, sql, "1", "C1");
		exec(conn, sql, "1", "C2");
		exec(conn, sql, "2", "C3");
	}

	private Chair chair(final String code) {
		return Chair.getInstance(cat, code);
	}

	private Student student(final int i) {
		return Student.getInstance(cat, "2020000" + i);
	}

	/**
	 * Takes names and values in turn, so an odd-length array fails at the missing value. Every
	 * request is issued as staff S1.
	 */
	private KenjaParameters params(final String[] nameValues, final KenjaPermission perm, final boolean admin) {
		final Map map = new HashMap();
		for (int i = 0; i < nameValues.length; i += 2) {
			map.put(nameValues[i], nameValues[i + 1]);
		}
		return new KenjaParameters(map, "S1", perm, admin);
	}

	/**
	 * Builds the value for a plain writable teacher who is not an administrator.
	 */
	private AttendParameter.Value value(final String[] nameValues) {
		return new AttendParameter(cat, params(nameValues, KenjaPermission.WRITABLE, false), cm).getAttendValue();
	}

	/**
	 * Builds a fresh matrix on each call, holding the usual schedules stored for the test week,
	 * including the three inserted in setUp.
	 */
	private ScheduleMatrix week() throws Exception {
		final ScheduleMatrix matrix = new ScheduleMatrix(cat, TestSupport.week());
		DaoUsualSchedule.getInstance(matrix).load(conn, cm);
		return matrix;
	}

	/**
	 * Builds a matrix for the roster and overlays the ATTEND_DAT records for DAY.
	 */
	private AttendMatrix load(final AttendParameter.Value value, final ScheduleMatrix matrix) throws Exception {
		final AttendMatrix am = AttendMatrix.getInstance(cat, value, roster, matrix);
		DaoAttendance.getInstance(am, DAY, am.getStudents()).load(conn, cm);
		return am;
	}


	@Test
	public void parametersGiveDatePeriodModeAndWhetherAttendanceIsOpen() {
		final AttendParameter.Value chairMode = value(new String[] {"syoribi", "2020-06-08", "periodcd", "1", "chaircd", "C1"});
		// Date, period and chair come from syoribi, periodcd and chaircd. The display staff falls
		// back to the caller, S1, when disp_staff is absent.
		assertEquals(DAY, chairMode.getDate());
		assertSame(p1, chairMode.getPeriod());
		assertSame(chair("C1"), chairMode.getMode().getChair());
		assertEquals("S1", chairMode.getDisplayStaffCd());
		assertTrue(chairMode.isAttendancable());
		// The date may use slashes as well as hyphens. Grade with hrclass selects homeroom mode,
		// and disp_staff overrides the display staff.
		final AttendParameter.Value hrMode = value(new String[] {"syoribi", "2020/06/08", "grade", "01", "hrclass", "002", "disp_staff", "S9"});
		assertTrue(hrMode.getMode().isHomeRoomMode());
		assertEquals("S9", hrMode.getDisplayStaffCd());
		assertTrue(value(new String[] {"syoribi", "2020-06-08"}).getMode().isNullMode());

		// on or before the control date (2020-04-30) only an administrator who may write can append
		final String[] closed = {"syoribi", "2020-04-30", "periodcd", "1", "chaircd", "C1"};
		final AttendParameter.Value teacher = value(closed);
		assertFalse(teacher.isAttendancable());
		final JLabel label = new JLabel();
		// A closed value paints the label red; an open one paints it light gray.
		teacher.update(label);
		assertEquals(Color.red, label.getBackground());
		final AttendParameter.Value admin = new AttendParameter(cat, params(closed, KenjaPermission.WRITABLE, true), cm).getAttendValue();
		assertTrue(admin.isAttendancable());
		admin.update(label);
		assertEquals(Color.lightGray, label.getBackground());
		// Administrator rights alone are not enough: with read-only permission the closed date
		// stays shut.
		assertFalse(new AttendParameter(cat, params(closed, KenjaPermission.READABLE, true), cm).getAttendValue().isAttendancable());
		try {
			// There is no 30th of February, so the date is rejected rather than rolled over.
			value(new String[] {"syoribi", "2020-02-30"});
			fail();
		} catch (final IllegalArgumentException expected) {
		}
	}

	@Test
	public void chairModeLoadsEditsAndSaves() throws Exception {
		// Three sources are prepared for DAY: a temporary absence for student 2 in C1, a late with
		// remark 001 for student 3 in C3, and an unexecuted absence petition for student 1.
		exec(conn, "insert into ATTEND2_DAT values ('20200002', '2020-06-08', '1', 'C1', '4', '2020')");
		exec(conn, "insert into ATTEND_DAT (SCHREGNO, ATTENDDATE, PERIODCD, CHAIRCD, DI_CD, DI_REMARK_CD, DI_REMARK, YEAR)"
				+ " values ('20200003', '2020-06-08', '2', 'C3', '15', '001', '電車遅延', '2020')");
		exec(conn, "insert into ATTEND_PETITION_DAT (SCHREGNO, ATTENDDATE, PERIODCD, DI_CD, YEAR, EXECUTED, UPDATED)"
				+ " values ('20200001', '2020-06-08', '1', '4', '2020', '0', current timestamp)");
		final ScheduleMatrix matrix = week();
		final AttendParameter.Value value = value(new String[] {"syoribi", "2020-06-08", "periodcd", "1", "chaircd", "C1"});
		final AttendMatrix am = AttendMatrix.getInstance(cat, value, roster, matrix);
		// C1's roster is students 1 to 3. Before any load, each scheduled cell holds the seated
		// default, and period 3, which has no lesson, holds nothing.
		assertEquals(Arrays.asList(new Student[] {student(1), student(2), student(3)}), am.getStudents());
		assertSame(seated, am.get(student(1), p1).getKintai());
		assertNull(am.get(student(1), Period.getInstance(cat, "3")));
		assertNull(AttendMatrix.getInstance().get(student(1)));
		// no pending schedule matches no row
		DaoTemporallyAttendance.getInstance(am, DAY, am.getStudents(), Collections.EMPTY_LIST).load(conn, cm);
		DaoTemporallyAttendance.getInstance(am, DAY, am.getStudents(), null).load(conn, cm);
		assertSame(seated, am.get(student(2), p1).getKintai());
		// Only when C1's period-1 lesson is passed does the temporary row for student 2 replace
		// the seated default.
		DaoTemporallyAttendance.getInstance(am, DAY, am.getStudents(),
				Collections.singleton(matrix.get(DAY, p1, chair("C1")))).load(conn, cm);
		assertSame(absent, am.get(student(2), p1).getKintai());
		DaoAttendance.getInstance(am, DAY, am.getStudents()).load(conn, cm);
		final Attendance lateOne = am.get(student(3), p2);
		// The remark is matched by code 001, so the stored remark text does not stop it from
		// resolving to the hospital instance.
		assertSame(late, lateOne.getKintai());
		assertSame(hospital, lateOne.getRemark());
		assertSame(absent, am.get(student(1), p1).getPetition().getKintai());

		// With S1 writing in C1 mode, the period-1 cells open, while student 3's C3 cell in period
		// 2 stays locked.
		am.setEditable(value, matrix, Staff.getInstance(cat, "S1"), KenjaPermission.WRITABLE);
		assertTrue(am.get(student(1), p1).isEditable());
		assertFalse(am.get(student(3), p2).isEditable());
		am.get(student(3), p1).setKintai(late);
		am.get(student(3), p1).setRemark(hospital);
		new DaoUpdateAttendance(conn, null, cm, params(new String[0], KenjaPermission.WRITABLE, false), value.getMode()).save(DAY, am);
		// Student 1's row takes the petition's code 4, though that cell was never set by hand.
		// Student 2's row keeps the temporary absence. Both are written by S1, like student 3's
		// period-1 row. Student 3's period-2 row is the one inserted above and is not rewritten by
		// S1.
		assertEquals(Arrays.asList(new String[] {"20200001,1,4,null,T", "20200002,1,4,null,T", "20200003,1,15,001,T", "20200003,2,15,001,F"}),
				rows("select SCHREGNO, PERIODCD, DI_CD, DI_REMARK_CD, case when REGISTERCD = 'S1' then 'T' else 'F' end"
						+ " from ATTEND_DAT order by SCHREGNO, PERIODCD"));
		// Saving in chair mode marks C1 and its homeroom 001 as executed and leaves the other
		// lessons at '0'. The petition is marked executed too.
		assertEquals(Collections.singletonList("C1,001,1"), rows("select CHAIRCD, HR_CLASS, EXECUTED from SCH_CHR_HRATE_DAT"));
		assertEquals(Arrays.asList(new String[] {"C1,1", "C2,0", "C3,0"}), rows("select CHAIRCD, EXECUTED from SCH_CHR_DAT order by CHAIRCD"));
		assertEquals(Collections.singletonList("1"), rows("select EXECUTED from ATTEND_PETITION_DAT"));

		// Reloading from the database shows the saved codes. The petition, now executed, no longer
		// comes back.
		final AttendMatrix again = load(value, week());
		assertSame(late, again.get(student(3), p1).getKintai());
		assertSame(absent, again.get(student(1), p1).getKintai());
		assertFalse(again.get(student(1), p1).hasPetition());
	}

	@Test
	public void homeRoomModeFinishesTheChairWhenEveryHomeRoomIsDone() throws Exception {
		final String[] hr1 = {"syoribi", "2020-06-08", "periodcd", "2", "grade", "01", "hrclass", "001"};
		// Homeroom 001 in period 2 covers C3's three students from that homeroom.
		final AttendParameter.Value value = value(hr1);
		final AttendMatrix am = AttendMatrix.getInstance(cat, value, roster, week());
		am.setEditable(value, week(), null, KenjaPermission.WRITABLE);
		am.setAll(p2, absent, KenjaPermission.WRITABLE);
		new DaoUpdateAttendance(conn, null, cm, params(new String[0], KenjaPermission.WRITABLE, false), value.getMode()).save(DAY, am);
		// Three absent rows, one for each student of homeroom 001.
		assertEquals(3, rows("select SCHREGNO from ATTEND_DAT where DI_CD = '4'").size());
		// The first save records homeroom 001 as done and 002 as not, so C3 itself stays
		// unexecuted.
		assertEquals(Arrays.asList(new String[] {"001,1", "002,0"}), rows("select HR_CLASS, EXECUTED from SCH_CHR_HRATE_DAT order by HR_CLASS"));
		assertEquals(Collections.singletonList("0"), rows("select EXECUTED from SCH_CHR_DAT where CHAIRCD = 'C3'"));

		final AttendParameter.Value other = value(new String[] {"syoribi", "2020-06-08", "periodcd", "2", "grade", "01", "hrclass", "002"});
		final AttendMatrix am2 = AttendMatrix.getInstance(cat, other, roster, week());
		// The second save, for homeroom 002 and with no cells edited, completes the last homeroom.
		// C3 then turns executed, with the code of FINISHED.
		new DaoUpdateAttendance(conn, null, cm, params(new String[0], KenjaPermission.WRITABLE, false), other.getMode()).save(DAY, am2);
		assertEquals(Collections.singletonList("1"), rows("select EXECUTED from SCH_CHR_DAT where CHAIRCD = 'C3'"));
		assertEquals(Collections.singletonList(UsualSchedule.RollCalledDiv.FINISHED.getCode()),
				rows("select EXECUTED from SCH_CHR_DAT where CHAIRCD = 'C3'"));
	}

	@Test
	public void noModeSavesTheChosenSchedule() throws Exception {
		final AttendParameter.Value none = value(new String[] {"syoribi", "2020-06-08"});
		final ScheduleMatrix matrix = week();
		// A copy of the null-mode value is pointed at C2's period-1 lesson, which the matrix and
		// the save then use.
		final AttendParameter.Value chosen = new AttendParameter.Value(none);
		chosen.set((UsualSchedule) matrix.get(DAY, p1, chair("C2")));
		final AttendMatrix am = AttendMatrix.getInstance(cat, chosen, roster, matrix);
		// Editing is granted through a separate value, built directly for DAY and period 1 in the
		// same null mode.
		am.setEditable(new AttendParameter.Value(cm, DAY, p1, none.getMode(), KenjaPermission.WRITABLE, false, "S1"),
				matrix, null, KenjaPermission.WRITABLE);
		assertTrue(am.get(student(4), p1).isEditable());
		am.get(student(5), p1).setKintai(absent);
		new DaoUpdateAttendance(conn, null, cm, params(new String[0], KenjaPermission.WRITABLE, false), none.getMode()).save(DAY, am);
		// Only the cell set by hand is written, under C2, and only C2's lesson becomes executed.
		assertEquals(Collections.singletonList("20200005,C2,4"), rows("select SCHREGNO, CHAIRCD, DI_CD from ATTEND_DAT"));
		assertEquals(Arrays.asList(new String[] {"C1,0", "C2,1", "C3,0"}), rows("select CHAIRCD, EXECUTED from SCH_CHR_DAT order by CHAIRCD"));
	}
}

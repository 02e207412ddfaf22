/*
 * Saves timetables through the update DAOs and checks the result by table rows and by reloading.
 * Each test builds schedules in memory, calls save, save-like or delete methods on a DaoUpdate*
 * built from conn, cm and params, and commits. Rows are compared as comma-joined strings from
 * rows(...), and reloaded matrices must equal what was saved. Autocommit is off from setUp, so
 * every write in a test shares one transaction until commit. Reads on the same connection already
 * see uncommitted writes, as the checks after the last saves in the dated test show.
 */
package jp.co.quaralia.kenja.common;

import static jp.co.quaralia.kenja.common.TestSupport.date;
import static jp.co.quaralia.kenja.common.TestSupport.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.quaralia.kenja.common.dao.query.DaoBasicSchedule;
import jp.co.quaralia.kenja.common.dao.query.DaoReflectHistory;
import jp.co.quaralia.kenja.common.dao.query.DaoUsualSchedule;
import jp.co.quaralia.kenja.common.dao.update.DaoUpdateBasicSchedule;
import jp.co.quaralia.kenja.common.dao.update.DaoUpdateBasicScheduleHeader;
import jp.co.quaralia.kenja.common.dao.update.DaoUpdateExamItem;
import jp.co.quaralia.kenja.common.dao.update.DaoUpdateExamSchedule;
import jp.co.quaralia.kenja.common.dao.update.DaoUpdateReflectHistory;
import jp.co.quaralia.kenja.common.dao.update.DaoUpdateUsualSchedule;
import jp.co.quaralia.kenja.common.domain.BasicSchedule;
import jp.co.quaralia.kenja.common.domain.BasicScheduleHeader;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.DayOfWeek;
import jp.co.quaralia.kenja.common.domain.ExamItem;
import jp.co.quaralia.kenja.common.domain.ExamUsualSchedule;
import jp.co.quaralia.kenja.common.domain.Facility;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.KenjaPermission;
import jp.co.quaralia.kenja.common.domain.LessonModeImpl;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.ReflectDiv;
import jp.co.quaralia.kenja.common.domain.ReflectHistory;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.junit.Before;
import org.junit.Test;

/** Jobs: save patterns, dated and exam timetables, exam items and the reflect history. */
public class ScheduleSaveTest extends StandInDatabase {
	private static final DayOfWeek[] DAYS = {DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
			DayOfWeek.THURSDAY, DayOfWeek.FRIDAY};
	/**
	 * Registrant T1 with WRITABLE permission; T1 is what the saves write to REGISTERCD.
	 */
	private final KenjaParameters params = new KenjaParameters(null, "T1", KenjaPermission.WRITABLE, false);
	private Period p1;
	private Period p2;
	private HomeRoom hr1;

	@Before
	public void setUp() throws Exception {
		TestSupport.school(cat);
		p1 = Period.getInstance(cat, "1");
		p2 = Period.getInstance(cat, "2");
		hr1 = HomeRoom.getInstance(cat, "01", "001");
		// Leaves commit to each test; the DAOs' writes accumulate in one transaction until then.
		conn.setAutoCommit(false);
	}

	private Staff staff(final String code) {
		return Staff.getInstance(cat, code);
	}

	private Chair chair(final String code) {
		return Chair.getInstance(cat, code);
	}


	@Test
	public void basicPatternSavedAndLoadedAgain() throws Exception {
		final ScheduleMatrix matrix = new ScheduleMatrix(cat, (BasicScheduleHeader) null, DAYS);
		matrix.assign(BasicSchedule.createNew(DayOfWeek.MONDAY, p1, chair("C1")));
		final BasicSchedule c3 = (BasicSchedule) BasicSchedule.createNew(DayOfWeek.TUESDAY, p2, chair("C3")).get(0);
		c3.setStaffs(Collections.singleton(staff("S4")));
		c3.setCountFlag(hr1, false);
		matrix.assign(Collections.singletonList(c3));
		// NEW_TITLE's seq asks for a new header; save returns the seq it created, 1 on an empty
		// table.
		final int seq = new DaoUpdateBasicSchedule(conn, cm, params).save(
				new Integer(BasicScheduleHeader.NEW_TITLE.getSeq()), "前期", matrix);
		conn.commit();
		assertEquals(1, seq);
		assertEquals("前期", BasicScheduleHeader.getInstance(cat, seq).getTitle());
		// A successful save resets the dirty mark of the saved schedule to CLEAN.
		assertSame(Schedule.DirtyMark.CLEAN, c3.getDirtyMark());

		final ScheduleMatrix loaded = new ScheduleMatrix(cat, BasicScheduleHeader.getInstance(cat, seq), DAYS);
		DaoBasicSchedule.getInstance(BasicScheduleHeader.getInstance(cat, seq), loaded).load(conn, cm);
		// Reloading under the new header gives a list equal to the saved matrix.
		assertEquals(matrix.toList(), loaded.toList());
		final Schedule c3Loaded = loaded.get(DayOfWeek.TUESDAY, p2, staff("S4"));
		assertSame(chair("C3"), c3Loaded.getChair());
		assertEquals(Boolean.FALSE, c3Loaded.getCountFlags().get(hr1));

		// the loaded pattern is edited and saved under its own sequence with a new title
		loaded.delete(0, 0);
		loaded.assign(BasicSchedule.createNew(DayOfWeek.FRIDAY, p1, chair("C4")));
		// Saving under an existing seq keeps that seq and replaces the stored rows and title: C1
		// is gone and C4 is stored with DAYCD '6'.
		assertEquals(seq, new DaoUpdateBasicSchedule(conn, cm, params).save(new Integer(seq), "前期改", loaded));
		conn.commit();
		assertEquals(Arrays.asList(new String[] {"3,2,C3", "6,1,C4"}),
				rows("select DAYCD, PERIODCD, CHAIRCD from SCH_PTRN_DAT order by DAYCD"));
		// Only the special staff row of C3 is stored in the staff table.
		assertEquals(Collections.singletonList("3,2,C3,S4"), rows("select DAYCD, PERIODCD, CHAIRCD, STAFFCD from SCH_PTRN_STF_DAT"));
		assertEquals("前期改", BasicScheduleHeader.getInstance(cat, seq).getTitle());

		final DaoUpdateBasicScheduleHeader headers = new DaoUpdateBasicScheduleHeader(conn, cm, params);
		// A new header takes the next seq, 2, and updateTitle renames it; both rows carry T1.
		assertEquals(2, headers.insert("後期案"));
		headers.updateTitle(new Integer(2), "後期");
		assertEquals(Arrays.asList(new String[] {"1,前期改,T1", "2,後期,T1"}),
				rows("select BSCSEQ, TITLE, REGISTERCD from SCH_PTRN_HDAT order by BSCSEQ"));
	}

	@Test
	public void datedTimetableSavedWithItsPartsThenDeletedByTerm() throws Exception {
		final Facility lab = Facility.create(cat, "0101", "理科室", 40);
		// The facility is C1's basic facility and is never set on the schedule, yet it is saved in
		// SCH_FAC_DAT.
		chair("C1").addBasicFacility(lab);
		LessonModeImpl.create(cat, "01", "自習", "自", false, "1");
		final KenjaDate[] week = TestSupport.week();
		final ScheduleMatrix matrix = new ScheduleMatrix(cat, week);
		matrix.assign(UsualSchedule.createNew((KenjaDateImpl) week[0], p1, chair("C1"), UsualSchedule.RollCalledDiv.NOTYET));
		final UsualSchedule c3 = (UsualSchedule) UsualSchedule.createNew((KenjaDateImpl) week[1], p2, chair("C3"),
				UsualSchedule.RollCalledDiv.NOTYET).get(0);
		c3.setStaffs(Collections.singleton(staff("S4")));
		// hr1's flag FALSE with lesson mode 01 becomes row C3,001,0,01; untouched home rooms are
		// saved as COUNTFLG 1 with LESSON_MODE 00.
		c3.setCountFlag(hr1, false);
		c3.setLessonMode(hr1, LessonModeImpl.getInstance(cat, "01"));
		matrix.assign(c3);
		// a slot that already holds an exam row: the insert hits the duplicate key, counts 0 and the save goes on
		exec(conn, "insert into SCH_CHR_DAT (EXECUTEDATE, PERIODCD, CHAIRCD, EXECUTED, DATADIV, YEAR, SEMESTER)"
				+ " values ('2020-06-10', '1', 'C4', '0', '2', '2020', '1')");
		// Same slot as the preinserted exam row; that row survives with DATADIV 2 and a null
		// REGISTERCD.
		matrix.assign(UsualSchedule.createNew((KenjaDateImpl) week[2], p1, chair("C4"), UsualSchedule.RollCalledDiv.NOTYET));
		new DaoUpdateUsualSchedule(conn, cm, params).save(matrix);
		// a date of the second semester is left out
		new DaoUpdateUsualSchedule(conn, cm, params).save(new ArrayList(UsualSchedule.createNew(date("2020-09-07"), p1,
				chair("C1"), UsualSchedule.RollCalledDiv.NOTYET)));
		conn.commit();
		// New dated rows are stored with EXECUTED 0, DATADIV 1 and registrant T1.
		assertEquals(Arrays.asList(new String[] {"2020-06-08,1,C1,0,1,T1", "2020-06-09,2,C3,0,1,T1", "2020-06-10,1,C4,0,2,null"}),
				rows("select EXECUTEDATE, PERIODCD, CHAIRCD, EXECUTED, DATADIV, REGISTERCD from SCH_CHR_DAT order by EXECUTEDATE"));
		assertEquals(Collections.singletonList("C1,0101"), rows("select CHAIRCD, FACCD from SCH_FAC_DAT"));
		assertEquals(Collections.singletonList("C3,S4"), rows("select CHAIRCD, STAFFCD from SCH_STF_DAT"));
		assertEquals(Arrays.asList(new String[] {"C1,001,1,00", "C3,001,0,01", "C3,002,1,00"}),
				rows("select CHAIRCD, HR_CLASS, COUNTFLG, LESSON_MODE from SCH_CHR_COUNTFLG order by CHAIRCD, HR_CLASS"));
		// Each of the three chairs gets rank 1, C4 included even though its main row was not
		// written.
		assertEquals(Arrays.asList(new String[] {"C1,1", "C3,1", "C4,1"}), rows("select CHAIRCD, RANK from UNIT_SCH_CHR_RANK_DAT order by CHAIRCD"));
		assertSame(Schedule.DirtyMark.CLEAN, c3.getDirtyMark());

		final ScheduleMatrix loaded = new ScheduleMatrix(cat, week);
		DaoUsualSchedule.getInstance(loaded).load(conn, cm);
		final UsualSchedule c3Loaded = (UsualSchedule) loaded.get(week[1], p2, staff("S4"));
		assertEquals(c3, c3Loaded);
		assertEquals("01", c3Loaded.getLessonMode(hr1).getCode());
		assertEquals(Collections.singleton(lab), ((UsualSchedule) loaded.get(week[0], p1, chair("C1"))).getFacilities());

		// a deleted cell is removed with its parts
		loaded.delete(3, 4);
		new DaoUpdateUsualSchedule(conn, cm, params).save(loaded);
		assertEquals(Collections.EMPTY_LIST, rows("select CHAIRCD from SCH_STF_DAT"));
		assertEquals(2, rows("select CHAIRCD from SCH_CHR_DAT").size());

		exec(conn, "insert into SCH_CHR_HRATE_DAT (EXECUTEDATE, PERIODCD, CHAIRCD, GRADE, HR_CLASS, EXECUTED)"
				+ " values ('2020-06-08', '1', 'C1', '01', '001', '1')");
		// Deleting 06-08 to 06-09 takes C1's main, facility and roll-call rows along and leaves C4
		// on 06-10.
		new DaoUpdateUsualSchedule(conn, cm, params).deleteByTerm(date("2020-06-08"), date("2020-06-09"));
		assertEquals(Collections.singletonList("C4"), rows("select CHAIRCD from SCH_CHR_DAT"));
		assertEquals(Collections.EMPTY_LIST, rows("select CHAIRCD from SCH_FAC_DAT"));
		assertEquals(Collections.EMPTY_LIST, rows("select CHAIRCD from SCH_CHR_HRATE_DAT"));
	}

	@Test
	public void examTimetableWithItsItemsAndCountFlags() throws Exception {
		final ExamItem item = ExamItem.create(cat, 1, ExamItem.Kind.create(cat, "01", "中間"), "01", "中間考査", true);
		final KenjaDate[] week = TestSupport.week();
		final ScheduleMatrix matrix = new ScheduleMatrix(cat, week);
		// Two chairs with the same item in one slot; the save writes DATADIV 2 and test rows with
		// kind 01, item 01 and EXECUTED 0.
		matrix.assign(ExamUsualSchedule.createNew(week[3], p1, chair("C1"), UsualSchedule.RollCalledDiv.NOTYET, item));
		matrix.assign(ExamUsualSchedule.createNew(week[3], p1, chair("C4"), UsualSchedule.RollCalledDiv.NOTYET, item));
		new DaoUpdateExamSchedule(conn, cm, params).save(matrix);
		conn.commit();
		assertEquals(Arrays.asList(new String[] {"C1,2", "C4,2"}), rows("select CHAIRCD, DATADIV from SCH_CHR_DAT order by CHAIRCD"));
		assertEquals(Arrays.asList(new String[] {"C1,01,01,0", "C4,01,01,0"}),
				rows("select CHAIRCD, TESTKINDCD, TESTITEMCD, EXECUTED from SCH_CHR_TEST order by CHAIRCD"));

		exec(conn, "insert into TESTITEM_MST_COUNTFLG_NEW (YEAR, SEMESTER, TESTKINDCD, TESTITEMCD, COUNTFLG) values ('2020', '1', '01', '01', '1')");
		exec(conn, "insert into TESTITEM_MST_COUNTFLG_NEW (YEAR, SEMESTER, TESTKINDCD, TESTITEMCD, COUNTFLG) values ('2020', '2', '01', '01', '1')");
		// Only the semester 1 row of the item is set to 0 with T1; the semester 2 row keeps its 1
		// and null registrant.
		new DaoUpdateExamItem(conn, cm, params).save(Collections.singletonMap(item, Boolean.FALSE));
		assertEquals(Arrays.asList(new String[] {"1,0,T1", "2,1,null"}),
				rows("select SEMESTER, COUNTFLG, REGISTERCD from TESTITEM_MST_COUNTFLG_NEW order by SEMESTER"));

		// A term covering the whole week removes both exam rows.
		new DaoUpdateExamSchedule(conn, cm, params).deleteByTerm(date("2020-06-08"), date("2020-06-12"));
		assertEquals(Collections.EMPTY_LIST, rows("select CHAIRCD from SCH_CHR_DAT"));
	}

	@Test
	public void reflectHistoryRecordedAndReadBack() throws Exception {
		exec(conn, "insert into SCH_PTRN_HDAT (YEAR, BSCSEQ, SEMESTER, TITLE) values ('2020', 1, '1', '前期')");
		final List mondays = Arrays.asList(new KenjaDateImpl[] {date("2020-06-15"), date("2020-06-08")});
		final DaoUpdateReflectHistory dao = new DaoUpdateReflectHistory(conn, cm, params);
		// A Monday day-of-week reflect based on header 1, with its dates given out of order.
		dao.save(ReflectHistory.create(cat, "now", ReflectDiv.DAY_OF_WEEK, null, null, new Integer(1), DayOfWeek.MONDAY, mondays));
		exec(conn, "insert into SCH_CHR_HRATE_DAT (EXECUTEDATE, PERIODCD, CHAIRCD, GRADE, HR_CLASS, EXECUTED)"
				+ " values ('2020-06-10', '1', 'C1', '01', '001', '1')");
		conn.commit();
		// Clearing the in-memory list first makes the assertions below depend only on what load
		// reads back.
		ReflectHistory.clearAll(cat);
		DaoReflectHistory.getInstance().load(conn, cm);
		assertEquals(1, ReflectHistory.size(cat));
		final ReflectHistory loaded = ReflectHistory.getInstance(cat, 0);
		assertSame(DayOfWeek.MONDAY, loaded.getDow());
		// The start date is the earliest date, and the between string lists the dates ascending,
		// each ending in a comma.
		assertEquals(date("2020-06-08"), loaded.getStartDate());
		assertEquals("06/08(月),06/15(月),", loaded.getBetweenString());
		// Here June yields 06-11, the day after the finished roll call on 06-10, while July, with
		// no such row, yields its own start.
		assertEquals(date("2020-06-11"), DaoReflectHistory.getInstance().getEnableStartDate(conn, cm, date("2020-06-01"), date("2020-06-30")));
		assertEquals(date("2020-07-01"), DaoReflectHistory.getInstance().getEnableStartDate(conn, cm, date("2020-07-01"), date("2020-07-31")));
	}
}

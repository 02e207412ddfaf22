/*
 * Runs the automatic assignment over a three-day, three-period grid and checks how many lessons of
 * each chair it places. It also checks which chairs it reports and why, whether the result passes
 * the schedule rules, and whether it saves. The assignment writes BasicSchedule entries into the
 * ScheduleMatrix given to AutoAssign. getResults lists the chairs left short, with a cause for
 * each. Cancelling before start leaves the matrix empty.
 */
package jp.co.quaralia.kenja.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.quaralia.kenja.common.autoassign.AutoAssign;
import jp.co.quaralia.kenja.common.autoassign.AutoAssignParams;
import jp.co.quaralia.kenja.common.autoassign.AutoAssignResult;
import jp.co.quaralia.kenja.common.check.AbstractRuleSchedule;
import jp.co.quaralia.kenja.common.check.CheckResult;
import jp.co.quaralia.kenja.common.check.RuleChairFrameCount;
import jp.co.quaralia.kenja.common.check.RuleChairMultiple;
import jp.co.quaralia.kenja.common.check.RuleFacilityCapacity;
import jp.co.quaralia.kenja.common.check.RuleStaffCannotWorks;
import jp.co.quaralia.kenja.common.check.RuleStaffMultiple;
import jp.co.quaralia.kenja.common.check.RuleStaffOverWorks;
import jp.co.quaralia.kenja.common.dao.update.DaoUpdateBasicSchedule;
import jp.co.quaralia.kenja.common.domain.BasicSchedule;
import jp.co.quaralia.kenja.common.domain.BasicScheduleHeader;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ChargeDiv;
import jp.co.quaralia.kenja.common.domain.DayOfWeek;
import jp.co.quaralia.kenja.common.domain.Facility;
import jp.co.quaralia.kenja.common.domain.Grade;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.KenjaPermission;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.domain.SubClass;
import jp.co.quaralia.kenja.common.domain.SubClassHint;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.junit.Before;
import org.junit.Test;

/**
 * Job: assign a basic pattern automatically, Monday to Wednesday, periods 1-3, at most 4 lessons a
 * week for each teacher. A (T1, two consecutive periods) and B (T2, 3 lessons) share a lab for one
 * chair; D (T1, 5 lessons) is stopped by T1's maximum; E's teacher T4 can never work; H (T3) is
 * fixed to period 3 by its subject hint.
 */
public class AutoAssignTest extends StandInDatabase {
	private static final List DAYS = Arrays.asList(new DayOfWeek[] {DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY});
	private Period[] p;
	private Facility lab;

	@Before
	public void setUp() {
		// p[0] to p[2] are periods 1 to 3. The test expects the middle one to have index 1.
		p = TestSupport.periods(cat, 3);
		final Grade grade = Grade.create(cat, "01");
		lab = Facility.create(cat, "0101", "理科室", 1);
		chair("A", new Integer(2), new Integer(2), "T1", HomeRoom.create(cat, grade, "001"), lab);
		chair("B", null, new Integer(3), "T2", HomeRoom.create(cat, grade, "002"), lab);
		// D shares homeroom 002 with B and teacher T1 with A.
		chair("D", null, new Integer(5), "T1", HomeRoom.getInstance(cat, "01", "002"), null);
		chair("E", null, new Integer(1), "T4", HomeRoom.create(cat, grade, "004"), null);
		final Chair h = chair("H", null, new Integer(1), "T3", HomeRoom.create(cat, grade, "003"), null);
		SubClassHint.create(h.getSubClass(), p[2], SubClassHint.HintDiv.HIGH);
		// T4 is barred from all nine day-and-period slots.
		for (int d = 0; d < DAYS.size(); d++) {
			for (int i = 0; i < p.length; i++) {
				Staff.getInstance(cat, "T4").setCanNotWorks((DayOfWeek) DAYS.get(d), p[i]);
			}
		}
	}

	/**
	 * frames and lessons go straight to Chair.create. The chair gets one regular teacher, one
	 * homeroom and, when one is given, the facility as its basic facility.
	 */
	private Chair chair(final String code, final Integer frames, final Integer lessons, final String staff,
			final HomeRoom homeRoom, final Facility facility) {
		final SubClass sub = SubClass.create(cat, "01", "H", "2", "S" + code, "科目" + code);
		final Chair chair = Chair.create(cat, code, "講座" + code, sub, null, frames, lessons);
		chair.addStaff(ChargeDiv.REGULAR, Staff.create(cat, staff, "先生" + staff, null));
		chair.addHomeRoom(homeRoom);
		if (null != facility) {
			chair.addBasicFacility(facility);
		}
		return chair;
	}

	/**
	 * Builds a matrix with no header, spanning only the three days.
	 */
	private ScheduleMatrix matrix() {
		return new ScheduleMatrix(cat, (BasicScheduleHeader) null, (DayOfWeek[]) DAYS.toArray(new DayOfWeek[0]));
	}

	/**
	 * Counts the schedules whose chair code matches.
	 */
	private int count(final List schedules, final String chair) {
		int rtn = 0;
		for (final Iterator it = schedules.iterator(); it.hasNext();) {
			if (((Schedule) it.next()).getChair().getCode().equals(chair)) {
				rtn++;
			}
		}
		return rtn;
	}

	@Test
	public void placesWhatFitsReportsTheRestSavesAndPassesTheChecks() throws Exception {
		final ScheduleMatrix matrix = matrix();
		final AutoAssign auto = new AutoAssign(cm, matrix);
		auto.start(new AutoAssignParams(cm, DAYS, Arrays.asList(p), 4));

		final List placed = matrix.toList();
		// T1 may teach 4 lessons: A takes 2, which leaves 2 of D's 5. B's 3 all fit, E gets none
		// and H gets 1, so 2 + 3 + 2 + 1 = 8.
		assertEquals(2, count(placed, "A"));
		assertEquals(3, count(placed, "B"));
		assertEquals(2, count(placed, "D"));
		assertEquals(1, count(placed, "H"));
		assertEquals(8, placed.size());
		final Set aSlots = new HashSet();
		for (final Iterator it = placed.iterator(); it.hasNext();) {
			final Schedule sch = (Schedule) it.next();
			assertTrue(sch instanceof BasicSchedule);
			assertSame(Schedule.DirtyMark.EDITED, sch.getDirtyMark());
			if ("A".equals(sch.getChair().getCode())) {
				// Dates and period indices share one set, so one date plus two indices gives the 3
				// entries asserted.
				aSlots.add(sch.getDate());
				aSlots.add(new Integer(sch.getPeriod().getIndex()));
			}
			if ("H".equals(sch.getChair().getCode())) {
				assertSame(p[2], sch.getPeriod());
			}
		}
		// one day, two neighbouring periods (the middle one always among them)
		assertEquals(3, aSlots.size());
		assertTrue(aSlots.contains(new Integer(1)));

		final List results = new ArrayList();
		for (final Iterator it = auto.getResults().iterator(); it.hasNext();) {
			final AutoAssignResult r = (AutoAssignResult) it.next();
			results.add(r.getChair().getCode() + ":" + r.getCause().getName());
		}
		// Results come in the order D then E, with T1's maximum as D's cause and staff
		// unavailability as E's.
		assertEquals(Arrays.asList(new String[] {"D:" + AutoAssignResult.Cause.STAFF_OVERWORKS.getName(),
				"E:" + AutoAssignResult.Cause.STAFF_BUSY.getName()}), results);

		final CheckResult root = new CheckResult();
		// Each rule's findings are added as children under the root. An empty child list means the
		// rule found nothing, and the rule's message labels any failure. The over-work limit of 4
		// matches the assignment's maximum.
		AbstractRuleSchedule.runAllCheck(root, matrix, new AbstractRuleSchedule[] {
				new RuleChairFrameCount("連続"), new RuleChairMultiple("重複"), new RuleFacilityCapacity("施設"),
				new RuleStaffCannotWorks("稼動不可"), new RuleStaffMultiple("職員重複"), new RuleStaffOverWorks("上限", new Integer(4))});
		for (final Iterator it = root.getChildlen().iterator(); it.hasNext();) {
			final CheckResult rule = (CheckResult) it.next();
			assertEquals(rule.getMessage(), 0, rule.getChildlen().size());
		}

		// Saved under the sequence of NEW_TITLE, giving one SCH_PTRN_DAT row per placed schedule.
		new DaoUpdateBasicSchedule(conn, cm, new KenjaParameters(null, "T1", KenjaPermission.WRITABLE, false))
				.save(new Integer(BasicScheduleHeader.NEW_TITLE.getSeq()), "自動", matrix);
		assertEquals(8, rows("select CHAIRCD from SCH_PTRN_DAT").size());
	}

	@Test
	public void cancelStopsTheRun() {
		final ScheduleMatrix matrix = matrix();
		final AutoAssign auto = new AutoAssign(cm, matrix);
		// Cancelling first makes start return without placing anything.
		auto.cancel();
		auto.start(new AutoAssignParams(cm, DAYS, Arrays.asList(p), 4));
		assertTrue(auto.isCanceled());
		assertTrue(matrix.toList().isEmpty());
	}
}

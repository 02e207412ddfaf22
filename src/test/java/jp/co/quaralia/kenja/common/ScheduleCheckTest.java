/*
 * Builds timetables in a ScheduleMatrix from the school fixture in cat and runs schedule rules
 * over them through AbstractRuleSchedule.runAllCheck. That call adds the titled CheckResult each
 * rule reports under a root, in rule order, with the findings as its children. The roster test
 * reads CHAIR_STD_DAT through a second DbConnection on the same URL, so inserted rows are
 * committed first. It then stores the whole result tree with DaoUpdateCheckResult. The lock test
 * drives an AbstractKenjaLock subclass that inserts and deletes one KENJA_LOCK row.
 */
package jp.co.quaralia.kenja.common;

import static jp.co.quaralia.kenja.common.TestSupport.date;
import static jp.co.quaralia.kenja.common.TestSupport.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.co.quaralia.kenja.common.check.AbstractRuleSchedule;
import jp.co.quaralia.kenja.common.check.CheckResult;
import jp.co.quaralia.kenja.common.check.RuleChairFrameCount;
import jp.co.quaralia.kenja.common.check.RuleChairLessonCount;
import jp.co.quaralia.kenja.common.check.RuleChairMultiple;
import jp.co.quaralia.kenja.common.check.RuleChairNoStudents;
import jp.co.quaralia.kenja.common.check.RuleFacilityCapacity;
import jp.co.quaralia.kenja.common.check.RuleStaffCannotWorks;
import jp.co.quaralia.kenja.common.check.RuleStaffMultiple;
import jp.co.quaralia.kenja.common.check.RuleStaffOverWorks;
import jp.co.quaralia.kenja.common.check.RuleStudentMultiple;
import jp.co.quaralia.kenja.common.dao.DbConnection;
import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.dao.update.DaoUpdateCheckResult;
import jp.co.quaralia.kenja.common.domain.BasicSchedule;
import jp.co.quaralia.kenja.common.domain.BasicScheduleHeader;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ChargeDiv;
import jp.co.quaralia.kenja.common.domain.DayOfWeek;
import jp.co.quaralia.kenja.common.domain.Facility;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.KenjaPermission;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.util.AbstractKenjaLock;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.logging.LogFactory;
import org.junit.Before;
import org.junit.Test;

/** Jobs: check a timetable, store the check results, the application lock. */
public class ScheduleCheckTest extends StandInDatabase {
	/**
	 * Weekday columns of the pattern matrices, Monday to Friday.
	 */
	private static final DayOfWeek[] DAYS = {DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
			DayOfWeek.THURSDAY, DayOfWeek.FRIDAY};
	/**
	 * Writable parameters under id T1, shared by the second connection and the result DAO.
	 */
	private final KenjaParameters params = new KenjaParameters(null, "T1", KenjaPermission.WRITABLE, false);
	private Period[] p;
	private DbConnection dbcon;

	@Before
	public void setUp() throws Exception {
		TestSupport.school(cat);
		// The fixture's periods with codes 1 to 3, held at indexes 0 to 2.
		p = new Period[] {Period.getInstance(cat, "1"), Period.getInstance(cat, "2"), Period.getInstance(cat, "3")};
		// A separate connection on the same URL as conn. The roster rules, the result delete and
		// the locks all go through it.
		dbcon = new StandInDbConnection(url, params);
	}

	private Staff staff(final String code) {
		return Staff.getInstance(cat, code);
	}

	/**
	 * Makes a chair on C1's subclass with no group class, the given frame and weekly lesson
	 * counts, and one regular staff member looked up by code.
	 */
	private Chair chair(final String code, final Integer frames, final Integer lessons, final String staff) {
		final Chair chair = Chair.create(cat, code, code, Chair.getInstance(cat, "C1").getSubClass(), null, frames, lessons);
		chair.addStaff(ChargeDiv.REGULAR, staff(staff));
		return chair;
	}

	private void place(final ScheduleMatrix matrix, final Chair chair, final DayOfWeek dow, final Period period) {
		// createNew returns a list, and only its first schedule is placed.
		matrix.assign((Schedule) BasicSchedule.createNew(dow, period, chair).get(0));
	}

	/** "<unique name of the item>|<message>" of each finding under the rule's titled result */
	private static List findings(final CheckResult titled) {
		final List rtn = new ArrayList();
		// Only direct children are read; results nested under a finding are not included.
		for (final Iterator it = titled.getChildlen().iterator(); it.hasNext();) {
			final CheckResult r = (CheckResult) it.next();
			rtn.add(r.getItem().getUniqueName() + "|" + r.getMessage());
		}
		return rtn;
	}

	/**
	 * Each chair is placed to break chosen rules. L1 gets its 2 weekly slots but shares the lab
	 * with F1 on Monday period 1. L2 falls one short of 3, sits twice on Monday, and once lands
	 * where S2 cannot work. F1 wants runs of 2 and 3 a week, but gets a run of 2 on Monday, a gap
	 * on Tuesday, a single on Wednesday and 5 in total.
	 */
	@Test
	public void rulesReportWhatBreaksThemAndNothingElse() {
		final Chair l1 = chair("L1", null, new Integer(2), "S1");
		final Chair l2 = chair("L2", null, new Integer(3), "S2");
		final Chair f1 = chair("F1", new Integer(2), new Integer(3), "S3");
		// Capacity 1, so two chairs in one slot exceed it.
		final Facility lab = Facility.create(cat, "0101", "理科室", 1);
		l1.addBasicFacility(lab);
		f1.addBasicFacility(lab);
		// S2 is blocked on Monday in the second period, which is where L2 is placed.
		staff("S2").setCanNotWorks(DayOfWeek.MONDAY, p[1]);
		final ScheduleMatrix matrix = new ScheduleMatrix(cat, (BasicScheduleHeader) null, DAYS);
		matrix.setErrorList(true);
		place(matrix, l1, DayOfWeek.MONDAY, p[0]);
		place(matrix, l1, DayOfWeek.THURSDAY, p[0]);
		place(matrix, l2, DayOfWeek.MONDAY, p[0]);
		place(matrix, l2, DayOfWeek.MONDAY, p[1]);
		place(matrix, f1, DayOfWeek.MONDAY, p[0]);
		place(matrix, f1, DayOfWeek.MONDAY, p[1]);
		place(matrix, f1, DayOfWeek.TUESDAY, p[0]);
		place(matrix, f1, DayOfWeek.TUESDAY, p[2]);
		place(matrix, f1, DayOfWeek.WEDNESDAY, p[0]);
		// The two fixture chairs in Friday period 1 are expected to share staff S1, which gives
		// the staff-multiple finding.
		place(matrix, Chair.getInstance(cat, "C4"), DayOfWeek.FRIDAY, p[0]);
		place(matrix, Chair.getInstance(cat, "C1"), DayOfWeek.FRIDAY, p[0]);

		final CheckResult root = new CheckResult();
		AbstractRuleSchedule.runAllCheck(root, matrix, new AbstractRuleSchedule[] {
				new RuleChairFrameCount("連続"), new RuleChairLessonCount("週回数"), new RuleChairMultiple("重複"),
				new RuleFacilityCapacity("施設"), new RuleStaffCannotWorks("稼動不可"), new RuleStaffMultiple("職員重複"),
				new RuleStaffOverWorks("上限", new Integer(3)), new RuleStaffOverWorks("上限なし", null)});
		// Eight rules give seven titled results in rule order. The last rule, with a null limit,
		// is expected to add none.
		assertEquals(7, root.getChildlen().size());
		final CheckResult[] r = (CheckResult[]) root.getChildlen().toArray(new CheckResult[0]);
		assertEquals("連続", r[0].getMessage());
		assertEquals(Arrays.asList(new String[] {"F1:F1|DayOfWeek[TUESDAY=3]に不連続",
				"F1:F1|連続2回のところ、DayOfWeek[WEDNESDAY=4]において連続1回"}), findings(r[0]));
		// L2 is placed 2 of its 3 times. F1 is placed 5 times against 3.
		assertEquals(Arrays.asList(new String[] {"L2:L2|週3回のところ、2回", "F1:F1|週3回のところ、5回"}), findings(r[1]));
		// F1 also sits twice on Monday and on Tuesday, yet it is expected to give no finding here;
		// only L2 is reported.
		assertEquals(Arrays.asList(new String[] {"L2:L2|DayOfWeek[MONDAY=2]に2回"}), findings(r[2]));
		assertEquals(Arrays.asList(new String[] {"0101:理科室|DayOfWeek[MONDAY=2]/Period[1]において最大講座数1のところ、2件の時間割で使用"}),
				findings(r[3]));
		assertEquals(Arrays.asList(new String[] {"S2:職員2|DayOfWeek[MONDAY=2]/2校時は、稼動不可"}), findings(r[4]));
		assertEquals(Arrays.asList(new String[] {"S1:職員1|DayOfWeek[FRIDAY=6]/Period[1]において、2件の時間割を担当"}), findings(r[5]));
		// S3 teaches all 5 of F1's periods against the limit of 3.
		assertEquals(Arrays.asList(new String[] {"S3:職員3|週に最大3時間のところ、5時間"}), findings(r[6]));
	}

	@Test
	public void rostersFindEmptyChairsAndStudentsInTwoChairsThenResultsAreStored() throws Exception {
		// Every roster row runs from 2020-04-01 to 2020-08-31 in semester 1. C1 holds 20200001 and
		// 20200002, C3 holds 20200001 and 20200004, and C2 has no rows.
		final String sql = "insert into CHAIR_STD_DAT (YEAR, SEMESTER, CHAIRCD, SCHREGNO, APPDATE, APPENDDATE, ROW, COLUMN)"
				+ " values ('2020', '1', ?, ?, '2020-04-01', '2020-08-31', 1, 1)";
		exec(conn, sql, "C1", "20200001");
		exec(conn, sql, "C1", "20200002");
		exec(conn, sql, "C3", "20200001");
		exec(conn, sql, "C3", "20200004");
		// The commit lets the rules, which read through dbcon, see these rows.
		conn.commit();
		final KenjaDate[] week = TestSupport.week();
		final ScheduleMatrix matrix = new ScheduleMatrix(cat, week);
		// C1 and C3 share week[0] period 1, so 20200001 is in two chairs at once. C2 sits on
		// week[1] and week[2] with no roster at all.
		matrix.assign(UsualSchedule.createNew((KenjaDateImpl) week[0], p[0], Chair.getInstance(cat, "C1"), UsualSchedule.RollCalledDiv.NOTYET));
		matrix.assign(UsualSchedule.createNew((KenjaDateImpl) week[0], p[0], Chair.getInstance(cat, "C3"), UsualSchedule.RollCalledDiv.NOTYET));
		matrix.assign(UsualSchedule.createNew((KenjaDateImpl) week[1], p[1], Chair.getInstance(cat, "C2"), UsualSchedule.RollCalledDiv.NOTYET));
		matrix.assign(UsualSchedule.createNew((KenjaDateImpl) week[2], p[1], Chair.getInstance(cat, "C2"), UsualSchedule.RollCalledDiv.NOTYET));

		final CheckResult root = new CheckResult();
		AbstractRuleSchedule.runAllCheck(root, matrix, new AbstractRuleSchedule[] {
				new RuleChairNoStudents("名簿なし", dbcon, cm, null), new RuleStudentMultiple("生徒重複", dbcon, cm, null)});
		final CheckResult noStudents = (CheckResult) root.getChildlen().get(0);
		assertEquals(1, noStudents.getChildlen().size());
		final CheckResult c2 = (CheckResult) noStudents.getChildlen().get(0);
		assertEquals("C2:講座C2", c2.getItem().getUniqueName());
		// The C2 finding holds one child that lists both of its dates as month/day.
		assertEquals("6/9, 6/10", ((CheckResult) c2.getChildlen().get(0)).getMessage());
		final CheckResult twice = (CheckResult) root.getChildlen().get(1);
		assertEquals(Arrays.asList(new String[] {"20200001:生徒1|2020-06-08/Period[1]において、2件の講座を受講"}), findings(twice));

		// the same rule for a pattern checks the rosters of one date
		final ScheduleMatrix pattern = new ScheduleMatrix(cat, (BasicScheduleHeader) null, DAYS);
		place(pattern, Chair.getInstance(cat, "C1"), DayOfWeek.MONDAY, p[0]);
		place(pattern, Chair.getInstance(cat, "C2"), DayOfWeek.MONDAY, p[0]);
		// The CheckResult(parent, message) constructor attaches the new result to root, which
		// makes it a third top-level group.
		final CheckResult basic = new CheckResult(root, "基本");
		// 2020-09-01 falls after every roster's end date, so even C1 is expected to be reported.
		new RuleChairNoStudents("名簿なし", dbcon, cm, date("2020-09-01")).runCheck(basic, pattern);
		assertEquals(Arrays.asList(new String[] {"C1:講座C1|【名簿の日付=2020-09-01】", "C2:講座C2|【名簿の日付=2020-09-01】"}),
				findings((CheckResult) basic.getChildlen().get(0)));

		// stored: a message too long for its column loses only its own row
		final StringBuffer tooLong = new StringBuffer();
		for (int i = 0; i < 25; i++) {
			tooLong.append("長すぎるメッセージです");
		}
		// This message is 25 times an 11-character phrase, 275 characters, placed under the
		// student rule's titled result. It is expected not to appear among the stored rows.
		new CheckResult(twice, tooLong.toString());
		// A stale row, committed so that deleteAll on dbcon can remove it. It is absent from the
		// rows read back.
		exec(conn, "insert into SCH_CHECKLIST_DAT (KEY1, MSGTYPE, MSG) values (9, 1, 'old')");
		conn.commit();
		DaoUpdateCheckResult.deleteAll(dbcon);
		final DaoUpdateCheckResult dao = new DaoUpdateCheckResult(conn, params);
		// insert returns the number of rows written: 11, without the over-long message.
		assertEquals(11, dao.insert(root));
		dao.closeQuietly();
		// Each row is KEY1, KEY2, KEY3, MSGTYPE, ITEM, MSG, where the keys are 1-based positions
		// at each depth and MSGTYPE is the depth. The C2 dates row sits under group 1, its first
		// child C2 and that child's first child, so it reads 1,1,1,3. Titled results store a null
		// ITEM.
		assertEquals(Arrays.asList(new String[] {"1,null,null,1,null,名簿なし", "1,1,null,2,C2:講座C2,",
				"1,1,1,3,,6/9, 6/10", "2,null,null,1,null,生徒重複",
				"2,1,null,2,20200001:生徒1,2020-06-08/Period[1]において、2件の講座を受講", "2,1,1,3,C1:講座C1,",
				"2,1,2,3,C3:講座C3,", "3,null,null,1,null,基本", "3,1,null,2,null,名簿なし",
				"3,1,1,3,C1:講座C1,【名簿の日付=2020-09-01】", "3,1,2,3,C2:講座C2,【名簿の日付=2020-09-01】"}),
				rows("select KEY1, KEY2, KEY3, MSGTYPE, ITEM, MSG from SCH_CHECKLIST_DAT order by KEY1, KEY2, KEY3"));
	}

	/** the caller's lock on KENJA_LOCK */
	private class TableLock extends AbstractKenjaLock {
		/**
		 * Every instance uses the same dbcon, so two locks compete for the same KENJA_LOCK row.
		 */
		TableLock() {
			super(LogFactory.getLog(TableLock.class), dbcon);
		}
		public String getTableName() {
			return "KENJA_LOCK";
		}
		protected String getLockSql() {
			// Locking inserts the row naming SCH_CHECKLIST_DAT, and unlocking deletes that same
			// row.
			return "insert into KENJA_LOCK (TABLENAME) values (?)";
		}
		protected void getLockParams(final KenjaPS ps) throws SQLException {
			ps.setString(1, "SCH_CHECKLIST_DAT");
		}
		protected String getUnlockSql() {
			return "delete from KENJA_LOCK where TABLENAME = ?";
		}
		protected void getUnlockParams(final KenjaPS ps) throws SQLException {
			ps.setString(1, "SCH_CHECKLIST_DAT");
		}
	}

	@Test
	public void lockIsHeldUntilUnlocked() throws Exception {
		// The second lock is expected to fail while the first's row exists. isLocked reports only
		// an instance's own successful lock. Once the first unlocks, the second lock succeeds.
		final TableLock first = new TableLock();
		final TableLock second = new TableLock();
		assertTrue(first.lock());
		assertTrue(first.isLocked());
		assertFalse(second.lock());
		assertFalse(second.isLocked());
		first.unlock();
		assertFalse(first.isLocked());
		assertTrue(second.lock());
	}
}

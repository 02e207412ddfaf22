/*
 * Checks editing of a ScheduleMatrix in two tests: a weekday pattern driven mostly through the
 * ScheduleMatrixView interface, and a dated week built from TestSupport.week(). setUp builds a
 * fresh category with TestSupport.school and looks up three periods. tearDown passes that same
 * category to KenjaReInitializer.runAll. The staff and chair helpers fetch shared instances by
 * code from that category, so a lookup in a test returns the same object the matrix holds. Cells
 * are read by (row, column), and columns follow the day * 3 + period index rule in the class
 * comment.
 */
package jp.co.quaralia.kenja.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;

import jp.co.quaralia.kenja.common.domain.BasicSchedule;
import jp.co.quaralia.kenja.common.domain.BasicScheduleHeader;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ChosenChairs;
import jp.co.quaralia.kenja.common.domain.DayOfWeek;
import jp.co.quaralia.kenja.common.domain.ExamChairs;
import jp.co.quaralia.kenja.common.domain.ExamItem;
import jp.co.quaralia.kenja.common.domain.ExamUsualSchedule;
import jp.co.quaralia.kenja.common.domain.GroupClass;
import jp.co.quaralia.kenja.common.domain.GroupClassChairs;
import jp.co.quaralia.kenja.common.domain.GroupClassPair;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.RollCalledFinishedException;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrixView;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrixViewImpl;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job: edit a matrix through ScheduleMatrixView. Rows are S1-S4; column = day * 3 + period index.
 */
public class ScheduleEditTest {
	/**
	 * Five weekdays with three periods give columns 0 to 14; Friday period 3 is 4 * 3 + 2 = 14.
	 */
	private static final DayOfWeek[] DAYS = {DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
			DayOfWeek.THURSDAY, DayOfWeek.FRIDAY};
	/**
	 * Key for every getInstance lookup in this test; a new one per test keeps instances from
	 * leaking between tests.
	 */
	private MyEnum.Category cat;
	private Period p1;
	private Period p2;
	private Period p3;

	@Before
	public void setUp() {
		cat = new MyEnum.Category();
		TestSupport.school(cat);
		p1 = Period.getInstance(cat, "1");
		p2 = Period.getInstance(cat, "2");
		p3 = Period.getInstance(cat, "3");
	}

	@After
	public void tearDown() {
		// Runs after each test on the category setUp created.
		KenjaReInitializer.runAll(cat);
	}

	private Staff staff(final String code) {
		return Staff.getInstance(cat, code);
	}

	private Chair chair(final String code) {
		return Chair.getInstance(cat, code);
	}

	@Test
	public void basicPatternAssignSwapDeleteAndPaint() {
		// Pattern matrix over DAYS with a null header; the cast fixes which constructor a bare
		// null selects.
		final ScheduleMatrix matrix = new ScheduleMatrix(cat, (BasicScheduleHeader) null, DAYS);
		// Same object as matrix; the test mixes view calls with matrix-only calls such as
		// getTrushedSchedules.
		final ScheduleMatrixView view = matrix;
		final GroupClassChairs group = new GroupClassChairs(
				GroupClassPair.getInstance(cat, GroupClass.getInstance(cat, "0101"), GroupClass.ZERO));
		// The group is home room class 0101 paired with GroupClass.ZERO; Monday period 1 is still
		// empty, so it is assignable.
		assertTrue(view.isAssignable(DayOfWeek.MONDAY, p1, group));
		// Assigning the group fills the cells of S1 and S2, and assign returns those staff in row
		// order.
		assertEquals(Arrays.asList(new Staff[] {staff("S1"), staff("S2")}),
				view.assign(BasicSchedule.createNew(DayOfWeek.MONDAY, p1, group)));
		// After the group takes Monday period 1, C4 is refused there; the second test shows C4
		// shares S1.
		assertFalse(view.isAssignable(DayOfWeek.MONDAY, p1, chair("C4")));
		assertTrue(view.isModified());
		assertEquals(1, view.getAssignedCount(chair("C1")));
		// C2 counts once, and its string form names the single slot, Monday period 1.
		assertEquals("月1", view.getAssignedCountAsString(chair("C2")));

		// C1 moves to period 2 and its brother C2 goes with it
		assertFalse(view.isSwapable(0, 0, 1, 1));
		// A move to another row is refused, but a move along row 0 from column 0 to column 1 is
		// allowed.
		assertTrue(view.isSwapable(0, 0, 0, 1));
		view.swap(0, 0, 0, 1);
		// Both row 0 and row 1 are blank at column 0 afterwards, so the swap also moved C2 in S2's
		// row.
		assertTrue(view.isBlank(0, 0));
		assertTrue(view.isBlank(1, 0));
		assertSame(chair("C2"), view.get(1, 1).getChair());
		// The two cells that left column 0 are kept in the trashed list, which holds them for
		// saving.
		assertEquals(2, matrix.getTrushedSchedules().size());

		// C3 on Tuesday, then given to S4
		view.assign(BasicSchedule.createNew(DayOfWeek.TUESDAY, p1, chair("C3")));
		// Tuesday period 1 is column 1 * 3 + 0 = 3; C3 lands in row 2.
		final Schedule c3 = view.get(2, 3);
		// Giving C3 to S4 moves the same schedule object from row 2 to row 3 and records S4 as its
		// special staff.
		matrix.assignStaffs(c3, Collections.singleton(staff("S4")));
		assertNull(view.get(2, 3));
		assertSame(c3, view.get(3, 3));
		assertEquals(Collections.singleton(staff("S4")), c3.getSpecialStaffs());

		// a double booking of S1, as a loader assigns it, goes to the error list
		matrix.setErrorList(true);
		// C4 at Monday period 2 (column 1) clashes with C1 in row 0, so C1 stays and C4 goes to
		// getErrorList(0, 1, 0).
		matrix.assign((Schedule) BasicSchedule.createNew(DayOfWeek.MONDAY, p2, chair("C4")).get(0));
		assertSame(chair("C1"), view.get(0, 1).getChair());
		assertSame(chair("C4"), ((Schedule) matrix.getErrorList(0, 1, 0).get(0)).getChair());

		// delete takes the brothers too and keeps them for saving
		assertTrue(view.isEditable(0, 1));
		// Deleting C1 also clears its brother C2 in row 1 and returns both staff; the trashed
		// count rises from 2 to 4.
		assertEquals(Arrays.asList(new Staff[] {staff("S1"), staff("S2")}), view.delete(0, 1));
		assertTrue(view.isBlank(1, 1));
		assertEquals(4, matrix.getTrushedSchedules().size());

		final JLabel label = new JLabel();
		// Row 3, column 3 holds C3 with its special staff S4; update returns true and paints the
		// label yellow.
		assertTrue(view.update(3, 3, label));
		assertEquals(Color.yellow, label.getBackground());
		// Marking S4 unable to work on Friday period 3 makes column 14 of that row report false
		// and paint pink.
		staff("S4").setCanNotWorks(DayOfWeek.FRIDAY, p3);
		assertFalse(view.update(3, 14, label));
		assertEquals(Color.pink, label.getBackground());

		// A view over the same matrix whose rows are only the listed staff, in the given order.
		final ScheduleMatrixViewImpl subset = new ScheduleMatrixViewImpl(matrix);
		subset.setRowObjects(Arrays.asList(new Staff[] {staff("S4"), staff("S1")}));
		assertEquals(2, subset.getRowCount());
		// S4 is listed first, so its C3 appears at row 0; row 2 is past the two rows and reads
		// null.
		assertSame(c3, subset.get(0, 3));
		assertNull(subset.get(2, 3));
	}

	@Test
	public void datedExamsAndBulkEditsRefuseFinishedRollCalls() throws Exception {
		// Dated matrix: week[n] with period k is column n * 3 + k, so week[1] p2 is 4 and week[3]
		// p3 is 11.
		final KenjaDate[] week = TestSupport.week();
		final ScheduleMatrix matrix = new ScheduleMatrix(cat, week);
		final ExamItem item = ExamItem.create(cat, 1, ExamItem.Kind.create(cat, "01", "中間"), "01", "中間考査", true);

		matrix.assign(UsualSchedule.createNew((jp.co.quaralia.kenja.common.domain.KenjaDateImpl) week[0], p1,
				chair("C1"), UsualSchedule.RollCalledDiv.NOTYET));
		final UsualSchedule c1 = (UsualSchedule) matrix.get(0, 0);
		// toExam puts an ExamUsualSchedule carrying the item in the cell and moves the plain
		// schedule into the trashed list.
		matrix.toExam(c1, item);
		final ExamUsualSchedule exam = (ExamUsualSchedule) matrix.get(0, 0);
		assertSame(item, exam.getExamItem());
		assertTrue(matrix.getTrushedSchedules().contains(c1));

		// C4 shares S1: as exam chairs it joins the exam, as plain chairs it is refused
		assertFalse(matrix.isAssignable(week[0], p1, new ChosenChairs(Collections.singleton(chair("C4")))));
		final ExamChairs c4 = new ExamChairs(Collections.singleton(chair("C4")));
		// Offered as exam chairs with the same item, C4 is accepted and joins the existing exam,
		// which grows to two chairs.
		assertTrue(matrix.isAssignable(week[0], p1, c4));
		matrix.assign(ExamUsualSchedule.createNew(week[0], p1, c4, UsualSchedule.RollCalledDiv.NOTYET, item));
		assertEquals(2, exam.size());
		assertTrue(matrix.isAssigned(item, chair("C4")));

		matrix.assign(UsualSchedule.createNew((jp.co.quaralia.kenja.common.domain.KenjaDateImpl) week[0], p2,
				chair("C3"), UsualSchedule.RollCalledDiv.NOTYET));
		// Converting to an exam and back leaves a schedule whose DataDiv is USUAL.
		matrix.toExam((UsualSchedule) matrix.get(2, 1), item);
		matrix.toUsual((ExamUsualSchedule) matrix.get(2, 1));
		assertSame(UsualSchedule.DataDiv.USUAL, ((UsualSchedule) matrix.get(2, 1)).getDataDiv());

		// bulk copy Monday 1-2 to Tuesday 1-2, then move, then swap with Wednesday
		assertTrue(matrix.isBulkBlank(week[1], new Period[] {p1, p2}));
		// Copying Monday periods 1-2 into the blank Tuesday periods 1-2 returns 3 here: the
		// two-chair exam plus C3.
		assertEquals(3, matrix.bulkCopy(week[0], new Period[] {p1, p2}, week[1], new Period[] {p1, p2}));
		assertEquals(2, ((ExamUsualSchedule) matrix.get(0, 3)).size());
		assertSame(chair("C3"), matrix.get(2, 4).getChair());
		// Moving Tuesday period 2 (column 4) to period 3 (column 5) moves only C3 and returns 1.
		assertEquals(1, matrix.bulkMove(week[1], new Period[] {p2}, week[1], new Period[] {p3}));
		assertTrue(matrix.isBlank(2, 4));
		assertSame(chair("C3"), matrix.get(2, 5).getChair());

		final List finished = UsualSchedule.createNew((jp.co.quaralia.kenja.common.domain.KenjaDateImpl) week[2], p1,
				chair("C2"), UsualSchedule.RollCalledDiv.FINISHED);
		// A FINISHED roll call now sits at Wednesday period 1, which is column 6.
		matrix.assign(finished);
		try {
			// isBulkBlank throws RollCalledFinishedException for a block holding a finished roll
			// call, rather than returning false.
			matrix.isBulkBlank(week[2], new Period[] {p1});
			fail();
		} catch (final RollCalledFinishedException expected) {
		}
		// A bulk move or swap touching the finished slot returns -1.
		assertEquals(-1, matrix.bulkMove(week[2], new Period[] {p1}, week[3], new Period[] {p1}));
		assertEquals(-1, matrix.bulkSwap(week[1], new Period[] {p1}, week[2], new Period[] {p1}));
		// Swapping Tuesday period 3 with Thursday period 3 moves C3 to column 3 * 3 + 2 = 11.
		assertEquals(1, matrix.bulkSwap(week[1], new Period[] {p3}, week[3], new Period[] {p3}));
		assertSame(chair("C3"), matrix.get(2, 11).getChair());
		// Row 1, column 6 is the finished roll-call cell, and it reports not editable.
		assertFalse(matrix.isEditable(1, 6));
	}
}

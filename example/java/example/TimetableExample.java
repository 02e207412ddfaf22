/*
 * Builds a small timetable from start to finish and prints it. Masters are registered in one
 * category through their factory methods, and six lesson rows go into the database that
 * Db2StandIn.createDatabase builds. DaoUsualSchedule loads those rows into a ScheduleMatrix of
 * five consecutive days, and two schedule rules write their findings into a CheckResult tree. The
 * masters are created before the load because the rows hold only period and chair codes. The rows
 * contain one chair twice on one day and one teacher in two chairs in the same period, which are
 * the cases the two rules are named for.
 */
package example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.ParseException;
import java.util.Iterator;

import jp.co.quaralia.kenja.common.check.AbstractRuleSchedule;
import jp.co.quaralia.kenja.common.check.CheckResult;
import jp.co.quaralia.kenja.common.check.RuleChairMultiple;
import jp.co.quaralia.kenja.common.check.RuleStaffMultiple;
import jp.co.quaralia.kenja.common.dao.query.DaoUsualSchedule;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ChargeDiv;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.Semester;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.domain.SubClass;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import db2standin.Db2StandIn;

/**
 * Example of a caller of the library: masters through their factories, a week's dated timetable
 * loaded from the DB2 stand-in, two schedule checks, and what they give, printed.
 * Run with: mvn -B -q test-compile exec:java
 */
public final class TimetableExample {
	private TimetableExample() {}

	public static void main(final String[] args) throws Exception {
		// 1. a category, its semesters and the control master
		final MyEnum.Category cat = new MyEnum.Category();
		// Semester codes 1 and 9 are both registered, but the control master is given only the
		// first. Its code matches the SEMESTER value that lesson() writes.
		final Semester first = Semester.create(cat, 1, date("2020-04-01"), date("2020-08-31"));
		Semester.create(cat, 9, date("2020-04-01"), date("2021-03-31"));
		final ControlMaster cm = new ControlMaster(cat, "2020", first, date("2020-04-30"));

		// 2. masters the caller knows: periods, a subject, two teachers and their chairs
		for (int i = 1; i <= 3; i++) {
			// Registers period codes "1" to "3". The print loop takes the width of a day from
			// Period.size(cat), so with only these periods each day has three columns.
			Period.create(cat, String.valueOf(i), i + "校時", String.valueOf(i), false);
		}
		final SubClass math = SubClass.create(cat, "04", "H", "2", "040101", "数学I");
		chair(cat, "C1", "数学IA", math, Staff.create(cat, "S1", "佐藤", null));
		chair(cat, "C2", "数学IB", math, Staff.create(cat, "S2", "鈴木", null));
		// getInstance reuses the S1 teacher made for C1 instead of creating another one. C1 and C3
		// therefore share a teacher, which is the staff clash in the lesson rows.
		chair(cat, "C3", "数学IC", math, Staff.getInstance(cat, "S1"));

		// 3. the stand-in database with a week of lessons: C1 twice on Monday, C1 and C3 both
		// taught by S1 on Tuesday period 1
		final Connection conn = Db2StandIn.connect(Db2StandIn.createDatabase());
		lesson(conn, "2020-06-08", "1", "C1");
		lesson(conn, "2020-06-08", "3", "C1");
		lesson(conn, "2020-06-08", "2", "C2");
		lesson(conn, "2020-06-09", "1", "C1");
		lesson(conn, "2020-06-09", "1", "C3");
		lesson(conn, "2020-06-10", "2", "C2");

		// 4. the week's dated timetable
		final KenjaDate[] week = new KenjaDate[5];
		for (int i = 0; i < week.length; i++) {
			// add(i) steps one day at a time from the first lesson date, giving five consecutive
			// days at indexes 0 to 4.
			week[i] = date("2020-06-08").add(i);
		}
		final ScheduleMatrix matrix = new ScheduleMatrix(cat, week);
		matrix.setErrorList(true);
		DaoUsualSchedule.getInstance(matrix).load(conn, cm);
		// Closed once loading is done, since the printing and the checks work only on the matrix.
		conn.close();

		System.out.println("時間割 (6/8 から 6/12、各日 1-3 校時)");
		for (int row = 0; row < matrix.getRowCount(); row++) {
			// Every row object is cast to Staff, so each printed line is one teacher's days.
			final StringBuffer line = new StringBuffer(((Staff) matrix.getRowObjects().get(row)).getUniqueName());
			// Columns run day by day and period by period, so column = day × periods + period
			// index. With three periods, column 4 is the second day's second period.
			for (int column = 0; column < week.length * Period.size(cat); column++) {
				final Schedule schedule = matrix.get(row, column);
				// The " |" separator opens every day. With three periods it is written before
				// columns 0, 3, 6, 9 and 12.
				if (0 == column % Period.size(cat)) {
					line.append(" |");
				}
				line.append(' ').append(null == schedule ? "--" : schedule.getChair().getCode());
			}
			System.out.println(line);
		}

		// 5. two checks, and their results
		final CheckResult root = new CheckResult("検査結果");
		AbstractRuleSchedule.runAllCheck(root, matrix, new AbstractRuleSchedule[] {
				new RuleChairMultiple("同じ日に同じ講座"), new RuleStaffMultiple("職員の重複")});
		print(root, "");
	}

	private static KenjaDateImpl date(final String s) throws ParseException {
		return KenjaDateImpl.getInstance(s);
	}

	private static void chair(final MyEnum.Category cat, final String code, final String name,
			final SubClass subClass, final Staff staff) {
		// Group, frame count and lesson count are null, so Chair.create puts the chair in no
		// group. The teacher is added under ChargeDiv.REGULAR.
		Chair.create(cat, code, name, subClass, null, null, null).addStaff(ChargeDiv.REGULAR, staff);
	}

	private static void lesson(final Connection conn, final String date, final String period,
			final String chair) throws Exception {
		// One statement per row, closed after its insert. YEAR and SEMESTER equal the control
		// master's year and first semester code.
		final PreparedStatement ps = conn.prepareStatement("insert into SCH_CHR_DAT"
				+ " (EXECUTEDATE, PERIODCD, CHAIRCD, EXECUTED, DATADIV, YEAR, SEMESTER)"
				+ " values (?, ?, ?, '0', '1', '2020', '1')");
		// Text that cannot be parsed throws ParseException before anything is inserted.
		ps.setDate(1, date(date).getSQLDate());
		ps.setString(2, period);
		ps.setString(3, chair);
		ps.executeUpdate();
		ps.close();
	}

	private static void print(final CheckResult result, final String indent) {
		System.out.println(indent + (null == result.getItem() ? "" : result.getItem().getUniqueName() + " ")
				+ result.getMessage());
		// Depth-first walk of the result tree, adding two spaces of indent per level.
		for (final Iterator it = result.getChildlen().iterator(); it.hasNext();) {
			print((CheckResult) it.next(), indent + "  ");
		}
	}
}

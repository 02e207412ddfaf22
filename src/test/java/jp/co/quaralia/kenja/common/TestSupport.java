package jp.co.quaralia.kenja.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ChargeDiv;
import jp.co.quaralia.kenja.common.domain.Grade;
import jp.co.quaralia.kenja.common.domain.GroupClass;
import jp.co.quaralia.kenja.common.domain.GroupClassPair;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.domain.SubClass;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Semester;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

/**
 * Shared test fixture: rows, dates, a small school and a control master.
 */
public final class TestSupport {
	private TestSupport() {}

	/** runs one statement with its parameters */
	public static int exec(final Connection conn, final String sql, final Object... params) throws SQLException {
		final PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i] instanceof KenjaDateImpl
						? ((KenjaDateImpl) params[i]).getSQLDate() : params[i]);
			}
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public static KenjaDateImpl date(final String yyyyMMdd) {
		try {
			return KenjaDateImpl.getInstance(yyyyMMdd);
		} catch (final ParseException e) {
			throw new IllegalArgumentException(yyyyMMdd);
		}
	}

	/** periods "1".."n" in the category, in display order */
	public static Period[] periods(final MyEnum.Category category, final int n) {
		final Period[] rtn = new Period[n];
		for (int i = 0; i < n; i++) {
			rtn[i] = Period.create(category, String.valueOf(i + 1), (i + 1) + "校時", String.valueOf(i + 1), false);
		}
		return rtn;
	}

	/**
	 * A small school in the category: periods 1-3; grade 01 with homerooms 001 (students
	 * 20200001-03) and 002 (20200004-06); subject 01-H-2-010101; staff S1-S4; chairs C1 (S1,
	 * homeroom 001) and C2 (S2, 002) in group 0101, which move together; C3 (S3, 001 and 002) and
	 * C4 (S1, 002) without a group.
	 */
	public static void school(final MyEnum.Category cat) {
		school(cat, true);
	}

	/** the same school; without curriculum the subject is known by its code 010101 alone */
	public static void school(final MyEnum.Category cat, final boolean curriculum) {
		periods(cat, 3);
		final Grade grade = Grade.create(cat, "01");
		final HomeRoom hr1 = HomeRoom.create(cat, grade, "001");
		final HomeRoom hr2 = HomeRoom.create(cat, grade, "002");
		for (int i = 1; i <= 6; i++) {
			Student.create(cat, "2020000" + i, "生徒" + i, i <= 3 ? hr1 : hr2, "0" + i,
					Student.CourseInfo.create(cat, "1", "001", "0001", grade), null, null, true);
		}
		final SubClass sub = curriculum ? SubClass.create(cat, "01", "H", "2", "010101", "国総")
				: SubClass.create(cat, null, null, null, "010101", "国総");
		for (int i = 1; i <= 4; i++) {
			Staff.create(cat, "S" + i, "職員" + i, null);
		}
		final GroupClass group = GroupClass.create(cat, "0101", "群1", "群1", "");
		GroupClassPair.create(cat, group, GroupClass.ZERO);
		chair(cat, "C1", sub, group, "S1", new HomeRoom[] {hr1});
		chair(cat, "C2", sub, group, "S2", new HomeRoom[] {hr2});
		chair(cat, "C3", sub, null, "S3", new HomeRoom[] {hr1, hr2});
		chair(cat, "C4", sub, null, "S1", new HomeRoom[] {hr2});
	}

	private static void chair(final MyEnum.Category cat, final String code, final SubClass sub,
			final GroupClass group, final String staff, final HomeRoom[] homeRooms) {
		final Chair chair = Chair.create(cat, code, "講座" + code, sub, group, null, null);
		chair.addStaff(ChargeDiv.REGULAR, Staff.getInstance(cat, staff));
		for (int i = 0; i < homeRooms.length; i++) {
			chair.addHomeRoom(homeRooms[i]);
		}
	}

	/** the week of Monday 2020-06-08 to Friday 2020-06-12 */
	public static KenjaDate[] week() {
		final KenjaDate[] rtn = new KenjaDate[5];
		for (int i = 0; i < rtn.length; i++) {
			rtn[i] = date("2020-06-08").add(i);
		}
		return rtn;
	}

	/**
	 * A control master of year 2020 in the category, with semesters 1 (Apr-Aug), 2 (Sep-Dec),
	 * 3 (Jan-Mar) and 9 (the year), the first one current, attendance closed up to 2020-04-30.
	 */
	public static ControlMaster controlMaster(final MyEnum.Category category) {
		final Semester first = Semester.create(category, 1, date("2020-04-01"), date("2020-08-31"));
		Semester.create(category, 2, date("2020-09-01"), date("2020-12-31"));
		Semester.create(category, 3, date("2021-01-01"), date("2021-03-31"));
		Semester.create(category, 9, date("2020-04-01"), date("2021-03-31"));
		return new ControlMaster(category, "2020", first, date("2020-04-30"));
	}
}

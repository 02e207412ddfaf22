/*
 * Creates two homerooms of three students each, and two chairs of one subject in one group. It
 * checks how parameters choose chairs and homerooms, and how rosters are loaded for a date and
 * saved from a date with seats. It also checks how a chair's homerooms are found from its roster
 * on a lesson date. Each load refills c1's students from CHAIR_STD_DAT for the given date, so the
 * assertions follow the date passed.
 */
package jp.co.quaralia.kenja.common;

import static jp.co.quaralia.kenja.common.TestSupport.date;
import static jp.co.quaralia.kenja.common.TestSupport.exec;
import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.co.quaralia.kenja.common.dao.query.DaoChairStudent;
import jp.co.quaralia.kenja.common.dao.query.DaoChairStudentHomeRoom;
import jp.co.quaralia.kenja.common.dao.update.DaoUpdateChairStudent;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ChairHomeRoomStudentParameter;
import jp.co.quaralia.kenja.common.domain.Grade;
import jp.co.quaralia.kenja.common.domain.GroupClass;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.KenjaPermission;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.domain.SubClass;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.junit.Before;
import org.junit.Test;

/** Job: chair rosters. */
public class ChairRosterTest extends StandInDatabase {
	private HomeRoom hr1;
	private HomeRoom hr2;
	private Chair c1;
	private Chair c2;
	private final List students = new ArrayList();

	@Before
	public void setUp() throws Exception {
		final Grade grade = Grade.create(cat, "01");
		hr1 = HomeRoom.create(cat, grade, "001");
		hr2 = HomeRoom.create(cat, grade, "002");
		// Students 1 to 3 go to homeroom 001, and 4 to 6 to 002.
		for (int i = 1; i <= 6; i++) {
			students.add(Student.create(cat, "2020000" + i, "生徒" + i, i <= 3 ? hr1 : hr2, "0" + i, null, null, null, true));
		}
		final GroupClass group = GroupClass.create(cat, "0101", "選択", "選", "備考");
		final SubClass sub = SubClass.create(cat, "01", "H", "2", "010101", "国総");
		c1 = Chair.create(cat, "C1", "国総A", sub, group, null, null);
		c1.addHomeRoom(hr1);
		c2 = Chair.create(cat, "C2", "国総B", sub, group, null, null);
		c2.addHomeRoom(hr2);
	}

	private Student student(final int i) {
		return (Student) students.get(i - 1);
	}

	/**
	 * Parameter values are String arrays here. Every request comes from staff S1 with write
	 * permission.
	 */
	private KenjaParameters params(final String name, final String value) {
		return new KenjaParameters(Collections.singletonMap(name, new String[] {value}), "S1", KenjaPermission.WRITABLE, false);
	}

	@Test
	public void parametersLoadSaveAndHomeRooms() throws Exception {
		final ChairHomeRoomStudentParameter byChair = new ChairHomeRoomStudentParameter(cat, params("chaircd", "C1"));
		assertEquals(Collections.singleton(c1), new HashSet(byChair.getChairs()));
		assertEquals(Collections.singleton(hr1), byChair.getHomeRooms());
		final ChairHomeRoomStudentParameter byGroup = new ChairHomeRoomStudentParameter(cat, params("groupcd", "0101"));
		assertEquals(new HashSet(Arrays.asList(new Chair[] {c1, c2})), new HashSet(byGroup.getChairs()));
		assertEquals(new HashSet(Arrays.asList(new HomeRoom[] {hr1, hr2})), byGroup.getHomeRooms());
		// The group text is the code, a colon and the name, then the remark after a slash.
		assertEquals("0101:選択 / 備考", byGroup.getText());

		final String sql = "insert into CHAIR_STD_DAT (YEAR, SEMESTER, CHAIRCD, SCHREGNO, APPDATE, APPENDDATE, ROW, COLUMN)"
				+ " values ('2020', '1', 'C1', ?, ?, ?, 1, 1)";
		// Student 1 spans the term, student 2 leaves at the end of May and student 4 joins at the
		// start of June. A mid-May load therefore finds only students 1 and 2.
		exec(conn, sql, "20200001", date("2020-04-01"), date("2020-08-31"));
		exec(conn, sql, "20200002", date("2020-04-01"), date("2020-05-31"));
		exec(conn, sql, "20200004", date("2020-06-01"), date("2020-08-31"));
		DaoChairStudent.getInstance(byChair, date("2020-05-15")).load(conn, cm);
		assertEquals(Arrays.asList(new Student[] {student(1), student(2)}), new ArrayList(c1.getStudents().keySet()));

		final Map roster = new HashMap();
		roster.put(c1, students);
		// Saving all six from the save date leaves the day before as it was: on that day student 2
		// has left and student 4 has joined.
		new DaoUpdateChairStudent(conn, cm, params("chaircd", "C1")).save(date("2020-06-10"), roster);
		DaoChairStudent.getInstance(byChair, date("2020-06-09")).load(conn, cm);
		assertEquals(Arrays.asList(new Student[] {student(1), student(4)}), new ArrayList(c1.getStudents().keySet()));
		DaoChairStudent.getInstance(byChair, date("2020-06-10")).load(conn, cm);
		assertEquals(students, new ArrayList(c1.getStudents().keySet()));
		// Reads only the rows that start on the save date, sorted by student number, so indexes 4
		// and 5 are students 5 and 6.
		final ResultSet rs = conn.createStatement().executeQuery("select SCHREGNO, ROW, COLUMN, APPENDDATE, REGISTERCD"
				+ " from CHAIR_STD_DAT where APPDATE = '2020-06-10' order by SCHREGNO");
		final List seats = new ArrayList();
		while (rs.next()) {
			seats.add(rs.getString(1) + "@" + rs.getInt(2) + "-" + rs.getInt(3) + ":" + rs.getDate(4) + ":" + rs.getString(5));
		}
		// Seats follow the list order: the fifth student sits in row 1, column 5, and the sixth
		// starts row 2. The new rows run to the same end date as the older ones and carry S1.
		assertEquals("20200005@1-5:2020-08-31:S1", seats.get(4));
		assertEquals("20200006@2-1:2020-08-31:S1", seats.get(5));

		exec(conn, "insert into CHAIR_DAT values ('2020', '1', 'C1')");
		exec(conn, "insert into SCH_CHR_DAT (EXECUTEDATE, PERIODCD, CHAIRCD, EXECUTED, DATADIV, YEAR, SEMESTER)"
				+ " values ('2020-06-15', '1', 'C1', '0', '1', '2020', '1')");
		for (int i = 1; i <= 6; i++) {
			exec(conn, "insert into SCHREG_REGD_DAT values (?, '2020', '1', '01', ?)", "2020000" + i, i <= 3 ? "001" : "002");
		}
		final Map homeRooms = new HashMap();
		// C1 now holds students of both homerooms, so its lesson maps it to both. C2, with no
		// lesson and no CHAIR_DAT row, does not appear.
		DaoChairStudentHomeRoom.getInstance(date("2020-06-15"), homeRooms).load(conn, cm);
		assertEquals(Collections.singletonMap(c1, new HashSet(Arrays.asList(new HomeRoom[] {hr1, hr2}))), homeRooms);
	}
}

package jp.co.quaralia.kenja.common;

import static jp.co.quaralia.kenja.common.TestSupport.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import jp.co.quaralia.kenja.common.dao.query.DaoBasicScheduleFacility;
import jp.co.quaralia.kenja.common.dao.query.DaoCreditMaster;
import jp.co.quaralia.kenja.common.dao.query.DaoFacility;
import jp.co.quaralia.kenja.common.dao.query.DaoGroupClassPair;
import jp.co.quaralia.kenja.common.dao.query.DaoKintaiRemark;
import jp.co.quaralia.kenja.common.dao.query.DaoLessonMode;
import jp.co.quaralia.kenja.common.dao.query.DaoMetaKintaiRemark;
import jp.co.quaralia.kenja.common.dao.query.DaoMockSubClass;
import jp.co.quaralia.kenja.common.dao.query.DaoSection;
import jp.co.quaralia.kenja.common.dao.query.DaoStaffCanNotWork;
import jp.co.quaralia.kenja.common.dao.query.DaoSubClassCompletionGroup;
import jp.co.quaralia.kenja.common.dao.query.DaoSubClassCompletionGroupStudent;
import jp.co.quaralia.kenja.common.dao.query.DaoSubClassHint;
import jp.co.quaralia.kenja.common.dao.query.nocurriculum.DaoCreditMasterNoCurriculum;
import jp.co.quaralia.kenja.common.dao.query.nocurriculum.DaoMockSubClassNoCurriculum;
import jp.co.quaralia.kenja.common.dao.query.nocurriculum.DaoSubClassCompletionGroupStudentNoCurriculum;
import jp.co.quaralia.kenja.common.dao.query.nocurriculum.DaoSubClassHintNoCurriculum;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.CreditMaster;
import jp.co.quaralia.kenja.common.domain.DayOfWeek;
import jp.co.quaralia.kenja.common.domain.Facility;
import jp.co.quaralia.kenja.common.domain.Grade;
import jp.co.quaralia.kenja.common.domain.GroupClass;
import jp.co.quaralia.kenja.common.domain.GroupClassChairs;
import jp.co.quaralia.kenja.common.domain.GroupClassPair;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.KintaiRemark;
import jp.co.quaralia.kenja.common.domain.LessonMode;
import jp.co.quaralia.kenja.common.domain.LessonModeImpl;
import jp.co.quaralia.kenja.common.domain.MetaKintaiRemark;
import jp.co.quaralia.kenja.common.domain.MockSubClass;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Section;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.domain.SubClass;
import jp.co.quaralia.kenja.common.domain.SubClassCompletionGroup;
import jp.co.quaralia.kenja.common.domain.SubClassHint;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

import org.junit.Test;

/** Jobs: the master loaders. */
public class MasterDaosTest extends StandInDatabase {

	/**
	 * Only section 0001 is tagged 2020, so 0002 is expected to stay unregistered. Creating a Staff
	 * with a section adds it to that section's staff list. A null section and a null section code
	 * both resolve to Section.ADMIN.
	 */
	@Test
	public void sectionsAndTheirStaff() throws Exception {
		exec(conn, "insert into V_SECTION_MST values ('2020', '0001', '数学科', '数')");
		exec(conn, "insert into V_SECTION_MST values ('2019', '0002', '旧科', '旧')");
		DaoSection.getInstance().load(conn, cm);
		final Section math = Section.getInstance(cat, "0001");
		assertEquals("数学科", math.getName());
		assertNull(Section.getInstance(cat, "0002"));
		final Staff staff = Staff.create(cat, "S1", "山田", math);
		assertEquals(Collections.singletonList(staff), math.getStaffs());
		assertSame(Section.ADMIN, Staff.create(cat, "S2", "佐藤", null).getSection());
		assertSame(Section.ADMIN, Section.getInstance(cat, null));
	}

	@Test
	public void attendanceRemarksWithinTheColumnLength() throws Exception {
		// The string holds 21 copies of one character. 20 of them must fit the 60-byte limit and
		// 21 must not, which holds only if each copy counts as 3 bytes.
		final StringBuffer long21 = new StringBuffer();
		for (int i = 0; i < 21; i++) {
			long21.append('長');
		}
		// Only group C901 rows are remarks, so the C900 row is expected never to show up as code
		// 003.
		exec(conn, "insert into NAME_MST values ('C901', '001', '通院', '通')");
		exec(conn, "insert into NAME_MST values ('C901', '002', ?, '長')", long21.toString());
		exec(conn, "insert into NAME_MST values ('C900', '003', '別', '別')");
		// The meta is loaded before the remarks. The remark load is then expected to leave out
		// 002, whose name is one character over the limit.
		DaoMetaKintaiRemark.getInstance().load(conn, cm);
		final MetaKintaiRemark meta = MetaKintaiRemark.getInstance(cat);
		assertEquals(60, meta.getLengthAsBytes());
		assertTrue(meta.isValidLength(long21.substring(1)));
		assertFalse(meta.isValidLength(long21.toString()));
		DaoKintaiRemark.getInstance().load(conn, cm);
		assertEquals("通院", KintaiRemark.getInstance(cat, "001").getName());
		assertNull(KintaiRemark.getInstance(cat, "002"));
		assertNull(KintaiRemark.getInstance(cat, "003"));
		// The EMPTY_CODE lookup is expected to give an instance that isEmpty recognises, with no
		// NAME_MST row behind it.
		assertTrue(KintaiRemark.isEmpty(KintaiRemark.getInstance(cat, KintaiRemark.EMPTY_CODE)));
	}

	@Test
	public void lessonModesWithADefaultWhenNone() throws Exception {
		// Code 00 is the row flagged as a lesson. Code 01 has count flag '0' and a null display
		// order, which is expected to come back as the string "zzz".
		exec(conn, "insert into V_NAME_MST values ('2020', 'B002', '00', '授業', '授', '1', '1')");
		exec(conn, "insert into V_NAME_MST values ('2020', 'B002', '01', '自習', '自', '0', null)");
		DaoLessonMode.getInstance().load(conn, cm);
		final LessonMode self = LessonModeImpl.getInstance(cat, "01");
		assertFalse(self.getCountFlag());
		assertEquals("zzz", self.getDisplayOrder());
		// getInstance with no code is expected to yield a lesson mode. A null or empty list of
		// modes counts as no lesson.
		assertTrue(LessonModeImpl.getInstance(cat).isLesson());
		assertFalse(LessonModeImpl.isLesson(null));
		assertFalse(LessonModeImpl.isLesson(Collections.EMPTY_LIST));

		// A fresh category loaded for 2021 finds no V_NAME_MST rows for that year. The loader is
		// still expected to register exactly one mode, CODE_LESSON.
		final MyEnum.Category empty = new MyEnum.Category();
		DaoLessonMode.getInstance().load(conn, new ControlMaster(empty, "2021", cm.getCurrentSemester(), cm.getAttendCtrlDate()));
		assertEquals(1, LessonModeImpl.size(empty));
		assertEquals(LessonMode.CODE_LESSON, LessonModeImpl.getInstance(empty).getCode());
	}

	/**
	 * Mock row 9001 points at the subclass created just below this line and loads. 9002 points at
	 * subclass 99-H-2-999999, which does not exist, and is expected to be skipped. A null
	 * abbreviation column is expected to surface as "null-9001".
	 */
	@Test
	public void mockSubClassesWithAndWithoutCurriculum() throws Exception {
		final SubClass sub = SubClass.create(cat, "01", "H", "2", "010101", "国総");
		exec(conn, "insert into MOCK_SUBCLASS_MST values ('9001', '01', 'H', '2', '010101', '模試国語', null)");
		exec(conn, "insert into MOCK_SUBCLASS_MST values ('9002', '99', 'H', '2', '999999', '不明', '不')");
		DaoMockSubClass.getInstance().load(conn, cm);
		final MockSubClass mock = MockSubClass.getInstance(cat, "9001");
		assertEquals("null-9001", mock.getAbbr());
		assertEquals("模試国語", mock.getName());
		assertNull(MockSubClass.getInstance(cat, "9002"));

		// The no-curriculum pass registers a subclass by code 010101 alone and a chair on it. The
		// mock subclass found through that code is expected to collect exactly that chair.
		final MyEnum.Category noCurr = new MyEnum.Category();
		final SubClass sub2 = SubClass.create(noCurr, null, null, null, "010101", "国総");
		final Chair chair = Chair.create(noCurr, "C1", "国総A", sub2, null, null, null);
		DaoMockSubClassNoCurriculum.getInstance().load(conn, new ControlMaster(noCurr, "2020", cm.getCurrentSemester(), cm.getAttendCtrlDate()));
		assertEquals(Collections.singleton(chair), MockSubClass.getInstance(noCurr, "9001").getChairs());
		assertNotNull(sub);
	}

	/**
	 * The student's course 1/001/0001 and grade 01 match the credit row, so getCreditMaster finds
	 * it by subclass and course. The absence limits are decimals, hence the 0.001 tolerance on
	 * 23.3.
	 */
	@Test
	public void creditMasterOfAStudentsCourse() throws Exception {
		final Grade grade = Grade.create(cat, "01");
		final SubClass sub = SubClass.create(cat, "01", "H", "2", "010101", "国総");
		final Student student = Student.create(cat, "20200001", "生徒一", HomeRoom.create(cat, grade, "001"), "01",
				Student.CourseInfo.create(cat, "1", "001", "0001", grade), null, null, true);
		exec(conn, "insert into V_CREDIT_MST (YEAR, COURSECD, MAJORCD, COURSECODE, GRADE, CLASSCD, SCHOOL_KIND, CURRICULUM_CD,"
				+ " SUBCLASSCD, CREDITS, ABSENCE_HIGH, GET_ABSENCE_HIGH, ABSENCE_WARN, ABSENCE_WARN_RISHU_SEM1,"
				+ " ABSENCE_WARN_SHUTOKU_SEM1, REQUIRE_FLG) values ('2020', '1', '001', '0001', '01', '01', 'H', '2', '010101',"
				+ " 2, 23.3, 11.6, 3, 4, 5, '1')");
		// With this C042 row for code 01 present, the warning count is expected to be 3, the
		// ABSENCE_WARN value. The unit name ends in this row's name.
		exec(conn, "insert into V_NAME_MST values ('2020', 'C042', '01', '回数', '回', '1', null)");
		DaoCreditMaster.getInstance().load(conn, cm);
		final CreditMaster credit = sub.getCreditMaster(student.getCourseInfo());
		assertEquals(new Integer(2), credit.getCredits());
		assertEquals(23.3, credit.getCompAbsenceHigh().doubleValue(), 0.001);
		assertEquals(new Integer(3), credit.getCompAbsenceWarnCount());
		assertEquals("警告回数", credit.getAbsenceWarnUnitName());

		final MyEnum.Category noCurr = new MyEnum.Category();
		final Grade grade2 = Grade.create(noCurr, "01");
		final SubClass sub2 = SubClass.create(noCurr, null, null, null, "010101", "国総");
		// With the name rows deleted, the no-curriculum load of the same credit row is expected to
		// give 4, the ABSENCE_WARN_RISHU_SEM1 value, and the other unit name.
		exec(conn, "delete from V_NAME_MST");
		DaoCreditMasterNoCurriculum.getInstance().load(conn, new ControlMaster(noCurr, "2020", cm.getCurrentSemester(), cm.getAttendCtrlDate()));
		final CreditMaster credit2 = sub2.getCreditMaster(Student.CourseInfo.create(noCurr, "1", "001", "0001", grade2));
		assertEquals(new Integer(4), credit2.getCompAbsenceWarnCount());
		assertEquals("警告時数", credit2.getAbsenceWarnUnitName());
	}

	@Test
	public void subClassHintsWithAndWithoutCurriculum() throws Exception {
		// The hint row's period code '2' is expected to resolve to index 1, the second of the
		// three periods.
		final Period p2 = TestSupport.periods(cat, 3)[1];
		final SubClass sub = SubClass.create(cat, "01", "H", "2", "010101", "国総");
		final SubClass none = SubClass.create(cat, "01", "H", "2", "010102", "現文");
		// HINTDIV '1' is expected to map to MONOPOLY. A subclass with no hint row gets the shared
		// SubClassHint.NULL rather than null.
		exec(conn, "insert into SUBCLASS_HINT_DAT values ('2020', '01', 'H', '2', '010101', '1', '2')");
		DaoSubClassHint.getInstance().load(conn, cm);
		assertSame(SubClassHint.HintDiv.MONOPOLY, SubClassHint.getInstance(sub).getHintDiv());
		assertSame(p2, SubClassHint.getInstance(sub).getPeriod());
		assertSame(SubClassHint.NULL, SubClassHint.getInstance(none));

		final MyEnum.Category noCurr = new MyEnum.Category();
		final SubClass sub2 = SubClass.create(noCurr, null, null, null, "010101", "国総");
		// Periods are registered per category, so the fresh category gets its own three before the
		// load.
		TestSupport.periods(noCurr, 3);
		// HINTDIV '0' maps to DONT. The period is then expected to be null, even though the row
		// still holds period '2'.
		exec(conn, "update SUBCLASS_HINT_DAT set HINTDIV = '0'");
		DaoSubClassHintNoCurriculum.getInstance().load(conn, new ControlMaster(noCurr, "2020", cm.getCurrentSemester(), cm.getAttendCtrlDate()));
		assertSame(SubClassHint.HintDiv.DONT, SubClassHint.getInstance(sub2).getHintDiv());
		assertNull(SubClassHint.getInstance(sub2).getPeriod());
	}

	@Test
	public void completionGroupsAndTheirStudents() throws Exception {
		final Grade grade = Grade.create(cat, "01");
		final SubClass sub = SubClass.create(cat, "01", "H", "2", "010101", "国総");
		final Student student = Student.create(cat, "20200001", "生徒一", HomeRoom.create(cat, grade, "001"), "01",
				null, null, null, true);
		// Group 001 for grade 01 has abbreviation A, which gives the unique name "001:A".
		exec(conn, "insert into SUBCLASS_COMP_SELECT_MST values ('2020', '01', '001', '選択A', 'A')");
		// This second roster row names 20200002, which has no Student in the category, so only
		// 20200001 is expected in the set.
		exec(conn, "insert into SUBCLASS_STD_SELECT_DAT values ('2020', '1', '001', '01', 'H', '2', '010101', '20200001')");
		exec(conn, "insert into SUBCLASS_STD_SELECT_DAT values ('2020', '2', '001', '01', 'H', '2', '010101', '20200002')");
		// The group load comes first. The student load then fills each group's per-subclass
		// student sets.
		DaoSubClassCompletionGroup.getInstance().load(conn, cm);
		DaoSubClassCompletionGroupStudent.getInstance().load(conn, cm);
		final SubClassCompletionGroup group = SubClassCompletionGroup.getInstance(cat, grade, "001");
		assertEquals("001:A", group.getUniqueName());
		assertEquals(Collections.singleton(student), group.getCompletionGroupStudent(sub).getStudents());

		final MyEnum.Category noCurr = new MyEnum.Category();
		final Grade grade2 = Grade.create(noCurr, "01");
		final SubClass sub2 = SubClass.create(noCurr, null, null, null, "010101", "国総");
		final Student student2 = Student.create(noCurr, "20200001", "生徒一", HomeRoom.create(noCurr, grade2, "001"), "01",
				null, null, null, true);
		// The same group loader serves both categories; only the student loader has a
		// no-curriculum variant.
		final ControlMaster cm2 = new ControlMaster(noCurr, "2020", cm.getCurrentSemester(), cm.getAttendCtrlDate());
		DaoSubClassCompletionGroup.getInstance().load(conn, cm2);
		DaoSubClassCompletionGroupStudentNoCurriculum.getInstance().load(conn, cm2);
		assertEquals(Collections.singleton(student2),
				SubClassCompletionGroup.getInstance(noCurr, grade2, "001").getCompletionGroupStudent(sub2).getStudents());
	}

	@Test
	public void groupClassPairsAndTheirChairs() throws Exception {
		final SubClass sub = SubClass.create(cat, "01", "H", "2", "010101", "国総");
		// The ELECTCLASS_RELA_DAT row pairs g1 with g2. g3 is in no pair, and chair C3 has no
		// group class at all.
		final GroupClass g1 = GroupClass.create(cat, "0901", "選択1", "選1", "");
		final GroupClass g2 = GroupClass.create(cat, "0902", "選択2", "選2", "");
		final GroupClass g3 = GroupClass.create(cat, "0903", "選択3", "選3", "");
		final Chair c1 = Chair.create(cat, "C1", "国総A", sub, g1, null, null);
		final Chair c2 = Chair.create(cat, "C2", "国総B", sub, g2, null, null);
		Chair.create(cat, "C3", "国総C", sub, null, null, null);
		exec(conn, "insert into ELECTCLASS_RELA_DAT values ('2020', '0901', '0902')");
		DaoGroupClassPair.getInstance().load(conn, cm);
		final GroupClassPair pair = GroupClassPair.getInstance(cat, g1, g2);
		assertEquals("0901-0902", pair.getCode());
		// A size of 2 means the loaded pair plus one pair of g3 with GroupClass.ZERO. g1 and g2,
		// already paired, get no ZERO pair of their own.
		assertNotNull(GroupClassPair.getInstance(cat, g3, GroupClass.ZERO));
		assertEquals(2, GroupClassPair.size(cat));
		// The pair's chairs are those of both its group classes, c1 then c2. C3 is left out.
		assertEquals(Arrays.asList(new Chair[] {c1, c2}), Arrays.asList(new GroupClassChairs(pair).getChairs().toArray()));
		assertTrue(GroupClass.getEnumList(cat).contains(GroupClass.ZERO));
	}

	@Test
	public void staffUnavailability() throws Exception {
		final Period[] periods = TestSupport.periods(cat, 2);
		final Staff staff = Staff.create(cat, "S1", "山田", null);
		// Day code '2' is Monday and period code '1' is the first period. The 2019 row, which
		// would block Tuesday, is expected to be ignored.
		exec(conn, "insert into STAFF_OPEIMPOSS_DAT values ('2020', '2', '1', 'S1')");
		exec(conn, "insert into STAFF_OPEIMPOSS_DAT values ('2019', '3', '1', 'S1')");
		DaoStaffCanNotWork.getInstance().load(conn, cm);
		assertFalse(staff.canWorks(DayOfWeek.MONDAY, periods[0]));
		assertTrue(staff.canWorks(DayOfWeek.MONDAY, periods[1]));
		assertTrue(staff.canWorks(DayOfWeek.TUESDAY, periods[0]));
	}

	@Test
	public void chairsDefaultFacilities() throws Exception {
		final Chair chair = Chair.create(cat, "C1", "化学", SubClass.create(cat, "05", "H", "2", "050101", "化"), null, null, null);
		exec(conn, "insert into V_FACILITY_MST values ('2020', '0101', '理科室', 40)");
		// The second row names facility 0102, which V_FACILITY_MST does not have, so only 0101 is
		// expected on the chair.
		exec(conn, "insert into CHAIR_FAC_DAT values ('2020', '1', 'C1', '0101')");
		exec(conn, "insert into CHAIR_FAC_DAT values ('2020', '2', 'C1', '0102')");
		// Facilities load first, so the basic-schedule facility rows have facilities to resolve
		// against.
		DaoFacility.getInstance().load(conn, cm);
		DaoBasicScheduleFacility.getInstance().load(conn, cm);
		assertEquals(Collections.singleton(Facility.getInstance(cat, "0101")), chair.getBasicFacilities());
	}
}

/*
 * Keeps a per-category registry of students keyed by student number. Each student is linked to a
 * HomeRoom, an attendance number, a CourseInfo, an optional enrolment date range and a flag for
 * whether attendance is counted. create adds new students to their home room, and compareTo orders
 * students by home room, then attendance number, then key. The nested CourseInfo is its own
 * registry of course, major, course-code and grade combinations, so students who share a
 * combination get the same instance.
 */
package jp.co.quaralia.kenja.common.domain;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

import org.apache.commons.lang.ObjectUtils;

/**
 * 生徒。キーは学籍番号(SCHREGNO)。
 */
public final class Student extends MyEnum implements DomainItem {

	private static final Class MYCLASS = Student.class;
	static {
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
			public void run(final Category category) {
				clear(category, MYCLASS);
			}
		});
	}

	private final String _name;
	private final HomeRoom _homeRoom;
	private final String _attendNo;
	private final CourseInfo _courseInfo;
	private final KenjaDateImpl _activeFrom;
	private final KenjaDateImpl _activeTo;
	private final boolean _countable;

	private Student(final Category category, final String schregNo, final String name,
			final HomeRoom homeRoom, final String attendNo, final CourseInfo courseInfo,
			final KenjaDateImpl activeFrom, final KenjaDateImpl activeTo, final boolean countable) {
		super(category, schregNo);
		_name = name;
		_homeRoom = homeRoom;
		_attendNo = attendNo;
		_courseInfo = courseInfo;
		_activeFrom = activeFrom;
		_activeTo = activeTo;
		_countable = countable;
	}

	/**
	 * 生徒を作り、ホームルームに加える。同じ学籍番号が登録済みならそれを返す。
	 * @param activeFrom 在籍の開始日。nullは制限なし
	 * @param activeTo 在籍の終了日。nullは制限なし
	 * @param countable 出欠を取る対象か
	 */
	public static Student create(final Category category, final String schregNo, final String name,
			final HomeRoom homeRoom, final String attendNo, final CourseInfo courseInfo,
			final KenjaDateImpl activeFrom, final KenjaDateImpl activeTo, final boolean countable) {
		if (null == category) {
			throw new IllegalArgumentException("引数が不正(category)");
		}
		if (null == schregNo) {
			throw new IllegalArgumentException("引数が不正(schregNo)");
		}
		// A registered number returns before homeRoom is checked, so a call with a null homeRoom
		// still succeeds for a student who is already known.
		final Student found = getInstance(category, schregNo);
		if (null != found) {
			return found;
		}
		if (null == homeRoom) {
			throw new IllegalArgumentException("引数が不正(homeRoom)");
		}
		final Student student = new Student(category, schregNo, name, homeRoom, attendNo,
				courseInfo, activeFrom, activeTo, countable);
		// The student joins its home room only on first creation; later create calls for the same
		// number return the existing student without touching the home room.
		homeRoom.addStudent(student);
		return student;
	}

	public static Student getInstance(final Category category, final String schregNo) {
		return (Student) getEnum(category, MYCLASS, schregNo);
	}

	/** @return 学籍番号 */
	public String getCode() {
		return (String) getKey();
	}

	/** @return 「学籍番号:氏名」 */
	public String getUniqueName() {
		return getCode() + ":" + _name;
	}

	/** @return 出席番号 */
	public String getAttendNo() {
		checkAlive();
		return _attendNo;
	}

	public HomeRoom getHomeRoom() {
		checkAlive();
		return _homeRoom;
	}

	public CourseInfo getCourseInfo() {
		checkAlive();
		return _courseInfo;
	}

	/** @return dateに在籍しているか */
	public boolean isActive(final KenjaDateImpl date) {
		checkAlive();
		// A null bound is open and both bounds are inclusive, so with only activeTo set, any date
		// up to and including that date is active.
		return (null == _activeFrom || _activeFrom.compareTo(date) <= 0)
				&& (null == _activeTo || date.compareTo(_activeTo) <= 0);
	}

	/** @return 出欠を取る対象か */
	public boolean isCountable() {
		checkAlive();
		return _countable;
	}

	/**
	 * ホームルーム、出席番号、学籍番号の順に並べる。
	 */
	public int compareTo(final Object other) {
		final Student that = (Student) other;
		// ObjectUtils.compare puts a null attendance number before any other, and students equal
		// on home room and attendance number fall back to the superclass comparison.
		int rtn = _homeRoom.compareTo(that._homeRoom);
		if (0 == rtn) {
			rtn = ObjectUtils.compare(_attendNo, that._attendNo);
		}
		return 0 != rtn ? rtn : super.compareTo(other);
	}

	/**
	 * 課程・学科・コース・学年の組。キーは「課程-学科-コース-学年」。
	 */
	public static final class CourseInfo extends MyEnum {

		private static final Class MYCLASS = CourseInfo.class;
		static {
			KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
				public void run(final Category category) {
					clear(category, MYCLASS);
				}
			});
		}

		private CourseInfo(final Category category, final String key) {
			super(category, key);
		}

		/**
		 * @return 同じ組が登録済みならそれ、なければ新しいもの
		 */
		public static CourseInfo create(final Category category, final String courseCd,
				final String majorCd, final String courseCode, final Grade grade) {
			if (null == category) {
				throw new IllegalArgumentException("引数が不正(category)");
			}
			if (null == grade) {
				throw new IllegalArgumentException("引数が不正(grade)");
			}
			// For course 1, major 001, course code 0000 and a grade whose code is 01, the key is
			// 1-001-0000-01; a null part becomes the text null inside the key.
			final String key = courseCd + "-" + majorCd + "-" + courseCode + "-" + grade.getCode();
			final CourseInfo found = (CourseInfo) getEnum(category, MYCLASS, key);
			if (null != found) {
				return found;
			}
			return new CourseInfo(category, key);
		}
	}
}

/*
 * Registers home rooms per category, keyed by grade code and class joined with a hyphen; grade "1"
 * and class "03" give "1-03". create reuses an existing room for the same key. Students are added
 * from inside the package and exposed read-only.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

/**
 * ホームルーム(年組)。キーは「学年コード-組」。
 */
public final class HomeRoom extends MyEnum {

	private static final Class MYCLASS = HomeRoom.class;
	static {
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
			public void run(final Category category) {
				clear(category, MYCLASS);
			}
		});
	}

	private final Grade _grade;
	private final String _room;
	private final Set _students = new TreeSet();

	private HomeRoom(final Category category, final Grade grade, final String room) {
		// The key is built from the grade's code at construction, so lookups must pass the same
		// grade-code and class strings.
		super(category, toKey(grade.getCode(), room));
		_grade = grade;
		_room = room;
	}

	private static String toKey(final String gradeCd, final String hrClass) {
		return gradeCd + "-" + hrClass;
	}

	/**
	 * ホームルームを作る。同じ年組が登録済みならそれを返す。
	 */
	public static HomeRoom create(final Category category, final Grade grade, final String room) {
		if (null == category) {
			throw new IllegalArgumentException("引数が不正(category)");
		}
		if (null == grade) {
			throw new IllegalArgumentException("引数が不正(grade)");
		}
		if (null == room) {
			throw new IllegalArgumentException("引数が不正(room)");
		}
		// Existence is checked with the same key form that getInstance builds.
		final HomeRoom found = getInstance(category, grade.getCode(), room);
		if (null != found) {
			return found;
		}
		return new HomeRoom(category, grade, room);
	}

	/**
	 * @return 年組のホームルーム。どちらかがnull、または不明な場合はnull
	 */
	public static HomeRoom getInstance(final Category category, final String gradeCd, final String hrClass) {
		// A null part returns null instead of forming a key such as "null-03" through string
		// concatenation.
		if (null == gradeCd || null == hrClass) {
			return null;
		}
		return (HomeRoom) getEnum(category, MYCLASS, toKey(gradeCd, hrClass));
	}

	public Grade getGrade() {
		checkAlive();
		return _grade;
	}

	/** @return 組(HR_CLASS) */
	public String getRoom() {
		checkAlive();
		return _room;
	}

	/** @return 在籍する生徒 */
	public Collection getStudents() {
		checkAlive();
		return Collections.unmodifiableSet(_students);
	}

	/**
	 * Students go into a TreeSet, so a student added twice is kept once, and order follows
	 * Student's comparison.
	 */
	void addStudent(final Student student) {
		_students.add(student);
	}
}

/*
 * Keeps a per-category registry of semesters keyed by integer code, each with an inclusive start
 * and end date. New semesters are made only through create, which returns the one already
 * registered for the same category and code. A re-initializer clears a category's entries, and the
 * getters call checkAlive before handing out state.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.List;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

/**
 * 学期。コード順に作り、年間(コード9)を最後に作る。
 */
public final class Semester extends MyEnum {

	/** 年間の学期コード */
	private static final int THROUGH_THE_YEAR = 9;

	private static final Class MYCLASS = Semester.class;
	static {
		// Registers a hook so that re-initializing a category drops all its semesters; create
		// called afterwards builds fresh ones.
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
			public void run(final Category category) {
				clear(category, MYCLASS);
			}
		});
	}

	private final int _code;
	private final KenjaDateImpl _sDate;
	private final KenjaDateImpl _eDate;

	private Semester(final Category category, final int code, final KenjaDateImpl sDate,
			final KenjaDateImpl eDate) {
		super(category, new Integer(code));
		_code = code;
		_sDate = sDate;
		_eDate = eDate;
	}

	/**
	 * 学期を作る。同じコードが登録済みならそれを返す。
	 */
	public static Semester create(final Category category, final int code,
			final KenjaDateImpl sDate, final KenjaDateImpl eDate) {
		if (null == category) {
			throw new IllegalArgumentException("引数が不正(category)");
		}
		// The lookup runs before the date check, so an existing code is returned even when sDate
		// or eDate is null, and the given dates are ignored.
		final Semester found = getInstance(category, code);
		if (null != found) {
			return found;
		}
		if (null == sDate || null == eDate) {
			throw new IllegalArgumentException("引数が不正(sDate, eDate)");
		}
		return new Semester(category, code, sDate, eDate);
	}

	public static Semester getInstance(final Category category, final int code) {
		return (Semester) getEnum(category, MYCLASS, new Integer(code));
	}

	/** @return 年間(コード9) */
	public static Semester throughTheYear(final Category category) {
		return getInstance(category, THROUGH_THE_YEAR);
	}

	public static List getEnumList(final Category category) {
		return getEnumList(category, MYCLASS);
	}

	public int getCode() {
		checkAlive();
		return _code;
	}

	public String getCodeAsString() {
		return String.valueOf(getCode());
	}

	public KenjaDateImpl getSDate() {
		checkAlive();
		return _sDate;
	}

	public KenjaDateImpl getEDate() {
		checkAlive();
		return _eDate;
	}

	/** @return 開始日 &lt;= date &lt;= 終了日 */
	public boolean isValidDate(final KenjaDateImpl date) {
		// Both ends are inclusive, so a date equal to the start or the end date counts as valid; a
		// null date fails on the first compareTo.
		return 0 <= date.compareTo(getSDate()) && date.compareTo(getEDate()) <= 0;
	}
}

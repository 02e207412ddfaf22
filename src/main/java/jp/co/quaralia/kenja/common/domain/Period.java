/*
 * Registers periods per category; create reuses an existing period with the same code. next and
 * previous step getIndex by one through the category's enum list, and compareTo orders periods by
 * that same index.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.List;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

/**
 * 校時。カテゴリ内で表示順に作る。indexが1日の中の列番号になる。
 */
public final class Period extends MyEnum {

	private static final Class MYCLASS = Period.class;
	static {
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
			public void run(final Category category) {
				clear(category, MYCLASS);
			}
		});
	}

	private final String _name;
	private final String _shortName;
	private final boolean _special;

	private Period(final Category category, final String code, final String name,
			final String shortName, final boolean special) {
		super(category, code);
		_name = name;
		_shortName = shortName;
		_special = special;
	}

	/**
	 * 校時を作る。同じコードが登録済みならそれを返す。
	 */
	public static Period create(final Category category, final String code, final String name,
			final String shortName, final boolean special) {
		if (null == category) {
			throw new IllegalArgumentException("引数が不正(category)");
		}
		if (null == code) {
			throw new IllegalArgumentException("引数が不正(code)");
		}
		final Period found = getInstance(category, code);
		if (null != found) {
			return found;
		}
		return new Period(category, code, name, shortName, special);
	}

	public static Period getInstance(final Category category, final String code) {
		// A null code short-circuits to null before the registry is consulted.
		return null == code ? null : (Period) getEnum(category, MYCLASS, code);
	}

	public static Period getInstanceByIndex(final Category category, final int index) {
		// An index outside the list makes List.get throw IndexOutOfBoundsException rather than
		// return null.
		return (Period) getEnumList(category).get(index);
	}

	public static List getEnumList(final Category category) {
		return getEnumList(category, MYCLASS);
	}

	/** @return 1日の校時数 */
	public static int size(final Category category) {
		return size(category, MYCLASS);
	}

	/** @return 次の校時。最後の校時ではnull */
	public Period next() {
		final List list = getEnumList(getCategory());
		// With three periods, index 2 gives i = 3, which is not below the size, so null is
		// returned.
		final int i = getIndex() + 1;
		return i < list.size() ? (Period) list.get(i) : null;
	}

	/** @return 前の校時。最初の校時ではnull */
	public Period previous() {
		final int i = getIndex() - 1;
		// Index 0 gives -1, so the first period has no previous period.
		return 0 <= i ? (Period) getEnumList(getCategory()).get(i) : null;
	}

	public String getCodeAsString() {
		return (String) getKey();
	}

	public String getName() {
		checkAlive();
		return _name;
	}

	public String getShortName() {
		checkAlive();
		return _shortName;
	}

	/** @return 特別な校時(中央の校時など)か */
	public boolean isSpecial() {
		checkAlive();
		return _special;
	}

	/**
	 * 表示順(index)に並べる。
	 */
	public int compareTo(final Object other) {
		// Only indexes are compared, so two periods with the same index compare as equal.
		return getIndex() - ((Period) other).getIndex();
	}
}

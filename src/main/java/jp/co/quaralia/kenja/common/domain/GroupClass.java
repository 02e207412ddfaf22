/*
 * Registers elective groups per category; each group collects chairs and group pairs added through
 * its add methods. ZERO is built at class load under Category.NULL and is what getInstance returns
 * for a null code. The home-room and staff views are rebuilt on every call as sorted unions over
 * the group's chairs.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

/**
 * 群(選択科目のグループ)。ZEROは群なしで、どのカテゴリにも載る。
 */
public final class GroupClass extends MyEnum implements ChairsHolder {

	private static final Class MYCLASS = GroupClass.class;

	/** 群なし */
	public static final GroupClass ZERO = new GroupClass(Category.NULL, true, "0000", "", "", "");

	static {
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
			public void run(final Category category) {
				clear(category, MYCLASS);
			}
		});
	}

	private final String _name;
	private final String _abbr;
	private final String _remark;
	/**
	 * Pairs keep insertion order, and duplicates are not filtered out.
	 */
	private final List _pairs = new ArrayList();
	/**
	 * A TreeSet keeps chairs in their natural order and ignores a chair that is already present,
	 * so Chair must be comparable.
	 */
	private final Set _chairs = new TreeSet();

	private GroupClass(final Category category, final boolean keepAlive, final String code,
			final String name, final String abbr, final String remark) {
		super(category, keepAlive, code);
		_name = name;
		_abbr = abbr;
		_remark = remark;
	}

	/**
	 * 群を作る。同じコードが登録済みならそれを返す。
	 */
	public static GroupClass create(final Category category, final String code, final String name,
			final String abbr, final String remark) {
		if (null == category) {
			throw new IllegalArgumentException("引数が不正(category)");
		}
		if (null == code) {
			throw new IllegalArgumentException("引数が不正(code)");
		}
		final GroupClass found = getInstance(category, code);
		if (null != found) {
			return found;
		}
		return new GroupClass(category, false, code, name, abbr, remark);
	}

	/**
	 * @return コードの群。nullはZERO、不明なコードはnull
	 */
	public static GroupClass getInstance(final Category category, final String code) {
		// A null code means no group, so ZERO is returned without consulting the category; a
		// non-null unknown code gives null.
		if (null == code) {
			return ZERO;
		}
		return (GroupClass) getEnum(category, MYCLASS, code);
	}

	public static List getEnumList(final Category category) {
		return getEnumList(category, MYCLASS);
	}

	public String getCode() {
		return (String) getKey();
	}

	public String getName() {
		checkAlive();
		return _name;
	}

	public String getAbbr() {
		checkAlive();
		return _abbr;
	}

	public String getRemark() {
		checkAlive();
		return _remark;
	}

	public void addPair(final GroupClassPair pair) {
		_pairs.add(pair);
	}

	/** @return この群の対(ZEROZEROを含むことがある) */
	public Collection getPairs() {
		return Collections.unmodifiableList(_pairs);
	}

	/** @return この群の講座 */
	public Collection getChairs() {
		return Collections.unmodifiableSet(_chairs);
	}

	/**
	 * The method is package-private, so only classes in this package add chairs; the views
	 * returned by getChairs reflect later additions.
	 */
	void addChair(final Chair chair) {
		_chairs.add(chair);
	}

	/** @return この群の講座のホームルーム */
	public Set getHomeRooms() {
		// A fresh set is built on each call, so a home room shared by several chairs appears only
		// once.
		final Set rtn = new TreeSet();
		for (final Iterator it = _chairs.iterator(); it.hasNext();) {
			rtn.addAll(((Chair) it.next()).getHomeRooms());
		}
		return rtn;
	}

	/** @return この群の講座の担当職員 */
	public Set getStaffs(final ChargeDiv div) {
		// The union is built the same way for staff; the division argument decides which charge
		// list each chair contributes.
		final Set rtn = new TreeSet();
		for (final Iterator it = _chairs.iterator(); it.hasNext();) {
			rtn.addAll(((Chair) it.next()).getStaffs(div));
		}
		return rtn;
	}
}

/*
 * Keeps one record per chair in each category, keyed by the chair's code, holding the set of home
 * rooms that the chair's roster students belong to.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

/**
 * 講座の名簿のまとめ(名簿の生徒が在籍するホームルーム)。キーは講座コード。
 */
public final class Meibo extends MyEnum {

	private static final Class MYCLASS = Meibo.class;
	static {
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
			public void run(final Category category) {
				clear(category, MYCLASS);
			}
		});
	}

	private final Collection _homeRooms;

	private Meibo(final Category category, final Chair chair, final Collection homeRooms) {
		super(category, chair.getCode());
		// Copying into a TreeSet means later changes to the caller's collection are not seen and
		// duplicates collapse; the stored set is read-only.
		_homeRooms = Collections.unmodifiableSet(new TreeSet(homeRooms));
	}

	/**
	 * 講座の名簿のまとめを作る。登録済みならそれを返す。
	 * @param homeRooms 名簿の生徒が在籍するホームルーム
	 */
	public static Meibo create(final Category category, final Chair chair, final Collection homeRooms) {
		if (null == category) {
			throw new IllegalArgumentException("引数が不正(category)");
		}
		if (null == chair) {
			throw new IllegalArgumentException("引数が不正(chair)");
		}
		// The lookup runs before the null check on homeRooms, so an already registered chair is
		// returned even when homeRooms is null.
		final Meibo found = getInstance(category, chair);
		if (null != found) {
			return found;
		}
		if (null == homeRooms) {
			throw new IllegalArgumentException("引数が不正(homeRooms)");
		}
		return new Meibo(category, chair, homeRooms);
	}

	/** @return 講座の名簿のまとめ。ない場合はnull */
	public static Meibo getInstance(final Category category, final Chair chair) {
		// Unlike create, a null chair here throws NullPointerException when its code is read.
		return (Meibo) getEnum(category, MYCLASS, chair.getCode());
	}

	/** @return 名簿の生徒が在籍するホームルーム */
	public Collection getStudentHomeRooms() {
		checkAlive();
		return _homeRooms;
	}
}

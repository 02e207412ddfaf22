/*
 * Registers attendance states per category, keyed by code. A state may name an alternate code used
 * when recording; getAltKintai and getAltCode resolve that alternate and fall back to the state
 * itself. getSeated scans the category's list for a state flagged as seated.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Iterator;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

/**
 * 勤怠(出欠の状態)。キーは勤怠コード(DI_CD)。カテゴリに1つだけ出席(seated)がある。
 */
public final class Kintai extends MyEnum {

	private static final Class MYCLASS = Kintai.class;
	static {
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
			public void run(final Category category) {
				clear(category, MYCLASS);
			}
		});
	}

	private final String _name;
	private final String _mark;
	private final String _altCode;
	private final boolean _seated;

	private Kintai(final Category category, final String code, final String name, final String mark,
			final String altCode, final boolean seated) {
		super(category, code);
		_name = name;
		_mark = mark;
		_altCode = altCode;
		_seated = seated;
	}

	/**
	 * 勤怠を作る。同じコードが登録済みならそれを返す。
	 * @param altCode 記録するときの代わりのコード。null可
	 * @param seated 出席か
	 */
	public static Kintai create(final Category category, final String code, final String name,
			final String mark, final String altCode, final boolean seated) {
		if (null == category) {
			throw new IllegalArgumentException("引数が不正(category)");
		}
		if (null == code) {
			throw new IllegalArgumentException("引数が不正(code)");
		}
		final Kintai found = getInstance(category, code);
		if (null != found) {
			return found;
		}
		return new Kintai(category, code, name, mark, altCode, seated);
	}

	public static Kintai getInstance(final Category category, final String code) {
		return (Kintai) getEnum(category, MYCLASS, code);
	}

	/** @return カテゴリの出席。ない場合はnull */
	public static Kintai getSeated(final Category category) {
		// The scan follows list order, so if several states are flagged seated, the first one
		// wins.
		for (final Iterator it = getEnumList(category, MYCLASS).iterator(); it.hasNext();) {
			final Kintai kintai = (Kintai) it.next();
			if (kintai.isSeated()) {
				return kintai;
			}
		}
		return null;
	}

	public boolean isSeated() {
		checkAlive();
		return _seated;
	}

	public boolean hasAltCode() {
		checkAlive();
		return null != _altCode;
	}

	/** @return 代わりのコードの勤怠。代わりがない場合は自分 */
	public Kintai getAltKintai() {
		// An alternate code that is not registered in the category resolves to this state rather
		// than to null.
		final Kintai alt = hasAltCode() ? getInstance(getCategory(), _altCode) : null;
		return null == alt ? this : alt;
	}

	/** @return 代わりのコード。ない場合は自分のコード */
	public String getAltCode() {
		// Unlike getAltKintai, this returns the stored alternate code even when no registered
		// state has that code.
		return hasAltCode() ? _altCode : (String) getKey();
	}

	public String getName() {
		checkAlive();
		return _name;
	}

	/** @return 表示用の記号 */
	public String getMark() {
		checkAlive();
		return _mark;
	}
}

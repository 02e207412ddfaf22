/*
 * Registers grades per category, keyed by grade code. create returns the existing grade for a code
 * instead of building a duplicate, and the static block lets a category's grades be cleared
 * through KenjaReInitializer.
 */
package jp.co.quaralia.kenja.common.domain;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

/**
 * 学年。
 */
public final class Grade extends MyEnum {

	private static final Class MYCLASS = Grade.class;
	static {
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
			public void run(final Category category) {
				clear(category, MYCLASS);
			}
		});
	}

	private Grade(final Category category, final String code) {
		super(category, code);
	}

	/**
	 * 学年を作る。同じコードが登録済みならそれを返す。
	 */
	public static Grade create(final Category category, final String code) {
		if (null == category) {
			throw new IllegalArgumentException("引数が不正(category)");
		}
		if (null == code) {
			throw new IllegalArgumentException("引数が不正(code)");
		}
		// create looks up through getInstance, so creation and later lookups use the same key
		// form.
		final Grade found = getInstance(category, code);
		if (null != found) {
			return found;
		}
		return new Grade(category, code);
	}

	public static Grade getInstance(final Category category, final String code) {
		return (Grade) getEnum(category, MYCLASS, code);
	}

	/** @return 学年コード(GRADE) */
	public String getCode() {
		return (String) getKey();
	}
}

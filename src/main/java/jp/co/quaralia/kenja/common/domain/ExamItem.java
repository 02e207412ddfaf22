/*
 * Keeps a per-category registry of exam items and their kinds through MyEnum. Each create method
 * returns the registered instance for its key or builds a new one, so repeated loads reuse the
 * same objects. Each class's static block registers a callback with KenjaReInitializer that clears
 * that class's entries for a given category. Most getters call checkAlive before reading fields.
 */
package jp.co.quaralia.kenja.common.domain;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

/**
 * 考査項目。キーは「学期-考査種別-考査項目」。
 */
public final class ExamItem extends MyEnum {

	private static final Class MYCLASS = ExamItem.class;
	static {
		// The callback is registered once, at class load, and clears only this class's entries for
		// the category it is given.
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
			public void run(final Category category) {
				clear(category, MYCLASS);
			}
		});
	}

	private final Kind _kind;
	private final String _itemCd;
	private final String _name;
	private final boolean _countFlag;

	private ExamItem(final Category category, final String key, final Kind kind, final String itemCd,
			final String name, final boolean countFlag) {
		super(category, key);
		_kind = kind;
		_itemCd = itemCd;
		_name = name;
		_countFlag = countFlag;
	}

	/**
	 * 考査項目を作る。同じ項目が登録済みならそれを返す。
	 * @param semester 学期コード
	 */
	public static ExamItem create(final Category category, final int semester, final Kind kind,
			final String itemCd, final String name, final boolean countFlag) {
		if (null == category) {
			throw new IllegalArgumentException("引数が不正(category)");
		}
		if (null == kind) {
			throw new IllegalArgumentException("引数が不正(kind)");
		}
		if (null == itemCd) {
			throw new IllegalArgumentException("引数が不正(itemCd)");
		}
		// The key joins semester, kind code and item code; semester 1, kind "01" and item "02"
		// give "1-01-02". The same item code under another semester or kind is therefore a
		// separate item.
		final String key = semester + "-" + kind.getCode() + "-" + itemCd;
		// When an item is already registered, it is returned unchanged and the name and countFlag
		// passed here are ignored.
		final ExamItem found = (ExamItem) getEnum(category, MYCLASS, key);
		if (null != found) {
			return found;
		}
		return new ExamItem(category, key, kind, itemCd, name, countFlag);
	}

	/** @return 考査項目コード(TESTITEMCD) */
	public String getCode() {
		checkAlive();
		return _itemCd;
	}

	public Kind getKind() {
		checkAlive();
		return _kind;
	}

	public String toString() {
		checkAlive();
		// Items whose count flag is false get a suffix marking them as not counted.
		return getKey() + ":" + _name + (_countFlag ? "" : "(集計しない)");
	}

	/**
	 * 考査種別。キーは考査種別コード(TESTKINDCD)。
	 */
	public static final class Kind extends MyEnum {

		private static final Class MYCLASS = Kind.class;
		static {
			KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
				public void run(final Category category) {
					clear(category, MYCLASS);
				}
			});
		}

		private final String _name;

		private Kind(final Category category, final String kindCd, final String name) {
			super(category, kindCd);
			_name = name;
		}

		/**
		 * @return 登録済みの種別、なければdefaultNameで作った種別
		 */
		public static Kind create(final Category category, final String kindCd, final String defaultName) {
			if (null == category) {
				throw new IllegalArgumentException("引数が不正(category)");
			}
			if (null == kindCd) {
				throw new IllegalArgumentException("引数が不正(kindCd)");
			}
			// As with items, an existing kind keeps its original name, and defaultName is used
			// only when the kind is first created.
			final Kind found = (Kind) getEnum(category, MYCLASS, kindCd);
			if (null != found) {
				return found;
			}
			return new Kind(category, kindCd, defaultName);
		}

		/** @return 考査種別コード(TESTKINDCD) */
		public String getCode() {
			return (String) getKey();
		}

		/** @return 定期考査(種別"01"、"02")か */
		public boolean isFixed() {
			// Only kind codes "01" and "02" are fixed; every other code returns false.
			return "01".equals(getCode()) || "02".equals(getCode());
		}

		public String toString() {
			checkAlive();
			return getCode() + ":" + _name;
		}
	}
}

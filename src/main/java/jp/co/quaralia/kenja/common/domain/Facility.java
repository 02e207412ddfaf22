/*
 * Holds a facility as an enumerated value per category, keyed by its code and carrying an
 * abbreviation and a capacity. create returns the instance already found for the category and code
 * through getEnum; only when none exists does it validate abbr and construct a new one. A static
 * block registers a hook with KenjaReInitializer so that re-initialization clears this class's
 * entries for a category through clearAll. Attribute reads call checkAlive first.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.List;
import java.util.Map;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 施設情報を保持するクラスです
 *
 */
public final class Facility extends MyEnum implements DomainItem {

	/** ログ */
	private static final Log log = LogFactory.getLog(Facility.class);

	/** クラス */
	private static final Class MYCLASS = Facility.class;

	/**
	 * このクラスがマップを持つので、その再初期化オブジェクトを登録します
	 */
	static {
		// Runs once when the class loads. The callback receives the category being re-initialized
		// and clears only this class's entries for it.
		KenjaReInitializer.add(
				MYCLASS,
				new KenjaReInitializer.CategorizedRunnable() {
					public void run(Category category) {
						clearAll(category);
					}
				}
				);
	}

	/** 略称 */
	private final String _abbr;

	/** これで当クラスとしての文字列表現 */
	private final String _str;

	/** 定員数 */
	private final int _chairCapacity;

	/**
	 * オブジェクトの生成
	 *
	 * @param category カテゴリ
	 * @param code 施設コード
	 * @param abbr 施設略称
	 * @param chairCapacity 定員数
	 */
	private Facility(Category category, String code, String abbr, int chairCapacity) {
		super(category, code);
		_abbr = abbr;
		// The display string is built once, e.g. code "A01" and abbr "Lab" give "A01:Lab".
		_str = code + ":" + _abbr;
		_chairCapacity = chairCapacity;
	}

	/**
	 * 施設属性：施設コードを返します
	 *
	 * @return 施設コード
	 */
	public String getCode() {
		// The code is the MyEnum key. A non-String key is logged and then raises
		// IllegalStateException.
		final Comparable key = getKey();
		if (key instanceof String) {
			return (String) key;
		}
		log.error("key'" + key + "'がStringではない");
		throw new IllegalStateException("key'" + key + "'がStringではない");
	}

	/**
	 * 施設属性：定員数を返します
	 *
	 * @return 定員数
	 */
	public int getChairCapacity() {
		checkAlive();
		return _chairCapacity;
	}

	/**
	 * 施設属性：施設略称を返します
	 *
	 * @return 施設略称
	 */
	public String getAbbr() {
		checkAlive();
		return _abbr;
	}

	/**
	 * &quot;コード:略称&quot;
	 *
	 * @return この施設をわかりやすく表したもの
	 */
	public String toString() {
		checkAlive();
		return _str;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.quaralia.kenja.common.domain.DomainItem#getUniqueName()
	 */
	public String getUniqueName() {
		checkAlive();
		// The unique name is the same "code:abbr" string that toString returns.
		return toString();
	}

	/**
	 * 施設のオブジェクトを作成します
	 *
	 */
	public static Facility create(
			Category category, String code, String abbr, int chairCapacity) {
		if (null == category) {
			throw new IllegalArgumentException("引数が不正(category)");
		}
		if (null == code) {
			throw new IllegalArgumentException("引数が不正(code)");
		}
		// When an instance already exists it is returned as is, and the abbr and chairCapacity
		// arguments are ignored. abbr is therefore checked only when a new object must be built.
		final Facility found = getInstance(category, code);
		if (null != found) {
			return found;
		}
		if (null == abbr) {
			throw new IllegalArgumentException("引数が不正(abbr)");
		}

		// chairCapacity is not range-checked, so zero or negative values are accepted.
		return new Facility(category, code, abbr, chairCapacity);
	}

	/**
	 * コードに対応する施設のオブジェクトを返します
	 * <code>Facility</code>
	 */
	public static Facility getInstance(Category category, String code) {
		// Returns null when no facility exists for the category and code, which create relies on
		// to decide whether to build a new one.
		return (Facility) getEnum(category, MYCLASS, code);
	}

	/**
	 * すべてのナチュラルアイテム
	 *
	 * @param category カテゴリコード
	 * @return すべてのナチュラルアイテムを収めたサイズ0以上のリスト
	 */
	public static List getEnumList(Category category) {
		return getEnumList(category, MYCLASS);
	}

	/**
	 * すべてのナチュラルアイテム
	 *
	 * @param category カテゴリコード
	 * @return すべてのナチュラルアイテムを収めたMap(クラス内部用キーによる)
	 */
	public static Map getEnumMap(Category category) {
		return getEnumMap(category, MYCLASS);
	}

	/**
	 * 当クラスの管轄するmapの要素数
	 *
	 * @param category カテゴリコード
	 * @return mapのサイズ
	 */
	public static int size(Category category) {
		return size(category, MYCLASS);
	}

	/**
	 * 全要素の削除
	 * 再初期化の際に呼ばれるメソッドです
	 */
	public static void clearAll(Category category) {
		// Removes only this class's entries for the given category.
		clear(category, MYCLASS);
	}
}

/*
 * Defines per-category constants that pair a subject code with a name, an abbreviation and a
 * wrapped SubClass, whose chairs they expose. New instances come from create, which first asks
 * getInstance for an existing one with the same category and code. The static lookups and clearAll
 * forward to MyEnum's category-keyed helpers, with this class as the key. A static block registers
 * clearAll with KenjaReInitializer so that a category's instances can be dropped on
 * reinitialization.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 担当科目もどきの定数を実装した列挙クラス。<br>
 * 
 */
@SuppressWarnings("unchecked")
public class MockSubClass extends MyEnum implements DomainItem, ISubClass {

	/** このクラス自体のclass */
	private static final Class MYCLASS = MockSubClass.class;

	/** ログ */
	private static final Log log = LogFactory.getLog(MYCLASS);

	/**
	 * Shared sentinel with an empty code and SubClass.NULL, kept alive. toString is overridden to
	 * return "", since the inherited form code + ":" + abbr would give ":".
	 */
	public static final MockSubClass NULL = new MockSubClass(MyEnum.Category.NULL,
			true,
			"",
			SubClass.NULL,
			"",
			"") {
		public String toString() {
			return "";
		}
	};

	/** 担当科目 */
	private final SubClass _subClass;
	
	/** 名前 */
	private final String _name;
	
	/** 略称 */
	private final String _abbr;

	/**
	 * 内部使用のための初期化用データコンストラクタ。
	 * 
	 * @param category カテゴリ
	 * @param keepAlive 生存維持
	 * @param code　コード
	 * @param subClass 担当科目
	 * @param name 名前
	 * @param abbr　略称
	 */
	MockSubClass(final Category category, final boolean keepAlive, final String code, final SubClass subClass, final String name, final String abbr) {
		// The code goes to MyEnum; getCode later requires getKey to yield a String.
		super(category, keepAlive, code);
		_subClass = subClass;
		_abbr = abbr;
        _name = name;
	}

	/**
	 * Shorthand used by create, so every instance made through create has keepAlive false.
	 */
	private MockSubClass(final Category category, final String code, final SubClass subClass, final String name, final String abbr) {
		this(category, false, code, subClass, name, abbr);
	}

	static{
		// The hook lets KenjaReInitializer wipe this class's instances for one category at a time.
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable(){
			public void run(Category category) {
				clearAll(category);
			}
		});
	}

	/**
	 * 科目コードを得ます。
	 * @return
	 */
	public String getCode() {
		// Unlike the other getters, this does not call checkAlive. A non-String key is logged and
		// then raised as IllegalStateException.
		final Comparable key = getKey();
		if (key instanceof String) {
			return (String)key;
		}else {
			log.error("key'" + key + "'がStringではない");
			throw new IllegalStateException("key'" + key + "'がStringではない");
		}
	}
	
	/**
	 * 名前を得ます。
	 */
	public Object getName() {
		checkAlive();
		return _name;
	}

	/**
	 * この科目の略称を得ます。
	 * @return
	 */
	public String getAbbr(){
		checkAlive();
		return _abbr;
	}

	/**
	 * この科目の代表となる名前を返します。
	 * 
	 * @see java.lang.Object#toString()
	 * @return
	 */
	public String toString() {
		checkAlive();
		// For example, code "A1" with abbreviation "Eng" gives "A1:Eng".
		return getCode() + ":" + _abbr;
	}

	/**
	 * Same text as toString, so NULL's unique name is "".
	 */
	public String getUniqueName() {
		return toString();
	}
	public Collection getChairs() {
		// Delegates to the wrapped SubClass; for NULL that is SubClass.NULL.
		return _subClass.getChairs();
	}
	/**
	 * 
	 * @param category
	 * @param code
	 * @param subClass
	 * @param name
	 * @param abbr
	 * @return
	 */
	public static MockSubClass create(final Category category, final String code, final SubClass subClass, final String name, final String abbr) {
		// Only category and code are checked before the lookup. An existing instance is returned
		// even when abbr is null. abbr is checked only when a new instance must be built, and name
		// and subClass are never checked.
		if (null == category) {throw new IllegalArgumentException("引数が不正(category)");}
		if (null == code) {throw new IllegalArgumentException("引数が不正(code)");}
		final MockSubClass ret = getInstance(category, code);
		if (null != ret) { return ret; }
		if (null == abbr) {throw new IllegalArgumentException("引数が不正(abbr)");}
		return new MockSubClass(category, code, subClass, name, abbr);
	}

	public static MockSubClass getInstance(final Category category, final String code) {
		// A code equal to NULL's empty code returns NULL for any category. A null code throws
		// NullPointerException from equals.
		if(code.equals(NULL.getCode())) {
			return NULL;
		}else {
			return (MockSubClass)getEnum(category, MYCLASS, code);
		}
	}

	public static List getEnumList(final Category category) {
		return getEnumList(category, MYCLASS);
	}

	public static Map getEnumMap(final Category category) {
		return getEnumMap(category, MYCLASS);
	}

	public static int size(final Category category) {
		return size(category, MYCLASS);
	}

	public static void clearAll(final Category category) {
		clear(category, MYCLASS);
	}
}

/*
 * Represents a section as an enum-like value scoped by category and keyed by a code, with a name,
 * an abbreviation and a staff list without duplicates. Callers obtain sections through create,
 * which returns an existing section for the same category and code before it checks name and abbr.
 * getInstance maps a null code to the shared ADMIN section. A static block registers clearAll with
 * KenjaReInitializer so that a category's sections can be cleared when it is reinitialized.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.quaralia.kenja.common.lang.Clearable;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Section extends MyEnum implements ISection, Clearable {

	/**
	 * ADMIN overrides getEnumClass to report Section instead of its anonymous subclass, and it
	 * prints as an empty string.
	 */
	public static final Section ADMIN = new Section(Category.NULL, true, "ADMIN", "", "") {
		public String toString() {
			return "";
		}
		public Class getEnumClass() {
			return Section.class;
		}
	};

	/** ロガー */
	private static final Log log = LogFactory.getLog(Section.class);

	private static final Class MYCLASS = Section.class;
	static {
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
			public void run(MyEnum.Category category) {
				clearAll(category);
			}
		});
	}

	private final String _name;
	private final String _abbr;
	private final String _str;

	private final List _staffs = new LinkedList();
	/**
	 * Read-only view over _staffs handed out by getStaffs; it reflects later additions and clears.
	 */
	private final List _unmodStaffs = Collections.unmodifiableList(_staffs);

	Section(Category category, final boolean keepAlive, final String code, final String name, final String abbr) {
		super(category, keepAlive, code);
		//プロパティ設定
		_name = name;
		_abbr = abbr;
		// Precomputed toString text; code "S01" and name "Sales" give "S01:Sales".
		_str = code + ":" + _name; 
	} 
	private Section(Category category, final String code, final String name, final String abbr) {
		this(category, false, code, name, abbr);
	}


	public void clear() {
		checkAlive();
		_staffs.clear();
	}
	
	public void addStaff(final Staff staff) {
		checkAlive();
		// Adding an equal staff twice keeps a single entry.
		if (!_staffs.contains(staff)) {
			_staffs.add(staff);
		}
	}        
	public List getStaffs() {
		checkAlive();
		return _unmodStaffs;
	}
	
	public String getCode() {
		final Comparable key = getKey();
		// Any key that is not a String is logged and raised as an IllegalStateException.
		if (key instanceof String) {
			return (String) key;
		} else {
			//ここに来るのはプログラミングバグのはず
			log.error("key'" + key + "'がStringではない");
			throw new IllegalStateException("key'" + key + "'がStringではない");
		}
	}
	public String getName() {
		checkAlive();
		return _name;
	}
	public String getAbbr() {
		checkAlive();
		return _abbr;
	}
	public String toString() {
		checkAlive();
		return _str;
	}

	/**
	 * (永続ではない) Sectionを生成します。
	 * 同じcategoryとcodeの組み合わせの永続でないSectionが既にある場合は、
	 * 既にある方のSectionが返されます。
	 *  
	 * @param category カテゴリ
	 * @param code コード
	 * @param name 名称
	 * @param abbr 略称
	 * @return 指定された(永続ではない)Section
	 * @throws IllegalArgumentException パラメータが不正な場合に発生します。
	 */
	public static Section create(final Category category, final String code, final String name, final String abbr) {
		//パラメータチェック
		if (null == category) throw new IllegalArgumentException("引数が不正(category)");
		if (null == code)     throw new IllegalArgumentException("引数が不正(code)");

		// An existing section returns here, so name and abbr may be null when the pair already
		// exists, and the stored values are kept.
		final Section sec = getInstance(category, code);
		if (null != sec) return sec;
		
		if (null == name) throw new IllegalArgumentException("引数が不正(name)");
		if (null == abbr) throw new IllegalArgumentException("引数が不正(abbr)");

		// The private constructor always passes keepAlive false.
		return new Section(category, code, name, abbr);
	}
    
	//
	// staticメソッド
	//
	
	public static Section getInstance(
			final Category category, final String code
	) {
		// A null code yields ADMIN whatever the category.
		if (null == code) {
			return ADMIN;
		}
		return (Section) getEnum(category, MYCLASS, code);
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

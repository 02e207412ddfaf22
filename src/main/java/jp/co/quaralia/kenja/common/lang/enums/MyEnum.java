/*
 * Registers enum-like constants in a static table keyed by category and enum class, so each
 * category can hold its own set of the same enum type. Each constructor call runs init, which
 * validates the key and class, creates the table entry on first use and appends the element with
 * the next index. A new entry inherits a superclass's entry and, outside the NULL category, the
 * keep-alive elements of the NULL category. The protected static lookups read that entry, and
 * clear drops non-keep-alive elements and marks them dead.
 */
package jp.co.quaralia.kenja.common.lang.enums;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.quaralia.kenja.common.lang.AbstractMappedMap;
import jp.co.quaralia.kenja.common.lang.Clearable;
import jp.co.quaralia.kenja.common.lang.HashMappedMap;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MyEnum
 * サブクラスでクラス内のpublic static変数にインスタンスを設定すること。
 * クラスが読み込まれている間、要素は初期化順にindexが付けられるので不変であること。
 *
 */
public abstract class MyEnum implements Comparable {

	static final Log log = LogFactory.getLog(MyEnum.class);

	/** the empty unmodifiable map to return when empty */
	private final static Map EMPTY_MAP = Collections.unmodifiableMap(new HashMap(0));

	/**
	 * キー：カテゴリとMyEnumクラス、値：MyEnum.Entryを管理するmap
	 */
	private static final AbstractMappedMap cEnumClasses = new HashMappedMap();

	private final Comparable iKey;

	/**
	 * Fixed at construction from the enum class and key: for example, a class hash of 100 and a
	 * key hash of 10 give 7 + 100 + 30 = 137.
	 */
	private transient final int iHashCode;

	protected transient String iToString = null;

	private final Category _category;

	/** each element has it's lifecycle */
	private boolean _isAlive;

	/** NULLカテゴリから他のカテゴリへ引き継がれ、clearでも削除されない要素か。 */
	private final boolean _keepAlive;

	/** カテゴリ内でのindex　一度付けたものは変更しない。 */
	private final int _index;

	/**
	 * Constructor for EnumClass
	 * @param keepAlive 常にAliveか？
	 * trueの要素はclearされず、NULLカテゴリから新しいカテゴリへコピーされる。
	 */
	protected MyEnum(Category category, boolean keepAlive, Comparable key) {
		_category = category;
		_keepAlive = keepAlive;
		// This flag must be set before init runs, because init calls getEnumClass, which calls
		// checkAlive and would throw on a false flag.
		_isAlive = true;
		_index = init(category, key);
		iKey = key;
		iHashCode = (7 + getEnumClass().hashCode() + (3 * key.hashCode()));
	}

	/**
	 * Elements built this way are not keep-alive, so clear removes them and they are never copied
	 * out of the NULL category.
	 */
	protected MyEnum(Category category, Comparable key) {
		this(category, false, key);
	}

	public final Category getCategory() {
		return _category;
	}

	private int init(Category category, Comparable key) {

		if (null == key) {
			throw new IllegalArgumentException("The MyEnum key must not be null");
		}

		Class enumClass = getEnumClass();
		if (enumClass == null) {
			throw new IllegalArgumentException("getEnumClass() must not be null");
		}
		boolean ok = false;
		// Walks from the runtime class upward and stops before MyEnum and MyValuedEnum, so
		// getEnumClass must return this class or an intermediate superclass; returning MyEnum
		// itself fails.
		for (Class cls = getClass();
			(null != cls) &&
			(cls != MyEnum.class) &&
			(cls != MyValuedEnum.class);
			cls = cls.getSuperclass()) {
			if (cls == enumClass) {
				ok = true;
				break;
			}
		}
		if (ok == false) {
			throw new IllegalArgumentException("getEnumClass() must return a superclass of this class");
		}

		Entry entry = (Entry) cEnumClasses.get(category, enumClass);
		// For the first element of this category and class, the entry starts as a copy of the
		// nearest superclass entry already registered in the same category.
		if (entry == null) {
			// create a new entry for category / class combination
			entry = createEntry(category, enumClass);

			// add all keep alive elements from NULL Category.
			if (Category.NULL != category) {
				copyEntry(category, enumClass, entry);
			}

			cEnumClasses.put(category, enumClass, entry);
		}

		// Keys copied in from a superclass or from the NULL category count here too, so they
		// cannot be reused.
		if (entry.map.containsKey(key)) {
			throw new IllegalArgumentException(
				"The MyEnum key must be unique, '" +
				key +
				"' has already been added");
		}
		// The index is the list size before adding: with two elements already present, the new one
		// gets index 2.
		int index = entry.list.size();
		entry.map.put(key, this);
		entry.list.add(this);

		return index;
	}

	/**
	 * カテゴリ別、クラス別にentryをコピーする。
	 * @param entry コピー先のentry
	 */
	private void copyEntry(Category category, Class enumClass, Entry entry) {

		// get null categories entry
		Entry from = getEntry(Category.NULL, enumClass);

		if (null == from) {
			return;
		}

		// Walks the map rather than the list, so copied elements are appended in hash-map
		// iteration order and keep the index they were given in the NULL category.
		Iterator it = from.map.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Object value = from.map.get(key);
			if (value instanceof MyEnum) {
				if (((MyEnum)value)._keepAlive) {
					// only keep alive elements
					entry.map.put(key, value);
					entry.list.add(value);
					if (log.isInfoEnabled()) {
						String cls = ClassUtils.getShortClassName(enumClass);
						log.info("add :" + category + ", " + cls + "=" + key + ":" + value);
					}
				} else {
					log.warn(value + " is not KeepAlive.");
				}


			}
		}

		return;
	}

	/**
	 * Looks the key up in the category's entry and, if it is absent there, retries in the NULL
	 * category; a category with no entry at all returns null without that retry.
	 */
	protected static MyEnum getEnum(Category category, Class enumClass, Comparable key) {
		Entry entry = getEntry(category, enumClass);
		if (entry == null) {
			return null;
		}

		// get category entry
		Object obj = entry.map.get(key);

		//if not found, try NULL category entry
		if (null == obj && Category.NULL != category ) {
			return MyEnum.getEnum(Category.NULL, enumClass, key);
		}

		return (MyEnum) obj;
	}

	protected static Map getEnumMap(Category category, Class enumClass) {
		Entry entry = getEntry(category, enumClass);
		if (entry == null) {
			return EMPTY_MAP;
		}
		return entry.unmodifiableMap;
	}

	protected static List getEnumList(Category category, Class enumClass) {
		Entry entry = getEntry(category, enumClass);
		if (entry == null) {
			return Collections.EMPTY_LIST;
		}
		return entry.unmodifiableList;
	}

	protected static Iterator iterator(Category category, Class enumClass) {
		return MyEnum.getEnumList( category, enumClass ).iterator();
	}

	/**
	 * Synchronized on the MyEnum class. Every element that implements Clearable gets clear called,
	 * keep-alive ones included; only non-keep-alive elements are then marked dead and removed from
	 * both list and map, while the survivors keep their stored index.
	 */
	protected static synchronized void clear(Category category, Class enumClass) {
		Entry entry = getEntry(category, enumClass);
		if (entry == null) {
			return;
		}
		Iterator it = entry.list.iterator();
		while(it.hasNext()) {
			Object o = it.next();
			if (!(o instanceof MyEnum)) {
				log.error( "'" + o + "' is not MyEnum" );
				continue;
			}
			if(o instanceof Clearable) {
				((Clearable)o).clear();
			}
			MyEnum me = (MyEnum)o;
			if (me._keepAlive == false) {
				me._isAlive = false;
				it.remove();
				entry.map.remove(me.iKey);
			}
		}
	}

	protected static int size(Category category, Class enumClass) {
		Entry entry = getEntry(category, enumClass);
		if (entry == null) {
			return 0;
		}
		return entry.list.size();
	}

	/**
	 * Rejects a null class or a class that is not a MyEnum; the category is passed to the table as
	 * given, so NULL looks up the null-category entry.
	 */
	private static Entry getEntry(Category category, Class enumClass) {
		if (enumClass == null) {
			throw new IllegalArgumentException( "The MyEnum Class must not be null" );
		}
		if (!MyEnum.class.isAssignableFrom( enumClass ) ) {
			throw new IllegalArgumentException("The Class must be a subclass of MyEnum");
		}
		Entry entry = (Entry) cEnumClasses.get(category, enumClass);
		return entry;
	}

	private static Entry createEntry(Category category, Class enumClass) {
		Entry entry = new Entry();
		// Starts at the superclass, not the class itself, and copies only the first ancestor that
		// has an entry, so a subclass continues that ancestor's index numbering.
		Class cls = enumClass.getSuperclass();
		while( ( null != cls ) &&
				( cls != MyEnum.class ) &&
				( cls != MyValuedEnum.class )
			) {
			Entry loopEntry = (Entry) cEnumClasses.get(category, cls);
			if (loopEntry != null) {
				entry.list.addAll(loopEntry.list);
				entry.map.putAll(loopEntry.map);
				break;
			}
			cls = cls.getSuperclass();
		}
		return entry;
	}

	public final boolean isAlive() {
		return _isAlive;
	}

	/**
	 * getIndex, getKey, getEnumClass, equals, hashCode, compareTo and toString all call this, so
	 * an element removed by clear throws IllegalStateException from each of them.
	 */
	public final void checkAlive() {
		if (!_isAlive) {
			throw new java.lang.IllegalStateException(this.iKey + " is not alive.");
		}
	}

	public final int getIndex() {
		checkAlive();
		return _index;
	}

	public final Comparable getKey() {
		checkAlive();
		return iKey;
	}

	public Class getEnumClass() {
		checkAlive();
		return getClass();
	}

	public final boolean equals(Object other) {
		checkAlive();

		if (other == this) {
			return true;
		} else if (other == null) {
			return false;
		} else if (other.getClass() == this.getClass()) {
			return iKey.equals(((MyEnum)other).iKey);
		} else if (!(other instanceof MyEnum)) {
			return false;
		} else if (!(((MyEnum)other).getEnumClass().getName()).equals(this.getEnumClass().getName())) {
			return false;
		} else {
			try {
				return iKey.equals(((MyEnum)other).iKey);
			} catch (ClassCastException classCastException) {
				// OK, key was of a different type, for some bizarre reason
			}
			try {
				Method method = other.getClass().getMethod("getKey", null);
				String key = (String) method.invoke(other, null);
				return iKey.equals(key);
			} catch (NoSuchMethodException noSuchMethodException) {
			} catch (IllegalAccessException illegalAccessException) {
			} catch (InvocationTargetException invocationTargetException) {
			}
			// OK, we give up, they are different after all
			return false;
		}
	}

	public final int hashCode() {
		checkAlive();
		return iHashCode;
	}

	/**
	 * Orders by key; the other object must be a MyEnum, or the cast throws ClassCastException.
	 */
	public int compareTo(Object other) {
		checkAlive();

		if (other == this) {
			return 0;
		}
		return iKey.compareTo(((MyEnum)other).iKey);
	}

	public String toString() {
		checkAlive();

		if (iToString == null) {
			String shortName = ClassUtils.getShortClassName(getEnumClass());
			iToString = shortName + "[" + getKey() + "]";
		}
		return iToString;
	}

	/**
	 * Holds, per category and class, a map from key to element and a list in registration order,
	 * plus read-only views of both that track later changes.
	 */
	private static class Entry {
		final Map map;
		final Map unmodifiableMap;
		final List list;
		final List unmodifiableList;

		Entry() {
			map = new HashMap();
			unmodifiableMap = Collections.unmodifiableMap(map);
			list = new ArrayList(25);
			unmodifiableList = Collections.unmodifiableList(list);
		}

	}

	static public class Category {

		/**
		 * The NULL category is the null reference, so it is the table key for elements registered
		 * without a category.
		 */
		public static final Category NULL = null;
		private static int initNumber = 0;
		private static synchronized int nextNum() {
			return initNumber++;
		}
		/**
		 * Names are numbered from a shared synchronized counter, so each instance gets a distinct
		 * name; Category does not override equals, so instances compare by identity.
		 */
		private final String _name = "Category:" + nextNum();

		public Category() {
			log.trace( "new " + _name );
		}

		public String toString() { return _name; }
	}

}

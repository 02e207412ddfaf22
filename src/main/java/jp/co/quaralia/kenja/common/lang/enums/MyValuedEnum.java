/*
 * Adds a Comparable value to each registry element alongside its key, together with lookup by
 * value and ordering by value instead of by key.
 */
package jp.co.quaralia.kenja.common.lang.enums;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ClassUtils;

public abstract class MyValuedEnum extends MyEnum {

	private final Comparable iValue;

	protected MyValuedEnum(
			MyEnum.Category category,
			Comparable key,
			Comparable value ) {

		// These elements are always registered as not keep-alive.
		super(category, key);
		iValue = value;
	}

	/**
	 * Scans the category's list in order and returns the first element whose value compares equal,
	 * or null if none does; there is no NULL-category fallback, and each element is cast to
	 * MyValuedEnum.
	 */
	protected static MyEnum getEnumByValue(MyEnum.Category category, Class enumClass, Comparable value) {

		if (enumClass == null) {
			throw new IllegalArgumentException( "The MyEnum Class must not be null" );
		}
		List list = MyEnum.getEnumList(category, enumClass);
		Iterator it = list.iterator();
		while(it.hasNext()) {
			MyValuedEnum en = (MyValuedEnum)it.next();
			if( en.getValue().compareTo(value) == 0) {
				return en;
			}
		}
		return null;
	}

	public final Comparable getValue() {
		checkAlive();
		return iValue;
	}

	public int compareTo(Object other) {
		checkAlive();
		MyValuedEnum that = (MyValuedEnum) other;
		return iValue.compareTo(that.iValue);
	}

	public String toString() {
		checkAlive();

		if (iToString == null) {
			String shortName = ClassUtils.getShortClassName(getEnumClass());
			iToString = shortName + "[" + getKey() + "=" + getValue() + "]";
		}
		return iToString;
	}

}

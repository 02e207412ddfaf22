/*
 * Makes the protected static registry lookups of MyEnum and MyValuedEnum public through plain
 * delegation, so callers outside the class hierarchy can read and clear a category's elements.
 */
package jp.co.quaralia.kenja.common.lang.enums;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyEnumUtils {

	public static MyEnum getEnum(MyEnum.Category category, Class enumClass, Comparable key) {
		return MyEnum.getEnum( category, enumClass, key );
	}

	/**
	 * Unlike getEnum, this lookup has no NULL-category fallback.
	 */
	public static MyValuedEnum getEnumByValue(MyEnum.Category category, Class enumClass, Comparable value) {
		return (MyValuedEnum) MyValuedEnum.getEnumByValue( category, enumClass, value );
	}

	public static Map getEnumMap(MyEnum.Category category, Class enumClass) {
		return MyEnum.getEnumMap( category, enumClass );
	}

	public static List getEnumList(MyEnum.Category category, Class enumClass) {
		return MyEnum.getEnumList( category, enumClass );
	}

	/**
	 * The iterator comes from the read-only list view, so its remove throws
	 * UnsupportedOperationException.
	 */
	public static Iterator iterator(MyEnum.Category category, Class enumClass) {
		return MyEnum.getEnumList( category, enumClass ).iterator();
	}

	public static void clear(MyEnum.Category category, Class enumClass) {
		MyEnum.clear( category, enumClass );
	}

	public static int size(MyEnum.Category category, Class enumClass) {
		return MyEnum.size( category, enumClass );
	}

}

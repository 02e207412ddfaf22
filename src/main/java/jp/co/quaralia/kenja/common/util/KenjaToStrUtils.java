/*
 * Builds display strings for maps, collections and timestamps. The map and collection forms join
 * elements with caller-chosen delimiters, use default delimiters where null is passed, and print a
 * placeholder for a container that holds itself instead of recursing into it.
 */
package jp.co.quaralia.kenja.common.util;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;

import org.apache.commons.lang.StringUtils;

public final class KenjaToStrUtils {
	private KenjaToStrUtils() {}

	/**
	 * <pre>
	 * 単純に{key=value, key2=value2, ...}という形式に変換します。
	 * </pre>
	 */
	public static String toString(Map map, String left, String eq, String middle, String right) {
		// ---------------------
		// 対象がnullだった場合の処理
		// ---------------------
		if (null == map) {
			return null;
		}
		// A null delimiter falls back to its default, so passing null for all four on {a=1, b=2}
		// gives "{a=1, b=2}".
		left = StringUtils.defaultString(left, "{");
		eq = StringUtils.defaultString(eq, "=");
		middle = StringUtils.defaultString(middle, ", ");
		right = StringUtils.defaultString(right, "}");

		// An empty map prints only the two brackets, e.g. "{}".
		if (0 == map.size()) {
			return new StringBuffer()
					.append(left)
					.append(right)
					.toString();
		}

		// 32 characters per entry is only the starting capacity; the buffer grows as needed.
		StringBuffer buf = new StringBuffer(map.size()*32);
		buf.append(left);

		Iterator iterator=map.entrySet().iterator();
		for (boolean hasNext=iterator.hasNext(); hasNext;) {
			Map.Entry entry = (Map.Entry)iterator.next();
			Object key = entry.getKey();
			Object value = entry.getValue();

			// A map that contains itself as key or value prints "(this Map)" there, which avoids
			// endless recursion through its own toString.
			String sKey = (key==map 
									? "(this Map)" 
									: String.valueOf(key)
								);
			String sVal = (value==map 
									? "(this Map)" 
									: String.valueOf(value)
								);
			buf.append(sKey)
					.append(eq)
					.append(sVal)
					;
			// hasNext is read again before appending, so the separator goes only between entries
			// and never after the last.
			hasNext = iterator.hasNext();
			if (hasNext) {
				buf.append(middle);
			}
		}
		buf.append(right);
		return buf.toString();
	}


	/**
	 * <pre>
	 * 単純にCollection#toString()と違うのは、自身が含まれていた際、再帰的トレースに陥らないところだけ。
	 * </pre>
	 */
	public static String toString(Collection col, String left, String middle, String right) {
		// ---------------------
		// 対象がnullだった場合の処理
		// ---------------------
		if (null == col) {
			return null;
		}
		left = StringUtils.defaultString(left, "[");
		middle = StringUtils.defaultString(middle, ", ");
		right = StringUtils.defaultString(right, "]");

		if (0 == col.size()) {
			return new StringBuffer()
					.append(left)
					.append(right)
					.toString();
		}

		StringBuffer buf = new StringBuffer(col.size()*32);
		buf.append(left);
		Iterator iterator=col.iterator();
		for (boolean hasNext=iterator.hasNext(); hasNext;) {
			Object obj = iterator.next();

			// Same self-reference guard as the map version: a list whose only element is itself
			// prints "[(this Collection)]" with default delimiters.
			String s = (obj==col 
									? "(this Collection)" 
									: String.valueOf(obj)
								);
			buf.append(s);
			hasNext = iterator.hasNext();
			if (hasNext) {
				buf.append(middle);
			}
		}		
		buf.append(right);

		return buf.toString();
	}



	public static String toString(Timestamp timeStamp) {
		KenjaDateImpl date = KenjaDateImpl.getInstance(timeStamp);
		return new StringBuffer()
						.append(date.toString())
						.append(" ")
						.append(timeStamp.toString().substring(11,19))
						.toString();
	}
}

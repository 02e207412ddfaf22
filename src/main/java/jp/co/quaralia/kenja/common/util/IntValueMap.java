/*
 * Counts per key in the order keys were first counted, using a LinkedHashMap of Integer values.
 */
package jp.co.quaralia.kenja.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * キーごとの件数を数えるマップ。キーは最初に数えた順に保持する。
 */
public class IntValueMap {

	private final Map _map = new LinkedHashMap();

	/**
	 * キーの件数にdeltaを加える。初めてのキーは0から数える。
	 */
	public void increment(final Object key, final int delta) {
		// Reading with a default of 0 makes a new key start from delta; for example, increment(k,
		// 2) followed by increment(k, -1) leaves 1.
		_map.put(key, new Integer(get(key, 0) + delta));
	}

	/**
	 * @return キーの件数。キーがない場合はifAbsent
	 */
	public int get(final Object key, final int ifAbsent) {
		final Integer val = (Integer) _map.get(key);
		return null == val ? ifAbsent : val.intValue();
	}

	/**
	 * @return 件数を持つキーの集合
	 */
	public Set keySet() {
		return _map.keySet();
	}

	public void clear() {
		_map.clear();
	}
}

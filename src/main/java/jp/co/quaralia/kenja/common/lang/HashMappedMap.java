/*
 * Two-level map built from nested HashMaps: put creates the inner map for key1 on first use, and
 * get returns null when either level is missing. Both methods synchronize on the instance.
 */
package jp.co.quaralia.kenja.common.lang;

import java.util.HashMap;
import java.util.Map;

/**
 * HashMapのHashMapによる2キーのマップ。key1にnullを許す。
 */
public class HashMappedMap extends AbstractMappedMap {

	private final Map _map = new HashMap();

	public synchronized Object get(Object key1, Object key2) {
		final Map inner = (Map) _map.get(key1);
		return null == inner ? null : inner.get(key2);
	}

	public synchronized Object put(Object key1, Object key2, Object value) {
		Map inner = (Map) _map.get(key1);
		if (null == inner) {
			inner = new HashMap();
			_map.put(key1, inner);
		}
		return inner.put(key2, value);
	}
}

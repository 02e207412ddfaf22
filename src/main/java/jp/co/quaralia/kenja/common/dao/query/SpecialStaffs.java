/*
 * Groups staff by date, period and chair. Each put adds a staff to a list stored under a text key
 * built from the three values, and get returns that whole list.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Collection;
import java.util.LinkedList;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Staff;

import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 指定日、校時、講座の担当者リスト。
 */
class SpecialStaffs {
	/** for logger */
	static final Log log = LogFactory.getLog(SpecialStaffs.class);
	
	/**
	 * createCollection is overridden so each value list is a LinkedList, copying the given
	 * collection when one is passed. Staff therefore keep insertion order, and duplicates are
	 * kept.
	 */
	private final MultiMap _map = new MultiHashMap() {
		@SuppressWarnings("unchecked")
		protected Collection createCollection(final Collection coll) {
			if (null == coll) {
				return new LinkedList();
			} else {
				return new LinkedList(coll);
			}
		}
	};
	
	public SpecialStaffs() {
	}
	
	/**
	 * The key is the string forms of date, period and chair joined with hyphens, so two triples
	 * with equal string forms share one list.
	 */
	private static String key(final KenjaDate date, final Period period, final Chair chair) {
		return new StringBuffer().append(date)
			.append("-").append(period)
			.append("-").append(chair)
			.toString();
	}
	
	public void put(final KenjaDate date, final Period period, final Chair chair, final Staff staff) {
		_map.put(key(date, period, chair), staff);
	}
	
	public Collection get(final KenjaDate date, final Period period, final Chair chair) {
		// Returns null when nothing was put for the triple, because MultiHashMap gives no empty
		// list for an absent key.
		return (Collection) _map.get(key(date, period, chair));
	}
	
	public void clear() {
		_map.clear();
	}
	
    protected void finalize() throws Throwable {
    	try {
    		clear();
    	} finally {
    		super.finalize();
    	}
    }
}

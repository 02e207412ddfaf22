/*
 * Appends an IN condition on item codes to a SQL buffer, writing each code as a quoted literal.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Collection;
import java.util.Iterator;

import jp.co.quaralia.kenja.common.domain.DomainItem;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 項目(DomainItem)のコードによる絞り込み条件をSQLに書く。値はリテラルで書き、プレースホルダは使わない。
 */
public final class DaoDomainItemsUtils {
	private DaoDomainItemsUtils() {}

	/**
	 * prefix + column + " in ('c1','c2')" を追加する。
	 * itemsがnullなら何もせず、空なら prefix + "1 = 0" を追加する。
	 */
	public static void sqlCondition(final String prefix, final String column, final StringBuffer sql,
			final Collection items) {
		if (null == items) {
			return;
		}
		if (items.isEmpty()) {
			// An empty collection must match nothing, and "in ()" is not valid SQL, so an
			// always-false condition is written instead.
			sql.append(prefix).append("1 = 0");
			return;
		}
		sql.append(prefix).append(column).append(" in (");
		String comma = "";
		for (final Iterator it = items.iterator(); it.hasNext();) {
			final DomainItem item = (DomainItem) it.next();
			// escapeSql doubles single quotes, so codes A and B'C give "CHAIRCD in ('A','B''C')".
			// Every element must be a DomainItem, or the cast throws.
			sql.append(comma).append("'").append(StringEscapeUtils.escapeSql(item.getCode())).append("'");
			comma = ",";
		}
		sql.append(")");
	}
}

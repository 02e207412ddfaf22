/*
 * Narrows a SQL query to a set of chair codes by passing either a collection of chairs or a
 * ChairsHolder's chairs to DaoDomainItemsUtils.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Collection;

import jp.co.quaralia.kenja.common.domain.ChairsHolder;

/**
 * 講座コードによる絞り込み条件をSQLに書く。値はリテラルで書き、プレースホルダは使わない。
 */
public final class DaoChairsUtils {
	private DaoChairsUtils() {}

	/**
	 * prefix + column + " in ('c1','c2')" を追加する。
	 * chairsがnullなら何もせず、空なら prefix + "1 = 0" を追加する。
	 */
	public static void sqlChairCondition(final String prefix, final String column, final StringBuffer sql,
			final Collection chairs) {
		DaoDomainItemsUtils.sqlCondition(prefix, column, sql, chairs);
	}

	/**
	 * holderの講座で絞り込む。holderがnullなら何もしない。
	 */
	public static void sqlChairCondition(final String prefix, final String column, final StringBuffer sql,
			final ChairsHolder holder) {
		if (null != holder) {
			// A single Chair is its own holder, so this gives for example " and CHAIRCD in
			// ('C1')".
			sqlChairCondition(prefix, column, sql, holder.getChairs());
		}
	}
}

/*
 * Static helper that reads a date from a result-row map, accepting either a java.util.Date or a
 * parseable string.
 */
package jp.co.quaralia.kenja.common.util;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;

/**
 * 検索結果の行Mapから値を取り出すユーティリティ。
 */
public final class KenjaMapUtils {
	private KenjaMapUtils() {}

	/**
	 * @return keyの値(日付または日付文字列)の日付。ない場合、値がnullの場合、日付でない場合はnull
	 */
	public static KenjaDateImpl getKenjaDateImpl(final Map row, final String key) {
		final Object val = row.get(key);
		// java.sql.Date and Timestamp are subclasses of Date, so JDBC date values take this
		// branch.
		if (val instanceof Date) {
			return KenjaDateImpl.getInstance((Date) val);
		}
		if (val instanceof String) {
			try {
				return KenjaDateImpl.getInstance((String) val);
			} catch (final ParseException e) {
				return null;
			}
		}
		return null;
	}
}

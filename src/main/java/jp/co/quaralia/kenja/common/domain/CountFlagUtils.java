/*
 * Reads a stored count-flag string into a boolean, falling back to the default TRUE for anything
 * other than "1" or "0".
 */
package jp.co.quaralia.kenja.common.domain;

/**
 * 集計フラグ(COUNTFLG、NAMESPARE1)の読み方。
 */
public final class CountFlagUtils {
	/** 登録のないホームルームの集計フラグ */
	public static final Boolean DEFAULT_COUNT_FLAG = Boolean.TRUE;

	private CountFlagUtils() {}

	/**
	 * @return "1"はtrue、"0"はfalse、nullやその他はDEFAULT_COUNT_FLAG
	 */
	public static boolean booleanValue(final String s) {
		if ("1".equals(s)) {
			return true;
		}
		if ("0".equals(s)) {
			return false;
		}
		return DEFAULT_COUNT_FLAG.booleanValue();
	}
}

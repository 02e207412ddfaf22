/*
 * Tells callers the name of the exam item table that holds count flags, and that this table is
 * keyed by semester.
 */
package jp.co.quaralia.kenja.common.dao.query;

/**
 * 考査項目の集計フラグを持つテーブル。
 */
public class DaoExamItem {

	/** 集計フラグを学期ごとに持つ考査項目のテーブル */
	private static final String ITEM_TABLE_NAME = "TESTITEM_MST_COUNTFLG_NEW";

	/** @return 集計フラグを更新するテーブル名 */
	public static String getItemTableName() {
		return ITEM_TABLE_NAME;
	}

	/** @return テーブルがSEMESTERをキーに持つか */
	public static boolean isUseCountflgNew() {
		return true;
	}
}

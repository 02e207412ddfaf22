package jp.co.quaralia.kenja.common.domain;

/**
 * 日付または曜日。時間割の列を表す。
 */
public interface KenjaDate {

	/**
	 * @return 曜日の列番号(月曜=0 ... 日曜=6)
	 */
	int getIndex();

	/**
	 * @return 曜日
	 */
	DayOfWeek getDayOfWeek();
}

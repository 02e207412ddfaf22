package jp.co.quaralia.kenja.common.domain;

/**
 * 一意に特定できるマップ要素。
 * 
 */
public interface RowObject {
	/**
	 * 一意に特定できるコードを得る。
	 * @return
	 */
	String getCode();
	
	/**
	 * 人間向けに名称を表わす文字列を得る。
	 * @return
	 */
	String getName();

	/**
	 * この行オブジェクトが属するセクション。
	 * @return
	 */
	Section getSection();
	
}

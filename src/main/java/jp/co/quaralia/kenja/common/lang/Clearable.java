/*
 * Contract for objects whose held contents can be emptied by clear.
 */
package jp.co.quaralia.kenja.common.lang;

/**
 * 保持する内容を消去できるもの。
 */
public interface Clearable {
	void clear();
}

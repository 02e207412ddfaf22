/*
 * Single-method contract that QuietlyClosableUtils uses for closing in bulk.
 */
package jp.co.quaralia.kenja.common.lang;

/**
 * 例外を外へ漏らさずに閉じられるもの。
 */
public interface QuietlyClosable {
	void closeQuietly();
}

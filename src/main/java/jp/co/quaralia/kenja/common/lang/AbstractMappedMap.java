package jp.co.quaralia.kenja.common.lang;

/**
 * 2つのキーで値を引くマップ。
 */
public abstract class AbstractMappedMap {

	/**
	 * @return key1とkey2に対応する値。ない場合はnull
	 */
	public abstract Object get(Object key1, Object key2);

	/**
	 * @return 以前の値。ない場合はnull
	 */
	public abstract Object put(Object key1, Object key2, Object value);
}

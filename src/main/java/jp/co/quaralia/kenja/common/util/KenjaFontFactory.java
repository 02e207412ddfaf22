/*
 * Keeps one process-wide cache of FontUIResource objects keyed by name, style and size, so callers
 * asking for the same font get the same instance. get() builds the key and returns the cached
 * font, or creates and stores a new one. put() seeds or replaces an entry under the key of the
 * font it is given. On reinitialization, clearAll() empties the cache.
 */
package jp.co.quaralia.kenja.common.util;

import java.util.HashMap;
import java.util.Map;

import javax.swing.plaf.FontUIResource;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * フォント(FontUIResource)をキャッシュするFactory
 */
public final class KenjaFontFactory {
	
	public static final String DIALOG = "Dialog";
	public static final String SANSSERIF = "SansSerif";
	public static final String SERIF = "Serif";
	public static final String MONOSPACED = "Monospaced";
	public static final String DIALOGINPUT = "DialogInput";
	
	private static final Log log = LogFactory.getLog(KenjaFontFactory.class);
	private static final Class MYCLASS = KenjaFontFactory.class;
	private static final KenjaFontFactory INSTANCE = new KenjaFontFactory();
	
	/**
	 * Maps keys built by toKey(name, style, size) to FontUIResource values.
	 */
	private final Map _cache = new HashMap();
	static {
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
			public void run(final MyEnum.Category category) {
				clearAll();
			}
		});
	}
	
	/**
	 * コンストラクタ
	 */
	private KenjaFontFactory() {
	}
	
	/** @return INSTANCE */
	public static KenjaFontFactory getInstance() {
		return INSTANCE;
	}
	
	/**
	 * キャッシュに登録する
	 * @param font
	 * @return 以前に登録されていたフォント
	 */
	public Object put(final FontUIResource font) {
		// Returns the font previously stored under the same key, or null; afterwards get() with
		// that name, style and size returns this font.
		return _cache.put(toKey(font), font);
	}
	
	/**
	 * @param name
	 * @param style
	 * @param size
	 * @return キャッシュから取得するまたは新規生成
	 */
	public FontUIResource get(final String name, final int style, final int size) {
		// Example: ("Dialog", Font.BOLD, 12) gives the key "Dialog_1#12".
		final String key = toKey(name, style, size);
		FontUIResource font = (FontUIResource) _cache.get(key);
		if (null == font) {
			font = new FontUIResource(name, style, size);
			_cache.put(key, font);
		}
		return font;
	}
	
	/**
	 * @param org
	 * @return キャッシュから取得するまたは新規生成
	 */
	public FontUIResource get(final FontUIResource org) {
		// Returns the cached font for org's name, style and size, which may be a different object
		// from org; org itself is never stored.
		return get(org.getName(), org.getStyle(), org.getSize());
	}
	
	private String toKey(final String name, final int style, final int size) {
		// StringBuffer appends a null name as "null", so a null name still gives a key such as
		// "null_0#12".
		return new StringBuffer()
		.append(name)
		.append('_')
		.append(style)
		.append('#')
		.append(size)
		.toString()
		;
	}
	
	private String toKey(final FontUIResource f) {
		return toKey(f.getName(), f.getStyle(), f.getSize());
	}
	
	/**
	 * キャッシュクリア
	 */
	public void clear() {
		_cache.clear();
	}
	
	/**
	 * キャッシュサイズ
	 */
	public int size() {
		return _cache.size();
	}
	
	/**
	 * Factoryによるキャッシュ全般クリア
	 */
	public static void clearAll() {
		// Logs the number of cached fonts before they are removed.
		log.debug(new StringBuffer().append("cache clear...").append(INSTANCE.size()).toString());
		INSTANCE.clear();
	}
}

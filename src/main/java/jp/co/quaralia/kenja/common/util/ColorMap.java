/*
 * Caches color settings by name and resolves each one against a shared Properties object the first
 * time it is used. create() keeps one instance per name, and toColor() looks that name up in the
 * properties given to setProperties, falling back to the default color. A value starting with
 * "java.awt.Color." or "Color." is read as a static field of java.awt.Color; any other value goes
 * through Color.decode. On reinitialization the properties are dropped, but instances keep the
 * colors they have already resolved.
 */
package jp.co.quaralia.kenja.common.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

/**
 * 色用のMap
 * KenjaReInitializer集約
 *
 */
public final class ColorMap {
	
	private static final Class MYCLASS = ColorMap.class;
	
	private static Properties properties_;
	/**
	 * Keyed by name; entries are added by create() and never removed.
	 */
	private static final Map INSTANCES = new HashMap();
	private final String _name;
	private final Color _def;
	/**
	 * Once set, this is never recomputed, so properties set after the first toColor() call do not
	 * affect this instance.
	 */
	private Color _val;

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
	private ColorMap(final String name, final Color def) {
		_name = name;
		_def = def;
	}
	
	/**
	 * ファクトリメソッド
	 * 
	 * nameが同じであれば、defに関係なくキャッシュし返す
	 */
	public static ColorMap create(final String name, final Color def) {
		// The first default wins: create("x", BLUE) followed by create("x", RED) returns the
		// instance with the BLUE default.
		if (INSTANCES.containsKey(name)) {
			return (ColorMap) INSTANCES.get(name);
		}
		final ColorMap map = new ColorMap(name, def);
		INSTANCES.put(name, map);
		return map;
	}
	
	/**
	 * キャッシュからの取得(名前による)
	 * ないときはnullが返る
	 */
	public static ColorMap get(final String name) {
		return (ColorMap) INSTANCES.get(name);
	}
	
	/**
	 * KenjaReInitializerが呼び出すメソッド
	 */
	static void clearAll() {
		properties_ = null;
	}
	
	/**
	 * Color変換
	 * @return color
	 */
	public Color toColor() {
		if (null != _val) {
			return _val;
		}
		_val = toColor0();
		return _val;
	}
	
	/**
	 * Hex(#RRGGBB)変換
	 * @return hex
	 */
	public String toHex() {
		final Color color = toColor();
		
		// Each channel is padded to two hex digits, e.g. Color(255, 8, 0) gives "ff", "8"→"08",
		// "0"→"00", producing "#ff0800" in lower case.
		String r = Integer.toHexString(color.getRed());
		String g = Integer.toHexString(color.getGreen());
		String b = Integer.toHexString(color.getBlue());
		if (r.length() == 1) {
			r = "0" + r;
		}
		if (g.length() == 1) {
			g = "0" + g;
		}
		if (b.length() == 1) {
			b = "0" + b;
		}
		
		final String hexColor = "#" + r + g + b;
		return hexColor;
	}
	
	/**
	 * 初期化時引数のセット
	 * @param prop
	 */
	public static void setProperties(final Properties prop) {
		// prop becomes the defaults of a new Properties object, so lookups fall through to prop
		// and see later changes made to it.
		properties_ = new Properties(prop);
	}

	private synchronized Color toColor0() {
		if (null == properties_) {
			return _def;
		}
		final String val = properties_.getProperty(_name, null);
		if (null == val) {
			return _def;
		}
		
		// javaコード上のフィールド取得
		if (val.startsWith("java.awt.Color.") || val.startsWith("Color.")) {
			return getField(val);
		}
		
		// 色指定文字列からデコード
		try {
			// Color.decode accepts forms such as "#FF0000" or "0xFF0000"; a value it cannot parse
			// yields the default.
			return Color.decode(val);
		} catch (final NumberFormatException ne) {
			return _def;
		}
	}
	
	private Color getField(final String name) {
		final String c;
		// Only the text after the last dot is used, e.g. "java.awt.Color.RED" → "RED" → Color.RED;
		// an unknown name or a static field that is not a Color yields the default.
		final int dot = name.lastIndexOf('.');
		if (0 <= dot) {
			c = name.substring(dot + 1);
		} else {
			c = name;
		}
		try {
			final Object obj = Color.class.getField(c).get(null);
			if (obj instanceof Color) {
				return (Color) obj;
			}
		} catch (final SecurityException e) {
		} catch (final NoSuchFieldException e) {
		} catch (final IllegalArgumentException e) {
		} catch (final IllegalAccessException e) {
		}
		return _def;
	}
}

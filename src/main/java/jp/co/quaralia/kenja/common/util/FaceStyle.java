/*
 * Holds optional foreground and background ColorMaps plus a font name, style and size, and applies
 * them to a Swing JComponent. update() sets whichever colors are present and builds a font in
 * which any missing part is taken from the component's current font. That font is fetched through
 * KenjaFontFactory, so equal fonts share one cached FontUIResource. create() returns the shared
 * NULL instance when every part is null, and update() on NULL changes nothing. FontStyle wraps the
 * java.awt.Font style constants as a valued enum.
 */
package jp.co.quaralia.kenja.common.util;

import java.awt.Font;

import javax.swing.JComponent;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.enums.EnumUtils;
import org.apache.commons.lang.enums.ValuedEnum;

public final class FaceStyle {
	
	public static final FaceStyle NULL = new FaceStyle(null, null, null, null, null);
	
	private final ColorMap _fgColor;
	private final ColorMap _bgColor;
	private final String _fontName;
	private final FontStyle _fontStyle;
	private final Integer _fontSize;

	/**
	 * コンストラクタ
	 */
	private FaceStyle(
			final ColorMap fgColor,
			final ColorMap bgColor,
			final String fontName,
			final FontStyle fontStyle,
			final Integer fontSize
			) {
		_fgColor = fgColor;
		_bgColor = bgColor;
		_fontName = fontName;
		_fontStyle = fontStyle;
		_fontSize = fontSize;
	}
	
	/**
	 * パネル等の表示色の更新を行う
	 * @param obj
	 * @return 更新した場合真
	 */
	public boolean update(final Object obj) {
		// Null or any object that is not a JComponent returns false and nothing is changed.
		if (! (obj instanceof JComponent)) {
			return false;
		}
		final JComponent component = (JComponent) obj;
		
		boolean rtn = false;
		// Both steps always run, even when the first one changes something; the result is true if
		// either one did.
		if (isValidColors() && updateColor(component)) {
			rtn = true;
		}
		if (isValidFont() && updateFont(component)) {
			rtn = true;
		}
		return rtn;
	}
	
	/**
	 * FaceStyle生成用のファクトリメソッド
	 * 指定した値がすべてnullの場合、NULL固定値を返す
	 */
	public static FaceStyle create(
			final ColorMap fgColor,
			final ColorMap bgColor,
			final String fontName,
			final FontStyle fontStyle,
			final Integer fontSize
			) {
		if (null == fgColor && null == bgColor && null == fontName && null == fontStyle && null == fontSize) {
			return NULL;
		}
		return new FaceStyle(fgColor, bgColor, fontName, fontStyle, fontSize);
	}
	
	/**
	 * FaceStyle生成用のファクトリメソッド
	 * 指定した色がすべてnullの場合、NULL固定値を返す
	 */
	public static FaceStyle create(final ColorMap fgColor, final ColorMap bgColor
			) {
		return create(fgColor, bgColor, null, null, null);
	}

	private boolean isValidColors() {
		if (null == _fgColor && null == _bgColor) {
			return false;
		}
		return true;
	}
	private boolean updateColor(final JComponent component) {
		boolean rtn = false;
		// A present color always counts as a change, even if the component already had that color.
		if (null != _fgColor) {
			component.setForeground(_fgColor.toColor());
			rtn = true;
		}
		if (null != _bgColor) {
			component.setBackground(_bgColor.toColor());
			rtn = true;
		}
		return rtn;
	}
	
	private boolean isValidFont() {
		if (null == _fontName && null == _fontStyle && null == _fontSize) {
			return false;
		}
		return true;
	}
	/**
	 * Example: the component has Dialog PLAIN 12 and only _fontSize is 14, giving Dialog PLAIN 14.
	 * A component with no font falls back to Dialog, PLAIN and 12.
	 */
	private boolean updateFont(final JComponent component) {
		final Font f = component.getFont();
		final String name;
		if (null != _fontName) {
			name = _fontName;
		} else {
			name = null != f ? f.getName() : KenjaFontFactory.DIALOG;
		}
		final int style;
		if (null != _fontStyle) {
			style = _fontStyle.getValue();
		} else {
			style = null != f ? f.getStyle() : Font.PLAIN;
		}
		final int size;
		if (null != _fontSize) {
			size = _fontSize.intValue();
		} else {
			size = null != f ? f.getSize() : 12;
		}
		
		// Font intern
		final Font newFont = KenjaFontFactory.getInstance().get(name, style, size);
		// The comparison is null-safe and uses Font.equals, so setFont is called, and true
		// returned, only when the looked-up font differs from the current one.
		if (!ObjectUtils.equals(f, newFont)) {
			component.setFont(newFont);
			return true;
		}
		return false;
	}
	
	/**
	 * Javaのfont.styleリテラルのラッパークラス
	 */
	public static final class FontStyle extends ValuedEnum {
		/**
		 * Java のFont.PLAINのラッパー
		 */
		public static final FontStyle PLAIN = new FontStyle("PLAIN", Font.PLAIN);
		/**
		 * Java のFont.BOLDのラッパー
		 */
		public static final FontStyle BOLD = new FontStyle("BOLD", Font.BOLD);
		/**
		 * Java のFont.BOLD+FONT.ITALICのラッパー
		 */
		public static final FontStyle BOLD_ITALIC = new FontStyle("BOLD+ITALIC", Font.BOLD + Font.ITALIC);
		/**
		 * Java のFont.ITALICのラッパー
		 */
		public static final FontStyle ITALIC = new FontStyle("ITALIC", Font.ITALIC);
		/**
		 * BOLD_ITALICの別名
		 */
		public static final FontStyle ITALIC_BOLD = FontStyle.BOLD_ITALIC;
		
		/**
		 * コンストラクタ
		 * @param name
		 * @param style
		 */
		private FontStyle(final String name, final int style) {
			// The constructor is private, so only the four constants above exist; ITALIC_BOLD is
			// the same object as BOLD_ITALIC, not a fifth entry.
			super(name, style);
		}
		/**
		 * {@inheritDoc}
		 */
		public String toString() {
			return getName();
		}
		/**
		 * Font.xxx定数値を返す
		 * @return Fontにおけるxxx定数値
		 */
		public int getStyle() {
			return getValue();
		}
		/**
		 * EnumのfactoryMethod
		 * @param style
		 * @return 対応するEnum
		 */
		public static FontStyle getInstance(final int style) {
			// Looks the value up among the four constants, e.g. Font.BOLD + Font.ITALIC returns
			// BOLD_ITALIC; commons-lang returns null for a value that matches none of them.
			return (FontStyle) EnumUtils.getEnum(FontStyle.class, style);
		}
	}
}

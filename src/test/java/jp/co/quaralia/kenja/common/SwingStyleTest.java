/*
 * Checks that ColorMap looks up colours from Properties, by hex or by Color constant name, and
 * falls back to the default on a bad or unset key. It then checks that FaceStyle applies those
 * colours and a bold 20-point font to a JLabel.
 */
package jp.co.quaralia.kenja.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.util.Properties;

import javax.swing.JLabel;

import jp.co.quaralia.kenja.common.util.ColorMap;
import jp.co.quaralia.kenja.common.util.FaceStyle;
import jp.co.quaralia.kenja.common.util.KenjaFontFactory;

import org.junit.Test;

/** Job: style Swing components. */
public class SwingStyleTest {

	@Test
	public void colorsFromPropertiesThenFaceStyleOnAComponent() {
		final Properties props = new Properties();
		props.setProperty("test.fg", "#0000ff");
		props.setProperty("test.bg", "Color.yellow");
		props.setProperty("test.bad", "not a color");
		// The table is set before any create call, so the keys resolve from it.
		ColorMap.setProperties(props);
		final ColorMap fg = ColorMap.create("test.fg", Color.red);
		final ColorMap bg = ColorMap.create("test.bg", Color.red);
		assertEquals(Color.blue, fg.toColor());
		assertEquals(Color.yellow, bg.toColor());
		assertEquals(Color.red, ColorMap.create("test.bad", Color.red).toColor());
		assertEquals(Color.gray, ColorMap.create("test.unset", Color.gray).toColor());
		assertEquals("#0000ff", fg.toHex());
		// get returns the same instance that create registered under the key.
		assertSame(fg, ColorMap.get("test.fg"));

		final JLabel label = new JLabel("x");
		assertTrue(FaceStyle.create(fg, bg, null, FaceStyle.FontStyle.BOLD, new Integer(20)).update(label));
		assertEquals(Color.blue, label.getForeground());
		assertEquals(Color.yellow, label.getBackground());
		assertEquals(Font.BOLD, label.getFont().getStyle());
		assertEquals(20, label.getFont().getSize());
		// The label's font is the one cached by KenjaFontFactory for that name, style and size.
		assertSame(label.getFont(), KenjaFontFactory.getInstance().get(label.getFont().getName(), Font.BOLD, 20));
		// update returns false when nothing is applied: for the NULL style, or for a target that
		// is not a component.
		assertFalse(FaceStyle.NULL.update(label));
		assertFalse(FaceStyle.create(fg, bg).update("not a component"));
	}
}

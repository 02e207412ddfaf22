/*
 * Checks small utilities without a database: time parsing, version checks, string building,
 * mnemonic parsing, quiet closing, and the school master's conversion of lates to absences.
 */
package jp.co.quaralia.kenja.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.SchoolMaster;
import jp.co.quaralia.kenja.common.domain.SchoolMaster.AbsentConv;
import jp.co.quaralia.kenja.common.util.KenjaIOUtils;
import jp.co.quaralia.kenja.common.util.KenjaToStrUtils;
import jp.co.quaralia.kenja.common.util.KenjaUtils;
import jp.co.quaralia.kenja.common.util.ParseMnemonic;

import org.junit.Test;

/** Job: the helpers; and the late-to-absence conversion rules of the school master. */
public class HelpersTest {

	@Test
	public void kenjaUtils() throws Exception {
		// 1 h + 2 min + 3 s is 3,600,000 + 120,000 + 3,000 ms. Two parts are read as hours and
		// minutes, and four parts are rejected.
		assertEquals(3723000L, KenjaUtils.getHMSAsMillis("1:02:03"));
		assertEquals(3720000L, KenjaUtils.getHMSAsMillis("1:02"));
		try {
			KenjaUtils.getHMSAsMillis("1:2:3:4");
			fail();
		} catch (final IllegalArgumentException expected) {
		}
		assertFalse(KenjaUtils.isMixed(Arrays.asList(new String[] {"a", "a"})));
		assertTrue(KenjaUtils.isMixed(Arrays.asList(new String[] {"a", "b"})));
		KenjaUtils.checkJreVersion("1.4", false);
		// compared number by number: 9 is older than 17
		KenjaUtils.checkJreVersion("9", false);
		try {
			KenjaUtils.checkJreVersion("99", false);
			fail();
		} catch (final IllegalAccessException expected) {
		}
	}

	@Test
	public void toStrUtils() {
		final Map map = new LinkedHashMap();
		map.put("a", "1");
		map.put("b", map);
		// The map's reference to itself prints as (this Map) instead of recursing.
		assertEquals("{a=1, b=(this Map)}", KenjaToStrUtils.toString(map, null, null, null, null));
		assertEquals("<>", KenjaToStrUtils.toString(Arrays.asList(new Object[0]), "<", null, ">"));
		assertNull(KenjaToStrUtils.toString((Map) null, null, null, null, null));
		// The half second is dropped from the text.
		assertEquals("2020-04-01 09:30:00", KenjaToStrUtils.toString(Timestamp.valueOf("2020-04-01 09:30:00.5")));
	}

	@Test
	public void parseMnemonic() {
		// A double && stands for a literal &, and a single & marks the next character. So c, at
		// index 3 of a&bc, is the mnemonic; without one, the char is 0 and the index -1.
		final ParseMnemonic m = ParseMnemonic.parse("a&&b&c");
		assertEquals("a&bc", m.getText());
		assertEquals('c', m.getMnemonic());
		assertEquals(3, m.getMnemonicIndex());
		final ParseMnemonic none = ParseMnemonic.parse("a&&b");
		assertEquals("a&b", none.getText());
		assertEquals(0, none.getMnemonic());
		assertEquals(-1, none.getMnemonicIndex());
	}

	@Test
	public void ioUtilsCloseQuietly() {
		KenjaIOUtils.closeQuietly((InputStream) null);
		// An exception from close is swallowed, and the reader is really closed, so reading from
		// it throws.
		KenjaIOUtils.closeQuietly(new InputStream() {
			public int read() {
				return -1;
			}
			public void close() throws IOException {
				throw new IOException("closing");
			}
		});
		final StringReader r = new StringReader("x");
		KenjaIOUtils.closeQuietly(r);
		try {
			r.read();
			fail();
		} catch (final IOException closed) {
		}
	}

	@Test
	public void absentConversionRules() {
		final int[] lates = {5, 4, 2};
		// Lates 5, 4 and 2, with 3 per absence: per semester 1 + 1 + 0 = 2, and over the year 11 /
		// 3 = 3. The fractional results match each quotient cut to one decimal: 1.6 + 1.3 + 0.6 =
		// 3.5, and 3.6.
		assertEquals(0, new SchoolMaster(AbsentConv.NONE, 3).conv(lates), 0);
		assertEquals(2, new SchoolMaster(AbsentConv.SEMESTER, 3).conv(lates), 0);
		assertEquals(3, new SchoolMaster(AbsentConv.YEAR, 3).conv(lates), 0);
		assertEquals(3.5, new SchoolMaster(AbsentConv.SEMESTER_F, 3).conv(lates), 0);
		assertEquals(3.6, new SchoolMaster(AbsentConv.YEAR_F, 3).conv(lates), 0);
		// A divisor of 0 yields 0 instead of failing, and an unknown code falls back to NONE.
		assertEquals(0, new SchoolMaster(AbsentConv.YEAR, 0).conv(lates), 0);
		assertEquals(AbsentConv.NONE, AbsentConv.getInstance("x"));
	}
}

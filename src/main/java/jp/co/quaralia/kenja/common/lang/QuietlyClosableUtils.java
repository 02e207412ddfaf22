/*
 * Static helpers that close one item, an array or a collection. The bulk forms pass each element
 * to the single-item form, so one failure is logged and the remaining items are still closed.
 */
package jp.co.quaralia.kenja.common.lang;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * QuietlyClosableをまとめて閉じる。nullは無視し、例外は記録するだけで外へ漏らさない。
 */
public final class QuietlyClosableUtils {
	private static final Log log = LogFactory.getLog(QuietlyClosableUtils.class);

	private QuietlyClosableUtils() {}

	public static void closeQuietly(final QuietlyClosable c) {
		if (null == c) {
			return;
		}
		// Only RuntimeException is caught here, so an Error still propagates to the caller.
		try {
			c.closeQuietly();
		} catch (final RuntimeException e) {
			log.error("closeQuietly failed: " + c, e);
		}
	}

	public static void closeQuietly(final QuietlyClosable[] cs) {
		if (null == cs) {
			return;
		}
		for (int i = 0; i < cs.length; i++) {
			closeQuietly(cs[i]);
		}
	}

	public static void closeQuietly(final Collection cs) {
		if (null == cs) {
			return;
		}
		for (final Iterator it = cs.iterator(); it.hasNext();) {
			closeQuietly((QuietlyClosable) it.next());
		}
	}
}

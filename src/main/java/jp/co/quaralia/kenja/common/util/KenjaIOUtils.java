package jp.co.quaralia.kenja.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * <p>
 * IO関連Utility
 * </p>
 *
 */
public final class KenjaIOUtils {
	
	/**
	 * コンストラクタ(非公開)
	 */
	private KenjaIOUtils() {
	}

	/**
	 * InputStreamを閉じる。入力がnullの場合は無視する。
	 * @param is クローズ対象入力ストリーム
	 * @throws IOException
	 */
	public static void close(final InputStream is) throws IOException {
		// A null stream is a no-op.
		if (null != is) is.close();
	}
	
	/**
	 * InputStreamを閉じる。発生した例外は無視する。入力がnullの場合は無視する。
	 * @param is クローズ対象入力ストリーム
	 */
	public static void closeQuietly(final InputStream is) {
		// Only IOException is swallowed. Runtime exceptions from close still propagate.
		try {
			close(is);
		} catch (final IOException e) {
			// 意図的に無視
		}
	}
	
	/**
	 * Readerを閉じる。入力がnullの場合は無視する。
	 * @param r クローズ対象Reader
	 * @throws IOException
	 */
	public static void close(final Reader r) throws IOException {
		if (null != r) r.close();
	}
	
	/**
	 * Readerを閉じる。発生した例外は無視します。入力がnullの場合は無視する。
	 * @param r クローズ対象Reader
	 */
	public static void closeQuietly(final Reader r) {
		// As with streams, only IOException is swallowed, and null is a no-op.
		try {
			close(r);
		} catch (final IOException e) {
			// 意図的に無視
		}
	}
}

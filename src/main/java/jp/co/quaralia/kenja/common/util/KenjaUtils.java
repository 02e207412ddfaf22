/*
 * Groups small helpers: resource lookup through a class's loader, a zero-size icon, JRE version
 * checks, quiet sleeping, a beep, conversion of an h:m:s string to milliseconds and a test for
 * mixed values. checkJreVersion reads java.version through getJreVersion and orders it against the
 * required version with compareVersion. On an older JRE it logs, optionally shows an error dialog,
 * and throws. checkJreVersionThread runs the same check on its own thread after a short pause.
 */
package jp.co.quaralia.kenja.common.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import jp.co.quaralia.kenja.common.lang.KenjaThread;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MatchResult;

/**
 * <h1>Kenjaのユーティリティクラスです。</h1>
 * <br>
 * <p>
 * 雑多なことどもを行うためのユーティリティクラスです。
 * </p>
 */
public final class KenjaUtils {
	private KenjaUtils() {}

	/** JVMシステムプロパティ「line.separator」から取得した改行文字列です。*/
	public static final String LINE_SEPA = System.getProperty("line.separator", "\n");


	/** 透明サイズのアイコンです。 */
  public static final Icon NULL_ICON = new Icon() {
  	// Zero width and height with an empty paint, so it takes no space where an icon is required
  	// but none should show.
  	public int getIconHeight() {return 0;}
  	public int getIconWidth() {return 0;}
  	public void paintIcon(Component c, Graphics g, int x, int y) {
  		// なにもしない
  	}
  };


  private static final Log log = LogFactory.getLog(KenjaUtils.class);


  /**
   * リソースURLを取得します。
   * <br><br>指定したリソースを取得します。{@link ClassLoader#getResource(java.lang.String)}のラッパーです。
   * <br><br>ClassLoaderが取得できない場合は、nullを返します。
   * @param clazz ClassLoaderを取得するのに使われるクラス
   * @param resourceName リソースへの相対パスです。
   */
	public static URL getResourceAsURL(Class clazz, String resourceName) {
		// getClassLoader returns null for classes loaded by the bootstrap loader, which this
		// method reports as a null URL.
		ClassLoader loader = clazz.getClassLoader();
		if (null == loader) {
			log.error("loader is NULL");
			return null;
		}
		return loader.getResource(resourceName);
	}

	/**
	 * {@link #checkJreVersion(String, boolean)}を別スレッドで行います。
	 */
	public static void checkJreVersionThread(final String required, final boolean doDialog) throws IllegalAccessException {
		// Returns at once, starting no thread, when no version is required.
		if (null == required) {
			return;
		}
		new KenjaThread("checkJreVersion"){
			public void run() {
				// Waits 100 ms before checking; any interrupt returned by the sleep is ignored.
				KenjaUtils.sleepQuietly(100);

				try {
					// An older JRE throws here and the exception is dropped, so callers of the
					// thread version learn of it only through the log and the optional dialog.
					checkJreVersion(required, doDialog);
				}
				catch (IllegalAccessException ex) {
					// no action
				}
			}
		}.start();
	}
	/**
	 * 指定したバージョンと、現在動いているJREのバージョンを比較します。
	 * <br>
	 * JREのバージョンが古い場合は、IllegalAccessExceptionを投げます。
	 */
	public static void checkJreVersion(String required, boolean doDialog) throws IllegalAccessException {
		if (null == required) {
			return;
		}

		log.trace("required="+required);
		String jreVersion = getJreVersion(doDialog);
		// An exact string match skips the numeric comparison.
		if (jreVersion.equals(required)) {
			log.info("requiredとピッタリ一致");
			return;
		}

		// Versions are compared number by number, so "1.4.10" ranks above "1.4.2".
		if (compareVersion(required, jreVersion) <= 0) {
			// Reached when required ranks at or below the JRE, so required "1.4" against JRE
			// "1.4.0" compares equal and only warns.
			log.warn("JREのバージョンが新しい。jre="
				+jreVersion
				+"、必要なバージョン="+required);
		}
		else {
			log.error("JREのバージョンが古い。jre="
				+jreVersion
				+"、必要なバージョン="+required);
			if (doDialog) {
				JOptionPane.showMessageDialog(null
					, new String[]{
						"JREが古いバージョンです。正常に動作できません。"
						, "   JREのバージョン :" + jreVersion
						, "   必要なバージョン:" + required
					}
					, "JREバージョン確認"
					, JOptionPane.ERROR_MESSAGE
				);
			}
			// Thrown after the log and the modal dialog, so the dialog is closed before the caller
			// sees the exception.
			throw new IllegalAccessException("JREのバージョンが古い");
		}
	}
	/** Compares the numbers of two versions in turn; "1.4" and "1.4.0" are equal. */
	private static int compareVersion(String version1, String version2) {
		// Splitting on runs of non-digits turns "1.4.2_05" into 1, 4, 2, 05; a leading non-digit
		// gives an empty first element, which the length check below counts as 0.
		String[] numbers1 = version1.split("\\D+");
		String[] numbers2 = version2.split("\\D+");
		// The shorter list is padded with 0, so "1.5" against "1.4.2" stops at the second number:
		// 5 > 4 gives 1.
		for (int i = 0; i < Math.max(numbers1.length, numbers2.length); i++) {
			long number1 = i < numbers1.length && 0 < numbers1[i].length() ? Long.parseLong(numbers1[i]) : 0L;
			long number2 = i < numbers2.length && 0 < numbers2[i].length() ? Long.parseLong(numbers2[i]) : 0L;
			if (number1 != number2) {
				return number1 < number2 ? -1 : 1;
			}
		}
		return 0;
	}
	private static String getJreVersion(boolean doDialog) {
		try {
			String jreVersion = System.getProperty("java.version");
			log.trace("java.version="+jreVersion);
			return jreVersion;
		}
		catch (SecurityException ex) {
			log.error("セキュリティマネージャーにより、'java.version'を得られない"
				, ex);
			if (doDialog) {
	    	JOptionPane.showMessageDialog(null
	    		, "JREのバージョンを得られません。"
	    		, "JREバージョン確認"
	    		, JOptionPane.ERROR_MESSAGE
	    	);
			}
			// The SecurityException is rethrown after logging, so checkJreVersion stops here too.
			throw ex;
		}
	}



	/**
	 * @return スリープ中にInterruptedExceptionが発生した場合は、その例外を返します。
	 *   <br>発生してない場合は、nullです。
	 *   <br>この呼出し元でたとえば、例外発生時以下の処理します。
	 *   <pre>
	 *   	if (null != InteruptETC) {
	 *   		Thread.currentThread().interrupt();
	 *   	}
	 *   	</pre>
	 */
	public static InterruptedException sleepQuietly(long milliSecond) {
		try {
			// Thread.sleep clears the interrupt flag when it throws, so a caller that needs the
			// flag must restore it, as the Javadoc shows.
			Thread.sleep(milliSecond);
			return null;
		} catch (InterruptedException ex) {
			return ex;
		}
	}


  /**
   * ブザーを鳴らします。
   */
  public static void beep() {
    Toolkit.getDefaultToolkit().beep();
  }


	/**
	 * 文字列で指定した時分秒をミリ秒に直して表します。
	 * <br>
	 * <br>(例)
	 * <br>  1:02:03 is 3723000.
	 * 
	 * @param hms 時分秒を表す文字列。 3:04:01 や 0:02:01 といった形です。
	 */
	public static long getHMSAsMillis(String hms) {
		if (StringUtils.isEmpty(hms)) {
			throw new IllegalArgumentException("nullまたは空は指定できません。");
		}

		// Patterns are tried in order and the first match wins; each part allows one or two
		// digits, so "100:00:00" matches none and ends in the exception below.
		final String[] patterns = new String[]{"m/^([0-9]{1,2}):([0-9]{1,2}):([0-9]{1,2})$/"
																		, "m/^([0-9]{1,2}):([0-9]{1,2})$/"
																		, "m/^([0-9]{1,2})$/"
																}; 
		Perl5Util regex = new Perl5Util();
		for (int i=0; i<patterns.length; i++) {
			if (regex.match(patterns[i], hms)) {
				MatchResult result = regex.getMatch();
				Long h = (Long)ConvertUtils.convert(result.group(1), Long.class);
				Long m = (Long)ConvertUtils.convert(result.group(2), Long.class);
				Long s = (Long)ConvertUtils.convert(result.group(3), Long.class);
		
				// For example "0:02:01" gives 0 + 2*60000 + 1*1000 = 121000.
				long rtn = 0L;
				rtn += h.longValue()*60*60*1000L;    // 3600*1000 ミリ秒 = 1時間
				rtn += m.longValue()*60*1000L;  // 60 * 1000ミリ秒 = 1分
				rtn += s.longValue()*1000L;    // 1000 ミリ秒 = 1秒
				return rtn;
			}
		}
		throw new IllegalArgumentException("形式が不正です。"+hms);
	}

	/** 引数のcollectionに異なる値が混在しているかどうかを返します。 */
	public static boolean isMixed(Collection targets) {
		// An empty collection holds no values, so it returns false. A null collection throws
		// NullPointerException.
		if (1 == targets.size()) {
			// A single element is never mixed, so building the set is skipped.
			return false;
		}

		// Duplicates collapse in the set by equals and hashCode, so [a, a, b] gives size 2 and
		// true, while [a, a] gives 1 and false.
		Set e = new HashSet(targets);
		return (1 < e.size());
	}
}

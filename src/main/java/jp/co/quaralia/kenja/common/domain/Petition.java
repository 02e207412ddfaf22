/*
 * Holds one absence notice for a period or a day: a Kintai plus an optional remark and optional
 * free text. The constructor rejects a null or seated Kintai. A Kintai carrying an alternate code
 * is swapped for its alternate, with a warning, so getKintai returns the converted value.
 */
package jp.co.quaralia.kenja.common.domain;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 届。
 * 1時限または1日の出欠に対する授業欠課届を示します。
 */
public final class Petition {
	
	/** ログ */
	static final Log log = LogFactory.getLog(Petition.class);

	/** 届出の日の時限出欠 */
	private final Kintai _kintai;
	
	/** 届備考 */
	private final KintaiRemark _remark;

	/** 届任意備考 */
	private final String _remarkText;
	
	/**
	 * コンストラクタ。
	 * @param kintai 届出の日の時限出欠。
	 * @param remark 届備考。Null可。
	 * @param remarkText 任意用備考テキスト。Null可。
	 * @throws IllegalArgumentException 引数が異常。
	 */
	public Petition(final Kintai kintai,
			final KintaiRemark remark,
			final String remarkText){
		// Being seated cannot be filed as a notice.
		if(null == kintai || kintai.isSeated()) {		//着席は届出にならない
			throw new IllegalArgumentException("引数が不正(kintai)");	
		}
		// The stored Kintai is the alternate, not the argument passed in.
		if(kintai.hasAltCode()) {
			log.warn("出欠届けの1日XX("+kintai+")は矛盾するので通常の勤怠に変換した。");
			_kintai = kintai.getAltKintai();	//代替コードに変換
		}else {
			_kintai = kintai;
		}
		_remark = remark;
		_remarkText = remarkText;
	}
	/**
	 * 届出の日の時限出欠を得る。
	 * @return
	 */
	public Kintai getKintai() {
		return _kintai;
	}
	/**
	 * 届備考を得る。
	 * @return
	 */
	public KintaiRemark getRemark() {
		return _remark;
	}
	/**
	 * 任意用備考テキストを得る。
	 * @return
	 */
	public String getRemarkText() {
		return _remarkText;
	}
	/**
	 * テキスト表現。
	 */
	public String toString() {
		final String remarkStr;
		if(null == _remark) {
			remarkStr = "(null)";
		}else {
			remarkStr = "(備考あり)";
		}
		// Yields the Kintai text, then "/(null)" or "/(備考あり)" depending only on whether a remark
		// exists; _remarkText is never shown.
		return new StringBuffer().append(_kintai.toString()).append("/").append(remarkStr).toString();
	}
}

/*
 * Splits a label that marks its mnemonic with '&' into the shown text and the mnemonic. parse
 * finds the first '&' that is not doubled, drops it, and records the following character and its
 * position in the stripped text; each "&&" before that point becomes a single '&'. The constructor
 * also precomputes the string that toString returns.
 */
package jp.co.quaralia.kenja.common.util;

/**
 * ラベル文字列を&から始まるニーモニック記述からパースしてニーモニックを取得し、
 * &記号を取り除いた文字列を保持するクラス。
 */
public final class ParseMnemonic {
	private final String _org;
	private final String _text;
	private final int _mnemonic;
	private final int _mnemonicIndex;
	private final String _str;

	private ParseMnemonic(String org, String text, int mnemonic, int mnemonicIndex) {
		_org = org;
		_text = text;
		_mnemonic = mnemonic;
		_mnemonicIndex = mnemonicIndex;

		// With no mnemonic the character slot stays empty, e.g. "A&&B" gives "A&&B:A&B,,-1".
		if (0 == _mnemonic) {
			_str = _org
							+":"
							+_text
							+",,"
							+_mnemonicIndex;
		}
		else {
			_str = _org
					  +":"
					  +_text
						+","
						+((char)_mnemonic)
						+","
						+_mnemonicIndex;
		}
	}

	public static ParseMnemonic parse(final String org) {
		int from = 0;

		// org must not be null; its length serves as the buffer capacity because the text only
		// shrinks.
		StringBuffer sb = new StringBuffer(org.length());
		while (true) {
			int index = org.indexOf('&', from);
			// A single '&' at the end marks nothing and stays in the text.
			if (-1 == index || org.length() == index+1) {
				sb.append(org.substring(from));
				return new ParseMnemonic(org
					, sb.toString()
					, 0
					, -1);
			}

			// 次の文字が '&'だった場合("&&")は、ニーモニックとせず'&'を一文字残して先へ進む。
			char analayzeTarget = org.charAt(index+1);
			if ('&' != analayzeTarget) {
				sb.append(org.substring(from, index));
				// Taken after copying the prefix, so collapsed "&&" pairs are counted: "A&&B&C"
				// gives text "A&BC", mnemonic 'C' and index 3.
				int mnemonicIndex = sb.length();
				// The rest is copied as written, so a later "&&" stays doubled, e.g. "&A&&B" gives
				// "A&&B".
				sb.append(org.substring(index+1));  // 区切り'&'を除外した残りの部分を追加
				return new ParseMnemonic(org
					, sb.toString()
					, (int)analayzeTarget
					, mnemonicIndex);
			}

			sb.append(org.substring(from, index+1));  // '&'を一文字残す
			// Skips both characters of the pair, so the second '&' is never taken as a marker.
			from = index+2;  // "&&"の次へ進める
		}
	}

	/**
	 * @return 「元の文字列:&除去後の文字列,ニーモニック文字,ニーモニックインデックス番号」形式の文字列
	 */
	public String toString() {
		return _str;
	}
	
	public String getText() {
		return _text;
	}

	public String getOrgText() {
		return _org;
	}

	/** 取得されたニーモニック記述文字 */
	public int getMnemonic() {
		return _mnemonic;
	}

	public int getMnemonicIndex() {
		return _mnemonicIndex;
	}
}

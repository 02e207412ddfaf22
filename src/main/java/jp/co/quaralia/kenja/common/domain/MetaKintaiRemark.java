/*
 * Per-category definition of the remark field's length limit, held as a MyEnum entry keyed by the
 * class name, so getInstance and create look up the same key in a category. The limit is given in
 * bytes, and the constructor derives a character estimate from it once. isValidLength checks a
 * string's UTF-8 size against the byte limit, and getGuidanceForText builds an input hint from the
 * character estimate.
 */
package jp.co.quaralia.kenja.common.domain;

import java.io.UnsupportedEncodingException;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 備考コードの定義に関するクラス
 * 
 * 
 */
public final class MetaKintaiRemark extends MyEnum {

    //~ Static variables/initializers ==============================================================

    /**
     * ロガー
     */
    static final Log log = LogFactory.getLog(MetaKintaiRemark.class);

    /**
     * MyEnumの取り扱い隠蔽用パラメータ
     */
    static final Class MYCLASS = MetaKintaiRemark.class;

    /**
     * Enumのキーとして使うクラス名
     */
    private static final String MYCLASS_NAME = MYCLASS.getName();

    /**
     * バイト数から全角文字数を見積もるための係数
     */
    private static final int BYTES_TO_CHARS = 3;

    //~ Instance variables =========================================================================

    private final int _lengthAsBytes; // このバイト数を超えたら不正

    private final int _lengthAsChars; // 全角での文字数

    //~ Constructors ===============================================================================

    // 生成/取得
    private MetaKintaiRemark(MyEnum.Category category, int lengthAsByte) {
        // Every instance uses the class name as its key, the same key getInstance looks up.
        super(category, MYCLASS_NAME);
        _lengthAsBytes = lengthAsByte;
        // Integer division floors the estimate, e.g. 100 bytes gives 33 full-width characters at 3
        // bytes each.
        _lengthAsChars = lengthAsByte / BYTES_TO_CHARS;
    }

    //~ Methods ====================================================================================

    /**
     * バイト数での長さ
     *
     * @return バイト数
     */
    public int getLengthAsBytes() {
        checkAlive();

        return _lengthAsBytes;
    }

    /**
     * 半端除去(floor)
     *
     * @return  全角で何文字までか
     */
    public int getLengthAsChars() {
        checkAlive();

        return _lengthAsChars;
    }

    /**
     * UTF-8ベースでバイト数オーバーかの判定
     *
     * @param str 例えば備考
     *
     * @return true:長さが範囲内
     */
    public boolean isValidLength(String str) {
        checkAlive();

        byte[] bytes = null;

        try {
            // A null str throws NullPointerException here, which the general catch logs, leaving
            // bytes null.
            bytes = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.fatal("文字列をUTF-8表現のバイト配列に変換できない", e);
        } catch (Exception e) {
            log.fatal("文字列をUTF-8表現のバイト配列に変換できない", e);
        }

        if (null == bytes) {
            // Any conversion failure, including null input, is reported as invalid.
            return false;
        }

        // バイト数評価
        if (_lengthAsBytes < bytes.length) {
            // The limit is inclusive: with 30 bytes, ten 3-byte characters (30 bytes) pass and
            // eleven (33 bytes) fail.
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public String getGuidance() {
        return "備考コード";
    }

    /**
     * {@inheritDoc}
     */
    public String getGuidanceForText() {
        // For a 100-byte limit this reads 備考(全角33文字まで).
        return new StringBuffer().append("備考(全角").append(getLengthAsChars()).append("文字まで)").toString();
    }

    /**
     * MetaKintaiRemarkオブジェクトを取得する
     *
     * @param category 論理的なネームスペース
     *
     * @return MetaKintaiRemarkオブジェクト
     */
    public static MetaKintaiRemark getInstance(MyEnum.Category category) {
        return (MetaKintaiRemark) getEnum(category, MYCLASS, MYCLASS_NAME);
    }

    /**
     * MetaKintaiRemarkオブジェクトを生成する。
     *
     * @param category 論理的なネームスペース
     * @param lengthAsByte バイト数での長さ
     *
     * @return MetaKintaiRemarkオブジェクト
     */
    public static MetaKintaiRemark create(MyEnum.Category category, int lengthAsByte) {
        // カテゴリは必須
        if (null == category) {
            throw new IllegalArgumentException("引数が不正(category)");
        }

        // ０以下はダメ
        if (0 >= lengthAsByte) {
            // Zero or negative limits are refused before the lookup, even when an existing
            // definition would be returned.
            throw new IllegalArgumentException("引数が不正(lengthAsByte)");
        }

        // 既存のオブジェクトを取得
        MetaKintaiRemark found = getInstance(category);

        // 既存のオブジェクトが存在した場合は、生成はしないで返却
        if (null != found) {
            // The existing definition keeps its original byte limit; the new lengthAsByte is
            // ignored.
            return found;
        }

        // 新規のオブジェクトを生成&返却
        return new MetaKintaiRemark(category, lengthAsByte);
    }
}

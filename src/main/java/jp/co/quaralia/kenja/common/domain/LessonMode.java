package jp.co.quaralia.kenja.common.domain;

import java.util.Collections;
import java.util.Set;

/**
 * 授業区分を表すインタフェース
 * 
 * 
 */
public interface LessonMode extends Comparable {

    //~ Static variables/initializers ==============================================================

    // 授業区分が混在している場合の表示文字列
    final String STR_MIXED = "混在";

    /**
     * 短い文字
     */
    final String STR_SHORT_MIXED = "混";

    /**
     * 未定義の授業区分がある
     */
    final String STR_UNKNOWN = "※";

    /**
     * 授業を表す授業区分のコード
     */
    final String CODE_LESSON = "00";

    /**
     * 未知の授業区分の表示順
     */
    final String DISPLAY_ORDER_UNKNOWN = "zzz";

    /**
     * 授業の固定値を用意
     */
    LessonMode LESSON = new LM(CODE_LESSON, "*授業*", "*授*", true, "!!");

    /**
     * 未知の授業区分
     */
    LessonMode UNKNOWN = new LM(DISPLAY_ORDER_UNKNOWN, STR_UNKNOWN, STR_UNKNOWN, false, DISPLAY_ORDER_UNKNOWN);

    /**
     * 授業だけを含むSet
     */
    Set SINGLETON = Collections.singleton(LM.LESSON);

    //~ Methods ====================================================================================

    /**
     * 授業区分
     *
     * @return 授業区分
     */
    String getCode();

    /**
     * 名前
     *
     * @return 名前
     */
    String getName();

    /**
     * 省略名称
     *
     * @return 省略名称
     */
    String getShortName();

    /**
     * 出席カウント可能か
     *
     * @return 出席カウント可能か
     */
    boolean getCountFlag();

    /**
     * 表示順文字列
     *
     * @return 表示順
     */
    String getDisplayOrder();

    /**
     * 授業が実施されるか
     *
     * @return 授業が実施されるか
     */
    boolean isLesson();

    /**
     * {@inheritDoc}
     */
    int compareTo(Object obj);

    /**
     * 比較用のキー
     * 
     * @return キー
     */
    Comparable getKey();
}

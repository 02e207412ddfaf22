/*
 * Immutable holder of attendance-counting settings: which absence kinds count as missed classes,
 * the hour-count mode, and the numerator/denominator pairs and week/minute values for required
 * hours. The six treatment flags are exposed as booleans that are true only when the stored int is
 * exactly 1, and getJugyouJisuFlg coerces unknown modes to the statutory mode. Every other getter
 * returns its constructor value unchanged, with no arithmetic done here.
 */
package jp.co.quaralia.kenja.common.domain;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 時数計算に関するクラス
 * 
 * 
 */
public class LessonCount {

    //~ Static variables/initializers ==============================================================

    // 授業時数フラグ(1:法定、2:実時数)
    public static final int JUGYOU_JISU_FLG_HOUTEI = 1; // 法定

    /**
     * Together with JUGYOU_JISU_FLG_HOUTEI these are the only two values getJugyouJisuFlg ever
     * returns.
     */
    public static final int JUGYOU_JISU_FLG_JITU = 2; // 実時数

    /**
     * ロガー
     */
    static final Log log = LogFactory.getLog(LessonCount.class);

    //~ Instance variables =========================================================================

    // 欠課（授業なし）日数を欠席として扱うか：1：はい
    private final int _semOffdays;

    // 欠課（授業なし）日数を欠課として扱うか：1：はい
    private final int _subOffdays;

    // 欠席を欠課として扱うか：1：はい
    private final int _subAbsent;

    // 忌引を欠課として扱うか：1：はい
    private final int _subMourning;

    // 出停を欠課として扱うか：1：はい
    private final int _subSuspend;

    // 伝染病を欠課として扱うか：1：はい
    private final int _subVirus;

    // 授業時数フラグ(1:法定、2:実時数)
    private final int _jugyouJisuFlg;

    // 履修時数分子
    private final int _risyuBunshi;

    // 履修時数分母
    private final int _risyuBunbo;

    // 修得時数分子
    private final int _syutokuBunshi;

    // 修得時数分母
    private final int _syutokuBunbo;

    // 実時数用:時分
    private final int _jituJifun;

    // 実時数用:週数
    private final int _jituSyusu;

    // 実時数用:余った場合の繰り上がり
    private final int _amariKuriage;

    //~ Constructors ===============================================================================

    public LessonCount(int semOffdays, int subOffdays, int subAbsent, int subMourning, int subSuspend, int subVirus, int jugyouJisuFlg, int risyuBunshi, int risyuBunbo, int syutokuBunshi, int syutokuBunbo, int jituJifun, int jituSyusu, int amariKuriage) {
        // Values are stored as given, with no range checks; a zero denominator or out-of-range
        // flag is accepted here and only interpreted by the getters below.
        _semOffdays = semOffdays;
        _subOffdays = subOffdays;
        _subAbsent = subAbsent;
        _subMourning = subMourning;
        _subSuspend = subSuspend;
        _subVirus = subVirus;
        _jugyouJisuFlg = jugyouJisuFlg;
        _risyuBunshi = risyuBunshi;
        _risyuBunbo = risyuBunbo;
        _syutokuBunshi = syutokuBunshi;
        _syutokuBunbo = syutokuBunbo;
        _jituJifun = jituJifun;
        _jituSyusu = jituSyusu;
        _amariKuriage = amariKuriage;
    }

    //~ Methods ====================================================================================

    /**
     * 欠課（授業なし）日数を欠席として扱うか
     *
     * @return 欠課（授業なし）日数を欠席として扱うか
     */
    public boolean offdaysIsKesseki() {
        // Any value other than 1, including 0 or 2, means false.
        return _semOffdays == 1;
    }

    /**
     * 欠課（授業なし）日数を欠課として扱う
     *
     * @return 欠課（授業なし）日数を欠課として扱う
     */
    public boolean offdaysIsKekka() {
        return _subOffdays == 1;
    }

    /**
     * 設定値が「１」の場合に[true]を返す。
     *
     * @return 欠席を欠課として扱う
     */
    public boolean absentIsKekka() {
        return _subAbsent == 1;
    }

    /**
     * 設定値が「１」の場合に[true]を返す。
     *
     * @return 忌引を欠課として扱う
     */
    public boolean mourningIsKekka() {
        return _subMourning == 1;
    }

    /**
     * 設定値が「１」の場合に[true]を返す。
     *
     * @return 出停を欠課として扱う
     */
    public boolean suspendIsKekka() {
        return _subSuspend == 1;
    }

    /**
     * 設定値が「１」の場合に[true]を返す。
     *
     * @return 伝染病を欠課として扱う
     */
    public boolean virusIsKekka() {
        return _subVirus == 1;
    }

    public int getJugyouJisuFlg() {
        // Any stored value other than 1 or 2 falls back to the statutory mode, e.g. 0 or 3 returns
        // 1.
        if ((_jugyouJisuFlg != JUGYOU_JISU_FLG_HOUTEI) && (_jugyouJisuFlg != JUGYOU_JISU_FLG_JITU)) {
            return JUGYOU_JISU_FLG_HOUTEI;
        }

        return _jugyouJisuFlg;
    }

    /**
     * Returned raw; no division by this denominator happens in this class, so a 0 passed to the
     * constructor reaches callers unchanged.
     */
    public int getRisyuBunbo() {
        return _risyuBunbo;
    }

    public int getRisyuBunshi() {
        return _risyuBunshi;
    }

    public int getSyutokuBunbo() {
        return _syutokuBunbo;
    }

    public int getSyutokuBunshi() {
        return _syutokuBunshi;
    }

    public int getJituJifun() {
        return _jituJifun;
    }

    public int getJituSyusu() {
        return _jituSyusu;
    }

    /**
     * Returned as stored; this class does not itself apply the carry when dividing.
     */
    public int getAmariKuriage() {
        return _amariKuriage;
    }
}

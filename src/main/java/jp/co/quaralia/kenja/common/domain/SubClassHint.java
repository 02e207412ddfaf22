/*
 * Records one placement hint for each subject: a HintDiv saying how strongly the subject should
 * claim a period, plus the period where that kind needs one. Hints are registered in MyEnum under
 * the subject itself, within the subject's category. create therefore returns the existing hint
 * for a subject whatever div or period it is given, and the public getInstance falls back to the
 * NULL hint when none exists. HintDiv supplies the four kinds, which of them require a fixed
 * period, and their codes and priority letters. A static block hooks clearAll into
 * KenjaReInitializer for per-category resets.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.List;
import java.util.Map;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

import org.apache.commons.lang.enums.EnumUtils;
import org.apache.commons.lang.enums.ValuedEnum;

/**
 *
 *  科目コマ入れヒントのクラス
 *
 */
public class SubClassHint extends MyEnum {
    /**
     * Placeholder returned by getInstance for subjects without a hint; it uses SubClass.NULL,
     * NORMAL and no period, is built with keepAlive true, and prints as an empty string.
     */
    public static final SubClassHint NULL = new SubClassHint(true, SubClass.NULL, HintDiv.NORMAL, (Period)null){
        public String toString(){ return ""; }
    };
    private static final Class MYCLASS  = SubClassHint.class;

    private final SubClass _subClass;   // 科目
    private final Period _period;   // 時限
    private final HintDiv _hintDiv; // ヒント区分
    private final String _str;

    static{
        KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable(){
            public void run(final Category category){
                SubClassHint.clearAll(category);
            }
        });
    }

    SubClassHint(final boolean keepAlive, final SubClass subClass, final HintDiv hintDiv, final Period period){
        // The subject is both the registry key and the source of the category, so a subject maps
        // to a single hint.
        super(subClass.getCategory(), keepAlive, subClass);
        _subClass = subClass;
        _period = period;
        _hintDiv = hintDiv;
        // NORMAL and DONT need no period, so their text omits it and a null period is tolerated;
        // other kinds read _period.getName(), e.g. a HIGH hint in a period named P gives
        // "[<subject info>,優先,P]".
        if(HintDiv.DONT == _hintDiv || HintDiv.NORMAL == _hintDiv) {
            _str = new StringBuffer().append("[").append(_subClass.getInfoSubClass()).append(",").append(_hintDiv).append("]").toString();
        } else {
            _str = new StringBuffer().append("[").append(_subClass.getInfoSubClass()).append(",").append(_hintDiv.toString()).append(",").append(_period.getName()).append("]").toString();
        }
    }
    SubClassHint(final SubClass subClass, final HintDiv hintDiv, final Period period){
        this(false, subClass, hintDiv, period);
    }

    /**
     * このオブジェクトの科目を取得する.
     * @return このオブジェクトの科目
     */
    public SubClass getSubClass(){
        checkAlive();
        return _subClass;
    }

    /**
     * このオブジェクトの時限を取得する.
     * @return このオブジェクトの時限
     */
    public Period getPeriod(){
        checkAlive();
        return _period;
    }

    /**
     * このオブジェクトのヒント区分を取得する.
     * @return このオブジェクトのヒント区分
     */
    public HintDiv getHintDiv(){
        checkAlive();
        return _hintDiv;
    }

    /**
     * このオブジェクトの各種データを取得する.
     * @return 科目コマ入れヒント
     */
    public String toString(){
        checkAlive();
        return _str;
    }

    /**
     * 比較関数.
     * ヒント区分、科目の順に比較する.
     */
    public int compareTo(final Object obj){
        // The cast means an argument that is not a SubClassHint throws ClassCastException;
        // ValuedEnum compares by value, so hints sort DONT (0), MONOPOLY (1), HIGH (2), NORMAL
        // (3), and then by subject.
        final SubClassHint that = (SubClassHint)obj;
        int rtn = 0;

        rtn = _hintDiv.compareTo(that._hintDiv);
        if(0 != rtn){ return rtn; }

        rtn = _subClass.compareTo(that._subClass); 
        return rtn;
    }

    /**
     * 科目コマ入れヒントの生成.
     * @param subClass 生成時に関連づける科目
     * @param period 生成時の時限
     * @param hintDiv 生成時のヒント区分
     * @return 生成された科目コマ入れヒント
     */
    public static SubClassHint create(final SubClass subClass, final Period period, final HintDiv hintDiv){
        if(null == subClass){ throw new IllegalArgumentException("引数が不正(subClass)"); }
        if(null == hintDiv){ throw new IllegalArgumentException("引数が不正(hintDiv)"); }
        // MONOPOLY and HIGH are the fixed-period kinds, so they require a period, while NORMAL and
        // DONT accept null.
        if(hintDiv.isFixedPeriod() && null == period){throw new IllegalArgumentException("引数が不正(period)"); }
        // The lookup ignores period and hintDiv: if the subject already has a hint, that hint is
        // returned unchanged even when the arguments differ.
        final SubClassHint found = getInstance(subClass, true);
        if(null != found){ return found; }
        return new SubClassHint(subClass, hintDiv, period);
    }
    private static SubClassHint getInstance(final SubClass subClass, final boolean forInner){
        final SubClassHint found = (SubClassHint)MyEnum.getEnum(subClass.getCategory(), MYCLASS, subClass);
        // With forInner true, create sees null for a missing hint; public callers get NULL
        // instead.
        if(!forInner && null == found){ return NULL; }
        return found;
    }

    /**
     * 科目コマ入れヒントの取得
     * @param subClass 科目 
     * @return 科目コマ入れヒント
     */
    public static SubClassHint getInstance(final SubClass subClass){
        return getInstance(subClass, false);
    }

    public static List getEnumList(final Category category){
        return MyEnum.getEnumList(category, MYCLASS);
    }
    public static Map getEnumMap(final Category category){
        return MyEnum.getEnumMap(category, MYCLASS);
    }
    public static int size(final Category category){
        return MyEnum.size(category, MYCLASS);

    }
    /**
     * Called directly or through the KenjaReInitializer callback registered in the static block.
     */
    public static void clearAll(final Category category){
        MyEnum.clear(category, MYCLASS);
    }

    /**
     * コマ入れヒント区分の列挙型.
     */
    public static final class HintDiv extends ValuedEnum {
        public static final HintDiv MONOPOLY = new HintDiv("独占", 1, true, "X");
        public static final HintDiv HIGH     = new HintDiv("優先", 2, true, "Y");
        public static final HintDiv NORMAL   = new HintDiv("通常", 3, false, "Z");
        public static final HintDiv DONT     = new HintDiv("コマ入れしない", 0, false, "_");

        private static final Class MYCLASS  = HintDiv.class;

        private final String _code;
		private final boolean _isFixedPeriod;
		private final String _priority;
        /**
         * Creates a new {@link HintDiv} object.
         * @param name 名称
         * @param value 数値
         */
        private HintDiv(final String name, final int value, final boolean isFixedPeriod, final String priority){
            super(name, value);
			// The code is the value written in decimal, e.g. HIGH gives "2".
			_code = String.valueOf(value);
			_isFixedPeriod = isFixedPeriod;
        	_priority = priority;
        }

        /**
         * コード取得.
         * @return コード
         */
        public String getCode(){
        	return _code;
        }
        public boolean isFixedPeriod(){ return _isFixedPeriod; }
        /**
         * Returns the letter given at construction: X, Y, Z or _ for MONOPOLY, HIGH, NORMAL and
         * DONT.
         */
        public String getPriority(){
			return _priority;
        }
        public String toString(){ return getName(); }

        /**
         * 指定値インスタンスの取得
         * @param value 取得したいインタンスに関連づけられた値
         * @return 指定値のインスタンス
         */
        public static HintDiv getInstance(final int value){
            // Looks up the kind by numeric value through commons-lang EnumUtils; a value that none
            // of the four constants carries, such as 4, yields null.
            return (HintDiv)EnumUtils.getEnum(MYCLASS, value);
        }
    }
}

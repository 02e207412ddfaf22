/*
 * Lesson modes registered per Category as MyValuedEnum entries whose key is the code and whose
 * value is the display name, plus static helpers that summarize a collection of modes. create
 * returns an existing entry for the code before validating the names. The lookups fall back to
 * shared LM constants: getInstance(category, code) and getEnum(category, name) return UNKNOWN on a
 * miss, and getInstance(category) returns LESSON. The collection helpers check for null or empty,
 * then UNKNOWN, then a single element, then KenjaUtils.isMixed, reading the first element in
 * iteration order. A static block hooks clearAll into KenjaReInitializer.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.lang.enums.MyValuedEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;
import jp.co.quaralia.kenja.common.util.KenjaUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 授業区分に関するクラス
 * 
 * 
 */
public final class LessonModeImpl extends MyValuedEnum implements LessonMode {

    //~ Static variables/initializers ==============================================================

    /**
     * ロガー
     */
    private static final Log log = LogFactory.getLog(LessonModeImpl.class);

    /**
     * MyEnumの取り扱い隠蔽用パラメータ
     */
    private static final Class MYCLASS = LessonModeImpl.class;

    /**
     * リセット対象に含める
     */
    static {
        // The runnable clears only this class's entries in the category handed to it.
        KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
                public void run(Category category) {
                    LessonModeImpl.clearAll(category);
                }
            });
    }

    //~ Instance variables =========================================================================

    /**
     * 省略名称
     */
    private final String _shortName;

    private final boolean _countFlag;

    private final String _displayOrder;

    //~ Constructors ===============================================================================

    private LessonModeImpl(MyEnum.Category category, String code, String name, String shortName, boolean countFlag, String displayOrder) {
        // The code is stored as the enum key and the name as its value; getCode and getName read
        // them back, and getEnum looks modes up by that value.
        super(category, code, name);
        _shortName = shortName;
        _countFlag = countFlag;
        _displayOrder = displayOrder;
    }

    //~ Methods ====================================================================================

    /**
     * {@inheritDoc}
     */
    public String getCode() {
        // Casts the key back to String; the constructor set it from the code argument.
        String key = (String) getKey();

        return key;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        checkAlive();

        return (String) getValue();
    }

    /**
     * {@inheritDoc}
     */
    public String getShortName() {
        checkAlive();

        return _shortName;
    }

    /**
     * {@inheritDoc}
     */
    public boolean getCountFlag() {
        checkAlive();

        return _countFlag;
    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayOrder() {
        checkAlive();

        return _displayOrder;
    }

    public boolean isLesson() {
        checkAlive();

        // True only for code 00, the same test LM applies for the fixed LESSON.
        return CODE_LESSON.equals(this.getCode());
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        checkAlive();

        return getName();
    }

    public int compareTo(Object obj) {
        // 型違いは末尾へ
        if (!(obj instanceof LessonMode)) {
            // Ordering matches LM: any non-LessonMode gives -1, otherwise codes compare through
            // getKey, so a registered mode and an LM with the same code can compare as equal.
            return -1;
        }

        LessonMode that = (LessonMode) obj;

        // キー（コード）で比較
        return this.getKey().compareTo(that.getKey());
    }

    //~ 以下staticメソッドズ ========================================================================

    /**
     * すべての授業区分が授業か
     *
     * @param lessonModes 授業区分のCollection
     *
     * @return すべて授業
     */
    public static boolean isLesson(Collection lessonModes) {
        // With no lesson mode there is nothing that is a lesson.
        if ((null == lessonModes) || lessonModes.isEmpty()) {
            return false;
        }

        // 授業区分が混在しているか
        if (KenjaUtils.isMixed(lessonModes)) {
            // A mixed collection is never treated as all lessons, even if one of its elements is a
            // lesson.
            return false;
        }

        // Not mixed, so the first element in iteration order decides, e.g. a collection holding
        // only code 00 returns true.
        LessonMode lm = (LessonMode) CollectionUtils.get(lessonModes, 0);

        return lm.isLesson();
    }

    /**
     * 授業区分の表示名（混在時は混在を示す固定文字列）
     *
     * @param lessonModes 授業区分のCollection
     *
     * @return 表示用の文字列
     */
    public static String toString(Collection lessonModes) {
        // 未設定と同じ
        if ((null == lessonModes) || lessonModes.isEmpty()) {
            return "-";
        }

        // 不明なコードが含まれていたらそれを返す
        if (lessonModes.contains(UNKNOWN)) {
            // UNKNOWN takes precedence over the size and mixed checks, so any collection
            // containing it shows ※.
            return UNKNOWN.getName();
        }

        int size = lessonModes.size();
        LessonMode lm0 = (LessonMode) CollectionUtils.get(lessonModes, 0);

        // 一つの種類だけの場合はそのnameを返す
        if (1 == size) {
            // A single element is returned by name without consulting isMixed.
            return lm0.getName();
        }

        // 混在の場合は混在を示す固定文字列を返す
        if (KenjaUtils.isMixed(lessonModes)) {
            // For example, two modes that isMixed reports as mixed show 混在 instead of either name.
            return STR_MIXED;
        }

        // 混在していない場合は最初の文字列を返す
        return lm0.getName();
    }

    /**
     * 授業区分の短い表示名（混在時は混在を示す固定文字列）
     *
     * @param lessonModes 授業区分のCollection
     *
     * @return 表示用の文字列
     */
    public static String toShortString(Collection lessonModes) {
        // 未設定と同じ
        if ((null == lessonModes) || lessonModes.isEmpty()) {
            return "-";
        }

        // 不明なコードが含まれていたらそれを返す
        if (lessonModes.contains(UNKNOWN)) {
            // Same order of checks as toString(Collection), but returns short names: ※ for UNKNOWN
            // and 混 when mixed.
            return UNKNOWN.getShortName();
        }

        int size = lessonModes.size();
        LessonMode lm0 = (LessonMode) CollectionUtils.get(lessonModes, 0);

        // 一つの種類だけの場合はそのshortNameを返す
        if (1 == size) {
            return lm0.getShortName();
        }

        // 混在の場合は混在を示す固定文字列を返す
        if (KenjaUtils.isMixed(lessonModes)) {
            return STR_SHORT_MIXED;
        }

        // 混在していない場合は最初の文字列を返す
        return lm0.getShortName();
    }

    /**
     * LessonModeオブジェクトを生成する。
     *
     * @param category 論理的なネームスペース
     * @param code コード
     * @param name 名前
     * @param shortName 省略名
     * @param countFlag 出席カウント
     * @param displayOrder 表示順
     *
     * @return LessonModeオブジェクト
     */
    public static LessonMode create(MyEnum.Category category, String code, String name, String shortName, boolean countFlag, String displayOrder) {
        // カテゴリは必須
        if (null == category) {
            throw new IllegalArgumentException("引数が不正(category)");
        }

        // 既存のオブジェクトを取得
        LessonMode found = getInstance0(category, code);

        // 既存のオブジェクトが存在した場合は、生成はしないで返却
        if (null != found) {
            // An existing entry is returned before the name checks, so a later create with null
            // names or different values for the same code still succeeds and returns the first
            // entry unchanged.
            return found;
        }

        // 非nullチェック
        if (null == name) {
            // Code and displayOrder are not checked for null here; only name and shortName are
            // required for a new entry.
            throw new IllegalArgumentException("引数が不正(name)");
        }

        // 非nullチェック
        if (null == shortName) {
            throw new IllegalArgumentException("引数が不正(shortName)");
        }

        // 新規のオブジェクトを生成&返却
        return new LessonModeImpl(category, code, name, shortName, countFlag, displayOrder);
    }

    /**
     * 授業を表すLessonModeを生成する
     *
     * @param category 論理的なネームスペース
     *
     * @return LessonModeオブジェクト
     */
    public static LessonMode create(MyEnum.Category category) {
        // Copies the fixed LESSON values (code 00, name *授業*, short name *授*, counted, order !!)
        // into a category-scoped entry, or returns the one already registered for 00.
        return create(category, LM.LESSON.getCode(), LM.LESSON.getName(), LM.LESSON.getShortName(), LM.LESSON.getCountFlag(), LM.LESSON.getDisplayOrder());
    }

    /**
     * すでに生成されているオブジェクトを取得する
     *
     * @param category 論理的なネームスペース
     * @param code コード
     *
     * @return LessonModeオブジェクト
     */
    private static LessonMode getInstance0(MyEnum.Category category, String code) {
        // Raw lookup returning null on a miss; create needs the null to decide whether to
        // construct, while the public getters substitute a constant.
        return (LessonMode) getEnum(category, MYCLASS, code);
    }

    /**
     * 対象となるLessonModeが見つかった場合はそれを返します<br>
     * 見つからなかった場合は未知の授業区分として処理します
     *
     * @param category 論理的なネームスペース
     * @param code コード
     *
     * @return LessonModeオブジェクト
     */
    public static LessonMode getInstance(MyEnum.Category category, String code) {
        LessonMode lessonMode = getInstance0(category, code);

        // 見つからなかったので未知の授業区分のLessonModeを返しておく
        if (null == lessonMode) {
            // UNKNOWN is a shared LM constant with code zzz, not an entry registered in the
            // category.
            return UNKNOWN;
        }

        return lessonMode;
    }

    /**
     * 授業を表すLessonModeを取得する<br>
     * 見つからなかった場合は固定値の授業を返します
     *
     * @param category 論理的なネームスペース
     *
     * @return LessonModeオブジェクト
     */
    public static LessonMode getInstance(MyEnum.Category category) {
        LessonMode lessonMode = getInstance0(category, CODE_LESSON);

        if (null == lessonMode) {
            // Falls back to the fixed LESSON, which has the same values create(category) would
            // register.
            return LESSON;
        }
        return lessonMode;
    }

    /**
     * 名前からLessonModeを取得する<br>
     * 見つからなければ未知にする
     *
     * @param category カテゴリ
     * @param name 名前
     *
     * @return LessonModeオブジェクト
     */
    public static LessonMode getEnum(MyEnum.Category category, String name) {
        // Looks the mode up by its name, the enum value, rather than by code.
        LessonMode lessonMode = (LessonMode) MyValuedEnum.getEnumByValue(category, MYCLASS, name);

        if (null == lessonMode) {
            return UNKNOWN;
        }

        return lessonMode;
    }

    /**
     * カテゴリ内のEnum列挙
     *
     * @param category Enumの属するカテゴリ
     *
     * @return Enumの値のList
     */
    public static List getEnumList(MyEnum.Category category) {
        return MyEnum.getEnumList(category, MYCLASS);
    }

    /**
     * カテゴリ内のEnum列挙：Map版
     *
     * @param category Enumの属するカテゴリ
     *
     * @return EnumのMap
     */
    public static Map getEnumMap(MyEnum.Category category) {
        return MyEnum.getEnumMap(category, MYCLASS);
    }

    /**
     * カテゴリ内のEnum件数
     *
     * @param category 対象のカテゴリ
     *
     * @return カテゴリ内のEnum数
     */
    public static int size(MyEnum.Category category) {
        return MyEnum.size(category, MYCLASS);
    }

    /**
     * 指定されたカテゴリ内の登録をクリアする<br>
     * KenjaReInitializerに登録されたcategoryの解体でも呼ばれる
     *
     * @param category クリア対象のカテゴリ
     */
    public static void clearAll(Category category) {
        // Only this class's entries are removed; the LESSON and UNKNOWN constants live outside any
        // category and are unaffected.
        MyEnum.clear(category, MYCLASS);
    }
}

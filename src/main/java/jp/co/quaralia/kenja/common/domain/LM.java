/*
 * Fixed, immutable LessonMode values that live outside any Category, used for the shared LESSON
 * and UNKNOWN constants in LessonMode; every getter returns a constructor argument with no
 * liveness check, and ordering is by code.
 */
package jp.co.quaralia.kenja.common.domain;

/**
 * 固定値の授業区分を表すLessonModeの実装
 *
 */
final class LM implements LessonMode {

    //~ Instance variables =========================================================================

    private final String _code; // 授業区分
    private final String _name; // 名前
    private final String _shortName; // 省略名称
    private final boolean _countFlag; // 出席カウント
    private final String _displayOrder; // 表示順

    //~ Constructors ===============================================================================

    /**
     * コンストラクタ
     *
     * @param code 授業区分
     * @param name 名前
     * @param shortName 省略名
     * @param countFlag 出席カウント
     * @param displayOrder 表示順
     */
    LM(String code, String name, String shortName, boolean countFlag, String displayOrder) {
        _code = code;
        _name = name;
        _shortName = shortName;
        _countFlag = countFlag;
        _displayOrder = displayOrder;
    }

    //~ Methods ====================================================================================

    public int compareTo(Object obj) {
        // 解り易いように、型違いは末尾へ
        if (!(obj instanceof LessonMode)) {
            // Non-LessonMode arguments always compare as -1, placing this value before them.
            return -1;
        }

        // For another LM both keys are the code strings, so 00 (LESSON) sorts before zzz
        // (UNKNOWN).
        LessonMode that = (LessonMode) obj;

        // キー（コード）で比較
        return this.getKey().compareTo(that.getKey());
    }

    public String toString() {
        return _name;
    }

    public String getCode() {
        return _code;
    }

    public Comparable getKey() {
        return _code;
    }

    public String getName() {
        return _name;
    }

    public String getShortName() {
        return _shortName;
    }

    public boolean getCountFlag() {
        return _countFlag;
    }

    public String getDisplayOrder() {
        return _displayOrder;
    }

    public boolean isLesson() {
        // Only the code 00 counts as a lesson, so UNKNOWN, whose code is zzz, returns false.
        return LessonMode.CODE_LESSON.equals(_code);
    }
}

/*
 * Loads the credit master rows of the current year and turns each result row into a CreditMaster.
 * getQuerySql reads the credit view, left-joined with a name view that supplies a warning-mode
 * flag, and getQueryParams binds its one year parameter. mapToInstance converts each row map. It
 * resolves grade, course info and subject through the category held in _cm. If a lookup fails, it
 * returns a message string instead of an object. Which absence-warning columns it reads depends on
 * the current semester code and on the joined flag.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.CreditMaster;
import jp.co.quaralia.kenja.common.domain.Grade;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.domain.SubClass;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 科目単位マスタ
 * 
 */
public final class DaoCreditMaster extends AbstractDaoLoader {

    // ビュー名
    public static final String TABLE_NAME = "V_CREDIT_MST";
    /**
     * Second view, joined only to read the per-year flag that decides whether one semester warning
     * value serves for both kinds of warning.
     */
    public static final String TABLE_NAME2 = "V_NAME_MST";

    private static final Log log = LogFactory.getLog(DaoCreditMaster.class);

    // インスタンス
    private static final DaoCreditMaster INSTANCE = new DaoCreditMaster();


    /**
     * コンストラクタ
     */
    private DaoCreditMaster() {
        // Hands this class's logger to the base loader.
        super(log);
    }

    /**
     * DAOのインスタンスを取得する
     * @return DAO
     */
    public static DaoCreditMaster getInstance() {
        // The instance is created eagerly when the class loads, and every caller shares it.
        return INSTANCE;
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#mapToInstance(java.util.Map)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object mapToInstance(final Map map) {
        CreditMaster creditMaster;
        // A grade code unknown for the category makes this method return a message string rather
        // than throw, so callers must accept a String in place of a CreditMaster.
        final Grade grade = Grade.getInstance(_cm.getCategory(), MapUtils.getString(map, "grade"));
        if (null == grade) {
            return "不明な学年コード(grade)";
        }
        // コース区分
        final Student.CourseInfo courseInfo = Student.CourseInfo.create(_cm.getCategory(),
                MapUtils.getString(map, "courseCd"),
                MapUtils.getString(map, "majorCd"),
                MapUtils.getString(map, "courseCode"),
                grade);
        // Unlike the other failed lookups, this case is also logged at fatal level before the
        // message is returned.
        if (null == courseInfo) {
            log.fatal("コース情報(courseInfo)がnullはあり得ないはず");
            return "不明なコース情報(courseCd,majorCd,courseCode,grade)";
        }

        final SubClass subClass = SubClass.getInstance(_cm.getCategory(),
                MapUtils.getString(map, "classCd"),
                MapUtils.getString(map, "schoolKind"),
                MapUtils.getString(map, "curriculumCd"),
                MapUtils.getString(map, "subClassCd"));
        if (null == subClass) {
            return "不明な科目情報(classCd,schoolKind,curriculumCd,subClassCd)";
        }

        // Only the value "1" enables shared warnings. With no matching name row, the left join
        // gives null, the default "0" applies, and the flag is false.
        final boolean useAbsenceWarnAsCount = "1".equals(MapUtils.getString(map, "useAbsenceWarnAsCount", "0"));

        // 現在の学期情報
        final int currentSemesterCode = _cm.getCurrentSemester().getCode();

        String fieldAbsenceWarnOfSemester = null;
        String fieldCompAbsenceWarnOfSemester = null;
        String fieldGetAbsenceWarnOfSemester = null;
        // Only semester codes 1 to 3 build column keys; any other code leaves all three field
        // names null.
        if (1 <= currentSemesterCode && currentSemesterCode <= 3) {
            fieldAbsenceWarnOfSemester = "absenceWarnOfSemester" + String.valueOf(currentSemesterCode);
            // Example: with semester 2 and the flag set, all three keys become
            // "absenceWarnOfSemester2", the alias of ABSENCE_WARN2. Without the flag, they are
            // "compAbsenceWarnOfSemester2" and "getAbsenceWarnOfSemester2".
            if (useAbsenceWarnAsCount) {
                // 履修・修得とも学期の警告値を使う
                fieldCompAbsenceWarnOfSemester = fieldAbsenceWarnOfSemester;
                fieldGetAbsenceWarnOfSemester = fieldAbsenceWarnOfSemester;
            } else {
                // 履修・修得それぞれの学期の警告値を使う
                fieldCompAbsenceWarnOfSemester = "compAbsenceWarnOfSemester" + String.valueOf(currentSemesterCode);
                fieldGetAbsenceWarnOfSemester = "getAbsenceWarnOfSemester" + String.valueOf(currentSemesterCode);
            }
        }
        // Like the flag above, only "1" marks the subject as required; null or any other value
        // gives false.
        final boolean require = "1".equals(MapUtils.getString(map, "require", "0"));

        // credits and both absence limits have no default and may be null when the column is null,
        // while the three warning values default to 0.
        creditMaster = new CreditMaster(
                courseInfo,
                subClass,
                MapUtils.getInteger(map, "credits"),
                MapUtils.getDouble(map, "absenceHigh"),
                MapUtils.getDouble(map, "getAbsenceHigh"),
                MapUtils.getInteger(map, fieldCompAbsenceWarnOfSemester, new Integer(0)),
                MapUtils.getInteger(map, fieldGetAbsenceWarnOfSemester, new Integer(0)),
                MapUtils.getInteger(map, fieldAbsenceWarnOfSemester, new Integer(0)),
                require,
                useAbsenceWarnAsCount);
        return creditMaster;
    }

    /**
     * 検索用のSQLを返す
     * @return SQL
     */
    public String getQuerySql() {
        // The column aliases here are the exact map keys that mapToInstance reads, including the
        // semester-numbered ones it builds. Renaming one silently drops that value. The left join
        // keeps credit rows that have no flag row.
        return "select "
                + "   t1.COURSECD as courseCd, "
                + "   t1.MAJORCD as majorCd, "
                + "   t1.COURSECODE as courseCode, "
                + "   t1.GRADE as grade, "
                + "   t1.CLASSCD as classCd, "
                + "   t1.SCHOOL_KIND as schoolKind, "
                + "   t1.CURRICULUM_CD as curriculumCd, "
                + "   t1.SUBCLASSCD as subClassCd, "
                + "   t1.CREDITS as credits, "
                + "   t1.ABSENCE_HIGH as absenceHigh, "
                + "   t1.GET_ABSENCE_HIGH as getAbsenceHigh, "
                + "   t1.ABSENCE_WARN as absenceWarnOfSemester1, "
                + "   t1.ABSENCE_WARN2 as absenceWarnOfSemester2, "
                + "   t1.ABSENCE_WARN3 as absenceWarnOfSemester3, "
                + "   t1.ABSENCE_WARN_RISHU_SEM1 as compAbsenceWarnOfSemester1, "
                + "   t1.ABSENCE_WARN_RISHU_SEM2 as compAbsenceWarnOfSemester2, "
                + "   t1.ABSENCE_WARN_RISHU_SEM3 as compAbsenceWarnOfSemester3, "
                + "   t1.ABSENCE_WARN_SHUTOKU_SEM1 as getAbsenceWarnOfSemester1, "
                + "   t1.ABSENCE_WARN_SHUTOKU_SEM2 as getAbsenceWarnOfSemester2, "
                + "   t1.ABSENCE_WARN_SHUTOKU_SEM3 as getAbsenceWarnOfSemester3, "
                + "   t1.REQUIRE_FLG as require, "
                + "   t2.NAMESPARE1 as useAbsenceWarnAsCount "
                + " from " + TABLE_NAME + " t1 "
                + "  left join " + TABLE_NAME2 + " t2 on t2.NAMECD1 = 'C042' "
                + "       and t2.NAMECD2 = '01' "
                + "       and t2.YEAR = t1.year "
                + "  where "
                + "   t1.YEAR = ? "
                + " order by "
                + "   t1.COURSECD, "
                + "   t1.MAJORCD, "
                + "   t1.COURSECODE, "
                + "   t1.GRADE, "
                + "   t1.CLASSCD, "
                + "   t1.SCHOOL_KIND, "
                + "   t1.CURRICULUM_CD, "
                + "   t1.SUBCLASSCD";
    }

    /**
     * SQLの?に渡すパラメータ
     * @param cm コントロールマスタ
     * @return パラメーターリスト
     */
    public Object[] getQueryParams(final ControlMaster cm) {
        // Binds the single ? (t1.YEAR) to the control master's current year as a string.
        return new Object[] { cm.getCurrentYearAsString() };
    }
}

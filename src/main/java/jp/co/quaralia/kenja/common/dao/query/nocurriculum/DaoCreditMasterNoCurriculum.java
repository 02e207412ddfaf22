/*
 * Loads the credit master rows for the current year and turns each row into a CreditMaster.
 * getQuerySql returns a query with one year placeholder, which getQueryParams fills. The query
 * joins one name-master row whose spare field switches the warning mode. mapToInstance then
 * receives each row as a map keyed by the column aliases. It resolves grade, course and subject
 * through the category in the inherited _cm, and the current semester from the same object chooses
 * which of the three per-semester warning columns is read. A row that cannot be resolved yields a
 * message string instead of a CreditMaster.
 */
package jp.co.quaralia.kenja.common.dao.query.nocurriculum;

import java.util.Map;

import jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader;
import jp.co.quaralia.kenja.common.dao.query.DaoCreditMaster;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.CreditMaster;
import jp.co.quaralia.kenja.common.domain.Grade;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.domain.SubClass;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 単位マスター用DAO.
 *
 */
public final class DaoCreditMasterNoCurriculum extends AbstractDaoLoader {
    /** テーブル名:単位マスター. */
    public static final String TABLE_NAME = "V_CREDIT_MST";

    /** テーブル名:名称マスター. */
    public static final String TABLE_NAME2 = "V_NAME_MST";

    /** ロガー. */
    private static final Log log = LogFactory.getLog(DaoCreditMaster.class);

    /** シングルトン. */
    private static final DaoCreditMasterNoCurriculum INSTANCE = new DaoCreditMasterNoCurriculum();

    /**
     * コンストラクタ. 外部からのインスタンス作成を抑止
     */
    private DaoCreditMasterNoCurriculum() {
        // The logger passed to the parent was obtained under the DaoCreditMaster class, so
        // messages from this class appear under that name.
        super(log);
    }

    /**
     * インスタンスを取得する.
     * @return インスタンス
     */
    public static DaoCreditMasterNoCurriculum getInstance() {
        // The single instance is created when the class is initialised, so all callers share one
        // object, including its inherited _cm.
        return INSTANCE;
    }

    /**
     * 単位マスターを作成する.
     * @param map マップ
     * @return 単位マスター
     */
    public Object mapToInstance(final Map map) {
        // Each failed lookup returns a message string rather than a CreditMaster, so whoever reads
        // the result must tell the two apart. The grade is resolved first because the course
        // lookup takes it as an argument.
        final Grade grade=Grade.getInstance(_cm.getCategory(),MapUtils.getString(map,"grade"));
        if(null==grade){
            return "不明な学年コード(grade)";
        }
        final Student.CourseInfo ci=Student.CourseInfo.create(_cm.getCategory(),
                MapUtils.getString(map,"courseCd"),MapUtils.getString(map,"majorCd"),
                MapUtils.getString(map,"courseCode"),grade);
        if(null==ci){
            log.fatal("コース情報(courseInfo)がnullはありえないはず");
            return  "不明なコース情報(courseCd,majorCd,courseCode,grade)";
        }
        final SubClass sc=SubClass.getInstance(_cm.getCategory(),null,null,null,
                MapUtils.getString(map,"subClass"));
        if(null==sc){
            return "不明な科目コード(subClass)";
        }
        // Only the exact value "1" turns the flag on. A missing value, including the null the left
        // join gives when no name-master row exists, falls back to "0" and so to false.
        final boolean useAbsenceWarnAsCount="1".equals(MapUtils.getString(map,"useAbsenceWarnAsCount","0"));

        // 現在学期に対応する警告値の項目名
        final String fieldWeeks,fieldCompAbsenceWarnOfSemester,fieldGetAbsenceWarnOfSemester;
        // 現在学期(from ControlMaster)
        final int currentSemesterCode=_cm.getCurrentSemester().getCode();
        // Semester codes 1 to 3 pick column aliases by suffix. For example, semester 2 with the
        // flag off reads compAbsenceWarnOfSemester2, getAbsenceWarnOfSemester2 and
        // absenceWarnOfSemester2. With the flag on, all three read absenceWarnOfSemester2.
        if((1<=currentSemesterCode) &&(currentSemesterCode<=3)){
            fieldWeeks="absenceWarnOfSemester"+String.valueOf(currentSemesterCode);
            if(useAbsenceWarnAsCount){
                fieldCompAbsenceWarnOfSemester=fieldWeeks;
                fieldGetAbsenceWarnOfSemester=fieldWeeks;
            }else{
                fieldCompAbsenceWarnOfSemester="compAbsenceWarnOfSemester"+String.valueOf(currentSemesterCode);
                fieldGetAbsenceWarnOfSemester="getAbsenceWarnOfSemester"+String.valueOf(currentSemesterCode);
            }
        }else{
            // For any other semester code no per-semester column is named, and the three warning
            // values rely on the default of 0 given in the constructor call below.
            fieldWeeks=null;
            fieldCompAbsenceWarnOfSemester=null;
            fieldGetAbsenceWarnOfSemester=null;
        }
        // The same rule as the warning flag applies: only "1" marks the subject as required, and a
        // missing value counts as "0".
        final boolean require="1".equals(MapUtils.getString(map,"require","0"));

        // The three warning values default to 0 when the column yields no value. Credits and both
        // absence limits have no default and may reach the constructor as null.
        final CreditMaster creditMaster=new CreditMaster(ci,sc,
                MapUtils.getInteger(map,"credits"),
                MapUtils.getDouble(map,"absenceHigh"),
                MapUtils.getDouble(map,"getAbsenceHigh"),
                MapUtils.getInteger(map,fieldCompAbsenceWarnOfSemester,new Integer(0)),
                MapUtils.getInteger(map,fieldGetAbsenceWarnOfSemester,new Integer(0)),
                MapUtils.getInteger(map,fieldWeeks,new Integer(0)),
                require,
                useAbsenceWarnAsCount);
        return creditMaster;
    }

    /**
     * SQLを取得する.<br>
     * col-1:t1.COURSECD     as courseCd
     * col-2:t1.MAJORCD      as majorCd
     * col-3:t1.COURSECODE   as courseCode
     * col-4:t1.GRADE      as grade
     * col-5:t1.SUBCLASSCD as subClass
     * col-6:t1.CREDITS    as credits
     * col-7:t1.ABSENCE_HIGH     as absenceHigh
     * col-8:t1.GET_ABSENCE_HIGH as getAbsenceHigh
     * col-9.t1.ABSENCE_WARN   as absenceWarnOfSemester1 - 3
     * col-10.t1.ABSENCE_WARN_RISHU   as compAbsenceWarnOfSemester1 - 3
     * col-11.t1.ABSENCE_WARN_SHUTOKU as getAbsenceWarnOfSemester1 - 3
     * @return SQL
     */
    public String getQuerySql() {
        // The left join keeps every credit row even when the name master has no matching C042
        // entry for that year. The select aliases must match the keys read in mapToInstance, and
        // the single placeholder is the year.
        String rtn=
        "select"+
        "    t1.COURSECD as courseCd,"+
        "    t1.MAJORCD as majorCd,"+
        "    t1.COURSECODE as courseCode,"+
        "    t1.GRADE as grade,"+
        "    t1.SUBCLASSCD as subClass,"+
        "    t1.CREDITS as credits,"+
        "    t1.ABSENCE_HIGH as absenceHigh,"+
        "    t1.GET_ABSENCE_HIGH as getAbsenceHigh,"+
        "    t1.ABSENCE_WARN as absenceWarnOfSemester1,"+
        "    t1.ABSENCE_WARN2 as absenceWarnOfSemester2,"+
        "    t1.ABSENCE_WARN3 as absenceWarnOfSemester3,"+
        "    t1.ABSENCE_WARN_RISHU_SEM1 as compAbsenceWarnOfSemester1,"+
        "    t1.ABSENCE_WARN_RISHU_SEM2 as compAbsenceWarnOfSemester2,"+
        "    t1.ABSENCE_WARN_RISHU_SEM3 as compAbsenceWarnOfSemester3,"+
        "    t1.ABSENCE_WARN_SHUTOKU_SEM1 as getAbsenceWarnOfSemester1,"+
        "    t1.ABSENCE_WARN_SHUTOKU_SEM2 as getAbsenceWarnOfSemester2,"+
        "    t1.ABSENCE_WARN_SHUTOKU_SEM3 as getAbsenceWarnOfSemester3,"+
        "    t1.REQUIRE_FLG as require,"+
        "    t2.NAMESPARE1 as useAbsenceWarnAsCount"+
        "  from V_CREDIT_MST t1 "+
        "  left join V_NAME_MST t2"+
        " on t2.NAMECD1 = 'C042'"+
        "        and t2.NAMECD2 = '01'"+
        "        and t2.YEAR = t1.year"+
        "   where"+
        "    t1.YEAR = ?"+
        "  order by"+
        "    t1.COURSECD,"+
        "    t1.MAJORCD,"+
        "    t1.COURSECODE,"+
        "    t1.GRADE,"+
        "    t1.SUBCLASSCD"
        ;
        return rtn;
    }

    /**
     * パラメータを取得する.
     * @param cm コントロールマスター
     * @return パラメータ
     */
    public Object[] getQueryParams(final ControlMaster cm) {
        // Supplies one value for the single placeholder in the query: the current year as a
        // string.
        return new Object[] {cm.getCurrentYearAsString()};
    }
}

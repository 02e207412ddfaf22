/*
 * Loads which students belong to which subject completion group and subject, for the current year,
 * semester and a fixed curriculum code. getQuerySql produces a query with three placeholders, and
 * getQueryParams fills them in the same order. mapToInstance receives each grouped row as a map
 * keyed by the aliases. It resolves the subject, then the student, then the group under the
 * student's homeroom grade, all through the category in the inherited _cm. It then adds the
 * student to a group-student object created for that group and subject.
 */
package jp.co.quaralia.kenja.common.dao.query.nocurriculum;

import java.util.Map;

import jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader;
import jp.co.quaralia.kenja.common.dao.query.DaoSubClassCompletionGroupStudent;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.domain.SubClass;
import jp.co.quaralia.kenja.common.domain.SubClassCompletionGroup;
import jp.co.quaralia.kenja.common.domain.SubClassCompletionGroupStudent;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 科目履修グループ生徒用DAO.
 *
 */
public final class DaoSubClassCompletionGroupStudentNoCurriculum extends AbstractDaoLoader {
    /** テーブル名:科目履修グループ別生徒. */
    public static final String TABLE_NAME = "SUBCLASS_STD_SELECT_DAT";

    /** ロガー. */
    private static final Log log = LogFactory.getLog(DaoSubClassCompletionGroupStudent.class);

    /** シングルトン. */
    private static final AbstractDaoLoader INSTANCE = new DaoSubClassCompletionGroupStudentNoCurriculum();

    /**
     * コンストラクタ. 外部からのインスタンス作成を抑止
     */
    private DaoSubClassCompletionGroupStudentNoCurriculum() {
        // The logger passed to the parent was obtained under the DaoSubClassCompletionGroupStudent
        // class, so messages appear under that name.
        super(log);
    }

    /**
     * インスタンス取得.
     * @return インスタンス
     */
    public static AbstractDaoLoader getInstance() {
        return INSTANCE;
    }

    /**
     * 科目履修グループ生徒を作成する.
     * @param map マップ
     * @return 科目
     */
    public Object mapToInstance(final Map map) {
        // Each failed lookup returns a message string instead of a subject, so the caller must
        // tell the two apart. The student is resolved before the group because the group lookup
        // needs the student's grade.
        final SubClass subClass=SubClass.getInstance(_cm.getCategory(),null,null,null,
                MapUtils.getString(map,"subclass"));
        if(null==subClass){
            return "不明な科目コード(subClass)";
        }
        final Student student=Student.getInstance(_cm.getCategory(),MapUtils.getString(map,"schregno"));
        if(null==student){
            return "不明な学籍番号(schregno)";
        }
        // The group is looked up by the student's homeroom grade together with the group code from
        // the row.
        final SubClassCompletionGroup subClassCompletionGroup=SubClassCompletionGroup.getInstance(_cm.getCategory(),student.getHomeRoom().getGrade(),MapUtils.getString(map,"subClassCompGroup"));
        if(null==subClassCompletionGroup){
            return "不明な履修科目グループコード(subClassCompGroup)";
        }
        // The created group-student object is not returned. The student is added to it here, and
        // the method returns the subject.
        final SubClassCompletionGroupStudent subClassCompletionGroupStudent=SubClassCompletionGroupStudent.create(subClassCompletionGroup,subClass);
        subClassCompletionGroupStudent.addStudent(student);
        return subClass;
    }

    /**
     * クエリSQLを取得する.
     * <pre>
     * col-1:  GROUPCD          as subClassCompGroup
     * col-2:  SUBCLASSCD       as subClass
     * col-3:  SCHREGNO         as schregno
     * </pre>
     * @return クエリSQL文
     */
    public String getQuerySql() {
        final StringBuffer sql = new StringBuffer(1024);
        sql.append("select");
        sql.append("    GROUPCD as subClassCompGroup,");
        sql.append("    SUBCLASSCD as subClass,");
        sql.append("    SCHREGNO as schregno");
        sql.append("  from ").append(TABLE_NAME);
        sql.append("  where YEAR = ?");
        sql.append("    and SEMESTER = ?");
        sql.append("    and CURRICULUM_CD = ?");
        // Grouping on all three selected columns collapses duplicate rows, so each group, subject
        // and student combination reaches mapToInstance once.
        sql.append("  group by ");
        sql.append("    GROUPCD,");
        sql.append("    SUBCLASSCD,");
        sql.append("    SCHREGNO");
        final String rtn=sql.toString();
        if (log.isDebugEnabled()) {
            log.debug("sql=["+rtn+"]");
        }
        return rtn;
    }

    /**
     * パラメータを取得する.
     * @param cm コントロールマスター
     * @return パラメータ
     */
    public Object[] getQueryParams(final ControlMaster cm) {
        // The values follow the placeholder order in the query: year, then current semester code,
        // then curriculum code.
        return new Object[] {
            cm.getCurrentYearAsString(),
            cm.getCurrentSemester().getCodeAsString(),

            // 教育課程コードは2に固定
            "2",
        };
    }

}

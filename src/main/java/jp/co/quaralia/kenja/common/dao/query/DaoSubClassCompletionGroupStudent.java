/*
 * Loads which students chose which subject within each course-completion group, for the current
 * year and semester, from SUBCLASS_STD_SELECT_DAT. For each row, mapToInstance resolves the
 * subject, the student and the group. It then records the student on a
 * SubClassCompletionGroupStudent built from that group and subject. The group is looked up by
 * category, grade and code, the same keys DaoSubClassCompletionGroup passes to create. The grade
 * comes from the student's home room, not from the row.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.domain.SubClass;
import jp.co.quaralia.kenja.common.domain.SubClassCompletionGroup;
import jp.co.quaralia.kenja.common.domain.SubClassCompletionGroupStudent;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 履修科目のグループ化情報
 *
 */
public final class DaoSubClassCompletionGroupStudent extends AbstractDaoLoader {
    /** DBテーブル名 */
    public static final String TABLE_NAME = "SUBCLASS_STD_SELECT_DAT";

    /** ログクラス */
    private static final Log log = LogFactory.getLog(DaoSubClassCompletionGroupStudent.class);

    /** このクラスがロード対象にするクエリ */
    private static final AbstractDaoLoader INSTANCE = new DaoSubClassCompletionGroupStudent();

    /**
     * The constructor is private, so the static INSTANCE is the only object and getInstance always
     * returns it.
     */
    private DaoSubClassCompletionGroupStudent() {
        super(log);
    }

    /**
     * @return 本クラスのインスタンス
     */
    public static AbstractDaoLoader getInstance() {
        return INSTANCE;
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#mapToInstance(java.util.Map)
     */
    public Object mapToInstance(Map map) {
        // The subject is identified by four columns taken together. If that combination is
        // unknown, a message string is returned in place of the subject.
        final SubClass subClass = SubClass.getInstance(
                _cm.getCategory(),
                MapUtils.getString(map, "classCd"),
                MapUtils.getString(map, "schoolKind"),
                MapUtils.getString(map, "curriculumCd"),
                MapUtils.getString(map, "subClassCd"));
        if (null == subClass) {
            return "不明な科目情報(classCd,schoolKind,curriculumCd,subClassCd)";
        }

        final Student student = Student.getInstance(
                _cm.getCategory(),
                MapUtils.getString(map, "schregno"));
        if (null == student) {
            return "不明な学籍番号(schregno)";
        }

        // The row has no grade column, so the grade is taken from the student's home room.
        final SubClassCompletionGroup subClassCompletionGroup
            =SubClassCompletionGroup.getInstance(
                    _cm.getCategory(),
                    student.getHomeRoom().getGrade(),
                    MapUtils.getString(map, "subClassCompGroup"));
        if (null == subClassCompletionGroup) {
            return "不明な履修科目グループコード(subClassCompGroup)";
        }

        final SubClassCompletionGroupStudent scgs
            = SubClassCompletionGroupStudent.create(subClassCompletionGroup, subClass);

        // Adds the current row's student to the object created from this group and subject.
        scgs.addStudent(student);

        // On success the caller receives the SubClass, not the group-student object.
        return subClass;
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
     */
    public String getQuerySql() {
        // The group by covers all six selected columns, which collapses duplicate rows. Each
        // group, subject and student combination is therefore mapped once.
        final StringBuffer sql = new StringBuffer(1024);
        sql.append("select");
        sql.append("    GROUPCD as subClassCompGroup,");
        sql.append("    CLASSCD as classCd,");
        sql.append("    SCHOOL_KIND as schoolKind,");
        sql.append("    CURRICULUM_CD as curriculumCd,");
        sql.append("    SUBCLASSCD as subClassCd,");
        sql.append("    SCHREGNO as schregno");
        sql.append("  from ").append(TABLE_NAME);
        sql.append("  where YEAR = ?");
        sql.append("    and SEMESTER = ?");
        sql.append("  group by ");
        sql.append("    GROUPCD,");
        sql.append("    CLASSCD,");
        sql.append("    SCHOOL_KIND,");
        sql.append("    CURRICULUM_CD,");
        sql.append("    SUBCLASSCD,");
        sql.append("    SCHREGNO");

        final String rtn = sql.toString();
        if (log.isDebugEnabled()) {
            log.debug("sql=[" + rtn + "]");
        }

        return rtn;
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQueryParams(jp.co.quaralia.kenja.common.domain.ControlMaster)
     */
    public Object[] getQueryParams(final ControlMaster cm) {
        // The order matches the placeholders: the year for YEAR, then the current semester code
        // for SEMESTER.
        return new Object[]{
                cm.getCurrentYearAsString(),
                cm.getCurrentSemester().getCodeAsString()
        };
    }
}

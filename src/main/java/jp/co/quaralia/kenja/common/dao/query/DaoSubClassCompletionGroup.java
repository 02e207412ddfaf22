/*
 * Loads the current year's course-completion groups from SUBCLASS_COMP_SELECT_MST and turns each
 * row into a SubClassCompletionGroup. getQuerySql supplies a statement with one placeholder, and
 * getQueryParams fills it with the current year. mapToInstance converts each result row, keyed by
 * the SQL column aliases, into a domain object. One shared instance is handed out by getInstance.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Grade;
import jp.co.quaralia.kenja.common.domain.SubClassCompletionGroup;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 履修科目のグループ化情報
 */
public final class DaoSubClassCompletionGroup extends AbstractDaoLoader {
    /** DBテーブル名 */
    public static final String TABLE_NAME = "SUBCLASS_COMP_SELECT_MST";

    /** ログクラス */
    private static final Log log = LogFactory.getLog(DaoSubClassCompletionGroup.class);

    /** このクラスがロード対象にするクエリ */
    private static final AbstractDaoLoader INSTANCE = new DaoSubClassCompletionGroup();

    /**
     * The constructor is private, so the static INSTANCE, which passes the class logger to the
     * base class, is the only object.
     */
    private DaoSubClassCompletionGroup() {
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
        // If Grade cannot resolve the grade code, a message string is returned instead of a group.
        // The code, name and abbreviation columns are passed to create without any check.
        final Grade grade = Grade.getInstance(_cm.getCategory(), MapUtils.getString(map, "grade"));
        if (null == grade) {
            return "不明な学年コード(grade)";
        }

        final String code = MapUtils.getString(map, "subClassCompGroup");

        final String name = MapUtils.getString(map, "name");
        final String abbv = MapUtils.getString(map, "abbv");

        final SubClassCompletionGroup subClassCompletionGroup
            = SubClassCompletionGroup.create(_cm.getCategory(), grade, code, name, abbv);

        return subClassCompletionGroup;
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
     */
    public String getQuerySql() {
        // The column aliases must match the keys read in mapToInstance. Rows come back ordered by
        // GROUPCD.
        final StringBuffer sql = new StringBuffer(1024);
        sql.append(" select ");
        sql.append("     GRADE as grade, ");
        sql.append("     GROUPCD as subClassCompGroup, ");
        sql.append("     NAME as name, ");
        sql.append("     ABBV as abbv ");
        sql.append("  from ").append(TABLE_NAME);
        sql.append("  where YEAR = ? ");
        sql.append("  order by ");
        sql.append("     GROUPCD ");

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
        // Supplies one value, for the single YEAR placeholder.
        return new Object[]{
                cm.getCurrentYearAsString(),
        };
    }
}

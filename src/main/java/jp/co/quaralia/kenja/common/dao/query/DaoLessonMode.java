/*
 * Loads lesson modes from V_NAME_MST rows with NAMECD1 'B002' for the current year and creates a
 * LessonModeImpl per row under the control master's category. getQueryParams supplies two values
 * in placeholder order: the fallback display order and the year. postLoad checks how many modes
 * the category holds. When that count is zero, it logs a fatal message and creates a default entry
 * so the category is never left empty.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.SQLException;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.CountFlagUtils;
import jp.co.quaralia.kenja.common.domain.LessonModeImpl;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 授業出欠の分析対象に使用する為の、授業出欠の扱いを設定するテーブル.
 */
public final class DaoLessonMode extends AbstractDaoLoader {
    /**
     * The SQL table name.
     */
    public static final String TABLE_NAME = "V_NAME_MST";

    /**
     * Logger of this class.
     */
    private static final Log log = LogFactory.getLog(DaoLessonMode.class);

    /**
     * The singleton of LessonMode.
     */
    private static final AbstractDaoLoader INSTANCE = new DaoLessonMode();

    /**
     * A hidden constructor.
     */
    @SuppressWarnings("unused")
    private DaoLessonMode() {
        super(log);
    }

    /**
     * Delegator of {@link #INSTANCE}.
     * @return the instance of LessonMode
     */
    public static AbstractDaoLoader getInstance() {
        // INSTANCE is created once at class initialization and returned to every caller.
        return INSTANCE;
    }

    /*
     * (non-Javadoc)
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#postLoad()
     */
    protected void postLoad() throws SQLException {
        // A count of zero means no lesson mode was registered for the category during loading.
        if (0 == LessonModeImpl.size(_cm.getCategory())) {
            // なければデフォルトを作成しておく.
            log.fatal("授業形態が名称マスタに設定されていません");
            // The one-argument create supplies the default mode for the category in place of the
            // missing name master rows.
            LessonModeImpl.create(_cm.getCategory());
        }
    }

    /**
     * {@inheritDoc} ---- jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#mapToInstance(java.util.Map)
     */
    public Object mapToInstance(Map data) {
        // CountFlagUtils.booleanValue converts the raw NAMESPARE1 string, which is null when the
        // column is null.
        boolean countFlag = CountFlagUtils.booleanValue(//
                MapUtils.getString(data, "countFlag"));
        // Arguments follow the aliases in getQuerySql, with countFlag already converted to a
        // boolean.
        return LessonModeImpl.create( //
                _cm.getCategory(), //
                MapUtils.getString(data, "code"), //
                MapUtils.getString(data, "name"), //
                MapUtils.getString(data, "shortName"), //
                countFlag, //
                MapUtils.getString(data, "displayOrder"));
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
     */
    public String getQuerySql() {
        // ltrim drops leading spaces from NAMECD2 and a null ABBV1 becomes an empty short name. A
        // null NAMESPARE2 takes the first parameter, so with 'zzz' such rows usually sort after
        // rows that have a display order. Ties are then broken by the untrimmed NAMECD2.
        return "select "
                + "   ltrim(NAMECD2) as code, "
                + "   NAME1 as name, "
                + "   coalesce(ABBV1,'') as shortName, "
                + "   NAMESPARE1 as countFlag, "
                + "   coalesce(NAMESPARE2,?) as displayOrder "
                + " from "
                + TABLE_NAME
                + "  where "
                + "   YEAR = ? "
                + " and "
                + "   NAMECD1 = 'B002' "
                + " order by "
                + "   displayOrder, NAMECD2";
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQueryParams(jp.co.quaralia.kenja.common.domain.ControlMaster)
     */
    public Object[] getQueryParams(ControlMaster cm) {
        // Order matters: 'zzz' fills the coalesce placeholder in the select list, which comes
        // before the YEAR placeholder in the SQL text.
        return new Object[] { "zzz", cm.getCurrentYearAsString() };
    }
}

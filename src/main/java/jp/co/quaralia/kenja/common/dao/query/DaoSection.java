/*
 * Loads the section view V_SECTION_MST for the current year in SECTIONCD order and turns each row
 * into a Section tied to the category of the inherited ControlMaster. The query text, its one year
 * parameter and the row mapping are given to the AbstractDaoLoader base as three separate hooks.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Section;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * セクションマスタ(V_SECTION_MST)データアクセス
 */
public final class DaoSection extends AbstractDaoLoader {
    /** 操作対象のテーブル名 */
    public static final String TABLE_NAME = "V_SECTION_MST";

    private static final Log log = LogFactory.getLog(DaoSection.class);

    private static final AbstractDaoLoader INSTANCE = new DaoSection();

    private DaoSection() {
        super(log);
    }

    /**
     * Singleton pattern
     * @return this class instance. never return null;
     */
    public static AbstractDaoLoader getInstance() {
        return INSTANCE;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#mapToInstance(java.util.Map)
     */
    public Object mapToInstance(final Map result) {
        // Code, name and abbreviation are read by the aliases used in getQuerySql; a key missing
        // from the map arrives here as null.
        return Section.create(_cm.getCategory(),
                              MapUtils.getString(result, "code"),
                              MapUtils.getString(result, "name"),
                              MapUtils.getString(result, "abbr"));
    }

    /**
     * {@inheritDoc}
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
     */
    public String getQuerySql() {
        // Ordering by SECTIONCD fixes the order in which rows reach mapToInstance and the Sections
        // are created.
        return "select"
        + "    SECTIONCD as code,"
        + "    SECTIONNAME as name,"
        + "    SECTIONABBV as abbr"
        + "  from " + TABLE_NAME
        + "  where"
        + "    YEAR = ?"
        + "  order by"
        + "    SECTIONCD"
        ;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQueryParams(ControlMaster)
     */
    public Object[] getQueryParams(final ControlMaster cm) {
        // The single bind value fills the one YEAR placeholder.
        return new Object[] {
                cm.getCurrentYearAsString(),
        };
    }
}

/*
 * Loads remark entries from NAME_MST rows whose NAMECD1 equals the NAMECD1 constant, and turns
 * each row into a KintaiRemark registered under the control master's category. The query binds
 * that constant and a length limit taken from MetaKintaiRemark, so rows with a null or too-long
 * NAME1 are left out, and rows come back ordered by code. preLoad registers an entry with an empty
 * name under KintaiRemark.EMPTY_CODE, and callers share the one instance returned by getInstance.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KintaiRemark;
import jp.co.quaralia.kenja.common.domain.MetaKintaiRemark;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 備考(Remarks)用のローダー.
 */
public final class DaoKintaiRemark extends AbstractDaoLoader {
    /**
     * The SQL table name.
     */
    public static final String TABLE_NAME = "NAME_MST";

    /**
     * 備考用データのSQL検索条件名称.
     */
    public static final String NAMECD1 = "C901";

    /**
     * Logger for this class
     */
    private static final Log log = LogFactory.getLog(DaoKintaiRemark.class);

    /**
     * The Singleton instance.
     */
    private static final DaoKintaiRemark INSTANCE = new DaoKintaiRemark();

    /**
     * 隠しコンストラクタ.
     */
    @SuppressWarnings("unused")
    private DaoKintaiRemark() {
        super(log);
    }

    /**
     * Delegator of Singleton.
     * @return the Singleton instance
     */
    public static DaoKintaiRemark getInstance() {
        // INSTANCE is built eagerly when the class initializes, so every caller gets the same
        // loader.
        return INSTANCE;
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#preLoad()
     */
    protected void preLoad() {
        // 備考を生成しておく.
        KintaiRemark.create(_cm.getCategory(), "", KintaiRemark.EMPTY_CODE);
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#mapToInstance(java.util.Map)
     */
    public Object mapToInstance(Map data) {
        // MapUtils.getString yields null for a missing key; the aliases name and code must match
        // those in getQuerySql.
        return KintaiRemark.create(
                _cm.getCategory(),
                MapUtils.getString(data, "name"),
                MapUtils.getString(data, "code"));
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
     */
    public String getQuerySql() {
        // The two placeholders are bound in order from getQueryParams: first NAMECD1, then the
        // length limit compared against length(NAME1).
        return "select "
                + "   NAME1 as name, "
                + "   NAMECD2 as code "
                + " from "
                + TABLE_NAME
                + "  where "
                + "   NAMECD1 = ? "
                + " and "
                + "   NAME1 is not null "
                + " and "
                + "   length(NAME1) <= ? "
                + " order by "
                + "   code";
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQueryParams(jp.co.quaralia.kenja.common.domain.ControlMaster)
     */
    public Object[] getQueryParams(ControlMaster cm) {
        // The limit is looked up by the category held in _cm.
        MetaKintaiRemark meta = MetaKintaiRemark.getInstance(_cm.getCategory());
        // Element order must follow the placeholder order in getQuerySql; the int limit is boxed
        // so it fits the Object array.
        Object[] args = new Object[] { NAMECD1,
                new Integer(meta.getLengthAsBytes()) };
        return args;
    }
}

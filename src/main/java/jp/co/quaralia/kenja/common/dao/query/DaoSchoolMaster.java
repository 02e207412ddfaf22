/*
 * Reads the absence-conversion settings from SCHOOL_MST for the current year and builds a
 * SchoolMaster from each row. It also stores each one on the inherited ControlMaster, so the last
 * row mapped is the one left in _cm.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.SchoolMaster;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 学校マスタ(SCHOOL_MST)アクセスクラス
 */
public final class DaoSchoolMaster extends AbstractDaoLoader {
    /** データを格納するテーブルの名前 */
    public static final String TABLE_NAME = "SCHOOL_MST";

    private static final Log log = LogFactory.getLog(DaoSchoolMaster.class);

    private static final AbstractDaoLoader INSTANCE = new DaoSchoolMaster();

    private DaoSchoolMaster() {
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
        // A missing or non-numeric ABSENT_COV_LATE defaults to 1; the covCode string goes to
        // AbsentConv.getInstance as read, including null when the column is absent.
        final SchoolMaster schoolMaster = new SchoolMaster(
                SchoolMaster.AbsentConv.getInstance(MapUtils.getString(result, "covCode")),
                MapUtils.getIntValue(result, "covLate", 1));

        log.debug("学校マスタ=" + schoolMaster);
        // This is a side effect beyond the return value: each mapped row replaces the school
        // master held by _cm.
        _cm.setSchoolMaster(schoolMaster);

        return schoolMaster;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
     */
    public String getQuerySql() {
        return "select"
        + "    ABSENT_COV as covCode,"
        + "    ABSENT_COV_LATE as covLate"
        + "  from " + TABLE_NAME
        + "  where"
        + "    YEAR = ?";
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

/*
 * Reads the V_SCHOOL_MST row for the control master's current year, builds a LessonCount from its
 * counting columns and attaches it to the school master. preLoad first loads DaoSchoolMaster with
 * the same connection and control master. That ordering matters because mapToInstance writes into
 * _cm.getSchoolMaster(). The shared instance is returned by getInstance, typed as
 * AbstractDaoLoader.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.SQLException;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.LessonCount;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 授業日数算出フラグ.
 */
public final class DaoLessonCount extends AbstractDaoLoader {
    /**
     * Absent flag table name.
     */
    public static final String TABLE_NAME = "V_SCHOOL_MST";

    /**
     * Logger of this class.
     */
    private static final Log log = LogFactory.getLog(DaoLessonCount.class);

    /**
     * The singleton of LessonCount.
     */
    private static final AbstractDaoLoader INSTANCE = new DaoLessonCount();

    /**
     * A hidden constructor.
     */
    @SuppressWarnings("unused")
    private DaoLessonCount() {
        super(log);
    }

    /**
     * Delegator of {@link #INSTANCE}.
     * @return the instance of LessonCount
     */
    public static AbstractDaoLoader getInstance() {
        // INSTANCE is created once at class initialization and returned to every caller.
        return INSTANCE;
    }

    /**
     * SchoolMasterを先にロードしておく.
     * @throws SQLException .
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#preLoad()
     */
    public void preLoad() throws SQLException {
        // SchoolMster
        DaoSchoolMaster.getInstance().load(_conn, _cm);
    }

    /**
     * {@inheritDoc}
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#mapToInstance(java.util.Map)
     */
    public Object mapToInstance(Map data) {
        // Each value comes from MapUtils.getIntValue, which returns the given default when the key
        // is missing or holds no number. The six values semOffdays through subVirus default to 0,
        // and the eight values jugyoJisuFlg through amariKuriage default to 1. For example, a null
        // SUB_ABSENT gives 0 and a null RISYU_BUNBO gives 1. The arguments go to the LessonCount
        // constructor in the same order as the select list.
        LessonCount absenceFlag = new LessonCount(MapUtils.getIntValue(data,
                "semOffdays", 0), MapUtils.getIntValue(data, "subOffdays", 0),
                MapUtils.getIntValue(data, "subAbsent", 0), MapUtils
                        .getIntValue(data, "subMourning", 0), MapUtils
                        .getIntValue(data, "subSuspend", 0), MapUtils
                        .getIntValue(data, "subVirus", 0), MapUtils.getIntValue(
                        data, "jugyoJisuFlg", 1), MapUtils.getIntValue(data,
                        "rishuBunsi", 1), MapUtils.getIntValue(data,
                        "rishuBunbo", 1), MapUtils.getIntValue(data,
                        "shutokuBunsi", 1), MapUtils.getIntValue(data,
                        "syutokuBunbo", 1), MapUtils.getIntValue(data,
                        "jituJifun", 1), MapUtils.getIntValue(data, "jituSyusu",
                        1), MapUtils.getIntValue(data, "amariKuriage", 1));
        // This is the only place here that sets the flag on the school master. It relies on
        // preLoad having loaded that master into _cm.
        _cm.getSchoolMaster().setAbsentFlag(absenceFlag);
        return absenceFlag;
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
     */
    public String getQuerySql() {
        // The column aliases must match the keys read in mapToInstance, or the defaults there are
        // used without any error. The single placeholder is YEAR.
        return "select "
                + "   SEM_OFFDAYS as semOffdays, "
                + "   SUB_OFFDAYS as subOffdays, "
                + "   SUB_ABSENT as subAbsent, "
                + "   SUB_MOURNING as subMourning, "
                + "   SUB_SUSPEND as subSuspend, "
                + "   SUB_VIRUS as subVirus, "
                + "   JUGYOU_JISU_FLG as jugyoJisuFlg, "
                + "   RISYU_BUNSI as rishuBunsi, "
                + "   RISYU_BUNBO as rishuBunbo, "
                + "   SYUTOKU_BUNSI as shutokuBunsi, "
                + "   SYUTOKU_BUNBO as syutokuBunbo, "
                + "   JITU_JIFUN as jituJifun, "
                + "   JITU_SYUSU as jituSyusu, "
                + "   AMARI_KURIAGE as amariKuriage "
                + " from "
                + TABLE_NAME
                + "  where "
                + "   YEAR = ?";
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQueryParams(jp.co.quaralia.kenja.common.domain.ControlMaster)
     */
    public Object[] getQueryParams(ControlMaster cm) {
        // The year is bound as the string from getCurrentYearAsString of the cm argument.
        return new Object[] { cm.getCurrentYearAsString() };
    }
}

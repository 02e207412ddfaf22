/*
 * Loads the day and period slots each staff member cannot work for the current year. It records
 * them on existing Staff objects instead of building new ones. Each row's day, period and staff
 * codes are resolved in that order. The first code that fails to resolve ends the row with a
 * message string, and a fully resolved row marks the staff member unavailable and returns null.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.DayOfWeek;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Staff;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * 職員不可データロードクラス(STAFF_OPEIMPOSS_DAT)
 * </pre>
 */
public final class DaoStaffCanNotWork extends AbstractDaoLoader {
    /** 操作対象のテーブル名 */
    public static final String TABLE_NAME = "STAFF_OPEIMPOSS_DAT";

    private static final Log log = LogFactory.getLog(DaoStaffCanNotWork.class);

    private static final AbstractDaoLoader INSTANCE = new DaoStaffCanNotWork();

    private DaoStaffCanNotWork() {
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
        // A missing or non-numeric DAYCD becomes -1 before the lookup; a null result is returned
        // as a message instead of being thrown.
        final DayOfWeek dow = DayOfWeek.getInstance(
                MapUtils.getIntValue(result, "dayOfWeek", -1));
        if (null == dow) {
            return "不明な曜日コード(dayOfWeek)";        }

        // Period and staff codes are resolved within the category of the inherited _cm; a null
        // lookup rejects the row before anything is changed.
        final Period period = Period.getInstance(_cm.getCategory(),
                MapUtils.getString(result, "period"));
        if (null == period) {
            return "不明な校時コード(period)";
        }

        final Staff staff = Staff.getInstance(_cm.getCategory(),
                MapUtils.getString(result, "staff"));
        if (null == staff) {
            return "不明な職員コード(staff)";
        }

        // This changes the shared Staff object in place, which is why the method returns nothing
        // for a row that succeeds.
        staff.setCanNotWorks(dow, period);

        return null;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
     */
    public String getQuerySql() {
        // Ordering by day, period and staff gives a fixed order in which unavailable slots are
        // added to each staff member.
        return "select"
        + "    DAYCD as dayOfWeek,"
        + "    PERIODCD as period,"
        + "    STAFFCD as staff"
        + "  from " + TABLE_NAME
        + "  where"
        + "    YEAR = ?"
        + "  order by"
        + "    DAYCD, PERIODCD, STAFFCD"
        ;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQueryParams(ControlMaster)
     */
    public Object[] getQueryParams(final ControlMaster cm) {
        return new Object[] {
                cm.getCurrentYearAsString(),
        };
    }
}

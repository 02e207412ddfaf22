/*
 * Loads the regular lesson rows of one date in the current year and semester, joined with each
 * chair's staff codes, and turns each row into a UsualSchedule. getInstance fills one shared
 * static instance with the date, staff, permission and target set, so each call overwrites the
 * state of the previous one and the object cannot serve two loads at the same time. preLoad fills
 * _specials with the extra staff for the date, and mapToInstance reads them when it attaches staff
 * to a schedule, so preLoad has to run before any row is mapped. postLoad reads the HR roll-call
 * status for the schedules that were collected.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.KenjaPermission;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.util.KenjaMapUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 指定職員の出欠実施状況の取得<br>
 * 出欠実施状況の取得。<br>
 * <br>
 */
public final class DaoStaffSchedule extends AbstractDaoLoader {
    /** ロガー。 */
    private static final Log log = LogFactory.getLog(DaoStaffSchedule.class);
    /** インスタンス。 */
    private static final DaoStaffSchedule INSTANCE = new DaoStaffSchedule();
    /** 日付。 */
    private KenjaDateImpl _date;
    /** 指定職員。 */
    private Staff _staff;
    /** 指定職員に対する権限。 */
    private KenjaPermission _perm;
    /** 「学籍_事務主管(06)」はtrue、それ以外はfalse。 */
    private boolean _isAdministratorGroup;
    /** 通常授業データ。 */
    private Set _schedules;
    /** 追加担当。 */
    private SpecialStaffs _specials;

    /**
     * プライベートコンストラクター。
     */
    private DaoStaffSchedule() {
        super(log);
    }

    /**
     * インスタンスを得る。<br>
     * <br>
     * 
     * @param date
     *            日付
     * @param staff
     *            指定職員
     * @param perm
     *            指定職員に対する権限
     * @param isAdministratorGroup
     *            「学籍_事務主管(06)」はtrue、それ以外はfalse
     * @param schedules
     *            通常授業データ
     * @return インスタンス。通常授業データがnullならnull
     */
    public static DaoStaffSchedule getInstance(final KenjaDateImpl date, final Staff staff, final KenjaPermission perm,
        final boolean isAdministratorGroup, final Set schedules) {
        // A null target set returns null instead of the shared instance, so callers must check the
        // result before calling load.
        if (null == schedules) {
            return null;
        }
        INSTANCE._date = date;
        INSTANCE._staff = staff;
        INSTANCE._perm = perm;
        INSTANCE._isAdministratorGroup = isAdministratorGroup;
        INSTANCE._schedules = schedules;
        // A new SpecialStaffs on each call keeps extra staff read for an earlier date out of this
        // load.
        INSTANCE._specials = new SpecialStaffs();
        return INSTANCE;
    }

    /** 読込み前に追加担当を読み込む。 */
    protected void preLoad() throws SQLException {
        DaoUsualScheduleStaff.getInstance(new KenjaDate[] { _date }, _specials).load(_conn, _cm);
    }

    /** 読込み後にHR出欠実施状況を読み込む。 */
    protected void postLoad() throws SQLException {
        DaoUsualScheduleHRRollCalled.getInstance(_date, _schedules).load(_conn, _cm);
    }

    /**
     * RS→オブジェクト。
     * @param pMap RSのMap
     * @return インスタンス
     */
    public Object mapToInstance(final Map pMap) {
        Object rtn = null;
        final KenjaDateImpl date = KenjaMapUtils.getKenjaDateImpl(pMap, "date");
        // The lookups run in a fixed order: period, chair, roll-call div, data div, then staff.
        // The first unknown code makes the result a message string naming that column, and no
        // schedule is built for the row.
        final Period period = Period.getInstance(_cm.getCategory(), MapUtils.getString(pMap, "period"));
        if (null == period) {
            rtn = "不明な校時コード(period)";
        } else {
            final Chair chair = Chair.getInstance(_cm.getCategory(), MapUtils.getString(pMap, "chair"));
            if (null == chair) {
                rtn = "不明な講座コード(chair)";
            } else {
                // If the column is absent or not numeric, MapUtils turns it into -1 before the
                // lookup.
                final UsualSchedule.RollCalledDiv roll = UsualSchedule.RollCalledDiv.getInstance(MapUtils.getIntValue(pMap, "rollCalledDiv", -1));
                if (null == roll) {
                    rtn = "不明な出欠実施区分(rollCalledDiv)";
                } else {
                    final UsualSchedule.DataDiv data = UsualSchedule.DataDiv.getInstance(MapUtils.getIntValue(pMap, "dataDiv", -1));
                    if (null == data) {
                        rtn = "不明なデータ区分(dataDiv)";
                    } else {
                        final Staff staff = Staff.getInstance(_cm.getCategory(), MapUtils.getString(pMap, "staff"));
                        if (null == staff) {
                            rtn = "不明な職員コード(staff)";
                        } else {
                            // The schedule is built and returned even when the check below leaves
                            // it out of the target set.
                            final UsualSchedule schedule = new UsualSchedule(Schedule.DirtyMark.CLEAN, date, period, chair, roll, data);    // NOPMD
                            schedule.setStaffs(_specials.get(date, period, chair));
                            // The row is kept if its chair staff is the given staff, if the given
                            // staff is among the extra staff, or if the permission allows reading
                            // or writing. The query returns one row for each staff member of a
                            // chair, so the same date, period and chair can arrive here several
                            // times.
                            if (staff.equals(_staff)
                            || schedule.getStaffs().contains(_staff)
                            || _perm.isWritable()
                            || _perm.isReadable()) {
                                _schedules.add(schedule);
                            }
                            rtn = schedule;
                        }
                    }
                }
            }
        }
        return rtn;
    }

    /**
     * @return SQL
     */
    public String getQuerySql() {
        // Joins the schedule to the chair and its staff on year, semester and chair code, which
        // gives one result row for each staff member of each scheduled chair.
        return "select "
                + "   usual.EXECUTEDATE as date, "
                + "   usual.PERIODCD as period, "
                + "   usual.CHAIRCD as chair, "
                + "   usual.EXECUTED as rollCalledDiv, "
                + "   usual.DATADIV as dataDiv, "
                + "   csd.STAFFCD as staff "
                + " from SCH_CHR_DAT as usual, CHAIR_DAT as cd, CHAIR_STF_DAT as csd "
                + " where usual.YEAR      = cd.YEAR "
                + "   and usual.SEMESTER  = cd.SEMESTER "
                + "   and usual.CHAIRCD   = cd.CHAIRCD "
                + "   and cd.YEAR         = csd.YEAR "
                + "   and cd.SEMESTER     = csd.SEMESTER "
                + "   and cd.CHAIRCD      = csd.CHAIRCD "
                + "   and usual.YEAR = ? "
                + "   and usual.SEMESTER = ? "
                + "   and usual.EXECUTEDATE = ?"
                ;
    }

    /** {@inheritDoc} */
    public Object[] getQueryParams(final ControlMaster pCm) {
        // The order matches the three placeholders in getQuerySql: year, semester, then the date
        // as an SQL date.
        return new Object[] {
            pCm.getCurrentYearAsString(),
            pCm.getCurrentSemester().getCodeAsString(),
            _date.getSQLDate(),
        };
    }
}

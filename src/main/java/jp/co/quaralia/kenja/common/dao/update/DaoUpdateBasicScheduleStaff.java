/*
 * Keeps the per-staff rows of one basic timetable, fixed by the sequence number passed to the
 * constructor, in step with a timetable slot. A slot is keyed by year, semester, BSCSEQ, weekday
 * code, period and chair. insert writes one row for each special staff member of the slot, delete
 * removes every staff row of the slot, and update does delete followed by insert. The two inner
 * updaters are created once in the constructor and reused for every call, so the caller must
 * finish with closeQuietly to release both.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.domain.BasicSchedule;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.lang.QuietlyClosable;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基本時間割 (担当職員版) のInsert,Update,Deleteを行う。
 *
 */
public class DaoUpdateBasicScheduleStaff implements QuietlyClosable {
    static final Log log = LogFactory.getLog(DaoUpdateBasicScheduleStaff.class);

    private final Connection _conn;
    private final ControlMaster _cm;
    private final KenjaParameters _params;
    /**
     * Fixed for the life of the object; every row written or removed carries this BSCSEQ.
     */
    private final int _seq;
    private final Insert _insert;
    private final Delete _delete;

    /**
     * コンストラクタ。
     *
     * @param conn 接続
     * @param cm コントロールマスタ
     * @param params パラメータ
     * @param seq 基本時間割のSEQ
     */
    public DaoUpdateBasicScheduleStaff(
            final Connection conn,
            final ControlMaster cm,
            final KenjaParameters params,
            final int seq
    ) {
        _conn = conn;
        _cm = cm;
        _params = params;
        _seq = seq;
        // Both updaters are built eagerly on the same connection and sequence, so closeQuietly has
        // to close both.
        _insert = new Insert(conn, cm, params, seq);
        _delete = new Delete(conn, cm, params, seq);
    }

    public static String getTableName() {
        return "SCH_PTRN_STF_DAT";
    }

    public int insert(final BasicSchedule schedule) throws SQLException {
        final int i = _insert.insert(schedule);
        log.debug("      insert:" + i);
        return i;
    }

    public int update(final BasicSchedule schedule) throws SQLException {
        // Replaces the slot's staff rows with the schedule's current staff set and returns only
        // the insert count. If the slot had 2 staff and now has 3, d is 2 and 3 is returned. With
        // an empty set the rows are still deleted and 0 is returned.
        final int d = _delete.delete(schedule);
        final int i = _insert.insert(schedule);
        log.debug("      update(delete:" + d + ", insert:" + i + ")");
        return i;
    }

    /**
     * Removes by slot key, so all staff rows of the slot go at once regardless of which staff they
     * name.
     */
    public int delete(final BasicSchedule schedule) throws SQLException {
        final int d = _delete.delete(schedule);
        log.debug("      delete:" + d);
        return d;
    }

    /**
     * insert文を実行するクラス。
     *
     */
    private class Insert extends AbstractDaoUpdator {
        private final int _seq;

        public Insert(final Connection conn,
                      final ControlMaster cm,
                      final KenjaParameters params,
                      final int seq) {
            super(DaoUpdateBasicScheduleStaff.log, conn, cm, params);
            _seq = seq;
        }

        public String getUpdateSql() {
            final StringBuffer sql = new StringBuffer();
            sql.append("insert into ").append(DaoUpdateBasicScheduleStaff.getTableName())
               .append(" (")
               .append(" STAFFCD,")
               .append(" YEAR,")
               .append(" SEMESTER,")
               .append(" BSCSEQ,")
               .append(" DAYCD,")
               .append(" PERIODCD,")
               .append(" CHAIRCD,")
               .append(" REGISTERCD,")
               .append(" UPDATED")
               .append(") values (")
               .append(" ?,?,?,?,?,?,?,?,current timestamp")
               .append(")");
            return sql.toString();
        }

        private void set(final KenjaPS ps, final BasicSchedule schedule) throws SQLException {
            final ControlMaster cm = getControlMaster();
            // Starts at 2 because placeholder 1 (STAFFCD) is rebound for each staff member in
            // insert.
            int c = 2;
            ps.setString(c++, cm.getCurrentYearAsString());
            ps.setString(c++, cm.getCurrentSemester().getCodeAsString());
            ps.setInt(c++, _seq);
            // DAYCD is the numeric day-of-week value of the schedule's date, stored as a string,
            // so dates falling on the same weekday share one code.
            ps.setString(c++, String.valueOf(schedule.getDate().getDayOfWeek().getValue()));
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
            // REGISTERCD is the operator's staff code from the parameters, not the staff member
            // being scheduled.
            ps.setString(c++, getParameters().getStaffCd());
        }

        public int insert(final BasicSchedule schedule) throws SQLException {
            final Set staffs = schedule.getSpecialStaffs();
            // With no special staff, no statement is obtained and nothing is written.
            if (staffs.isEmpty()) {
                return 0;
            }
            final KenjaPS ps = ps();
            set(ps, schedule);
            int rows = 0;
            for (final Iterator it = staffs.iterator(); it.hasNext();) {
                final Staff staff = (Staff) it.next();
                // Only STAFFCD changes per iteration; the slot key bound in set stays the same, so
                // one row is written per staff member.
                ps.setString(1, staff.getCode());
                rows += super.executeUpdate();
            }
            return rows;
        }
    }

    /**
     * delete文を実行するクラス。
     *
     */
    private class Delete extends AbstractDaoUpdator {
        private final int _seq;

        public Delete(final Connection conn,
                      final ControlMaster cm,
                      final KenjaParameters params,
                      final int seq) {
            super(DaoUpdateBasicScheduleStaff.log, conn, cm, params);
            _seq = seq;
        }

        public String getUpdateSql() {
            final StringBuffer sql = new StringBuffer();
            sql.append("delete from ")
               .append(DaoUpdateBasicScheduleStaff.getTableName())
               .append(" where YEAR = ?")
               .append("  and SEMESTER = ?")
               .append("  and BSCSEQ = ?")
               .append("  and DAYCD = ?")
               .append("  and PERIODCD = ?")
               .append("  and CHAIRCD = ?");
            return sql.toString();
        }

        /**
         * Builds the key exactly as Insert.set does, so a delete matches the rows Insert wrote for
         * the same schedule.
         */
        private void set(final KenjaPS ps,
                         final BasicSchedule schedule) throws SQLException {
            final ControlMaster cm = getControlMaster();
            int c = 1;
            ps.setString(c++, cm.getCurrentYearAsString());
            ps.setString(c++, cm.getCurrentSemester().getCodeAsString());
            ps.setInt(c++, _seq);
            ps.setString(c++, String.valueOf(schedule.getDate().getDayOfWeek().getValue()));
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
        }

        public int delete(final BasicSchedule schedule) throws SQLException {
            final KenjaPS ps = ps();
            set(ps, schedule);
            return super.executeUpdate();
        }
    }

    /* (非 Javadoc)
     * @see jp.co.quaralia.kenja.common.lang.QuietlyClosable#closeQuietly()
     */
    public void closeQuietly() {
        // Closes both updaters created in the constructor; each must be released even when only
        // one was used.
        _insert.closeQuietly();
        _delete.closeQuietly();
    }
}

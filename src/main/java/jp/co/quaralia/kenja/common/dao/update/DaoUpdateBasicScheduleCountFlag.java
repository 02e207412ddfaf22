/*
 * Keeps the per-home-room count flags of basic timetable rows in SCH_PTRN_COUNTFLG_DAT, in step
 * with the main pattern table. Each instance is bound to one header sequence number and prepares
 * one insert statement and one delete statement up front. Insert writes one row per home room of
 * the schedule's chair, update deletes all of the key's rows and then inserts them again, and
 * delete removes them all. closeQuietly must be called to release both statements.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.domain.BasicSchedule;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.CountFlagUtils;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.lang.QuietlyClosable;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DaoUpdateBasicScheduleCountFlag implements
        QuietlyClosable {
    static final Log log = LogFactory
            .getLog(DaoUpdateBasicScheduleCountFlag.class);

    private final Connection _conn;
    private final ControlMaster _cm;
    private final KenjaParameters _params;
    /**
     * Fixed for this object's life; rows are always read and written under this one sequence
     * number.
     */
    private final int _seq;
    private final Insert _insert;
    private final Delete _delete;

    public DaoUpdateBasicScheduleCountFlag(Connection conn, ControlMaster cm,
            KenjaParameters params, int seq) {
        _conn = conn;
        _cm = cm;
        _params = params;
        _seq = seq;
        // Both statements are created in the constructor, so closeQuietly must be called even if
        // insert, update or delete is never used.
        _insert = new Insert(_conn, _cm, _params, _seq);
        _delete = new Delete(_conn, _cm, _params, _seq);
    }

    public static String getTableName() {
        return "SCH_PTRN_COUNTFLG_DAT";
    }

    public int insert(BasicSchedule schedule) throws SQLException {
        int i = _insert.insert(schedule);
        log.debug("      insert:" + i);
        return i;
    }

    /**
     * Deletes all grade and class rows for the key and then inserts the current ones, returning
     * only the insert count. For example, 3 old rows and a chair with 2 home rooms give d=3 and
     * i=2. If the schedule has no flags, the rows are removed and none are written back.
     */
    public int update(BasicSchedule schedule) throws SQLException {
        int d = _delete.delete(schedule);
        int i = _insert.insert(schedule);
        log.debug("      update(delete:" + d + ", insert:" + i + ")");
        return i;
    }

    public int delete(BasicSchedule schedule) throws SQLException {
        int d = _delete.delete(schedule);
        log.debug("      delete:" + d);
        return d;
    }

    private class Insert extends AbstractDaoUpdator {
        private final int _seq;

        public Insert(final Connection conn, final ControlMaster cm,
                final KenjaParameters params, final int seq) {
            super(DaoUpdateBasicScheduleCountFlag.log, conn, cm, params);
            _seq = seq;
        }

        public String getUpdateSql() {
            final StringBuffer sb = new StringBuffer();
            sb.append("insert into ");
            sb.append(DaoUpdateBasicScheduleCountFlag.getTableName());
            sb.append(" (");
            sb.append(" GRADE,");
            sb.append(" HR_CLASS,");
            sb.append(" COUNTFLG,");
            sb.append(" YEAR,");
            sb.append(" SEMESTER,");
            sb.append(" BSCSEQ,");
            sb.append(" DAYCD,");
            sb.append(" PERIODCD,");
            sb.append(" CHAIRCD,");
            sb.append(" REGISTERCD,");
            sb.append(" UPDATED");
            sb.append(") values (");
            // Ten placeholders plus UPDATED, which is filled by the database timestamp rather than
            // bound.
            sb.append(" ?,?,?,?,?,?,?,?,?,?,current timestamp");
            sb.append(")");
            return sb.toString();
        }

        // parameters 1-3 (grade, class, flag) are set per home room in insert()
        private void set(final KenjaPS ps, final BasicSchedule schedule)
                throws SQLException {
            final ControlMaster cm = getControlMaster();
            // The key values and the register code go into parameters 4 to 10 once, because they
            // stay the same for every home-room row written in the loop.
            int c = 4;
            ps.setString(c++, cm.getCurrentYearAsString());
            ps.setString(c++, cm.getCurrentSemester().getCodeAsString());
            ps.setInt(c++, _seq);
            ps.setString(c++, String.valueOf(schedule.getDate().getDayOfWeek()
                    .getValue()));
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
            ps.setString(c++, getParameters().getStaffCd());
        }

        /**
         * Executes the same statement once per home room of the chair and sums the counts. For
         * example, 3 home rooms give 3 executions, and 3 rows if each inserts one.
         */
        public int insert(BasicSchedule schedule) throws SQLException {
            final Map countFlags = schedule.getCountFlags();
            // With no flag map, or an empty one, nothing is written and 0 is returned, even if the
            // chair has home rooms.
            if (null == countFlags || countFlags.isEmpty()) {
                return 0;
            }
            final KenjaPS ps = ps();
            set(ps, schedule);
            int rows = 0;
            for (final Iterator it = schedule.getChair().getHomeRooms()
                    .iterator(); it.hasNext();) {
                final HomeRoom hr = (HomeRoom) it.next();
                ps.setString(1, hr.getGrade().getCode());
                ps.setString(2, hr.getRoom());
                // The lookup is keyed by the HomeRoom object; a home room with no entry gets
                // CountFlagUtils.DEFAULT_COUNT_FLAG.
                Boolean b = (Boolean) countFlags.get(hr);
                if (null == b) {
                    b = CountFlagUtils.DEFAULT_COUNT_FLAG;
                }
                // Stored as "1" for true and "0" for false, and a null would also become "1".
                ps.setString(3, BooleanUtils.toString(b, "1", "0", "1"));
                rows += super.executeUpdate();
            }
            return rows;
        }
    }

    private class Delete extends AbstractDaoUpdator {
        private final int _seq;

        public Delete(final Connection conn, final ControlMaster cm,
                final KenjaParameters params, final int seq) {
            super(DaoUpdateBasicScheduleCountFlag.log, conn, cm, params);
            _seq = seq;
        }

        /**
         * There is no GRADE or HR_CLASS condition, so one call removes the flags of every home
         * room for that schedule key.
         */
        public String getUpdateSql() {
            final StringBuffer sb = new StringBuffer();
            sb.append("delete from ");
            sb.append(DaoUpdateBasicScheduleCountFlag.getTableName());
            sb.append(" where YEAR = ?");
            sb.append("  and SEMESTER = ?");
            sb.append("  and BSCSEQ = ?");
            sb.append("  and DAYCD = ?");
            sb.append("  and PERIODCD = ?");
            sb.append("  and CHAIRCD = ?");
            return sb.toString();
        }

        private void set(final KenjaPS ps, final BasicSchedule schedule)
                throws SQLException {
            final ControlMaster cm = getControlMaster();
            int c = 1;
            ps.setString(c++, cm.getCurrentYearAsString());
            ps.setString(c++, cm.getCurrentSemester().getCodeAsString());
            ps.setInt(c++, _seq);
            ps.setString(c++, String.valueOf(schedule.getDate().getDayOfWeek()
                    .getValue()));
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
        }

        public int delete(BasicSchedule schedule) throws SQLException {
            final KenjaPS ps = ps();
            set(ps, schedule);
            return super.executeUpdate();
        }
    }

    /**
     * Releases both statements created in the constructor.
     */
    public void closeQuietly() {
        _insert.closeQuietly();
        _delete.closeQuietly();
    }
}

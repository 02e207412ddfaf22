/*
 * Saves one basic timetable pattern: it creates or renames the pattern header, then writes the
 * pattern's schedule rows to SCH_PTRN_DAT. save first resolves the header sequence number and
 * removes null and non-BasicSchedule entries from the matrix list. saveDB then deletes the
 * discarded schedules and writes each live schedule according to its dirty mark. Every row change
 * is mirrored to the staff and count-flag tables through their own DAOs. After the rows are
 * written, schedules are marked clean and the header cache is reloaded. All statements share the
 * caller's connection, and this class neither commits nor closes it.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.dao.query.DaoBasicScheduleHeader;
import jp.co.quaralia.kenja.common.domain.BasicSchedule;
import jp.co.quaralia.kenja.common.domain.BasicScheduleHeader;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DaoUpdateBasicSchedule {
    static final Log log = LogFactory.getLog(DaoUpdateBasicSchedule.class);

    /**
     * Shared with every helper DAO built in saveHeader and saveDB; the caller owns the
     * connection's transaction and lifetime.
     */
    private final Connection _conn;
    private final ControlMaster _cm;
    private final KenjaParameters _params;

    public DaoUpdateBasicSchedule(Connection conn, ControlMaster cm,
            KenjaParameters params) {
        _conn = conn;
        _cm = cm;
        _params = params;
    }

    public static String getTableName() {
        return "SCH_PTRN_DAT";
    }

    /**
     * Returns the sequence number that rows must be written under. For example, if seq equals the
     * NEW_TITLE marker, a new header is inserted and its generated number is returned; any other
     * seq, say 3, keeps 3 and only its title is rewritten.
     */
    private int saveHeader(Integer seq, String title) throws SQLException {
        DaoUpdateBasicScheduleHeader daoH = new DaoUpdateBasicScheduleHeader(_conn, _cm, _params);
        final int newSeq;
        // The comparison is on boxed values, so a null seq goes to the else branch, where intValue
        // fails; callers must pass a non-null seq.
        if (Integer.valueOf(BasicScheduleHeader.NEW_TITLE.getSeq()).equals(seq)) {
            newSeq = daoH.insert(title);
            log.debug("insert:" + newSeq);
        } else {
            newSeq = seq.intValue();
            daoH.updateTitle(seq, title);
            log.debug("update:" + newSeq + "," + title);
        }

        return newSeq;
    }

    /**
     * Returns the header sequence the pattern was saved under, which differs from seq when a new
     * title was created. The old seq is still passed to saveDB so unchanged rows can be copied to
     * the new header.
     */
    public int save(Integer seq, String title, ScheduleMatrix matrix) throws SQLException {
        final StopWatch sw = new StopWatch();
        sw.start();
        log.debug("START saveDB");
        Integer newSeq = Integer.valueOf(saveHeader(seq, title));
        List list = matrix.toList();
        // Copied into a new set so that the removeAll below does not change the matrix's own
        // collection; TreeSet needs its elements to be mutually comparable.
        final Set trushed = new TreeSet(matrix.getTrushedSchedules());
        log.debug(list.size() + "(" + trushed.size() + ")" + "件");
        // Must run before removeAll and saveDB, because both later loops cast every element to
        // BasicSchedule.
        check(list);
        // Discarded schedules that are still in the live list are not pre-deleted. Otherwise a
        // CLEAN schedule under an unchanged seq would be deleted first and then skipped by
        // saveOne, so it would be lost.
        trushed.removeAll(list);
        log.debug(list.size() + "(" + trushed.size() + ")" + "件");

        try {
            saveDB(seq.intValue(), newSeq.intValue(), list, trushed);
            // Reached only if saveDB completes without an exception; on failure the dirty marks
            // stay, so a later save writes the same rows again.
            clearDirty(list);
        } finally {
            log.debug("FINISH saveDB:" + list.size() + "件" + sw);
        }

        // The header cache for the category is dropped and reloaded, so a newly inserted or
        // renamed title becomes visible to later readers.
        BasicScheduleHeader.clearAll(_cm.getCategory());
        DaoBasicScheduleHeader.getInstance().load(_conn, _cm);

        return newSeq.intValue();
    }

    /**
     * Removes, in place, entries that later casts cannot handle, logging each one removed.
     */
    private void check(List list) {
        for (Iterator it = list.iterator(); it.hasNext();) {
            Object obj = it.next();
            if (null == obj) {
                log.error("null");
                it.remove();
            } else if (!(obj instanceof BasicSchedule)) {
                log.error("基本時間割ではない:" + obj.getClass().getName());
                it.remove();
            }
        }
    }

    private void clearDirty(List list) {
        for (Iterator it = list.iterator(); it.hasNext();) {
            final BasicSchedule schedule = (BasicSchedule) it.next();
            if (Schedule.DirtyMark.CLEAN == schedule.getDirtyMark()) {
                continue;
            }
            schedule.setDirty(Schedule.DirtyMark.CLEAN);
        }
    }

    /**
     * Deletes the discarded schedules first, then saves the live ones, using statements bound to
     * newSeq. The finally block closes the three statement holders even when a write throws.
     */
    private void saveDB(int oldSeq, int newSeq, List list, Set trushed) throws SQLException {
        Insert daoIns = null;
        Update daoUpd = null;
        Delete daoDel = null;
        DaoUpdateBasicScheduleStaff daoStaff = null;
        DaoUpdateBasicScheduleCountFlag daoCountFlag = null;
        try {
            daoIns = new Insert(_conn, _cm, _params, newSeq);
            daoUpd = new Update(_conn, _cm, _params, newSeq);
            daoDel = new Delete(_conn, _cm, _params, newSeq);
            daoStaff = new DaoUpdateBasicScheduleStaff(_conn, _cm, _params, newSeq);
            daoCountFlag = new DaoUpdateBasicScheduleCountFlag(_conn, _cm, _params, newSeq);

            log.debug(">>ゴミなどをあらかじめ削除する");
            for (final Iterator it = trushed.iterator(); it.hasNext();) {
                final BasicSchedule schedule = (BasicSchedule) it.next();
                deleteOne(schedule, daoDel, daoStaff, daoCountFlag);
            }

            log.debug(">>実際に更新する");
            for (final Iterator it = list.iterator(); it.hasNext();) {
                final BasicSchedule schedule = (BasicSchedule) it.next();
                saveOne(oldSeq, newSeq, schedule, daoIns, daoUpd, daoDel, daoStaff, daoCountFlag);
            }
        } finally {
            if (null != daoIns) {
                daoIns.closeQuietly();
            }
            if (null != daoUpd) {
                daoUpd.closeQuietly();
            }
            if (null != daoDel) {
                daoDel.closeQuietly();
            }
        }
    }

    /**
     * Chooses the write from the dirty mark. CLEAN is copied only when saving under a new header
     * (for example old 3 and new 7). EDITED is updated, or inserted when no row matched. DELETED
     * is removed. Any other mark is only logged.
     */
    private void saveOne(final int oldSeq, final int newSeq, final BasicSchedule schedule,
            final DaoUpdateBasicSchedule.Insert daoIns, final DaoUpdateBasicSchedule.Update daoUpd,
            final DaoUpdateBasicSchedule.Delete daoDel,
            final DaoUpdateBasicScheduleStaff daoStaff,
            final DaoUpdateBasicScheduleCountFlag daoCountFlag)
            throws SQLException {
        final Schedule.DirtyMark mark = schedule.getDirtyMark();
        if (Schedule.DirtyMark.CLEAN == mark) {
            // Rows of an unchanged schedule exist only under the old header, so they must be
            // inserted under the new number; under the same number there is nothing to write.
            if (oldSeq != newSeq) {
                int c = daoIns.insert(schedule);
                log.debug("    insert:" + c + ":" + schedule);
                daoStaff.insert(schedule);
                daoCountFlag.insert(schedule);
            }
        } else if (Schedule.DirtyMark.EDITED == mark) {
            int c = daoUpd.update(schedule);
            // An update count of 0 means the key is not in the table yet, which is the case for a
            // newly placed schedule, so it is inserted instead.
            if (0 == c) {
                c = daoIns.insert(schedule);
                log.debug("    insert:" + c + ":" + schedule);
            } else {
                log.debug("    update:" + c + ":" + schedule);
            }
            // Staff and count-flag rows are rewritten whether the main row was updated or
            // inserted.
            daoStaff.update(schedule);
            daoCountFlag.update(schedule);
        } else if (Schedule.DirtyMark.DELETED == mark) {
            deleteOne(schedule, daoDel, daoStaff, daoCountFlag);
        } else {
            log.warn("不明な状態:" + mark);
        }
    }

    /**
     * Removes the main row and its staff and count-flag rows for the same schedule key; the
     * returned count is only logged.
     */
    private void deleteOne(final BasicSchedule schedule, final DaoUpdateBasicSchedule.Delete daoDel,
            final DaoUpdateBasicScheduleStaff daoStaff, final DaoUpdateBasicScheduleCountFlag daoCountFlag)
            throws SQLException {
        int c = daoDel.delete(schedule);
        log.debug("    delete:" + c + ":" + schedule);
        daoStaff.delete(schedule);
        daoCountFlag.delete(schedule);
    }

    /**
     * Inserts one pattern row keyed by the current year, the current semester, the fixed sequence
     * number, the day, the period and the chair.
     */
    private class Insert extends AbstractDaoUpdator {
        private final int _seq;

        public Insert(final Connection conn, final ControlMaster cm, final KenjaParameters params, final int seq) {
            super(DaoUpdateBasicSchedule.log, conn, cm, params);
            _seq = seq;
        }

        public String getUpdateSql() {
            final StringBuffer sb = new StringBuffer();
            sb.append("insert into ");
            sb.append(DaoUpdateBasicSchedule.getTableName());
            sb.append(" (");
            sb.append(" YEAR,");
            sb.append(" SEMESTER,");
            sb.append(" BSCSEQ,");
            sb.append(" DAYCD,");
            sb.append(" PERIODCD,");
            sb.append(" CHAIRCD,");
            sb.append(" REGISTERCD");
            sb.append(") values (");
            sb.append(" ?,?,?,?,?,?,?");
            sb.append(")");
            return sb.toString();
        }

        /**
         * Bind order must match the column list in getUpdateSql; REGISTERCD takes the staff code
         * from the request parameters.
         */
        private void set(final PreparedStatement ps, final BasicSchedule schedule) throws SQLException {
            final ControlMaster cm = getControlMaster();
            int c = 1;
            ps.setString(c++, cm.getCurrentYearAsString());
            ps.setString(c++, cm.getCurrentSemester().getCodeAsString());
            ps.setInt(c++, _seq);
            // DAYCD is the numeric day-of-week value of the schedule's date, written as a string,
            // so schedules on dates with the same weekday share one key.
            ps.setString(c++, String.valueOf(schedule.getDate().getDayOfWeek().getValue()));
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
            ps.setString(c++, getParameters().getStaffCd());
        }

        public int insert(BasicSchedule schedule) throws SQLException {
            final PreparedStatement ps = ps();
            set(ps, schedule);
            return super.executeUpdate();
        }
    }

    /**
     * Touches only REGISTERCD and UPDATED; the returned row count tells saveOne whether the key
     * already existed.
     */
    private class Update extends AbstractDaoUpdator {
        private final int _seq;

        public Update(final Connection conn, final ControlMaster cm, final KenjaParameters params, final int seq) {
            super(DaoUpdateBasicSchedule.log, conn, cm, params);
            _seq = seq;
        }

        public String getUpdateSql() {
            final StringBuffer sb = new StringBuffer();
            sb.append("update ");
            sb.append(DaoUpdateBasicSchedule.getTableName());
            sb.append(" set ");
            sb.append("  REGISTERCD = ?,");
            sb.append("  UPDATED = current timestamp");
            sb.append(" where YEAR = ?");
            sb.append("  and SEMESTER = ?");
            sb.append("  and BSCSEQ = ?");
            sb.append("  and DAYCD = ?");
            sb.append("  and PERIODCD = ?");
            sb.append("  and CHAIRCD = ?");

            return sb.toString();
        }

        /**
         * The register code is parameter 1 because the SET clause comes before the six WHERE keys.
         */
        private void set(final PreparedStatement ps, final BasicSchedule schedule) throws SQLException {
            final ControlMaster cm = getControlMaster();
            int c = 1;
            ps.setString(c++, getParameters().getStaffCd());
            ps.setString(c++, cm.getCurrentYearAsString());
            ps.setString(c++, cm.getCurrentSemester().getCodeAsString());
            ps.setInt(c++, _seq);
            ps.setString(c++, String.valueOf(schedule.getDate().getDayOfWeek().getValue()));
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
        }

        public int update(BasicSchedule schedule) throws SQLException {
            final PreparedStatement ps = ps();
            set(ps, schedule);
            return super.executeUpdate();
        }
    }

    /**
     * Deletes by the same six-part key that Insert writes, so at most the row for one day, period
     * and chair under this sequence number is removed.
     */
    private class Delete extends AbstractDaoUpdator {
        private final int _seq;

        public Delete(final Connection conn, final ControlMaster cm, final KenjaParameters params, final int seq) {
            super(DaoUpdateBasicSchedule.log, conn, cm, params);
            _seq = seq;
        }

        public String getUpdateSql() {
            final StringBuffer sb = new StringBuffer();
            sb.append("delete from ");
            sb.append(DaoUpdateBasicSchedule.getTableName());
            sb.append(" where YEAR = ?");
            sb.append("  and SEMESTER = ?");
            sb.append("  and BSCSEQ = ?");
            sb.append("  and DAYCD = ?");
            sb.append("  and PERIODCD = ?");
            sb.append("  and CHAIRCD = ?");
            return sb.toString();
        }

        private void set(final PreparedStatement ps, final BasicSchedule schedule) throws SQLException {
            final ControlMaster cm = getControlMaster();
            int c = 1;
            ps.setString(c++, cm.getCurrentYearAsString());
            ps.setString(c++, cm.getCurrentSemester().getCodeAsString());
            ps.setInt(c++, _seq);
            ps.setString(c++, String.valueOf(schedule.getDate().getDayOfWeek().getValue()));
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
        }

        public int delete(BasicSchedule schedule) throws SQLException {
            final PreparedStatement ps = ps();
            set(ps, schedule);
            return super.executeUpdate();
        }
    }
}

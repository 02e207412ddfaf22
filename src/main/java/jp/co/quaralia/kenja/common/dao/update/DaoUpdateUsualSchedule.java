/*
 * Writes regular timetable entries (UsualSchedule) to SCH_CHR_DAT and keeps the facility,
 * count-flag and staff side tables in step with them. A save first filters the list in check and
 * drops from the trashed set anything still in the list. saveDB then deletes each trashed entry,
 * applies each listed entry's dirty mark (update-else-insert, or delete) and finishes with a
 * single rank update. Only when that whole pass returns are the marks reset to CLEAN. deleteByTerm
 * instead clears a date range from the main table and four side tables, in a fixed order.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.dao.DaoUtils;
import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.lang.QuietlyClosable;
import jp.co.quaralia.kenja.common.lang.QuietlyClosableUtils;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 通常時間割を保存するDAO。
 */
public class DaoUpdateUsualSchedule {
    static final Log log = LogFactory.getLog(DaoUpdateUsualSchedule.class);
    
    private final Connection _conn;
    private final ControlMaster _cm;
    private final KenjaParameters _params;
    /**
     * DATADIV code written for every non-EXAM schedule on insert and update; the three-argument
     * constructor fixes it to USUAL.
     */
    private final UsualSchedule.DataDiv _dataDiv;

    /**
     * コンストラクタ。
     * @param conn
     * @param cm
     * @param params
     */
    public DaoUpdateUsualSchedule(final Connection conn, final ControlMaster cm, final KenjaParameters params, final UsualSchedule.DataDiv dataDiv) {
        _conn = conn;
        _cm = cm;
        _params = params;
        _dataDiv = dataDiv;
    }

    public DaoUpdateUsualSchedule(final Connection conn, final ControlMaster cm, final KenjaParameters params) {
        this(conn, cm, params, UsualSchedule.DataDiv.USUAL);
    }
    
    /**
     * @return 通常時間割のテーブル名
     */
    public static String getTableName() { return "SCH_CHR_DAT"; }
    
    /**
     * The trashed schedules are copied into a new TreeSet, so the removal and deletion steps work
     * on a sorted private set; the elements must be mutually comparable for this copy.
     */
    public void save(final ScheduleMatrix matrix) throws SQLException {
        final List list = matrix.toList();
        final Set trushed = new TreeSet(matrix.getTrushedSchedules());
        save(list, trushed);
    }
    
    /**
     * With a plain list nothing is trashed, so only each entry's dirty mark decides what gets
     * deleted.
     */
    public void save(final List list) throws SQLException {
        save(list, Collections.EMPTY_SET);
    }
    
    private void save(final List list, final Set trushed) throws SQLException {
        final StopWatch sw = new StopWatch();
        sw.start();
        
        log.debug("START saveDB");

        log.debug(list.size() + "(" + trushed.size() + ")件");
        // check removes entries from the given list in place, so the caller's list is shorter
        // afterwards; removed entries are neither saved nor marked clean.
        check(list);
        // Anything still present in the list is taken out of the trashed set, so it is handled
        // once, by its dirty mark in saveOne, instead of being deleted first and then written
        // again.
        trushed.removeAll(list);
        log.debug(list.size() + "(" + trushed.size() + ")件");

        try {
            saveDB(list, trushed);
            // Reached only if saveDB returned normally; on an exception the marks stay dirty, so a
            // later save retries the same entries.
            clearDirty(list);
        } finally {
            log.debug("FINISH saveDB:" + list.size() + "件" + sw);
        }
    }
    
    public void deleteByTerm(final KenjaDateImpl start, final KenjaDateImpl end) throws SQLException {
        // LinkedMap keeps insertion order, so the main table is cleared first and the side tables
        // after it in this order; each value is only the label used in the log line.
        final Map map = new LinkedMap();

        try {
            map.put(new DaoUpdateDefaultDeleteByTerm(log, getTableName(), _conn, _cm, _params), "通常時間割");
            map.put(new DaoUpdateUsualScheduleHRRollCalled(_conn, _cm, _params), "年組別出欠フラグ");
            map.put(new DaoUpdateUsualScheduleFacility(_conn, _cm, _params), "施設");
            map.put(new DaoUpdateUsualScheduleCountFlag(_conn, _cm, _params), "集計フラグ");
            map.put(new DaoUpdateUsualScheduleStaff(_conn, _cm, _params), "特別講師");
            log.info("\t削除範囲 " + start + " 〜 " + end);
            for (final Iterator it = map.entrySet().iterator(); it.hasNext();) {
                final Map.Entry entry = (Map.Entry) it.next();
                final DeletableByTerm dbt = (DeletableByTerm) entry.getKey();
                // An exception here ends the loop, leaving the remaining tables uncleared for the
                // range.
                final int delCount = dbt.deleteByTerm(start, end);
                log.info("\t" + entry.getValue() + "の削除件数: " + delCount + "件。");
            }
        } finally {
            // Every DAO put in the map is closed, including when one failed partway through the
            // loop.
            QuietlyClosableUtils.closeQuietly(map.keySet());
        }
    }

    /**
     * Drops null entries, entries that are not UsualSchedule, and schedules dated outside the
     * current semester, logging each case; everything left is safe to cast in the later steps.
     */
    private void check(final List list) {
    	for (final Iterator it = list.iterator(); it.hasNext();) {
    	    final Object obj = it.next();
    	    if (null == obj) {
    	        log.error("null");
    	        it.remove();
    	    } else if (!(obj instanceof UsualSchedule)) {
    	    	log.error("通常時間割ではない:" + obj.getClass().getName());
    	    	it.remove();
    	    } else {
    	        // The current semester comes from the control master, so a schedule on a date it
    	        // rejects is silently skipped apart from a debug log.
    	        final UsualSchedule schedule = (UsualSchedule) obj;
    	        // 学期範囲以外はDBへの保存をしない
    	        if (!_cm.getCurrentSemester().isValidDate((KenjaDateImpl) schedule.getDate())) {
    	        	log.debug("学期外なので保存しない:" + schedule.getDate());
    	        	it.remove();
    	        }
    	    }
        }
    }
    
    /**
     * Casts each element unchecked, relying on check having already removed every
     * non-UsualSchedule entry.
     */
    private void clearDirty(final List list) {
        for (final Iterator it = list.iterator(); it.hasNext();) {
            final UsualSchedule schedule = (UsualSchedule) it.next();
            if (Schedule.DirtyMark.CLEAN == schedule.getDirtyMark()) {
                continue;
            }
            schedule.setDirty(Schedule.DirtyMark.CLEAN);
        }
    }
    
    /**
     * All seven statement DAOs share the one connection and are reused for every schedule in both
     * loops, then closed together.
     */
    private void saveDB(final List list, final Set trushed) throws SQLException {
        Insert daoIns = null;
        Update daoUpd = null;
        Delete daoDel = null;
        DaoUpdateUsualScheduleFacility daoFacility = null;
        DaoUpdateUsualScheduleCountFlag daoCountFlag = null;
        DaoUpdateUsualScheduleStaff daoStaff = null;
        DaoUpdateUsualScheduleRank daoRank = null;
        try {
            daoIns = new Insert(_conn, _cm, _params, _dataDiv);
            daoUpd = new Update(_conn, _cm, _params, _dataDiv);
            daoDel = new Delete(_conn, _cm, _params);
            daoFacility = new DaoUpdateUsualScheduleFacility(_conn, _cm, _params);
            daoCountFlag = new DaoUpdateUsualScheduleCountFlag(_conn, _cm, _params);
            daoStaff = new DaoUpdateUsualScheduleStaff(_conn, _cm, _params);
            daoRank = new DaoUpdateUsualScheduleRank(_conn, _cm, _params);

            log.debug(">>ゴミなどをあらかじめ削除する");
            // Trashed schedules are deleted before any update or insert, whatever their own dirty
            // mark says.
            for (final Iterator it = trushed.iterator(); it.hasNext();) {
                final UsualSchedule schedule = (UsualSchedule) it.next();
                deleteOne(schedule, daoDel, daoFacility, daoCountFlag, daoStaff);
            }
            log.debug(">>実際に更新する");
            for (final Iterator it = list.iterator(); it.hasNext();) {
                final UsualSchedule schedule = (UsualSchedule) it.next();
                saveOne(schedule, daoIns, daoUpd, daoDel, daoFacility, daoCountFlag, daoStaff);
            }

            // Runs once after every row is written, not per schedule.
            daoRank.update();
        } finally {
            // Runs in the finally block so every statement is released even when a delete or save
            // throws.
            QuietlyClosableUtils.closeQuietly(new QuietlyClosable[] {
                    daoIns,
                    daoUpd,
                    daoDel,
                    daoFacility,
                    daoCountFlag,
                    daoStaff,
                    daoRank,
            });
        }
    }
    
    /**
     * CLEAN entries are skipped, EDITED entries are upserted, and DELETED entries go through
     * deleteOne. Any other mark is only logged as a warning.
     */
    private void saveOne(final UsualSchedule schedule, final Insert daoIns, final Update daoUpd, final Delete daoDel, final DaoUpdateUsualScheduleFacility daoFacility, final DaoUpdateUsualScheduleCountFlag daoCountFlag, final DaoUpdateUsualScheduleStaff daoStaff) throws SQLException {
        final Schedule.DirtyMark mark = schedule.getDirtyMark();
        if (Schedule.DirtyMark.CLEAN == mark) {
            return;
        }

        if (Schedule.DirtyMark.EDITED == mark) {
            // Update first and insert only when no row matched. For example, a new slot matches 0
            // rows and is inserted, while an existing USUAL row for the same date, period and
            // chair gives c = 1 and no insert.
            int c = daoUpd.update(schedule);
            if (0 == c) {
                c = daoIns.insert(schedule);
                log.debug("    insert:" + c + ":" + schedule);
            } else {
                log.debug("    update:" + c + ":" + schedule);
            }
            // c is still 0 only when the insert was rejected as a duplicate key; the side tables
            // are then left as they are.
            if (0 == c) {
                return;
            }
            daoFacility.update(schedule);
            daoCountFlag.update(schedule);
            daoStaff.update(schedule);
            return;
        }

        if (Schedule.DirtyMark.DELETED == mark) {
            deleteOne(schedule, daoDel, daoFacility, daoCountFlag, daoStaff);
            return;
        }
        
        log.warn("不明な状態:" + mark);
    }

    /**
     * The side tables are cleared even when the main delete removed nothing, for example when the
     * stored row is EXAM and the DATADIV filter skips it.
     */
    private void deleteOne(final UsualSchedule schedule, final Delete daoDel, final DaoUpdateUsualScheduleFacility daoFacility, final DaoUpdateUsualScheduleCountFlag daoCountFlag, final DaoUpdateUsualScheduleStaff daoStaff) throws SQLException {
        final int c = daoDel.delete(schedule);
        log.debug("    delete:" + c + ":" + schedule);

        daoFacility.delete(schedule);
        daoCountFlag.delete(schedule);
        daoStaff.delete(schedule);
    }
    
    /**
     * Builds a full SCH_CHR_DAT row. EXECUTED always starts as the NOTYET roll-call code, YEAR and
     * SEMESTER come from the control master's current values, and UPDATED is the database
     * timestamp.
     */
    private class Insert extends AbstractDaoUpdator {
        private final UsualSchedule.DataDiv _dataDiv;

        public Insert(final Connection conn, final ControlMaster cm, final KenjaParameters params, final UsualSchedule.DataDiv dataDiv) {
            super(log, conn, cm, params);
            _dataDiv = dataDiv;
        }
        
        public String getUpdateSql() {
            final StringBuffer sql = new StringBuffer();
            sql.append("insert into ").append(getTableName()).append(" (");
            sql.append(" EXECUTEDATE,");// 1
            sql.append(" PERIODCD,");
            sql.append(" CHAIRCD,");
            sql.append(" EXECUTED,");
            sql.append(" DATADIV,");
            sql.append(" YEAR,");// 6
            sql.append(" SEMESTER,");
            sql.append(" REGISTERCD,");
            sql.append(" UPDATED");
            sql.append(") values (");
            sql.append(" ?,");// 1
            sql.append("?,");
            sql.append("?,");
            sql.append("?,");
            sql.append("?,");
            sql.append("?,");// 6
            sql.append("?,");
            sql.append("?,");
            sql.append("current timestamp");
            sql.append(")");
            return sql.toString();
        }
        
        /**
         * Parameter order must match the column list in getUpdateSql, because c counts up from 1.
         */
        private void set(final KenjaPS ps, final UsualSchedule schedule) throws SQLException {
            final ControlMaster cm = getControlMaster();
            int c = 1;
            ps.setDate(c++, schedule.getSQLDate());// 1
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
            ps.setString(c++, UsualSchedule.RollCalledDiv.NOTYET.getCode());
            // An EXAM schedule keeps its own data division; any other schedule is stored with this
            // DAO's division, USUAL unless another was passed in.
            if (UsualSchedule.DataDiv.EXAM.equals(schedule.getDataDiv())) {
                ps.setString(c++, schedule.getDataDiv().getCode());
            } else {
                ps.setString(c++, _dataDiv.getCode());
            }
            ps.setString(c++, cm.getCurrentYearAsString());// 6
            ps.setString(c++, cm.getCurrentSemester().getCodeAsString());
            ps.setString(c++, getParameters().getStaffCd());
        }
        
        public int insert(final UsualSchedule schedule) throws SQLException {
            final KenjaPS ps = ps();
            set(ps, schedule);
            try {
                return super.executeUpdate();
            } catch (final SQLException e) {
                // A duplicate-key error (SQLSTATE 23505) is reported as 0 rows instead of thrown,
                // which saveOne reads as "nothing written"; any other SQL error propagates.
                if (DaoUtils.compareSQLException(e, -803, "23505")) {
                    return 0;
                }
                throw e;
            }
        }
    }
    
    /**
     * Changes only DATADIV, REGISTERCD and UPDATED on the row keyed by date, period and chair. An
     * existing EXAM row is never matched, so it is never overwritten.
     */
    private class Update extends AbstractDaoUpdator {
        private final UsualSchedule.DataDiv _dataDiv;

        public Update(final Connection conn, final ControlMaster cm, final KenjaParameters params, final UsualSchedule.DataDiv dataDiv) {
            super(log, conn, cm, params);
            _dataDiv = dataDiv;
        }
        
        public String getUpdateSql() {
            final StringBuffer sql = new StringBuffer();
            sql.append("update ").append(getTableName()).append(" set ");
            sql.append("  DATADIV = ?,");
            sql.append("  REGISTERCD = ?,");
            sql.append("  UPDATED = current timestamp");
            sql.append(" where EXECUTEDATE = ?");
            sql.append("   and PERIODCD = ?");
            sql.append("   and CHAIRCD = ?");
            sql.append("   and DATADIV <> ?"); // EXAMのデータはUpdateしない。
            return sql.toString();
        }
        
        /**
         * Binds the two SET values first, then the date, period and chair key, and finally the
         * EXAM code used in the DATADIV <> condition.
         */
        private void set(final KenjaPS ps, final UsualSchedule schedule) throws SQLException {
            int c = 1;
            if (UsualSchedule.DataDiv.EXAM.equals(schedule.getDataDiv())) {
                ps.setString(c++, schedule.getDataDiv().getCode());
            } else {
                ps.setString(c++, _dataDiv.getCode());
            }
            ps.setString(c++, getParameters().getStaffCd());
            ps.setDate(c++, schedule.getSQLDate());
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
            ps.setString(c++, UsualSchedule.DataDiv.EXAM.getCode());
        }
        
        public int update(final UsualSchedule schedule) throws SQLException {
            final KenjaPS ps = ps();
            set(ps, schedule);
            return super.executeUpdate();
        }
    }
    
    /**
     * Removes the main row for one date, period and chair, but leaves a row whose DATADIV is EXAM
     * in place.
     */
    private class Delete extends AbstractDaoUpdator {
        public Delete(final Connection conn, final ControlMaster cm, final KenjaParameters params) {
            super(log, conn, cm, params);
        }
        
        public String getUpdateSql() {
            final StringBuffer sql = new StringBuffer();
            sql.append("delete from ").append(getTableName()).append(" where EXECUTEDATE = ?");
            sql.append("   and PERIODCD = ?");
            sql.append("   and CHAIRCD = ?");
            sql.append("   and DATADIV <> ?");// EXAMのデータは削除しない
            return sql.toString();
        }
        
        private void set(final KenjaPS ps, final UsualSchedule schedule) throws SQLException {
            int c = 1;
            ps.setDate(c++, schedule.getSQLDate());
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
            ps.setString(c++, UsualSchedule.DataDiv.EXAM.getCode());
        }
        
        public int delete(final UsualSchedule schedule) throws SQLException {
            final KenjaPS ps = ps();
            set(ps, schedule);
            return super.executeUpdate();
        }
    }
}

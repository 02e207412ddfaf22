/*
 * Keeps SCH_CHR_COUNTFLG in step with a regular schedule slot. Each row holds one homeroom's
 * grade, class, count flag and lesson mode for a date, period and chair. update replaces all rows
 * for the slot, deleting them first and then inserting one per homeroom of the chair; delete only
 * removes them. deleteByTerm delegates to the generic term deleter for this table, and
 * closeQuietly closes all three statement holders.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.CountFlagUtils;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.LessonMode;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.lang.QuietlyClosable;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 通常時間割に対する「学年、ＨＲ／クラス、集計フラグ」の保存クラス
 */
public class DaoUpdateUsualScheduleCountFlag implements DeletableByTerm, QuietlyClosable {
    static final Log log = LogFactory.getLog(DaoUpdateUsualScheduleCountFlag.class);
    
    private final Connection _conn;
    private final ControlMaster _cm;
    private final KenjaParameters _params;

    private final Insert _insert;
    private final Delete _delete;
    private final DeletableByTerm _deleteByTerm;
    
    /**
     * コンストラクタ。
     * @param conn
     * @param cm
     * @param params
     */
    public DaoUpdateUsualScheduleCountFlag(final Connection conn, final ControlMaster cm, final KenjaParameters params) {
        _conn = conn;
        _cm = cm;
        _params = params;
        _insert = new Insert(conn, cm, params);
        _delete = new Delete(conn, cm, params);
        _deleteByTerm = new DaoUpdateDefaultDeleteByTerm(log, getTableName(), conn, cm, params);
    }
    
    /**
     * @return 通常時間割に対する「学年、ＨＲ／クラス、集計フラグ」のテーブル名
     */
    public static String getTableName() { return "SCH_CHR_COUNTFLG"; }
    
    /**
     * Replace rather than edit: the returned value is the insert count only. For example, a chair
     * with 3 homerooms and a non-empty flag map gives i = 3, whatever d was.
     */
    public int update(final UsualSchedule schedule) throws SQLException {
        final int d = _delete.delete(schedule);
        final int i = _insert.insert(schedule);
        log.debug("      update(delete:" + d + ", insert:" + i + ")");
        return i;
    }

    /**
     * Removes every homeroom row for the slot; the returned count is the number of rows deleted.
     */
    public int delete(final UsualSchedule schedule) throws SQLException {
        final int d = _delete.delete(schedule);
        log.debug("      delete:" + d);
        return d;
    }

    public int deleteByTerm(final KenjaDateImpl start, final KenjaDateImpl end) throws SQLException {
        final int d = _deleteByTerm.deleteByTerm(start, end);
        return d;
    }

    /**
     * Closes the insert, delete and term-delete statements; all three are created in the
     * constructor.
     */
    public void closeQuietly() {
        _insert.closeQuietly();
        _delete.closeQuietly();
        _deleteByTerm.closeQuietly();
    }
    
    /**
     * Writes one row per homeroom of the schedule's chair, using a single statement with the
     * per-homeroom values rebound on each pass.
     */
    private class Insert extends AbstractDaoUpdator {
        public Insert(final Connection conn, final ControlMaster cm, final KenjaParameters params) {
            super(log, conn, cm, params);
        }
        
        public String getUpdateSql() {
            final StringBuffer sql = new StringBuffer();
            sql.append("insert into ").append(getTableName()).append(" (");
            sql.append(" GRADE,");// 1
            sql.append(" HR_CLASS,");
            sql.append(" COUNTFLG,");
            sql.append(" LESSON_MODE,");
            sql.append(" EXECUTEDATE,");
            sql.append(" PERIODCD,");// 6
            sql.append(" CHAIRCD,");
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
        
        private void set(final KenjaPS ps, final UsualSchedule schedule) throws SQLException {
            // Parameters 5 to 8 are the same for every homeroom, so they are bound once here
            // starting at index 5; parameters 1 to 4 are set inside the loop.
            int c = 5;
            ps.setDate(c++, schedule.getSQLDate());// 5
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
            ps.setString(c++, getParameters().getStaffCd());
        }
        
        public int insert(final UsualSchedule schedule) throws SQLException {
            int rows = 0;
            final Map countFlags = schedule.getCountFlags();
            // A null or empty flag map inserts nothing and returns 0, so after update the slot has
            // no rows in this table.
            if (null == countFlags || countFlags.isEmpty()) {
                return rows;
            }
            final KenjaPS ps = ps();
            set(ps, schedule);
            // Iterates the chair's homerooms, not the map's keys, so a homeroom missing from the
            // map still gets a row.
            for (final Iterator it = schedule.getChair().getHomeRooms().iterator(); it.hasNext();) {
                final HomeRoom hr = (HomeRoom) it.next();
                ps.setString(1, hr.getGrade().getCode());
                ps.setString(2, hr.getRoom());
                // A homeroom with no entry in the map falls back to
                // CountFlagUtils.DEFAULT_COUNT_FLAG.
                Boolean b = (Boolean) countFlags.get(hr);
                if (null == b) {
                    b = CountFlagUtils.DEFAULT_COUNT_FLAG;
                }
                // true is stored as "1" and false as "0"; the null case would also give "1", but b
                // is never null at this point.
                ps.setString(3, BooleanUtils.toString(b, "1", "0", "1"));
                final LessonMode lessonMode = schedule.getLessonMode(hr);
                ps.setString(4, lessonMode.getCode());
                // Rows accumulate across homerooms, so two homerooms each inserting one row return
                // 2.
                rows += super.executeUpdate();
            }
            return rows;
        }
    }
    
    private class Delete extends AbstractDaoUpdator {
        public Delete(final Connection conn, final ControlMaster cm, final KenjaParameters params) {
            super(log, conn, cm, params);
        }
        
        /**
         * Unlike the main-table delete there is no DATADIV condition here; rows for the date,
         * period and chair are removed whatever the main row's division is.
         */
        public String getUpdateSql() {
            final StringBuffer sql = new StringBuffer();
            sql.append("delete from ").append(getTableName()).append(" where EXECUTEDATE = ?");
            sql.append("  and PERIODCD = ?");
            sql.append("  and CHAIRCD = ?");
            return sql.toString();
        }
        
        private void set(final KenjaPS ps, final UsualSchedule schedule) throws SQLException {
            int c = 1;
            ps.setDate(c++, schedule.getSQLDate());
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
        }
        
        public int delete(final UsualSchedule schedule) throws SQLException {
            final KenjaPS ps = ps();
            set(ps, schedule);
            return super.executeUpdate();
        }
    }
}

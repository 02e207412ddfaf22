/*
 * Keeps the staff assignments in SCH_STF_DAT for one lesson slot, identified by the date, period
 * code and chair code of a UsualSchedule. update deletes all rows of that slot and then inserts
 * one row per special staff member, so the stored staff follow the schedule's current set; delete
 * only clears the slot. deleteByTerm is forwarded to a DaoUpdateDefaultDeleteByTerm built over the
 * same table. The three statement holders share the constructor's connection, control master and
 * parameters, and closeQuietly releases all of them.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.lang.QuietlyClosable;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DaoUpdateUsualScheduleStaff implements DeletableByTerm, QuietlyClosable {

    /** ロガー */
    static final Log log = LogFactory.getLog(DaoUpdateUsualScheduleStaff.class);

    final private Connection _conn;

    final private ControlMaster _cm;

    /** パラメータ */
    final private KenjaParameters _params;

    /** 登録用ステートメント */
    final private Insert _insert;

    /** 削除用ステートメント */
    final private Delete _delete;

    final private DeletableByTerm _deleteByTerm;

    /**
     * コンストラクタです。
     * 
     * @param conn コネクション
     * @param cm 制御マスタ
     * @param params パラメータ
     */
    public DaoUpdateUsualScheduleStaff(
            Connection conn,
            ControlMaster cm,
            KenjaParameters params
    ) {
        _conn    = conn;
        _cm      = cm;
        _params  = params;
        _insert  = new Insert(conn, cm, params);
        _delete  = new Delete(conn, cm, params);
        // The term-based deleter is given this class's log and table name, so its statements act
        // on SCH_STF_DAT.
        _deleteByTerm = new DaoUpdateDefaultDeleteByTerm(log, getTableName(), conn, cm, params);
    }

    public static String getTableName() {
        return "SCH_STF_DAT";
    }
    
    /**
     * レコードを削除・登録します。
     * 
     * @param schedule 表通常
     * @return 更新件数
     * @throws SQLException SQL例外
     */
    public int update(
            UsualSchedule schedule
    ) throws SQLException {
        // Deleting first removes staff no longer listed for the slot, and the insert then adds the
        // current ones, so repeating update for an unchanged schedule adds no duplicate rows. Only
        // the insert count is returned; the delete count is just logged.
        int d = _delete.delete(schedule);
        int i = _insert.insert(schedule);

        log.debug("      update(delete:" + d + ", insert:" + i + ")");
        return i;
    }

    /**
     * レコードを削除します。
     * 
     * @param schedule 表通常
     * @return 更新件数
     * @throws SQLException SQL例外
     */
    public int delete(
            UsualSchedule schedule
    ) throws SQLException {
        int d = _delete.delete(schedule);

        log.debug("      delete:" + d);
        return d;
    }

    /**
     * {@inheritDoc}
     */
    public int deleteByTerm(
            KenjaDateImpl start,
            KenjaDateImpl end
    ) throws SQLException {
        int d = _deleteByTerm.deleteByTerm(start, end);

        return d;
    }

    public void closeQuietly() {
        _insert.closeQuietly();
        _delete.closeQuietly();
        _deleteByTerm.closeQuietly();
    }

    private class Insert extends AbstractDaoUpdator {

        public Insert(
                Connection conn,
                ControlMaster cm,
                KenjaParameters params
        ) {
            super(log, conn, cm, params);
        }

        public String getUpdateSql() {
            StringBuffer sb = new StringBuffer("");
            sb.append("insert into ");
            sb.append(getTableName());
            sb.append(" (");
            sb.append(" STAFFCD,");
            sb.append(" EXECUTEDATE,");
            sb.append(" PERIODCD,");
            sb.append(" CHAIRCD,");
            sb.append(" REGISTERCD,");
            sb.append(" UPDATED");
            sb.append(") values (");
            // Five placeholders in column order: staff code, date, period, chair and registering
            // staff code. UPDATED comes from the database's current timestamp.
            sb.append(" ?,?,?,?,?,current timestamp");
            sb.append(")");
            return sb.toString();
        }

        private void set(
                KenjaPS ps,
                UsualSchedule schedule
        ) throws SQLException {
            // 1番目のパラメータ(STAFFCD)は職員ごとに設定する
            int c = 2;
            ps.setDate(c++, schedule.getSQLDate());
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
            // Placeholder 5 takes the staff code from the parameters as the registering staff. It
            // is separate from the per-row staff code in placeholder 1.
            ps.setString(c++, getParameters().getStaffCd());
        }

        /**
         * レコードを登録します。
         * 
         * @param schedule 表通常
         * @return 挿入件数
         * @throws SQLException SQL例外
         */
        public int insert(
                final UsualSchedule schedule
        ) throws SQLException {
            // With an empty set, the method returns before obtaining the statement, so nothing is
            // prepared or executed.
            Set staffs = schedule.getSpecialStaffs();

            if (staffs.isEmpty()) {
                return 0;
            }

            // Placeholders 2 to 5 are bound once here, and the loop rebinds only placeholder 1
            // before each execution. For example, three special staff give three executions, and
            // if each inserts one row, the result is 3.
            KenjaPS ps = ps();
            set(ps, schedule);

            int rows = 0;
            
            for (Iterator it = staffs.iterator(); it.hasNext();) {
                Staff staff = (Staff) it.next();
                ps.setString(1, staff.getCode());
                rows += super.executeUpdate();
            }
            
            return rows;
        }
    }

    private class Delete extends AbstractDaoUpdator {

        public Delete(
                Connection conn,
                ControlMaster cm,
                KenjaParameters params
        ) {
            super(log, conn, cm, params);
        }

        public String getUpdateSql() {
            StringBuffer sb = new StringBuffer("");
            sb.append("delete from ");
            sb.append(getTableName());
            // Matches every staff row of the slot regardless of STAFFCD, so one delete clears all
            // staff of that lesson.
            sb.append(" where EXECUTEDATE = ?");
            sb.append("  and PERIODCD = ?");
            sb.append("  and CHAIRCD = ?");
            return sb.toString();
        }

        private void set(
                KenjaPS ps,
                UsualSchedule schedule
        ) throws SQLException {
            int c = 1;
            ps.setDate(c++, schedule.getSQLDate());
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
        }

        /**
         * レコードを削除します。
         * 
         * @param schedule 表通常
         * @return 削除件数
         * @throws SQLException SQL例外
         */
        public int delete(
                UsualSchedule schedule
        ) throws SQLException {
            KenjaPS ps = ps();
            set(ps, schedule);
            // No SQL exception is absorbed here; any failure propagates to the caller of delete or
            // update.
            return super.executeUpdate();
        }
    }
}

/*
 * Writes the header rows of the basic timetable table, keyed by year and a per-year sequence
 * number, BSCSEQ. insert reads the current year's highest BSCSEQ and inserts the title with the
 * next number. If that number is already taken, it moves on to the following one until the insert
 * succeeds. updateTitle builds a short-lived inner updater that rewrites the title and registrant
 * of one header in the current year and semester, then closes it. Every path shares one
 * connection, the control master (which supplies the current year and semester) and the parameters
 * (which supply the staff code stored as REGISTERCD).
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import jp.co.quaralia.kenja.common.domain.BasicScheduleHeader;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基本時間割ヘッダ(SCH_PTRN_HDAT)を更新するクラス。
 *
 */
public class DaoUpdateBasicScheduleHeader {

    /**
     * Package-visible so the inner updaters can pass this same logger to their base class.
     */
    static final Log log = LogFactory.getLog(DaoUpdateBasicScheduleHeader.class);

    /**
     * These three values are handed unchanged to each inner updater, so every statement runs on
     * the same connection and uses the same current year, semester and staff code.
     */
    private final Connection _conn;
    private final ControlMaster _cm;
    private final KenjaParameters _params;

    public DaoUpdateBasicScheduleHeader(
            final Connection conn,
            final ControlMaster cm,
            final KenjaParameters params
    ) {
        _conn = conn;
        _cm = cm;
        _params = params;
    }

    /**
     * このDaoによるアクセス対象となるテーブル名を返す。
     * @return　テーブル名
     */
    public static String getTableName() {
        // Static so the inner classes can build their SQL without an outer instance.
        return "SCH_PTRN_HDAT";
    }

    /**
     * 現在の年度のBSCSEQの最大値を返す。
     * (BSCSEQが1未満のものは除外する。)
     *
     * @return BSCSEQの最大値。データ自体がないときは「０」、例外時は「１」を返す。
     */
    int getMaxSeq() {
        // Numbers are counted per year only, not per semester, and rows below 1 are skipped. With
        // rows 0 and 3 the result is 3; with no qualifying row, coalesce yields 0.
        final StringBuffer sql = new StringBuffer();
        sql.append("select ")
           .append("coalesce(max(BSCSEQ),0) ")
           .append("from ")
           .append(getTableName())
           .append(" where BSCSEQ >= 1")
           .append("   and YEAR = ?");
        final Object[] params = { _cm.getCurrentYearAsString() };

        final QueryRunner qr = new QueryRunner();
        // ScalarHandler(1) returns the first column of the first row, which here is the single
        // aggregate value.
        final ResultSetHandler rsh = new ScalarHandler(1);
        try {
            final int maxSeq = (Integer) qr.query(_conn, sql.toString(), params, rsh);
            return maxSeq;
        } catch (final SQLException e) {
            log.error("getMaxSeq()で起きるはずのない例外:" + sql.toString(), e);
            // On a query error this returns 1, so insert starts trying at 2 and relies on its
            // retry loop to step past any taken numbers.
            return 1;
        }
    }

    /**
     * このテーブルに対するInsert文を実行する。
     *
     * @param title タイトル
     * @throws SQLException SQLに関する例外
     * @return 登録された基本時間割のBSCSEQ
     */
    public int insert(final String title) throws SQLException {
        final StringBuffer sql = new StringBuffer();
        sql.append("insert into ").append(getTableName())
           .append(" (BSCSEQ, TITLE, YEAR, SEMESTER, REGISTERCD) ")
           .append(" values ")
           .append(" (?, ?, ?, ?, ?)");

        // For example, a current maximum of 3 makes the first attempt use 4.
        int seq = getMaxSeq() + 1;
        PreparedStatement ps = null;
        try {
            ps = _conn.prepareStatement(sql.toString());
            ps.clearParameters();
            // Placeholder 1 (BSCSEQ) is left for the loop so that only it changes between
            // attempts. Placeholders 2 to 5 are bound once and kept across retries.
            int c = 2;
            ps.setString(c++, title);
            ps.setString(c++, _cm.getCurrentYearAsString());
            ps.setString(c++, _cm.getCurrentSemester().getCodeAsString());
            ps.setString(c++, _params.getStaffCd());

            // 一意制約違反のときはBSCSEQを進めて再試行する
            while (true) {
                // If 4 collides, seq becomes 5 and only this parameter is rebound before the next
                // executeUpdate.
                ps.setInt(1, seq);
                log.info("inserted. seq=" + seq);
                try {
                    ps.executeUpdate();
                    break;
                } catch (final SQLException e) {
                    // Only an error carrying both vendor code -803 and SQLState 23505 leads to
                    // another attempt. Any other SQLException propagates, and the finally block
                    // still closes the statement.
                    if (- 803 == e.getErrorCode() && e.getSQLState().equals("23505")) {
                        seq += 1;
                    } else {
                        throw e;
                    }
                }
            }
            // The returned value is the BSCSEQ of the attempt that actually succeeded, not the
            // first one tried.
            return seq;
        } finally {
            DbUtils.closeQuietly(ps);
        }
    }

    /**
     * タイトルを更新する。
     *
     * @param seq 基本時間割マスタのBSCSEQ
     * @param title タイトル
     * @throws SQLException SQLに関する例外
     */
    public void updateTitle(final Integer seq, final String title)
            throws SQLException {
        Update update = null;
        try {
            update = new Update(_conn, _cm, _params, seq);
            update.update(title);
        } finally {
            if (null != update) {
                // The null check covers a constructor that threw before update was assigned.
                update.closeQuietly();
            }
        }
    }

    /**
     * タイトルを更新するクラス。
     *
     */
    private class Update extends AbstractDaoUpdator {
        /**
         * Unboxed with intValue() when parameters are bound, so a null seq fails there with an
         * exception.
         */
        private final Integer _seq;

        public Update(final Connection conn,
                      final ControlMaster cm,
                      final KenjaParameters params,
                      final Integer seq) {
            super(DaoUpdateBasicScheduleHeader.log, conn, cm, params);
            _seq = seq;
        }

        /**
         * Only the row matching the current year, semester and this BSCSEQ is touched, and UPDATED
         * is stamped by the database.
         */
        public String getUpdateSql() {
            final StringBuffer sql = new StringBuffer();
            sql.append("update ").append(DaoUpdateBasicScheduleHeader.getTableName())
               .append(" set ")
               .append("  TITLE = ?,")
               .append("  REGISTERCD = ?,")
               .append("  UPDATED = current timestamp")
               .append(" where YEAR = ?")
               .append("  and SEMESTER = ?")
               .append("  and BSCSEQ = ?");
            return sql.toString();
        }

        private void set(final PreparedStatement ps,
                         final String title) throws SQLException {
            final ControlMaster cm = getControlMaster();
            // Binding order follows the placeholders: title, staff code, year, semester, BSCSEQ.
            int c = 1;
            ps.setString(c++, title);
            ps.setString(c++, getParameters().getStaffCd());
            ps.setString(c++, cm.getCurrentYearAsString());
            ps.setString(c++, cm.getCurrentSemester().getCodeAsString());
            ps.setInt(c++, _seq.intValue());
        }

        public int update(final String title) throws SQLException {
            final PreparedStatement ps = ps();
            set(ps, title);
            // Returns the affected row count, which updateTitle does not pass on.
            return super.executeUpdate();
        }
    }

    /**
     * 基本時間割を削除するクラス。
     *
     */
    class Delete extends AbstractDaoUpdator {
        private final BasicScheduleHeader _header;

        public Delete(
                final Connection conn,
                final ControlMaster cm,
                final KenjaParameters params,
                final BasicScheduleHeader header
        ) {
            super(DaoUpdateBasicScheduleHeader.log, conn, cm, params);
            _header = header;
        }

        /**
         * Removes the single header identified by the current year and semester plus the sequence
         * number of the given header.
         */
        public String getUpdateSql() {
            final StringBuffer sql = new StringBuffer();
            sql.append("delete from ").append(DaoUpdateBasicScheduleHeader.getTableName())
               .append(" where YEAR = ?").append("  and SEMESTER = ?")
               .append("  and BSCSEQ = ?");
            return sql.toString();
        }

        private void set(final PreparedStatement ps) throws SQLException {
            final ControlMaster cm = getControlMaster();
            int c = 1;
            ps.setString(c++, cm.getCurrentYearAsString());
            ps.setString(c++, cm.getCurrentSemester().getCodeAsString());
            ps.setInt(c++, _header.getSeq());
        }

        public int delete() throws SQLException {
            final PreparedStatement ps = ps();
            set(ps);
            return super.executeUpdate();
        }
    }
}

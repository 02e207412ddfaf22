/*
 * Rebuilds, for the control master's current year, a table of per-chair lesson sequence numbers.
 * update first deletes that year's rows in UNIT_SCH_CHR_RANK_DAT, then re-inserts one row per
 * SCH_CHR_DAT row of the same year, each with its rank within its chair. Two private statement
 * holders, Delete and Insert, share the outer connection, control master and parameters, and each
 * binds its own placeholders before executing. closeQuietly releases both.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.SQLException;

import jp.co.quaralia.kenja.common.dao.DaoUtils;
import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.lang.QuietlyClosable;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DaoUpdateUsualScheduleRank implements QuietlyClosable {

    /** テーブル名 */
    public static final String TABLE_NAME = "UNIT_SCH_CHR_RANK_DAT";

    /**
     * Shared by both inner updaters, which pass it to their superclass constructor.
     */
    static final Log log = LogFactory.getLog(DaoUpdateUsualScheduleRank.class);

    final private Connection _conn;

    final private ControlMaster _cm;

    /** パラメータ */
    final private KenjaParameters _params;

    private Delete _delete;

    private Insert _insert;

    /**
     * コンストラクタです。
     * 
     * @param conn コネクション
     * @param cm 制御マスタ
     * @param params パラメータ
     */
    public DaoUpdateUsualScheduleRank(
            Connection conn,
            ControlMaster cm,
            KenjaParameters params
    ) {
        _conn   = conn;
        _cm     = cm;
        _params = params;
        // Both statement holders are built once in the constructor and reused by every update call
        // until closeQuietly.
        _delete = new Delete(conn, cm, params);
        _insert = new Insert(conn, cm, params);
    }

    /**
     * Returns the same literal as TABLE_NAME, and both inner classes build their SQL from this
     * method, so the two must be kept equal.
     */
    public static String getTableName() {
        return "UNIT_SCH_CHR_RANK_DAT";
    }
    
    /**
     * レコードを削除・登録します。
     * 
     * @return 更新件数
     * @throws SQLException SQL例外
     */
    public int update(

    ) throws SQLException {
        // The delete must run before the insert: the insert re-derives every row of the year, so
        // without clearing first, the year's rows would be added again next to the old ones. The
        // delete count is only logged, and the method returns the insert count.
        int d = _delete.delete();
        int i = _insert.insert();

        log.debug("      update(delete:" + d + ", insert:" + i + ")");
        return i;
    }

    public void closeQuietly() {
        _delete.closeQuietly();
        _insert.closeQuietly();
    }

    private class Delete extends AbstractDaoUpdator {

        public Delete(
                Connection conn,
                ControlMaster cm,
                KenjaParameters params
        ) {
            super(log, conn, cm, params);
        }

        /**
         * Removes every row of the one year bound in set, whatever its chair or date.
         */
        public String getUpdateSql() {
            StringBuffer sb = new StringBuffer("");
            sb.append("delete from ");
            sb.append(getTableName());
            sb.append(" where YEAR = ?");
            return sb.toString();
        }

        private void set(
                KenjaPS ps
        ) throws SQLException {
            ControlMaster cm = getControlMaster();

            int c = 1;
            ps.setString(c++, cm.getCurrentYearAsString());
        }

        /**
         * 当年度のレコードを削除します。
         * 
         * @return 削除件数
         * @throws SQLException SQL例外
         */
        public int delete(

        ) throws SQLException {
            KenjaPS ps = ps();
            set(ps);

            try {
                return super.executeUpdate();
            } catch (SQLException e) {
                // When DaoUtils.compareSQLException matches the chained exception against code
                // -204, the delete is treated as having removed nothing and 0 is returned.
                // Otherwise the chained exception is thrown when present, else the original one.
                if (DaoUtils.compareSQLException(e.getNextException(), -204)) {
                    return 0;
                } else {
                    throw null != e.getNextException() ? e.getNextException() : e;
                }
            }
        }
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
            sb.append(" EXECUTEDATE,");
            sb.append(" PERIODCD,");
            sb.append(" CHAIRCD,");
            sb.append(" YEAR,");
            sb.append(" SEMESTER,");
            sb.append(" RANK,");
            sb.append(" REGISTERCD,");
            sb.append(" UPDATED");
            sb.append(") ");
            sb.append(" select");
            sb.append("   EXECUTEDATE,");
            sb.append("   PERIODCD,");
            sb.append("   CHAIRCD,");
            sb.append("   YEAR,");
            sb.append("   SEMESTER,");
            // Ranks restart at 1 for each YEAR and CHAIRCD and follow date, then period order. For
            // example, a chair with lessons on day 1 period 2, day 1 period 4 and day 2 period 1
            // gets ranks 1, 2 and 3. Rows sharing date and period in one chair get the same rank,
            // and the next rank skips.
            sb.append("   rank() over(partition by YEAR, CHAIRCD order by EXECUTEDATE, PERIODCD) as RANK,");
            // This placeholder precedes the YEAR placeholder in the SQL text, which is why set
            // binds the staff code first and the year second.
            sb.append("   cast(? as varchar(8)) as REGISTERCD,");
            sb.append("   current timestamp");
            sb.append(" from");
            sb.append("   SCH_CHR_DAT T1");
            sb.append(" where");
            sb.append("   YEAR = ?");
            return sb.toString();
        }

        private void set(
                KenjaPS ps
        ) throws SQLException {
            KenjaParameters params = getParameters();
            ControlMaster cm = getControlMaster();

            int c = 1;
            ps.setString(c++, params.getStaffCd());
            ps.setString(c++, cm.getCurrentYearAsString());
        }

        /**
         * 当年度の講座ごとの順位を登録します。
         * 
         * @return 挿入件数
         * @throws SQLException SQL例外
         */
        public int insert(
        ) throws SQLException {
            KenjaPS ps = ps();
            set(ps);

            try {
                return super.executeUpdate();
            } catch (SQLException e) {
                // Handled as in Delete.delete: a chained -204 yields 0 inserted rows, and any
                // other failure is rethrown, preferring the chained exception.
                if (DaoUtils.compareSQLException(e.getNextException(), -204)) {
                    return 0;
                } else {
                    throw null != e.getNextException() ? e.getNextException() : e;
                }
            }
        }
    }
}

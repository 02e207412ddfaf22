/*
 * Stores a tree of check results as flat rows in the checklist table, and can also empty that
 * table. The outer class creates one inner Insert updater on the given connection, passes each
 * insert call to it and closes it through closeQuietly. Insert walks the tree depth first and
 * numbers each node within its parent. It writes the running numbers of every level as KEY1 to
 * KEY4 and the node's depth as MSGTYPE. deleteAll works on its own read-write connection and
 * commits by itself.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import jp.co.quaralia.kenja.common.check.CheckResult;
import jp.co.quaralia.kenja.common.dao.DaoUtils;
import jp.co.quaralia.kenja.common.dao.DbConnection;
import jp.co.quaralia.kenja.common.domain.DomainItem;
import jp.co.quaralia.kenja.common.lang.QuietlyClosable;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DaoUpdateCheckResult implements QuietlyClosable {
    static final Log log = LogFactory.getLog(DaoUpdateCheckResult.class);

    private static final String TABLE_NAME = "SCH_CHECKLIST_DAT";
    private static final short MAX_LEVEL = 4;

    private final Connection _conn;
    private final KenjaParameters _params;

    public DaoUpdateCheckResult(final Connection conn,
            final KenjaParameters params) {
        _conn = conn;
        _params = params;
        _insert = new Insert(conn, params);
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Returns the number of rows written for the nodes below top. Top itself is level 0 and is not
     * written, and rows skipped for depth or truncation count as 0.
     */
    public int insert(final CheckResult top) throws SQLException {
        final int rows = _insert.insert(top);
        log.debug("      insert:" + rows);
        return rows;
    }

    public void closeQuietly() {
        _insert.closeQuietly();
    }

    /**
     * lock獲得後に呼び出すこと。
     */
    public static void deleteAll(final DbConnection dbcon) {
        final String table = DaoUpdateCheckResult.getTableName();
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = dbcon.getRWConnection();

            // SQL作成
            String sql;
            {
                sql = "delete from " + table;
            }
            ps = conn.prepareStatement(sql);

            // パラメータセット
            {
                ps.clearParameters();
            }

            ps.executeUpdate();

            // コミット
            DbUtils.commitAndCloseQuietly(conn);
            conn = null;// rollback対象外とする
        } catch (final SQLException e) {
            log.error("lock獲得後処理で例外発生", e);
            // ロールバック
            try {
                DbUtils.rollback(conn);
            } catch (final SQLException ex) {
                log.error("rollbackで例外", ex);
            }
        } finally {
            // リソースを解放します。
            DbUtils.closeQuietly(conn, ps, null);
        }
    }

    /**
     * Created once in the constructor and reused for every insert call; it is the only resource
     * closeQuietly releases.
     */
    private final Insert _insert;

    private class Insert extends AbstractDaoUpdator {
        public Insert(final Connection conn, final KenjaParameters params) {
            super(log, conn, null, params);
        }

        @Override
        public String getUpdateSql() {
            final StringBuffer sb = new StringBuffer();
            sb.append("insert into ");
            sb.append(DaoUpdateCheckResult.getTableName());
            sb.append(" (");
            sb.append(" KEY1,");
            sb.append(" KEY2,");
            sb.append(" KEY3,");
            sb.append(" KEY4,");
            sb.append(" MSGTYPE,");
            sb.append(" ITEM,");
            sb.append(" MSG");
            sb.append(") values (");
            sb.append(" ?,?,?,?,?,?,?");
            sb.append(")");
            return sb.toString();
        }

        private PreparedStatement _ps;
        private short[] _keys;

        /**
         * The int value is narrowed to short by a cast. When isNull is true, SQL NULL is written
         * and value is ignored.
         */
        private void setShort(final int column, final int value, final boolean isNull) throws SQLException {
            if (!isNull) {
                _ps.setShort(column, (short) value);
            } else {
                _ps.setNull(column, Types.SMALLINT);
            }
        }

        private void setString(final int column, final String value) throws SQLException {
            if (null != value) {
                _ps.setString(column, value);
            } else {
                _ps.setString(column, null);
            }
        }

        /**
         * Keys deeper than the node's own level are stored as NULL, so a level-2 node gets KEY1
         * and KEY2 and leaves KEY3 and KEY4 empty.
         */
        private void setKeyAsShort(final int column, final short level, final short value) throws SQLException {
            if (column <= level) {
                setShort(column, value, false);
            } else {
                // NULL
                setShort(column, value, true);
            }
        }

        /**
         * Builds the text used in the truncation warning. For example, level 2 with counters 1 and
         * 3 gives level=2[1,3], and level 0 gives just level=0.
         */
        private String keys(final short level) {
            final StringBuffer sb = new StringBuffer();
            sb.append("level=").append(level);
            if (1 <= level) {
                sb.append('[').append(_keys[1]);
            }
            if (2 <= level) {
                sb.append(',').append(_keys[2]);
            }
            if (3 <= level) {
                sb.append(',').append(_keys[3]);
            }
            if (4 <= level) {
                sb.append(',').append(_keys[4]);
            }
            if (1 <= level) {
                sb.append(']');
            }
            return sb.toString();
        }

        private int insertSelf(final CheckResult cr, final short level) throws SQLException {

            final CheckResult p = cr;

            _ps.clearParameters();
            setShort(1, _keys[1], false);
            setKeyAsShort(2, level, _keys[2]);
            setKeyAsShort(3, level, _keys[3]);
            setKeyAsShort(4, level, _keys[4]);
            setShort(5, level, false);
            final DomainItem item = p.getItem();
            if (null != item) {
                setString(6, item.getUniqueName());
            } else {
                setString(6, null);
            }
            setString(7, p.getMessage());

            try {
                return super.executeUpdate();
            } catch (final SQLException e) {
                // Truncated string data, matched by vendor code -99999 and SQLState 01004, only
                // logs a warning and counts the row as 0, so the rest of the tree is still
                // written. Any other error ends the walk.
                if (DaoUtils.compareSQLException(e, -99999, "01004")) {
                    // -99999; m - SQLWARNING
                    // 01004; 文字列データ; 右切り捨てが行われました。
                    log.warn(e.getMessage() + "    文字列が長すぎる様です." + keys(level) + "," + cr.toString());
                    return 0;
                } else {
                    throw e;
                }
            }
        }

        private int insert0(final CheckResult cr, final short level) throws SQLException {
            // A node deeper than MAX_LEVEL is skipped together with its whole subtree, because the
            // return comes before its children are visited.
            if (MAX_LEVEL < level) {
                log.warn("レベル(MSGTYPE)が深すぎます." + level);
                return 0;
            }
            int rows = 0;
            // Advances this level's counter; for the root this only moves slot 0, which is never
            // written.
            _keys[level]++;
            if (0 != level) {
                rows += insertSelf(cr, level);
            }

            final Iterator it = cr.getChildlen().iterator();
            while (it.hasNext()) {
                final CheckResult child = (CheckResult) it.next();
                rows += insert0(child, (short) (level + 1));
            }
            // Resets the child counter so the next sibling's children start again at 1. Example:
            // the root has children A and B, and A has child A1. A gets keys (1), A1 gets (1,1),
            // this reset clears slot 2, and B gets (2). The array has six slots, so this index
            // stays valid at level 4.
            _keys[level + 1] = 0;
            return rows;
        }

        public int insert(final CheckResult top) throws SQLException {
            // Counters restart on every call, so each tree is numbered from 1. The statement from
            // ps() is kept in _ps for insertSelf to reuse.
            _keys = new short[] { -99, 0, 0, 0, 0, 0, };
            _ps = ps();
            return insert0(top, (short) 0);
        }
    }
}

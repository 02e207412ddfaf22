/*
 * Records, for each exam item, whether it is a counting target. save times and logs one batch.
 * saveDB opens one Update on the shared connection, issues one update per map entry and sums the
 * affected rows. It closes the updater in finally, even when a statement fails. Each row is found
 * by the current year from the control master, the item's kind code and its own code, plus the
 * current semester when DaoExamItem.isUseCountflgNew() is true.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.dao.query.DaoExamItem;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.ExamItem;
import jp.co.quaralia.kenja.common.lang.QuietlyClosableUtils;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DaoUpdateExamItem {
    static final Log log = LogFactory.getLog(DaoUpdateExamItem.class);

    private final Connection _conn;
    private final ControlMaster _cm;
    private final KenjaParameters _params;

    public DaoUpdateExamItem(
            final Connection conn, final ControlMaster cm, final KenjaParameters params) {
        _conn = conn;
        _cm = cm;
        _params = params;
    }

    public static String getTableName() {
        return DaoExamItem.getItemTableName();
    }

    /**
     * 集計対象フラグをDBに記録します。
     * 設定するフラグはMapで指定します。
     * 1件ずつupdate文を発行します。
     * @param values
     * @throws SQLException
     */
    public void save(final Map values) throws SQLException {
        final StopWatch sw = new StopWatch();
        sw.start();
        log.debug("START saveDB");
        log.debug(values.size() + "件");
        // n stays -1 if saveDB throws, so the finish log then shows -1 instead of a count.
        int n = -1;
        try {
            n = saveDB(values);
        } finally {
            log.debug("FINISH saveDB:" + n + "件/" + sw);
        }
    }

    private int saveDB(final Map values) throws SQLException {
        final Update daoUpd = new Update(_conn, _cm, _params);
        try {
            int rtn = 0;
            final Iterator it = values.entrySet().iterator();
            while (it.hasNext()) {
                // Keys must be ExamItem and values Boolean; any other type fails these casts with
                // ClassCastException.
                final Map.Entry e = (Map.Entry) it.next();
                final ExamItem examItem = (ExamItem) e.getKey();
                final Boolean flag = (Boolean) e.getValue();
                rtn += daoUpd.update(examItem, flag);
            }
            return rtn;
        } finally {
            QuietlyClosableUtils.closeQuietly(daoUpd);
        }
    }

    private class Update extends AbstractDaoUpdator {
        public Update(final Connection conn, final ControlMaster cm, final KenjaParameters params) {
            super(log, conn, cm, params);
        }
        public String getUpdateSql() {
            final StringBuffer sb = new StringBuffer();
            sb.append("update ").append(DaoUpdateExamItem.getTableName());
            sb.append(" set COUNTFLG = ?,");
            sb.append("     REGISTERCD = ?,");
            sb.append("     UPDATED = current timestamp");
            sb.append(" where YEAR = ?");
            sb.append("   and TESTKINDCD = ?");
            sb.append("   and TESTITEMCD = ?");
            sb.append(condtionSemester());
            return sb.toString();
        }
        /**
         * The semester condition here and the semester parameter in set are chosen by the same
         * flag, so the number of placeholders matches the number of bound values.
         */
        private String condtionSemester() {
            if (DaoExamItem.isUseCountflgNew()) {
                return " and SEMESTER = ?";
            } else {
                return "";
            }
        }

        private PreparedStatement _ps;
        private short[] _keys;

        private void set(final KenjaPS ps, final ExamItem examItem, final Boolean flag) throws SQLException {
            int c = 1;
            // true is stored as "1" and false as "0". The flag must not be null, since
            // booleanValue() is called on it.
            ps.setString(c++, BooleanUtils.toString(flag.booleanValue(), "1", "0"));
            // REGISTERCD records the staff code from the run parameters.
            ps.setString(c++, getParameters().getStaffCd());
            ps.setString(c++, getControlMaster().getCurrentYearAsString());
            ps.setString(c++, examItem.getKind().getCode());
            ps.setString(c++, examItem.getCode());
            if (DaoExamItem.isUseCountflgNew()) {
                final String semester = getControlMaster().getCurrentSemester().getCodeAsString();
                ps.setString(c++, semester);
            }
        }

        /**
         * Returns the number of rows updated, which is 0 when no row matches the year, kind code
         * and item code.
         */
        public int update(final ExamItem examItem, final Boolean flag) throws SQLException {
            final KenjaPS ps = ps();
            set(ps, examItem, flag);
            return super.executeUpdate();
        }
    }
}

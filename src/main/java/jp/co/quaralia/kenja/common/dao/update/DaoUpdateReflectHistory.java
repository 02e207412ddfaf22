/*
 * Records one pattern reflection as a row in PTRN_REFLECTHIST_DAT. save builds the inner Insert on
 * the given connection and runs it once. The insert binds the history's division, date range,
 * year, sequence, weekday and day string. The Insert is closed quietly afterwards, even when the
 * insert throws.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.ReflectDiv;
import jp.co.quaralia.kenja.common.domain.ReflectHistory;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 反映履歴の保存
 */
public class DaoUpdateReflectHistory {

    /** <code>org.apache.commons.logging.Log</code> */
    final static Log log = LogFactory.getLog(DaoUpdateReflectHistory.class);

    private final Connection _conn;
    private final ControlMaster _cm;
    private final KenjaParameters _params;

    /**
     * インスタンス作成
     * @param conn Connection
     * @param cm ControlMaster
     * @param params KenjaParameters
     */
    public DaoUpdateReflectHistory(
            final Connection conn,
            final ControlMaster cm,
            final KenjaParameters params) {
        _conn = conn;
        _cm = cm;
        _params = params;
    }

    /**
     * Used only by the inner Insert's SQL.
     */
    public static String getTableName() {
        return "PTRN_REFLECTHIST_DAT";
    }

    /**
     * インサート
     * @param hist ReflectHistory
     * @throws SQLException SQL例外
     */
    public void save(final ReflectHistory hist) throws SQLException {
        // Kept null until construction succeeds, so the finally block closes only an Insert that
        // exists.
        Insert insert = null;
        try {
            insert = new Insert(_conn, _cm, _params);
            insert.insert(hist);
        } finally {
            if (null != insert) {
                insert.closeQuietly();
            }
        }
    }

    /**
     * Prepares and runs the single insert; inner class so it can use log and getTableName.
     */
    private class Insert extends AbstractDaoUpdator {
        public Insert(final Connection conn, final ControlMaster cm, final KenjaParameters params) {
            super(log, conn, cm, params);
        }
        public String getUpdateSql() {
            final StringBuffer stb = new StringBuffer();
            stb.append("insert into ").append(getTableName()).append(" (");
            stb.append("  REFLECTDATE,");
            stb.append("  REFLECTDIV,");
            stb.append("  SDATE,");
            stb.append("  EDATE,");
            stb.append("  YEAR,");
            stb.append("  BSCSEQ,");
            stb.append("  DAYCD,");
            stb.append("  DAYS,");
            stb.append("  REGISTERCD,");
            stb.append("  UPDATED");
            stb.append(") values (");
            // REFLECTDATE and UPDATED both take the database's current timestamp, leaving eight
            // bound values for the columns in between.
            stb.append(" current timestamp,?,?,?,?,?,?,?,?, current timestamp");
            stb.append(")");
            return stb.toString();
        }
        /**
         * Values are bound in column order, REFLECTDIV through REGISTERCD; the division code is
         * stored as text through String.valueOf.
         */
        private void set(final KenjaPS ps, final ReflectHistory reflectHist) throws SQLException {
            final ControlMaster cm = getControlMaster();
            int c = 1;
            // REFLECTDIV
            ps.setString(c++, String.valueOf(reflectHist.getDiv().getCode()));
            // SDATE
            ps.setDate(c++, reflectHist.getStartDate().getSQLDate());
            // EDATE
            ps.setDate(c++, reflectHist.getEndDate().getSQLDate());
            // YEAR
            ps.setString(c++, cm.getCurrentYearAsString());
            // BSCSEQ
            ps.setInt(c++, reflectHist.getSeq());
            // DAYCD
            if (ReflectDiv.DAY_OF_WEEK != reflectHist.getDiv()) {
                // DAYCD is set only for a day-of-week reflection; for every other division it is
                // stored as NULL, and getDow is not called.
                ps.setNull(c++, Types.VARCHAR);
            } else {
                ps.setString(c++, String.valueOf(reflectHist.getDow().getValue()));
            }
            // DAYS
            ps.setString(c++, reflectHist.getBetweenString());
            // REGISTERCD
            ps.setString(c++, getParameters().getStaffCd());
        }
        /**
         * Returns the row count from executeUpdate; save ignores it, so only an exception signals
         * failure.
         */
        public int insert(final ReflectHistory reflectHist) throws SQLException {
            final KenjaPS ps = ps();
            set(ps, reflectHist);
            return super.executeUpdate();
        }
    }
}

// eof

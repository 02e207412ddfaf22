/*
 * Loads reflect-history rows from PTRN_REFLECTHIST_DAT for the current year whose SDATE falls
 * inside the current semester, and turns each row into a ReflectHistory through mapToInstance.
 * getQuerySql and getQueryParams supply the statement and its three bind values, which must stay
 * in the same order as the placeholders. getEnableStartDate is separate: it runs its own
 * QueryRunner query on SCH_CHR_HRATE_DAT over a connection the caller passes in, and returns the
 * day after the latest finished roll call in a range. The one shared instance holds no per-call
 * state; mapping reads its category from the inherited _cm.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.DayOfWeek;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.ReflectDiv;
import jp.co.quaralia.kenja.common.domain.ReflectHistory;
import jp.co.quaralia.kenja.common.domain.Semester;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.util.KenjaMapUtils;
import jp.co.quaralia.kenja.common.util.KenjaUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * 反映履歴(PTRN_REFLECTHIST_DAT)データアクセスクラス
 * </pre>
 */
public final class DaoReflectHistory extends AbstractDaoLoader {
    /** 操作対象のテーブル名 */
    public static final String TABLE_NAME = "PTRN_REFLECTHIST_DAT";

    private static final Log log = LogFactory.getLog(DaoReflectHistory.class);

    /**
     * Typed as DaoReflectHistory rather than AbstractDaoLoader so that callers can reach
     * getEnableStartDate without a cast.
     */
    private static final DaoReflectHistory INSTANCE
            = new DaoReflectHistory();

    /**
     * Private so that INSTANCE stays the only object; the class logger is handed to the
     * superclass.
     */
    private DaoReflectHistory() {
        super(log);
    }

    /**
     * Singleton pattern
     * @return this class instance. never return null;
     */
    public static DaoReflectHistory getInstance() {
        return INSTANCE;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#mapToInstance(java.util.Map)
     */
    public Object mapToInstance(final Map result) {
        // Cast directly from the map, so REFLECTDATE must come back as a Timestamp or null; any
        // other runtime type throws ClassCastException here.
        final Timestamp refdate = (Timestamp) result.get("refdate");
        // A missing or non-numeric reflectdiv or dow value becomes -1 before its getInstance
        // lookup, while seq stays a nullable Integer.
        final int reflectdiv
                = MapUtils.getIntValue(result, "reflectdiv", -1);
        final KenjaDateImpl sdate
                = KenjaMapUtils.getKenjaDateImpl(result, "sdate");
        final KenjaDateImpl edate
                = KenjaMapUtils.getKenjaDateImpl(result, "edate");
        final Integer slot
                = MapUtils.getInteger(result, "seq");
        final DayOfWeek dow
                = DayOfWeek.getInstance(MapUtils.getIntValue(result, "dow", -1));
        final String daysString
                = MapUtils.getString(result, "days");

        // The keys read above are the column aliases from getQuerySql, so renaming an alias there
        // means changing it here too.
        return ReflectHistory.create(_cm.getCategory(),
                                     refdate,
                                     ReflectDiv.getInstance(reflectdiv),
                                     sdate,
                                     edate,
                                     slot,
                                     dow,
                                     daysString);
    }

    /**
     * {@inheritDoc}
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
     */
    public String getQuerySql() {
        return "select"
        + "    REFLECTDATE as refdate,"
        + "    REFLECTDIV as reflectdiv,"
        + "    SDATE as sdate,"
        + "    EDATE as edate,"
        + "    BSCSEQ as seq,"
        + "    DAYCD as dow,"
        + "    DAYS as days"
        + "  from " + TABLE_NAME
        + "  where"
        + "    YEAR = ?"
        + "  and"
        + "    SDATE between ? and ?"
        + "  order by"
        + "    REFLECTDATE desc"
        ;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQueryParams(ControlMaster)
     */
    public Object[] getQueryParams(final ControlMaster cm) {
        final Semester semester = cm.getCurrentSemester();
        // The order matches the placeholders: the year string for YEAR, then the semester's start
        // and end dates for the SDATE range, with both bounds inclusive under between.
        return new Object[] {
                cm.getCurrentYearAsString(),
                semester.getSDate().getSQLDate(),
                semester.getEDate().getSQLDate(),
        };
    }

    /**
     * 適用可能な開始日を割出す
     *
     * 指定した期間中に出欠が完了している日付の最大値の翌日とする。
     * 例えば 2008/05/15 まで出欠が完了しているとき 2008/05/16 が返る。
     * 出欠が完了している日付が無いときは start が返る。
     *
     * @param conn DB接続
     * @param cm コントロールマスタ
     * @param start 対象期間の開始
     * @param end 対象期間の終了
     * @return 適用可能日付の開始日
     * @throws SQLException caused by DB i/f error.
     */
    public KenjaDateImpl getEnableStartDate(
            final Connection conn,
            final ControlMaster cm,
            final KenjaDateImpl start,
            final KenjaDateImpl end)
            throws SQLException {
        KenjaDateImpl date = null;

        // An aggregate without group by always yields one row; max is SQL NULL when no row in the
        // range has EXECUTED equal to the finished code.
        final String sql = new StringBuffer()
        .append("select")
        .append(    " max(EXECUTEDATE) as executedate")
        .append("  from SCH_CHR_HRATE_DAT")
        .append("  where")
        .append(    "    EXECUTEDATE between ? and ?")
        .append("  and")
        .append(    "    EXECUTED = ?")
        .append(KenjaUtils.LINE_SEPA)
        .toString();
        final Object[] params = new Object[] {
                start.getSQLDate(),
                end.getSQLDate(),
                UsualSchedule.RollCalledDiv.FINISHED.getCode(),
        };

        final QueryRunner qr = new QueryRunner();
        // ScalarHandler(1) returns the first column of the first row, so the result is the max
        // value or null.
        final ResultSetHandler rsh = new ScalarHandler(1);
        try {
            final Object obj = qr.query(conn, sql, params, rsh);
            // Null means no roll call finished in the range, so the range start itself can still
            // be used.
            if (null == obj) {
                date = start;
            } else if (obj instanceof java.util.Date) {
                date = KenjaDateImpl.getInstance((java.util.Date) obj)
                        .nextDate();
            } else {
                // A result of any other type falls back to start instead of failing, leaving only
                // an error log.
                date = start;
                log.error("最終出欠日付の取得でインスタンス化失敗");
            }
        } catch (SQLException e) {
            // The SQL text is logged and the exception rethrown, so callers still see the failure
            // and no date is returned.
            log.error("最終出欠日付の取得で起きるはずのない例外:" + sql, e);
            throw e;
        }
        log.info("適用可能開始日: " + date
                + ", 検索対象範囲: " + start + " \u301c " + end
                );
        return date;
    }
}

/*
 * Tests whether an SQLException chain holds an entry with an expected SQLState, vendor error code
 * or both, and closes DbConnection objects while skipping null. The three public
 * compareSQLException overloads differ only in which checks they switch on, and all delegate to
 * one private walker.
 */
package jp.co.quaralia.kenja.common.dao;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public final class DaoUtils {

    private DaoUtils() {}

    /**
     * Walks exc and each exception linked by getNextException, returning true at the first entry
     * where every enabled check matches, for example a state-only search for a state found in the
     * second entry succeeds.
     */
    private static boolean compareSQLException0(SQLException exc, boolean checkSqlState, String sqlState, boolean checkErrorCode, int errorCode) {
        // With both checks off, nothing could decide a match, so the chain is not read at all.
        if (!checkSqlState &&
            !checkErrorCode) {
            // どっちもチェック無し
            return false;
        }
        SQLException e = exc;
        while (null != e) {
            boolean sql = true;
            // StringUtils.equals is null-tolerant, so a null sqlState matches only an entry whose
            // SQLState is also null.
            if (checkSqlState &&
                !StringUtils.equals(sqlState, e.getSQLState())) {
                // SQLStateチェックあり、不一致
                sql = false;
            }
            boolean err = true;
            if (checkErrorCode &&
                (errorCode != e.getErrorCode())) {
                // エラーコードチェックあり、不一致
                err = false;
            }
            if (sql && err) {
                return true;
            }
            e = e.getNextException();
        }
        return false;
    }

    public static boolean compareSQLException(SQLException exc, int errorCode, String sqlState) {
        return compareSQLException0(exc, true, sqlState, true, errorCode);

    }

    public static boolean compareSQLException(SQLException exc, String sqlState) {
        return compareSQLException0(exc, true, sqlState, false, 0);
    }

    /**
     * The sqlState is passed as null here, but it is never compared because the state check is
     * switched off.
     */
    public static boolean compareSQLException(SQLException exc, int errorCode) {
        return compareSQLException0(exc, false, null, true, errorCode);
    }

    /**
     * DB接続をCloseする。
     * @param dbcon 接続
     * @throws SQLException Closeで例外発生時
     */
    public static void close(DbConnection dbcon) throws SQLException {
        // A null connection is skipped, so callers can close in a finally block without their own
        // null test.
        if (null != dbcon) {
            dbcon.close();
        }
    }

    /**
     * DB接続をCloseする。<br/>
     * Closeで例外発生時は無視して何もせずに、例外の発生を外部に漏らさない。
     * @param dbcon DB接続
     */
    public static void closeQuietly(DbConnection dbcon) {
        if (null != dbcon) {
            dbcon.closeQuietly();
        }
    }

}

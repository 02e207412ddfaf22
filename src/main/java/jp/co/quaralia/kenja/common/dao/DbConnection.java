package jp.co.quaralia.kenja.common.dao;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import jp.co.quaralia.kenja.common.util.KenjaParameters;

/**
 * DB Connectionより取得した接続を保持しておくクラス。
 */
public interface DbConnection {
    /**
     * Fields declared in an interface are implicitly public static final, so every implementation
     * shares this file name.
     */
    static final String PROPERTYFILE = "dbcp.properties";

    /**
     * このConnectionに対するDataSource
     * @return Connectionに対応するDataSource
     */
    public DataSource getDataSource();

    /**
     * R/Wなコネクションを取得
     * @return R/Wなコネクション
     * @throws SQLException 接続エラー
     */
    public Connection getRWConnection() throws SQLException;

    /**
     * ReadOnlyなコネクションを取得。
     * @return ReadOnlyなコネクション
     * @throws SQLException 接続エラー
     */
    public Connection getROConnection() throws SQLException;

    /**
     * データベースURLを取得
     * @return データベースURL
     */
    public String getDbUrl();


    /**
     * 接続パラメータを取得
     * @return 接続パラメータ
     */
    public KenjaParameters getParameters();

    /**
     * データベースホスト名を取得
     * @return データベースホスト名
     */
    public String getDbHost();

    /**
     * データベース名を取得
     * @return データベース名
     */
    public String getDbName();

    /**
     * ドライバ名を取得。
     * @return ドライバ名
     */
    public String getDriverName();

    /**
     * ドライバのバージョンを取得。
     * @return ドライバのバージョン
     */
    public String getDriverVersion();

    /**
     * このオブジェクトを閉じる。
     * @throws SQLException Closeで例外発生時
     */
    public void close() throws SQLException;

    /**
     * このオブジェクトを閉じる（closeメソッドの呼び出しの結果、（もしあれば）例外が発生した場合には無視しthrowしない）。
     */
    public void closeQuietly();
}

/*
 * Loads the staff assigned to each day, period and chair of one basic schedule pattern, and stores
 * each assignment in the given SpecialStaffs. getInstance must run first, because it puts the
 * pattern header and the target SpecialStaffs on the single shared instance. getQueryParams then
 * reads the header's sequence number for the query, and mapToInstance resolves each row's codes
 * and puts the assignment into the target. A later getInstance call replaces both fields for every
 * user of the instance.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.BasicScheduleHeader;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.DayOfWeek;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Staff;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 日課テンプレート教員データの取得を行う。
 */
public final class DaoBasicScheduleStaff extends AbstractDaoLoader {
    /** 日課テンプレート教員データのデータベーステーブル名 */
    static public final String TABLE_NAME = "SCH_PTRN_STF_DAT";
    /** ロガー */
    static final Log log = LogFactory.getLog(DaoBasicScheduleStaff.class);
    /** 唯一の実体 */
    private static final DaoBasicScheduleStaff INSTANCE = new DaoBasicScheduleStaff();

    /** 現在のヘッダ情報 */
    private BasicScheduleHeader _header;
    /** 特別教員情報 */
    private SpecialStaffs _specials;

    /**
     * 構築する　コンストラクタ
     */
    private DaoBasicScheduleStaff() {
        super(log);
    }

    /**
     * 「日課テンプレート教員データ」のDAOを取得する。
     * @param header 有効な日課テンプレートのヘッダー情報
     * @param specials この日課テンプレートで管理される予定の教員
     * @return 「日課テンプレート教員データ」を管理するDAO
     */
    static public DaoBasicScheduleStaff getInstance(final BasicScheduleHeader header, final SpecialStaffs specials) {
        // The instance is shared, so this overwrites the header and target of any earlier caller;
        // a load should finish before getInstance is called again.
        INSTANCE._header = header;
        INSTANCE._specials = specials;
        return INSTANCE;
    }
    /**
     * RowData から 対応するオブジェクトを作成する。
     * @param rowData 1行のデータ
     * @return 正常に登録できた場合はnull、問題がある場合はその内容を表す文字列を返す。
     */
    public Object mapToInstance(final Map rowData) {
        Object rtn = null;
        // A missing or non-numeric day code is read as -1, and a null lookup result is reported as
        // an unknown day code.
        DayOfWeek dow = DayOfWeek.getInstance(MapUtils.getIntValue(rowData, "dow", -1));
        if (null == dow) {
            rtn = "不明な曜日コード(dow)";
        } else {
            // Codes are checked in the order day, period, chair, staff, and only the first failure
            // is reported; a row with a bad period and a bad staff code returns only the period
            // message.
            Period period = Period.getInstance(_cm.getCategory(), MapUtils.getString(rowData, "period"));
            if (null == period) {
                rtn = "不明な校時コード(period)";
            } else {
                Chair chair = Chair.getInstance(_cm.getCategory(), MapUtils.getString(rowData, "chair"));
                if (null == chair) {
                    rtn = "不明な講座コード(chair)";
                } else {
                    Staff staff = Staff.getInstance(_cm.getCategory(), MapUtils.getString(rowData, "staff"));
                    if (null == staff) {
                        rtn = "不明な職員コード(staff)";
                    } else {
                        // This is reached only when all four codes resolve, and a null return
                        // tells the caller the row was stored.
                        _specials.put(dow, period, chair, staff);
                        rtn = null;
                    }
                }
            }
        }
        return rtn;
    }

    /**
     * SQL を返す。
     * @return SQL
     */
    public String getQuerySql() {
        StringBuffer sql = new StringBuffer(128);
        sql.append("select");
        sql.append("    DAYCD as dow,");
        sql.append("    PERIODCD as period,");
        sql.append("    CHAIRCD as chair,");
        sql.append("    STAFFCD as staff");
        // The aliases dow, period, chair and staff are the keys that mapToInstance reads, so
        // renaming one breaks the lookup for that column.
        sql.append("  from " + TABLE_NAME);
        sql.append("  where YEAR = ?");
        sql.append("    and SEMESTER = ?");
        sql.append("    and BSCSEQ = ?");
        sql.append("  order by");
        sql.append("    DAYCD, PERIODCD, CHAIRCD, STAFFCD");
        return sql.toString();
    }

    /**
     * SQL にプリペアする パラメータを返す。
     * @param cm 種々の情報源
     * @return SQL パラメータの配列
     */
    public Object[] getQueryParams(final ControlMaster cm) {
        // The order must match the placeholders YEAR, SEMESTER and BSCSEQ, with the pattern's
        // sequence number taken from the header set in getInstance.
        return new Object[]{cm.getCurrentYearAsString()
                ,cm.getCurrentSemester().getCodeAsString()
                ,_header.getSeqAsInteger()
        };
    }
}

/*
 * Loads which students are enrolled in each chair for the current year and semester, keeping only
 * enrollments that cover one date. That date is either the one given or the semester end date.
 * getInstance puts the chair set and the date on the single shared instance. preLoad first empties
 * the student lists of the chairs to be loaded, then getQuerySql and getQueryParams build the
 * query, and mapToInstance adds each returned student to its chair. preLoad and getQuerySql choose
 * the same scope: the holder's chairs when the set is non-empty, otherwise everything in the
 * category.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ChairsHolder;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.util.KenjaMapUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 学生講座情報を読み込むDAO
 */
public final class DaoChairStudent extends AbstractDaoLoader {

    /** テーブル名 */
    static public final String TABLE_NAME = "CHAIR_STD_DAT";

    /** ロガー */
    private static final Log log = LogFactory.getLog(DaoChairStudent.class);

    /** 唯一のインスタンス */
    private static final DaoChairStudent INSTANCE = new DaoChairStudent();

    /** 講座集合 */
    private ChairsHolder _chairsHolder;

    /** 特定日付に在籍する生徒に絞り込む */
    private KenjaDateImpl _date;

    /**
     * 構築する コンストラクタ
     */
    private DaoChairStudent() {
        super(log);
    }

    /**
     * Singleton
     * インスタンスを獲得するメソッド。学期末日の講座生徒に絞り込む。
     * @return DAOインスタンス
     */
    static public AbstractDaoLoader getInstance() {
        // Passing nulls makes preLoad clear every chair in the category, leaves the query
        // unrestricted by chair, and makes the date fall back to the semester end date.
        return getInstance(null, null);
    }

    /**
     * Singleton
     * インスタンスを獲得するメソッド。特定日時の講座生徒に絞り込む。
     * @param chairsHolder 講座の集合
     * @param date 特定日付
     * @return DAOインスタンス
     */
    static public AbstractDaoLoader getInstance(final ChairsHolder chairsHolder, final KenjaDateImpl date) {
        // Both fields stay on the shared instance until the next getInstance call, which replaces
        // them for all callers.
        INSTANCE._chairsHolder = chairsHolder;
        INSTANCE._date = date;
        return INSTANCE;
    }

    /**
     * 講座から対応する生徒を除去する.
     * @see AbstractDaoLoader#preLoad()
     */
    protected void preLoad() throws SQLException {
        // Clearing before loading makes the rows replace earlier enrollments instead of adding to
        // them; the non-empty test matches the one in getQuerySql, so exactly the chairs that are
        // queried are the ones cleared.
        if (null != _chairsHolder && !_chairsHolder.getChairs().isEmpty()) {
            // 対応した講座集合に絞る
            Iterator it = _chairsHolder.getChairs().iterator();
            while (it.hasNext()) {
                Chair chair = (Chair) it.next();
                chair.removeAllStudents();
            }
        } else {
            // 全講座に対し
            Iterator it = Chair.getEnumList(_cm.getCategory()).iterator();
            while (it.hasNext()) {
                Chair chair = (Chair) it.next();
                chair.removeAllStudents();
            }
        }
    }

    /**
     * RowData から 対応するオブジェクトを作成する。
     * @param rowData 1行のデータ
     * @return 正常に登録できた場合はnull、問題がある場合はその内容を表す文字列を返す。
     */
    public Object mapToInstance(final Map rowData) {
        Object rtn = null;
        Chair chair = Chair.getInstance(_cm.getCategory(), MapUtils.getString(rowData, "chair"));
        if (null == chair) {
            rtn = "不明な講座コード(chair)";
        } else {
            Student student = Student.getInstance(_cm.getCategory(), MapUtils.getString(rowData, "schregno"));
            if (null == student) {
                rtn = "不明な学籍番号(schregno)";
            } else {
                // sDate is the row's APPDATE, the start of that student's enrollment period.
                KenjaDateImpl sDate = KenjaMapUtils.getKenjaDateImpl(rowData, "sDate");
                // A missing date or one outside the current semester returns a message, and the
                // student is not added.
                if (null == sDate) {
                    rtn = "不明な日付(sDate)";
                } else if (!_cm.getCurrentSemester().isValidDate(sDate)) {
                    // 期外のデータは無視
                    rtn = "日付が学期外(sDate)";
                } else {
                    // The student is stored with the enrollment start date, so each chair keeps
                    // when each student joined.
                    chair.addStudent(sDate, student);
                    rtn = null;
                }
            }
        }
        return rtn;
    }

    /**
     * SQL の選択パート
     * @param sql SQL文字列
     */
    static private void sqlCommon(final StringBuffer sql) {
        sql.append("select");
        sql.append("    CHAIRCD as chair,");
        sql.append("    SCHREGNO as schregno,");
        sql.append("    APPDATE as sDate");
        sql.append("  from " + TABLE_NAME);
        sql.append("  where YEAR = ?");
        sql.append("    and SEMESTER = ?");
        // Only rows whose enrollment covers the given date match. This is the third parameter from
        // getQueryParams.
        sql.append("    and ? between APPDATE and APPENDDATE");
    }

    /**
     * SQL を返す。
     * @return SQL
     */
    public String getQuerySql() {
        // A null holder is treated as an empty list, which takes the unrestricted branch below.
        Collection chairs = null != _chairsHolder ? _chairsHolder.getChairs() : Collections.EMPTY_LIST;
        final StringBuffer sql;
        if (null != chairs && !chairs.isEmpty()) {
            // 指定された講座に絞る
            log.debug("講座指定あり:" + ClassUtils.getShortClassName(_chairsHolder.getClass()) + "; 講座数=" + chairs.size());
            // The buffer is sized for the chair condition appended next; for example, 10 chairs
            // give 1024 + 160 = 1184 characters.
            sql = new StringBuffer(1024 + 16 * chairs.size());
            sqlCommon(sql);
            // The chair condition is joined to the shared WHERE clause with " and " and applies to
            // the CHAIRCD column.
            DaoChairsUtils.sqlChairCondition(" and ", "CHAIRCD", sql, chairs);
        } else {
            log.debug("講座指定なし");
            sql = new StringBuffer(1024);
            sqlCommon(sql);
        }
        // Sorting by chair and then start date gives each chair its students in order of
        // increasing start date.
        sql.append("  order by chair, sDate");

        final String rtn = sql.toString();
        if (log.isDebugEnabled()) {
            log.debug("sql=[" + rtn + "]");
        }
        return rtn;
    }

    /**
     * SQL にプリペアする パラメータを返す。
     * 日付の指定がない場合は学期末日を用いる。
     * @param cm 種々の情報源
     * @return SQL パラメータの配列
     */
    public Object[] getQueryParams(final ControlMaster cm) {
        // With no date given, the semester end date is used. The order matches YEAR, SEMESTER,
        // then the date compared with APPDATE and APPENDDATE.
        final KenjaDateImpl date = null != _date ? _date : cm.getCurrentSemester().getEDate();
        return new Object[]{cm.getCurrentYearAsString()
                ,cm.getCurrentSemester().getCodeAsString()
                ,date.getSQLDate()
        };
    }
}

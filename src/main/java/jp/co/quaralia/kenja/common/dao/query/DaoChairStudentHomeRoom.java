/*
 * Builds, from the database, a map from each chair held on one date to the set of home rooms its
 * enrolled students belong to. The map is supplied and owned by the caller, and getInstance stores
 * it with the date on the single shared instance. getQueryParams binds the current year, the
 * current semester and that date, and mapToInstance adds each row's home room to its chair's set.
 * The map is never cleared here, so entries already in it are kept and extended.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 指定日付の講座を受講する生徒の在籍ホームルームをDBから取り出すDAO
 * {講座：{在籍ホームルーム}}が登録されたマップを生成する。
 */
public final class DaoChairStudentHomeRoom extends AbstractDaoLoader {

    /** ロガー */
    private static final Log log = LogFactory.getLog(DaoChairStudentHomeRoom.class);

    /** 唯一のインスタンス */
    private static final DaoChairStudentHomeRoom INSTANCE = new DaoChairStudentHomeRoom();

    /** 処理日付 */
    private KenjaDateImpl _date;
    /**
     * 講座と在籍HR集合のマップ。
     * Daoの値
     */
    private Map _chairStudentHomeRooms;

    /**
     * 構築する コンストラクタ
     */
    private DaoChairStudentHomeRoom() {
        super(log);
    }

    /**
     * Singleton
     * インスタンスを獲得するメソッド
     * 引数最低限の安全性チェックを加える
     * @param date 有効日付
     * @param chairStudentHomeRoom 講座と在籍HR集合のマップを指定する。
     * @return DAOオブジェクト　引数が異常の場合はnull
     */
    static public DaoChairStudentHomeRoom getInstance(final KenjaDateImpl date, final Map chairStudentHomeRoom) {
        // Without a map there is nowhere to put results, so callers must check for a null return
        // instead of an instance.
        if (null == chairStudentHomeRoom) {
            // 結果の格納先がないので異常
            return null;
        }
        INSTANCE._date = date;
        INSTANCE._chairStudentHomeRooms = chairStudentHomeRoom;
        return INSTANCE;
    }

    /**
     * RowData から 対応するオブジェクトを作成する。
     * @param rowData 1行のデータ
     * @return 登録したホームルーム、問題がある場合はその内容を表す文字列を返す。
     */
    public Object mapToInstance(final Map rowData) {
        Object rtn = null;
        Chair chair = Chair.getInstance(_cm.getCategory(), MapUtils.getString(rowData, "chair"));
        if (null == chair) {
            rtn = "不明な講座コード(chair)";
        } else {
            HomeRoom hr = HomeRoom.getInstance(_cm.getCategory(), MapUtils.getString(rowData, "grade"),
                    MapUtils.getString(rowData, "room") );
            if (null == hr) {
                // This returns at once; like the other error paths it gives a message instead of a
                // home room.
                return "不明なホームルーム(grade,room)";
            }
            // A chair's set is created the first time the chair appears, and later rows for the
            // same chair add to it.
            if (null == _chairStudentHomeRooms.get(chair)) {
                _chairStudentHomeRooms.put(chair, new HashSet());
            }
            Collection homeRooms = (Collection) _chairStudentHomeRooms.get(chair);
            homeRooms.add(hr);
            // On success the stored home room is returned, not null as in the other loaders of
            // this package.
            rtn = hr;
        }
        return rtn;
    }

    /**
     * SQL を返す。
     * @return SQL
     */
    public String getQuerySql() {
        // The query joins each chair's timetable rows on the given date with the enrollments whose
        // APPDATE to APPENDDATE span covers that date, then with the students' registration rows
        // for the same year and semester to get their grade and class. DISTINCT removes repeats,
        // so three students of one chair in the same grade and class produce one row.
        String rtn = "select distinct"
               +"    cd.CHAIRCD as chair,"
               +"    srd.GRADE as grade,"
               +"    srd.HR_CLASS as room"
               +"  from CHAIR_DAT as cd,"
               +"    SCH_CHR_DAT as scd,"
               +"    CHAIR_STD_DAT as csd,"
               +"    SCHREG_REGD_DAT as srd"
               +"  where scd.CHAIRCD = cd.CHAIRCD"
               +"    and scd.YEAR = cd.YEAR"
               +"    and scd.SEMESTER = cd.SEMESTER"
               +"    and scd.EXECUTEDATE between csd.APPDATE and csd.APPENDDATE "
               +"    and csd.YEAR = cd.YEAR"
               +"    and csd.SEMESTER = cd.SEMESTER"
               +"    and csd.CHAIRCD = cd.CHAIRCD"
               +"    and srd.SCHREGNO = csd.SCHREGNO"
               +"    and srd.YEAR = cd.YEAR"
               +"    and srd.SEMESTER = cd.SEMESTER"
               +"    and cd.YEAR = ? "
               +"    and cd.SEMESTER = ? "
               +"    and scd.EXECUTEDATE = ? ";
        return rtn;
    }

    /**
     * SQL にプリペアする パラメータを返す。
     * @param cm 種々の情報源
     * @return SQL パラメータの配列
     */
    public Object[] getQueryParams(final ControlMaster cm) {
        // The values bind in the order year, semester, and then the date compared with
        // EXECUTEDATE.
        return new Object[]{cm.getCurrentYearAsString()
                ,cm.getCurrentSemester().getCodeAsString()
                ,_date.getSQLDate()
        };
    }
}

/*
 * Loads the regular timetable entries of SCH_CHR_DAT for the days of a ScheduleMatrix and assigns
 * each one to the matrix as a UsualSchedule. getInstance stores the matrix and three load switches
 * in the single shared instance. preLoad fills a SpecialStaffs holder through
 * DaoUsualScheduleStaff, and mapToInstance reads its staff from that holder. postLoad then runs
 * the facility, count-flag, exam and home-room roll-call loaders on the same matrix. postLoad
 * clears the matrix reference, so getInstance must be called again before every load.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.SQLException;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.LessonMode;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.util.KenjaMapUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * スケジュールを取得するDAOクラス
 * シングルトン・パターン
 */
public final class DaoUsualSchedule extends AbstractDaoLoader {
    /** DBテーブル名 */
    public static final String TABLE_NAME = "SCH_CHR_DAT";

    /** ログクラス */
    private static final Log log = LogFactory.getLog(DaoUsualSchedule.class);

    /** このクラスがロード対象にするクエリ */
    private static final DaoUsualSchedule INSTANCE = new DaoUsualSchedule();

    /**
     * Receives every schedule. Its days and optional term set the date range of the query.
     */
    private ScheduleMatrix _matrix;

    /**
     * Each of the three switches selects one follow-up loader in postLoad. The exam switch also
     * changes the query and its parameters.
     */
    private boolean _loadFacility;

    private boolean _loadCountFlag;

    private boolean _loadExam;

    /**
     * Holds staff per date, period and chair. It is filled in preLoad and read in mapToInstance.
     */
    private SpecialStaffs _specials;

    private DaoUsualSchedule() {
        super(log);
    }

    /**
     * @param matrix ここに時間割の値を(保存)格納
     * @return 本クラスのインスタンス
     */
    public static DaoUsualSchedule getInstance(
            final ScheduleMatrix matrix) {
        // Defaults: facilities and count flags are loaded, and exam schedules are left out.
        return getInstance(matrix, true, true, false);
    }

    public static DaoUsualSchedule getInstance(
            final ScheduleMatrix matrix,
            final boolean loadFacility,
            final boolean loadCountFlag,
            final boolean loadExam) {
        INSTANCE._matrix = matrix;
        INSTANCE._loadFacility = loadFacility;
        INSTANCE._loadCountFlag = loadCountFlag;
        INSTANCE._loadExam = loadExam;
        // A new holder is created on every call, so staff from an earlier load is not reused.
        INSTANCE._specials = new SpecialStaffs();
        return INSTANCE;
    }

    protected void preLoad() throws SQLException {
        // 講座担当者情報を先にロードする
        DaoUsualScheduleStaff.getInstance(_matrix.getDays(), _specials).load(_conn, _cm);
    }

    /**
     * The roll-call loader runs regardless of the switches.
     */
    protected void postLoad() throws SQLException {
        try {
            if (_loadFacility) {
                DaoUsualScheduleFacility.getInstance(_matrix).load(_conn, _cm);
            }
            if (_loadCountFlag) {
                DaoUsualScheduleCountFlag.getInstance(_matrix).load(_conn, _cm);
            }
            if (_loadExam) {
                DaoUsualScheduleExam.getInstance(_matrix).load(_conn, _cm);
            }
            DaoUsualScheduleHRRollCalled.getInstance(_matrix).load(_conn, _cm);
        }
        finally { // 利用を終えたらnullに変更
            // The matrix is released even when a follow-up loader throws, so any later use needs a
            // new getInstance call.
            _matrix = null;
        }
    }

    /**
     * 時間割を生成してMatrixに設定する
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#mapToInstance(java.util.Map)
     */
    public Object mapToInstance(Map map) {
        // Ends as either a message for the first unresolved column or the assigned schedule.
        Object rtn = null;

        // --- 日付 ---
        final KenjaDateImpl date = KenjaMapUtils.getKenjaDateImpl(map, "date");

        // --- 校時 ---
        final Period period = Period.getInstance(
            _cm.getCategory(),
            MapUtils.getString(map, "period"));
        if (null == period) {
            // 必須項目である
            rtn = "不明な校時コード(period)";
        }
        else {
            // --- 講座 ---
            Chair chair = Chair.getInstance(
                _cm.getCategory(),
                MapUtils.getString(map, "chair"));
            if (null == chair) {
                // 必須項目である
                rtn = "不明な講座コード(chair)";
            }
            else {
                // A missing EXECUTED or DATADIV column is read as -1 before the lookup. A null
                // lookup result produces a message.
                final UsualSchedule.RollCalledDiv roll = UsualSchedule.RollCalledDiv.getInstance(MapUtils.getIntValue(map, "rollCalledDiv", -1));
                if (null == roll) {
                    // 必須項目である
                    rtn = "不明な出欠実施区分(rollCalledDiv)";
                }
                else {
                    final UsualSchedule.DataDiv data = UsualSchedule.DataDiv.getInstance(MapUtils.getIntValue(map, "dataDiv", -1));
                    if (null == data) {
                        // 必須項目である
                        rtn = "不明なデータ区分(dataDiv)";
                    }
                    else {
                        // Every loaded schedule starts with LessonMode.UNKNOWN and the CLEAN mark.
                        final LessonMode lessonMode = LessonMode.UNKNOWN;

                        final UsualSchedule schedule
                            = new UsualSchedule(Schedule.DirtyMark.CLEAN, date, period, chair, roll, data, true, lessonMode);
                        // Exam rows, which are present only when the exam switch is on, get no
                        // staff.
                        if (!UsualSchedule.DataDiv.EXAM.equals(data)) {
                            // 定期考査以外は、講座担当者を設定
                            schedule.setStaffs(_specials.get(date, period, chair));
                        }
                        // The schedule is both stored in the matrix and returned as the row's
                        // result.
                        _matrix.assign(schedule);
                        rtn = schedule;
                    }
                }
            }
        }
        return rtn;
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
     */
    public String getQuerySql() {
        // This filter and the extra parameter in getQueryParams must change together, or the
        // placeholder count no longer matches.
        final String dataDiv;
        if (_loadExam) {
            dataDiv = "";
        }
        else {
            // 定期考査以外を対象とする
            dataDiv = "    and DATADIV <> ?";
        }

        return new StringBuffer().append("select")
        .append("    EXECUTEDATE as date,")
        .append("    PERIODCD as period,")
        .append("    CHAIRCD as chair,")
        .append("    EXECUTED as rollCalledDiv,")
        .append("    DATADIV as dataDiv")
        .append("  from ").append(TABLE_NAME)
        .append("  where EXECUTEDATE between ? and ?")
        .append("    and YEAR = ?")
        .append("    and SEMESTER = ?")
        .append(dataDiv)
        .append("  order by")
        .append("    EXECUTEDATE, PERIODCD, CHAIRCD").toString();
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQueryParams(jp.co.quaralia.kenja.common.domain.ControlMaster)
     */
    public Object[] getQueryParams(final ControlMaster cm) {
        // With days running from the 4th to the 8th and no term, the bounds become the 4th and the
        // 8th. getDays must hold at least one day for that fallback. Both bounds must be
        // KenjaDateImpl, because they are cast for getSQLDate.
        final KenjaDate[] dates = _matrix.getDays();
        KenjaDate[] term = _matrix.getTerm();
        if (null == term) {
            // 期間が指定されていない場合は、日付の先頭から末尾までとする
            term = new KenjaDate[]{dates[0], dates[dates.length-1]};
        }

        if (_loadExam) {
            return new Object[]{
                    ((KenjaDateImpl)term[0]).getSQLDate(),
                    ((KenjaDateImpl)term[1]).getSQLDate(),
                    cm.getCurrentYearAsString(),
                    cm.getCurrentSemester().getCodeAsString()
            };
        }
        else {
            // The fifth value fills the DATADIV <> ? placeholder, which excludes regular exam
            // rows.
            return new Object[]{
                    ((KenjaDateImpl)term[0]).getSQLDate(),
                    ((KenjaDateImpl)term[1]).getSQLDate(),
                    cm.getCurrentYearAsString(),
                    cm.getCurrentSemester().getCodeAsString(),
                    UsualSchedule.DataDiv.EXAM.getCode()
            };
        }
    }
}

/*
 * Reads per-homeroom count flags and lesson modes for the matrix's date range and writes them onto
 * the usual schedules already held in a ScheduleMatrix. getInstance stores the target matrix on
 * one shared static instance. getQuerySql and getQueryParams supply the SQL and its two date
 * bounds. mapToInstance takes one row map, keyed by the SQL column aliases, and returns an error
 * message string or null. postLoad drops the matrix reference, so getInstance must be called again
 * before the next load.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.SQLException;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.CountFlagUtils;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.LessonMode;
import jp.co.quaralia.kenja.common.domain.LessonModeImpl;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.util.KenjaMapUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 計算対象データを読み込み、指定スケジュールマトリックスに計算対象データを設定するクラス。
 * 
 * @see	ScheduleMatrix
 * @see	AbstractDaoLoader
 * 
 */
public final class DaoUsualScheduleCountFlag extends AbstractDaoLoader {
	/**
	 * Used in the FROM clause of getQuerySql.
	 */
	public static final String TABLE_NAME = "SCH_CHR_COUNTFLG";

	private static final Log	log = LogFactory.getLog(DaoUsualScheduleCountFlag.class);
    /**
     * The only instance; each getInstance call overwrites its _matrix, so two loads prepared at
     * once would share one matrix field.
     */
    private static final AbstractDaoLoader INSTANCE = new DaoUsualScheduleCountFlag();
	
	/**
	 * Target of every row; set by getInstance and cleared by postLoad. mapToInstance and
	 * getQueryParams dereference it, so they need it set.
	 */
	private ScheduleMatrix _matrix;

	
	private DaoUsualScheduleCountFlag() {
		super(log);
	}
	
	
	/**
	 * 計算対象読み込みクラス取得
	 * 
	 * @param matrix スケジュールマトリックス
	 * @return 計算対象データ読み込みクラス
	 */
	static public DaoUsualScheduleCountFlag getInstance(ScheduleMatrix matrix) {
		((DaoUsualScheduleCountFlag)INSTANCE)._matrix = matrix;
		// Returns the same object on every call.
		return ((DaoUsualScheduleCountFlag)INSTANCE);
	}

	
	/**
	 * インスタンス上に保持しているスケジュールマトリックスを解放する。
	 * 
	 * @exception SQLException 何らかの例外で終了した場合
	 */
	protected void postLoad() throws SQLException {
		// From here until the next getInstance, mapToInstance and getQueryParams would hit a null
		// matrix.
		_matrix = null;
	}

	/**
	 * Map型の指定パラメータからスケジュールマトリックスへの計算対象データ構築。
	 * 
	 * @param m 計算対象データが設定されたMap型オブジェクト
	 * @return 成功した場合はnull、失敗した場合はエラーメッセージ
	 */
	public Object mapToInstance(Map m) {
        // Stays null, which the javadoc defines as success.
        Object rtn = null;
	    
        KenjaDateImpl date = KenjaMapUtils.getKenjaDateImpl(m, "date");
        // Each code is resolved within the control master's category; a failed lookup returns a
        // message instead of throwing.
        Period period = Period.getInstance(_cm.getCategory(), MapUtils.getString(m, "period"));
        if (null == period) return "不明な校時コード(period)";
        Chair chair = Chair.getInstance(_cm.getCategory(), MapUtils.getString(m, "chair"));
        if (null == chair)  return "不明な講座コード(chair)";
        
        HomeRoom hr = HomeRoom.getInstance(_cm.getCategory(), MapUtils.getString(m, "grade"), MapUtils.getString(m, "room"));
        if (null == hr) return "不明なホームルーム(grade,room)";
        
        // The matrix is keyed by date, period and chair only, so several grade/room rows land on
        // the same schedule and are told apart by homeroom.
        Schedule _schedule = _matrix.get(date, period, chair);
        if (null == _schedule) return "時間割が存在しない(date, period, chair)";
        
        // Only usual schedules hold per-homeroom settings; other schedule types are reported with
        // their class name.
        if (! (_schedule instanceof UsualSchedule))
            return "通常時間割ではない:" + _schedule.getClass().getName();
        
        UsualSchedule _usual = (UsualSchedule) _schedule;
        
        // 計算対象設定
        boolean countFlag = CountFlagUtils.booleanValue(MapUtils.getString(m,"countFlag"));
        // Stored per homeroom, so one schedule keeps a separate flag for each grade and room row.
        _usual.setCountFlag(hr, countFlag);
        
        // 授業形態設定
        LessonMode lessonMode = LessonModeImpl.getInstance(_cm.getCategory(), MapUtils.getString(m, "lessonMode"));
        // Set for the same homeroom after the count flag, so both values of one row stay together.
        _usual.setLessonMode(hr, lessonMode);
	    
		return rtn;
	}


	/**
	 * 計算対象データ取得 SQL文の作成。
	 * 
	 * @return 計算対象データ取得SQL文
	 * @see	AbstractDaoLoader#getQuerySql()
	 */
	public String getQuerySql() {
		StringBuffer sb = new StringBuffer("");
		sb.append("select");
		// Each alias is the exact map key that mapToInstance reads.
		sb.append("    EXECUTEDATE as date,");
		sb.append("    PERIODCD as period,");
		sb.append("    CHAIRCD as chair,");
		sb.append("    GRADE as grade,");
		sb.append("    HR_CLASS as room,");
		sb.append("    COUNTFLG as countFlag,");
		sb.append("    LESSON_MODE as lessonMode");
		sb.append("  from " + DaoUsualScheduleCountFlag.TABLE_NAME);
		// The two placeholders are bound, in order, to the start and end dates from
		// getQueryParams.
		sb.append("  where EXECUTEDATE between ? and ?");
		sb.append("  order by");
		sb.append("    EXECUTEDATE, PERIODCD, CHAIRCD, GRADE, HR_CLASS");
		return sb.toString();
	}


	/**
	 * SQL文で使用するパラメータ作成。
	 * 
	 * @see AbstractDaoLoader#getQueryParams(ControlMaster)
	 * @return 計算対象データ取得SQL文で使用するパラメータ
	 */
	public Object[] getQueryParams(ControlMaster cm) {
		// Without a term, the range runs from the first day to the last, as in the sibling
		// loaders.
		final KenjaDate[] dates = null != _matrix.getTerm() ? _matrix.getTerm() : _matrix.getDays();
		// Binds the first and last element of whichever array was chosen. For example, days d1..d5
		// with no term bind d1 and d5. An empty days array would fail on the index.
		return new Object[] {
				((KenjaDateImpl)dates[0]).getSQLDate(),
				((KenjaDateImpl)dates[dates.length-1]).getSQLDate()
		};
	}

}

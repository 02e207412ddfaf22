/*
 * Reads homeroom roll-call status rows and records each on a matching usual schedule. The schedule
 * is found either in a ScheduleMatrix or, for a single date, in a plain set of schedules. The two
 * getInstance overloads pick the mode on one shared instance through getInstance0, and find and
 * getQueryParams branch on whether _matrix is set. The date range is the matrix term, else its
 * first and last days, or the single date bound twice.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaMapUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 点呼の実施状況を取得するクラス。
 * 
 * 指定パラメータの値を設定したScheduleMatrixを保持しておくことができる。
 * スケジュールマトリックスを保持しておくと、スケジュールマトリックスから点呼情報に
 * アクセスすることができるようになる。
 * 
 * @see AbstractDaoLoader
 * @see ScheduleMatrix
 */
public final class DaoUsualScheduleHRRollCalled extends AbstractDaoLoader {

	public static final String TABLE_NAME = "SCH_CHR_HRATE_DAT";
	
	static final Log log = LogFactory.getLog(DaoUsualScheduleHRRollCalled.class);

    private static final DaoUsualScheduleHRRollCalled INSTANCE = new DaoUsualScheduleHRRollCalled();

	/**
	 * Set only in matrix mode; null selects set mode in find and getQueryParams.
	 */
	private ScheduleMatrix _matrix;
	private KenjaDateImpl _date;
	/**
	 * Searched by find only when _matrix is null; if this is also null, every row reports a
	 * missing schedule.
	 */
	private Set _schedules;

	private DaoUsualScheduleHRRollCalled() {
		super(log);
	}

	
	/**
	 * Writes all three fields each time, so values from the previous mode cannot carry over.
	 */
	static private AbstractDaoLoader getInstance0(ScheduleMatrix m, KenjaDateImpl d, Set set) {
        DaoUsualScheduleHRRollCalled rtn = INSTANCE;
		rtn._matrix = m;
        rtn._date = d;
        rtn._schedules = set;
		return (rtn);
	}
	

	/**
	 * 点呼データ読み込みクラス取得
	 * 
	 * @param matrix スケジュールマトリックス
	 * @return 点呼データ読み込みクラス
	 */
	static public AbstractDaoLoader getInstance(ScheduleMatrix matrix) {
		return getInstance0(matrix, null, null);
	}

	static public AbstractDaoLoader getInstance(KenjaDateImpl date, Set schedules) {
	    // Set mode, where the date bounds the query and the set supplies the schedules.
	    return getInstance0(null, date, schedules);
	}

	/**
	 * Map型の指定パラメータから取得した点呼実施状況を時間割に反映する。
	 * 
	 * @param m 点呼が設定されたMap型オブジェクト
	 * @return 成功した場合はnull、失敗した場合はエラーメッセージ
	 */
	public Object mapToInstance(Map m) {
	    Object rtn = null;
	    
	    MyEnum.Category cat = _cm.getCategory();
        KenjaDateImpl date = KenjaMapUtils.getKenjaDateImpl(m, "date");
        Period period = Period.getInstance(cat, MapUtils.getString(m, "period"));
        if (null == period) return "不明な校時コード(period)";
        Chair chair = Chair.getInstance(cat, MapUtils.getString(m, "chair"));
        if (null == chair)  return "不明な講座コード(chair)";
        
        // Uses the matrix or set mode chosen at getInstance.
        Schedule _schedule = find(date, period, chair);
        if (null == _schedule) return "時間割が存在しない(date, period, chair)";
        
        if (! (_schedule instanceof UsualSchedule))
            return "通常時間割ではない:" + _schedule.getClass().getName();
	    UsualSchedule _usual = (UsualSchedule) _schedule;
	    
        // Checked after the schedule, so a missing schedule is reported before an unknown
        // homeroom.
        HomeRoom homeRoom = HomeRoom.getInstance(_cm.getCategory(), MapUtils.getString(m,"grade"), MapUtils.getString(m, "room"));
	    if (null == homeRoom) return "不明なホームルーム(grade, room)";
        
	    // MapUtils.getIntValue yields -1 when the key is absent or not numeric. A null division
	    // from getInstance becomes the error message.
	    UsualSchedule.RollCalledDiv rollCalledDiv = UsualSchedule.RollCalledDiv.getInstance(MapUtils.getIntValue(m,"rollCalledDiv", -1));
	    if (null == rollCalledDiv) return "不明な出欠実施区分(rollCalledDiv)";
        
	    // Keyed by homeroom, so each grade/room row of one slot is added separately.
	    _usual.addHRRollCalled(homeRoom, rollCalledDiv);

		return rtn;
	}


	/**
	 * 点呼実施状況取得 SQL文の作成。
	 * 
	 * @return 点呼実施状況取得SQL文
	 * @see	AbstractDaoLoader#getQuerySql()
	 */
	public String getQuerySql() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append("select");
		sb.append("    EXECUTEDATE as date,");
		sb.append("    PERIODCD as period,");
		sb.append("    CHAIRCD as chair,");
		sb.append("    GRADE as grade,");
		sb.append("    HR_CLASS as room,");
		sb.append("    EXECUTED as rollCalledDiv");
		sb.append(" from " + DaoUsualScheduleHRRollCalled.TABLE_NAME);
		// There is no year or semester filter and no ordering, so rows arrive in database order.
		sb.append(" where EXECUTEDATE between ? and ?");
		return sb.toString();
	}


	/**
	 * SQL文で使用するパラメータ作成。
	 * 
	 * @see AbstractDaoLoader#getQueryParams(ControlMaster)
	 * @return 点呼実施状況取得SQL文で使用するパラメータ
	 */
	public Object[] getQueryParams(ControlMaster cm) {
	    // Matrix mode takes precedence; the cm argument is not used.
	    if (null != _matrix) {
	        return getQueryParams(_matrix);
	    } else {
	        return getQueryParams(_date);
	    }
	}

	
	/**
	 * In set mode this is a linear scan per row and returns the first usual schedule whose date,
	 * period and chair all match. Non-usual entries are skipped.
	 */
	private Schedule find(KenjaDate date, Period period, Chair chair) {
	    if (null != _matrix) {
	        return _matrix.get(date, period, chair);
	    }
	    if (null == _schedules) {
	        return null;
	    }
	    for (Iterator it = _schedules.iterator(); it.hasNext();) {
	        Schedule sch = (Schedule) it.next();
	        if (! (sch instanceof UsualSchedule)) continue;
	        UsualSchedule usual = (UsualSchedule) sch;
	        if (! date.equals(usual.getDate())) continue;
	        if (! period.equals(usual.getPeriod())) continue;
	        if (! chair.equals(usual.getChair())) continue;
	        return usual;
	    }
	    return null;
	}
	
	private Object[] getQueryParams(ScheduleMatrix matrix) {
        KenjaDate[] dates = matrix.getDays();
        KenjaDate[] term = matrix.getTerm();
        // With no term, the first and last days are used; term[1] is then the end date.
        if (null == term) {
            term = new KenjaDate[]{dates[0], dates[dates.length - 1]};
        }
        return new Object[] {
                ((KenjaDateImpl)term[0]).getSQLDate(),
                ((KenjaDateImpl)term[1]).getSQLDate()
        };
	}
	
	private Object[] getQueryParams(KenjaDateImpl date) {
	    // The same date fills both placeholders, so BETWEEN selects that single day: D gives [D,
	    // D].
	    return new Object[] {date.getSQLDate(), date.getSQLDate()};
	}
}

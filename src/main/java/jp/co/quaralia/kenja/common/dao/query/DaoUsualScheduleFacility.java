/*
 * Reads facility assignments for the matrix's days within the current year and semester, and adds
 * each facility to its matching usual schedule. A schedule can receive several facilities, one per
 * row. The matrix is set on a shared singleton by getInstance and cleared by postLoad.
 * mapToInstance returns null on success or a message naming the first lookup that failed.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.SQLException;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Facility;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.util.KenjaMapUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 利用施設データを読み込み、指定スケジュールマトリックスに利用施設データを設定するクラス。
 * 
 * @see	ScheduleMatrix
 * @see	AbstractDaoLoader
 * 
 */
public final class DaoUsualScheduleFacility extends AbstractDaoLoader {
	/** 
	 * 利用施設テーブル名。
	 */
	public static final String TABLE_NAME = "SCH_FAC_DAT";

	private static final Log	log = LogFactory.getLog(DaoUsualScheduleFacility.class);
    /**
     * The single shared loader whose _matrix getInstance overwrites.
     */
    private static final AbstractDaoLoader	INSTANCE = new DaoUsualScheduleFacility();
	
	private ScheduleMatrix _matrix;

	
	private DaoUsualScheduleFacility() {
		super(log);
	}
	
	
	/**
	 * 利用施設データ読み込みクラス取得
	 * 
	 * @param matrix スケジュールマトリックス
	 * @return 利用施設データ読み込みクラス
	 */
	static public DaoUsualScheduleFacility getInstance(ScheduleMatrix matrix) {
		((DaoUsualScheduleFacility)INSTANCE)._matrix = matrix;
		return ((DaoUsualScheduleFacility) INSTANCE);
	}

	
	/**
	 * インスタンス上に保持しているスケジュールマトリックスを解放する。
	 * 
	 * @exception SQLException 何らかの例外で終了した場合
	 */
	protected void postLoad() throws SQLException {
		// Clears the matrix after a load; getInstance must set it again before reuse.
		_matrix = null;
	}


	public Object mapToInstance(Map m) {
		
        Object rtn = null;
	    
        KenjaDateImpl date = KenjaMapUtils.getKenjaDateImpl(m, "date");
        Period period = Period.getInstance(_cm.getCategory(), MapUtils.getString(m, "period"));
        if (null == period) return "不明な校時コード(period)";
        
        Chair chair = Chair.getInstance(_cm.getCategory(), MapUtils.getString(m, "chair"));
	    if (null == chair)  return "不明な講座コード(chair)";

        // The facility code is checked before the schedule lookup, so an unknown facility is
        // reported even when the slot also has no schedule.
        Facility facility = Facility.getInstance(_cm.getCategory(), MapUtils.getString(m, "facility"));
	    if (null == facility)  return "不明な施設コード(facility)";
	    
	    Schedule _schedule = _matrix.get(date, period, chair);
	    if (null == _schedule) return "時間割が存在しない(date, period, chair)";
	    
	    if (! (_schedule instanceof UsualSchedule))
	        return "通常時間割ではない:" + _schedule.getClass().getName();
	    
	    UsualSchedule _usual = (UsualSchedule) _schedule;
	    // Accumulates, so rows ordered by FACCD add facilities to a slot in code order.
	    _usual.addFacility(facility);
		
		return rtn;
	}


	public String getQuerySql() {
		StringBuffer sb = new StringBuffer("");
		sb.append("select");
		sb.append("    EXECUTEDATE as date,");
		sb.append("    PERIODCD as period,");
		sb.append("    CHAIRCD as chair,");
		sb.append("    FACCD as facility");
		sb.append("  from " + DaoUsualScheduleFacility.TABLE_NAME);
		sb.append("  where");
		sb.append("    EXECUTEDATE between ? and ?");
		sb.append("  and");
		sb.append("    YEAR = ?");
		sb.append("  and");
		sb.append("    SEMESTER = ?");
		sb.append("  order by");
		// Orders rows per slot, then by facility code.
		sb.append("    EXECUTEDATE, PERIODCD, CHAIRCD, FACCD");
		return sb.toString();
	}


	/**
	 * Unlike the sibling loaders, this always uses the matrix days and ignores any term. Days
	 * d1..d5 bind d1, d5, then the year and semester code.
	 */
	public Object[] getQueryParams(ControlMaster cm) {
	    KenjaDate[] dates = _matrix.getDays();
		return new Object[] {
			((KenjaDateImpl)dates[0]).getSQLDate(),
			((KenjaDateImpl)dates[dates.length-1]).getSQLDate(),
			cm.getCurrentYearAsString(),
			cm.getCurrentSemester().getCodeAsString()
		};
	}
}

/*
 * Loads the basic timetable for the current year, the current semester and the header's sequence
 * into a ScheduleMatrix. Each row is turned into a day, a period and a chair, built into a
 * BasicSchedule along with its staff from _specials, and assigned to the matrix. preLoad fills
 * _specials through the staff loader, and postLoad runs the count-flag loader on the same matrix.
 * The single shared instance keeps whatever header and matrix the latest getInstance call set.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.SQLException;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.BasicSchedule;
import jp.co.quaralia.kenja.common.domain.BasicScheduleHeader;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.DayOfWeek;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基本時間割からデータを読み込むクラスです。
 * <br>
 *
 *
 */
public final class DaoBasicSchedule extends AbstractDaoLoader {
	/** 基本時間割 */
	public static final String TABLE_NAME = "SCH_PTRN_DAT";

	/**
	 * LOG
	 */
	private static final Log log = LogFactory.getLog(DaoBasicSchedule.class);

	/**
	 * 時間割テーブルのDAO
	 */
	private static final DaoBasicSchedule INSTANCE = new DaoBasicSchedule();

	/**
	 * 基本時間割基本情報
	 */
	private BasicScheduleHeader _header;

	/**
	 * 時間割マトリックス
	 */
	private ScheduleMatrix _matrix;

	/**
	 * 時間割スタッフリスト（担当者/監督者）
	 */
	private SpecialStaffs _specials;

	/**
	 * コンストラクター
	 */
	private DaoBasicSchedule() { super(log); }

	/**
	 * シングルトンクラスです。
	 * @param header 時間割基本情報
	 * @param matrix 時間割マトリックス
	 * @return インスタンス
	 */
	public static DaoBasicSchedule getInstance(final BasicScheduleHeader header,final ScheduleMatrix matrix) {
		// Every call replaces the state on the one shared instance. A new SpecialStaffs is created
		// each time so that staff from an earlier load do not carry over.
		INSTANCE._header = header;
		INSTANCE._matrix = matrix;
		INSTANCE._specials = new SpecialStaffs();
		return INSTANCE;
	}

	/* (非 Javadoc)
	 * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#preLoad()
	 */
	protected void preLoad() throws SQLException {
		// mapToInstance reads staff from _specials, so this loader has to fill _specials before
		// rows are mapped if the lookups are to find them.
		DaoBasicScheduleStaff.getInstance(_header,_specials).load(_conn,_cm);
	}

	/* (非 Javadoc)
	 * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#postLoad()
	 */
	protected void postLoad() throws SQLException {
		// The count-flag loader finds schedules through _matrix.get, so it only sees schedules
		// that have already been assigned here.
		DaoBasicScheduleCountFlag.getInstance(_matrix).load(_conn,_cm);
	}

	/* (非 Javadoc)
	 * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#mapToInstance(java.util.Map)
	 */
	public Object mapToInstance(final Map map) {
		// Returns null on success. Otherwise it returns a message for the first code that cannot
		// be resolved, checking day, then period, then chair. A missing day value becomes -1.
		Object rtn = null;

		/// 曜日
		final DayOfWeek dow = DayOfWeek.getInstance(MapUtils.getIntValue(map,"dow",-1));
		if (null == dow) {
			rtn = "不明な曜日コード(dow)";
		} else {
			/// 校時
			final Period period = Period.getInstance(_cm.getCategory(),MapUtils.getString(map,"period"));
			if (null == period) {
				rtn = "不明な校時コード(period)";
			} else {
				/// 講座
				final Chair chair = Chair.getInstance(_cm.getCategory(),MapUtils.getString(map,"chair"));
				if (null == chair) {
					rtn = "不明な講座コード(chair)";
				} else {
					/// 基本時間割
					final BasicSchedule schedule = new BasicSchedule(Schedule.DirtyMark.CLEAN,dow,period,chair);

					/// 担当者/監督者
					schedule.setStaffs(_specials.get(dow, period, chair));

					/// 時間割マトリックスに割り当てる
					_matrix.assign(schedule);
				}
			}
		}

		return rtn;
	}

	/* (非 Javadoc)
	 * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
	 */
	public String getQuerySql() {
		// The three placeholders (year, semester, sequence) match the order of getQueryParams.
		return 	"select" +
		"    DAYCD as dow," +
		"    PERIODCD as period," +
		"    CHAIRCD as chair" +

		"  from " + TABLE_NAME +
		"  where YEAR = ?" +
		"    and SEMESTER = ?" +
		"    and BSCSEQ = ?" +

		"  order by" +
		"    DAYCD, PERIODCD, CHAIRCD";
	}

	/* (非 Javadoc)
	 * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQueryParams(jp.co.quaralia.kenja.common.domain.ControlMaster)
	 */
	public Object[] getQueryParams(final ControlMaster cm) {
		return new Object[] {
				cm.getCurrentYearAsString(),
				cm.getCurrentSemester().getCodeAsString(),
				_header.getSeqAsInteger()
		};
	}
}

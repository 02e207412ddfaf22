/*
 * Reads per-home-room count flags for basic timetable slots and stores them on BasicSchedule
 * objects already in a ScheduleMatrix. The year and semester come from the current ControlMaster,
 * and the sequence comes from the matrix's header. Each row is resolved into day, period, chair
 * and home room, then the existing schedule for that slot is looked up. The flag is only set when
 * that schedule is a BasicSchedule.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.SQLException;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.BasicSchedule;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.CountFlagUtils;
import jp.co.quaralia.kenja.common.domain.DayOfWeek;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基本時間割の授業日数算入ごとのフラグを読み込むクラスです。<br>
 * <br>
 *
 *
 */
public final class DaoBasicScheduleCountFlag extends AbstractDaoLoader {
	/** 基本時間割の授業日数算入フラグ */
	public static final String TABLE_NAME = "SCH_PTRN_COUNTFLG_DAT";

	/**
	 * LOG
	 */
	private static final Log log = LogFactory.getLog(DaoBasicScheduleCountFlag.class);

	/**
	 * 時間割テーブルのDAO
	 */
	private static final DaoBasicScheduleCountFlag INSTANCE = new DaoBasicScheduleCountFlag();

	/**
	 * 基本時間割のマトリックス
	 */
	private ScheduleMatrix _matrix;

	/**
	 * コンストラクター
	 */
	private DaoBasicScheduleCountFlag() { super(log); }

	/**
	 * シングルトンクラスです。
	 * @param matrix 時間割マトリックス
	 * @return インスタンス
	 */
	public static DaoBasicScheduleCountFlag getInstance(final ScheduleMatrix matrix) {
		// Sets the matrix on the shared instance. This has to happen before each load, because
		// both getQueryParams and mapToInstance read _matrix.
		INSTANCE._matrix = matrix;
		return INSTANCE;
	}

	/* (非 Javadoc)
	 * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#postLoad()
	 */
	protected void postLoad() throws SQLException {
		// Clears the matrix after a load, so a later load without a fresh getInstance call has no
		// matrix to read.
		_matrix = null;
	}

	/* (非 Javadoc)
	 * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#mapToInstance(java.util.Map)
	 */
	public Object mapToInstance(final Map map) {
		// Returns null when the flag is set. Otherwise it returns a message for the first failing
		// step: day, period, chair, home room, missing schedule, or a schedule that is not basic.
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
					/// ホームルーム
					final HomeRoom hr = HomeRoom.getInstance(_cm.getCategory(),MapUtils.getString(map,"grade"),MapUtils.getString(map,"room"));
					if (null == hr) {
						rtn = "不明なホームルーム(grade,room)";
					} else {
						/// 基本時間割がマトリックスに割当済みか？
						final Schedule schedule = _matrix.get(dow, period, chair);
						if (null == schedule) {
							rtn = "時間割が存在しない(date, period, chair)";
						} else if (!(schedule instanceof BasicSchedule)){
							rtn = "基本時間割ではない:" + schedule.getClass().getName();
						} else {
							final BasicSchedule basic = (BasicSchedule) schedule;

							/// 授業日数算入
							final boolean countFlag = CountFlagUtils.booleanValue(MapUtils.getString(map,"countFlag"));

							basic.setCountFlag(hr, countFlag);
							rtn = null;
						}
					}
				}
			}
		}

		return rtn;
	}

	/* (非 Javadoc)
	 * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
	 */
	public String getQuerySql() {
		// GRADE and HR_CLASS together identify the home room. The placeholders are year, semester
		// and sequence.
		return 	"select" +
		"    DAYCD as dow," +
		"    PERIODCD as period," +
		"    CHAIRCD as chair," +
		"    GRADE as grade," +
		"    HR_CLASS as room," +
		"    COUNTFLG as countFlag" +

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
		// The sequence is taken from the matrix's header, so the flags belong to the same
		// timetable that was loaded into the matrix.
		return new Object[] {
				cm.getCurrentYearAsString(),
				cm.getCurrentSemester().getCodeAsString(),
				_matrix.getBasicScheduleHeader().getSeqAsInteger()
		};
	}
}

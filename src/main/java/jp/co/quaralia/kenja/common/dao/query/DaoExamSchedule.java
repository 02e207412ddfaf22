/*
 * Loads exam-division class sessions for the current year and semester within a date range into a
 * shared schedule matrix, one UsualSchedule per row. getInstance must be called with the target
 * matrix before each load, because postLoad hands the same matrix to two further loaders and then
 * clears it. A row with an unrecognised period, chair, roll-call or data code yields a message
 * string instead of a schedule and is not placed in the matrix.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.SQLException;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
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

public final class DaoExamSchedule extends AbstractDaoLoader {
	public static final String TABLE_NAME = "SCH_CHR_DAT";
	private static final Log log = LogFactory.getLog(DaoExamSchedule.class);

	private static final DaoExamSchedule INSTANCE = new DaoExamSchedule();
	private ScheduleMatrix _matrix;
	private SpecialStaffs _specials;

	private DaoExamSchedule() {
		super(log);
	}
	/**
	 * Every call rebinds the single shared instance, so the matrix passed here is the one that
	 * mapToInstance, getQueryParams and postLoad all read until postLoad clears it.
	 */
	public static DaoExamSchedule getInstance(final ScheduleMatrix m) {
		INSTANCE._matrix = m;
		INSTANCE._specials = new SpecialStaffs();
		return INSTANCE;
	}

	@Override
	protected void preLoad() throws SQLException {}

	@Override
	protected void postLoad() throws SQLException {
		try {
			// Runs after this loader's own rows, reusing its connection and control master so that
			// both loaders fill the same matrix; the finally block clears the matrix even if
			// either of them throws.
			DaoUsualScheduleExam.getInstance(_matrix).load(_conn, _cm);
			DaoUsualScheduleHRRollCalled.getInstance(_matrix).load(_conn, _cm);
		} finally {
			_matrix = null;
		}
	}

	@Override
	public Object mapToInstance(final Map map) {
		Object rtn = null;

		final KenjaDateImpl date = KenjaMapUtils.getKenjaDateImpl(map, "date");
		final Period period = Period.getInstance(_cm.getCategory(), MapUtils.getString(map, "period"));
		// Codes are checked in the order period, chair, roll-call, data division, and the first
		// unknown one decides which message is returned; the date itself is not checked.
		if (null == period) {
			rtn = "不明な校時コード(period)";
		} else {
			final Chair chair = Chair.getInstance(_cm.getCategory(), MapUtils.getString(map, "chair"));
			if (null == chair) {
				rtn = "不明な講座コード(chair)";
			} else {
				// A missing value reaches getInstance as -1.
				final UsualSchedule.RollCalledDiv roll = UsualSchedule.RollCalledDiv.getInstance(MapUtils.getIntValue(map, "rollCalledDiv", -1));
				if (null == roll) {
					rtn = "不明な出欠実施区分(rollCalledDiv)";
				} else {
					final UsualSchedule.DataDiv data = UsualSchedule.DataDiv.getInstance(MapUtils.getIntValue(map, "dataDiv", -1));
					if (null == data) {
						rtn = "不明なデータ区分(dataDiv)";
					} else {
						final UsualSchedule schedule = new UsualSchedule(
								Schedule.DirtyMark.CLEAN,
								date, period, chair, roll, data);
						_matrix.assign(schedule);
						rtn = schedule;
					}
				}
			}
		}
		return rtn;
	}

	@Override
	public String getQuerySql() {
		return "select"
				+ "    EXECUTEDATE as date,"
				+ "    PERIODCD as period,"
				+ "    CHAIRCD as chair,"
				+ "    EXECUTED as rollCalledDiv,"
				+ "    DATADIV as dataDiv"
				+ "  from " + TABLE_NAME
				+ "  where EXECUTEDATE between ? and ?"
				+ "    and YEAR = ?"
				+ "    and SEMESTER = ?"
				+ "    and DATADIV = ?"
				+ "  order by"
				+ "    EXECUTEDATE, PERIODCD, CHAIRCD"
				;
	}

	@Override
	public Object[] getQueryParams(final ControlMaster cm) {
		final KenjaDate[] dates = _matrix.getDays();
		// When no term is set, the day list must hold at least one date; with dates=[d1, d2, d3]
		// the range becomes d1 to d3, and with a single day d both bounds are d.
		KenjaDate[] term = _matrix.getTerm();
		// 期間が無い場合は、日付一覧の先頭から末尾までを対象とする
		if (null == term) {
			term = new KenjaDate[] {dates[0], dates[dates.length - 1]};
		}
		return new Object[] {
				((KenjaDateImpl) term[0]).getSQLDate(),
				((KenjaDateImpl) term[1]).getSQLDate(),
				cm.getCurrentYearAsString(),
				cm.getCurrentSemester().getCodeAsString(),
				UsualSchedule.DataDiv.EXAM.getCode()
		};
	}
}

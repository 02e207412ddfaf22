/*
 * Returns, as one date, the latest EXECUTEDATE in SCH_CHR_DAT whose EXECUTED flag equals the
 * finished roll-call code, within the current year and semester and between that semester's start
 * and end dates, with a CHAIRCD condition built from the held chairs by DaoChairsUtils. The
 * placeholders in getQuerySql and the values from getQueryParams are matched by position.
 */
package jp.co.quaralia.kenja.common.dao.query;

import jp.co.quaralia.kenja.common.domain.ChairsHolder;
import jp.co.quaralia.kenja.common.domain.Semester;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 現在の学期の通常授業で、点呼状態が完了の、直近の授業日を検索する。
 */
public class DaoUsualScheduleRollCalledFinalDate extends DaoScalar.AsDate {
	/** for logger */
	static final Log log = LogFactory.getLog(DaoUsualScheduleRollCalledFinalDate.class);
	
	private final ChairsHolder _chairsHolder;

	/** コンストラクター */
	public DaoUsualScheduleRollCalledFinalDate(ChairsHolder chairsHolder) {
		super(log, 1);
		_chairsHolder = chairsHolder;
	}

	protected String getQuerySql() {
		final StringBuffer sql = new StringBuffer();
		sql.append("select");
		sql.append("    max(EXECUTEDATE)");
		sql.append("  from ").append("SCH_CHR_DAT");
		sql.append("  where EXECUTED = ?");
		sql.append("    and EXECUTEDATE between ? and ?");
		sql.append("    and YEAR = ?");
		sql.append("    and SEMESTER = ?");
		// The chair condition comes after the fixed clauses, so it never shifts the five
		// positional parameters in front of it.
		DaoChairsUtils.sqlChairCondition(" and ", "CHAIRCD",
				sql, _chairsHolder);
		return sql.toString();
	}

	protected Object[] getQueryParams() {
		// The query values are returned in placeholder order: the roll-call code, the start and
		// end dates, the year and the semester code.
		final Semester semester = _cm.getCurrentSemester();
		return new Object[] {
				UsualSchedule.RollCalledDiv.FINISHED.getCode(),
				semester.getSDate().getSQLDate(),
				semester.getEDate().getSQLDate(),
				_cm.getCurrentYearAsString(),
				semester.getCodeAsString(),
			};
	}

}

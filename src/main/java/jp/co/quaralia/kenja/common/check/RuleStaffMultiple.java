/*
 * Reports staff who are given several timetable entries in one day and period, using the per-cell
 * error lists that the matrix already holds. The check scans every day × period × staff cell, and
 * each non-empty list adds one result for that staff under a group named by the rule title.
 * Nothing is kept between runs.
 */
package jp.co.quaralia.kenja.common.check;

import java.util.List;

import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.Staff;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleStaffMultiple extends AbstractRuleSchedule {
	private static final Log log = LogFactory.getLog(RuleStaffMultiple.class) ;

	public RuleStaffMultiple(String title) {
		super(log, title) ;
	}

	public void clear() {
		// 何も保持しない
	}

	protected String createMsg(KenjaDate date, Period period, int count) {
		final StringBuffer sb = new StringBuffer(128) ;

		sb.append(date).append("/").append(period) ;
		sb.append("において、") ;
		sb.append(count).append("件の時間割") ;
		sb.append("を担当") ;
		return sb.toString() ;
	}

	protected void checkIt(CheckResult parent, ScheduleMatrix matrix) {
		// 検査結果リスト
		CheckResult group = new CheckResult(parent, getTitle()) ;
		check(group, matrix) ;
	}

	private void check(final CheckResult group,
					   final ScheduleMatrix matrix) {
		// These arrays give the labels for the x, y and z indexes passed to `getErrorList`, so
		// their order must match the matrix's own cell order.
		final KenjaDate[] days = matrix.getDays() ;
		final Period[] periods =
			(Period[]) Period.getEnumList(matrix.getCategory()).toArray(new Period[0]) ;
		final Staff[] staffs = (Staff[]) matrix.getRowObjects().toArray(new Staff[0]) ;
		for (int x = 0; x < days.length; x++) {
			for (int y = 0; y < periods.length; y++) {
				for (int z = 0; z < staffs.length; z++) {
					final List list = matrix.getErrorList(x, y, z) ;
					if (null != list && 0 < list.size()) {
						// The reported count is the list size plus one, so an error list of 2
						// items is reported as 3 timetables.
						final String msg = createMsg(days[x], periods[y], list.size() + 1) ;
						createCheckResult(group, staffs[z], msg) ;
					}
				}
			}
		}
	}
}

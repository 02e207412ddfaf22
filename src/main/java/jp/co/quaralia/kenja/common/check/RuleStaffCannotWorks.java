/*
 * Reports every staff member placed on a schedule entry for a day of week and period that the
 * staff marks as unavailable. The check runs through every schedule entry in the matrix and asks
 * each assigned staff `canWorks` for the entry's weekday and period. Each refusal adds one result
 * under a group named by the rule title. No state is kept between runs.
 */
package jp.co.quaralia.kenja.common.check;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.Staff;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleStaffCannotWorks extends AbstractRuleSchedule {
	private static final Log log = LogFactory.getLog(RuleStaffCannotWorks.class) ;

	public RuleStaffCannotWorks(String title) {
		super(log, title) ;
	}

	public void clear() {
		// 保持データなし
	}

	protected String createMsg(KenjaDate date, Period period) {
		return "" + date.toString() + "/" + period.getName() + "は、稼動不可" ;
	}

	private void check(CheckResult group,
					   ScheduleMatrix matrix) {
		List list = matrix.toList() ;
		for (Iterator it = list.iterator(); it.hasNext(); ) {
			Schedule sch = (Schedule) it.next() ;
			KenjaDate date = sch.getDate() ;
			Period period = sch.getPeriod() ;
			Set staffs = sch.getStaffs() ;
			for (Iterator it2 = staffs.iterator(); it2.hasNext(); ) {
				Staff staff = (Staff) it2.next() ;
				// Only the weekday of the date is passed, so availability is judged per weekday
				// and period. A staff member in two refused entries gets two results.
				if (!staff.canWorks(date.getDayOfWeek(), period)) {
					final String msg = createMsg(date, period) ;
					createCheckResult(group, staff, msg) ;
				}
			}
		}
	}

	protected void checkIt(CheckResult parent, ScheduleMatrix matrix) {
		// 検査結果リスト
		CheckResult group = new CheckResult(parent, getTitle()) ;
		check(group, matrix) ;
	}

}

/*
 * Flags staff whose number of schedule entries in the matrix is above a weekly maximum. `checkIt`
 * first calls `count`, which adds one to the shared `_staffs` tally for each staff member of each
 * schedule entry. `check` then compares each tally with the maximum and adds a result for every
 * staff member over it. The tally is only emptied by `clear`, so it must be called between runs or
 * earlier counts carry over.
 */
package jp.co.quaralia.kenja.common.check;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.util.IntValueMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleStaffOverWorks extends AbstractRuleSchedule {
	private static final Log log = LogFactory.getLog(RuleStaffOverWorks.class) ;
	/**
	 * A null or non-positive value turns the rule off in `checkIt`.
	 */
	private final Integer _operationMax ;
	/**
	 * Per-staff entry count, shared by `count` (which writes it) and `check` (which reads it).
	 */
	private final IntValueMap _staffs = new IntValueMap() ;

	public RuleStaffOverWorks(String title, Integer operationMax) {
		super(log, title) ;
		_operationMax = operationMax ;
	}

	public void clear() {
		_staffs.clear() ;
	}

	protected String createMsg(Integer operationMax, int count) {
		return "週に最大" + operationMax.toString() +
				"時間のところ、" + String.valueOf(count) + "時間" ;
	}

	private void count(ScheduleMatrix matrix) {
		final List list = matrix.toList() ;
		for (Iterator it = list.iterator(); it.hasNext(); ) {
			final Schedule sch = (Schedule) it.next() ;
			final Set staffs = sch.getStaffs() ;
			for (Iterator it2 = staffs.iterator(); it2.hasNext(); ) {
				final Staff staff = (Staff) it2.next() ;
				_staffs.increment(staff, 1) ;
			}
		}
	}

	private void check(CheckResult parent,
					   ScheduleMatrix matrix) {
		for (Iterator it = _staffs.keySet().iterator(); it.hasNext(); ) {
			final Staff staff = (Staff) it.next() ;
			final int count = _staffs.get(staff, -1) ;
			// The comparison is strict: with a maximum of 20, 20 entries pass and 21 are reported
			// with the counts 20 and 21 in the message.
			if (_operationMax.intValue() < count) {
				final String msg = createMsg(_operationMax, count) ;
				createCheckResult(parent, staff, msg) ;
			}
		}
	}

	protected void checkIt(CheckResult parent, ScheduleMatrix matrix) {
		// When the rule is off, no result group is created at all.
		if (null != _operationMax) {
			if (0 < _operationMax.intValue()) {
				count(matrix) ;
				// 検査結果リスト
				final CheckResult group = new CheckResult(parent, getTitle()) ;
				check(group, matrix) ;
			}
		}
	}
}

/*
 * Counts, for each day and period, how many schedules use each facility. It reports a facility
 * when that count exceeds the facility's chair capacity. A grid of IntValueMaps, indexed by day
 * index and period index, is filled from the schedules and then scanned. Cells that no schedule
 * touched stay null and are skipped. The grid is local to each check, so clear does nothing.
 */
package jp.co.quaralia.kenja.common.check;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.quaralia.kenja.common.domain.Facility;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.util.IntValueMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 講座数チェック.
 */
public class RuleFacilityCapacity extends AbstractRuleSchedule {
    private final static Log log = LogFactory.getLog(RuleFacilityCapacity.class);

	/**
	 * コンストラクタ
	 */
	public RuleFacilityCapacity(
			final String title) {
		super(log, title);
	}

	/**
	 * @see jp.co.quaralia.kenja.common.check.AbstractRuleSchedule#clear()
	 */
	public void clear() {
	}

	/**
	 * エラーメッセージを作成する.
	 */
	protected String createMsg(
			final KenjaDate date,
			final Period period,
			final Facility fac,
			final int count) {
		final StringBuffer sb = new StringBuffer(128);
		sb.append(date).append("/").append(period);
		sb.append("において");
		sb.append("最大講座数").append(fac.getChairCapacity());
		sb.append("のところ、");
		sb.append(count).append("件の時間割");
		sb.append("で使用");
		return sb.toString();
	}

	private void increment(
			final IntValueMap[][] counts,
			final Schedule sch) {
		final KenjaDate date = sch.getDate();
		final Period period = sch.getPeriod();
		final Set facilities = sch.getFacilities();
		// The cell is created on the first schedule for that day and period. The date and period
		// indices must fit the grid, which is sized from getDays() and the category's period list.
		if (null == counts[date.getIndex()][period.getIndex()]) {
			///CLOVER:OFF
			counts[date.getIndex()][period.getIndex()] = new IntValueMap();
		}
		for (final Iterator it = facilities.iterator(); it.hasNext();) {
			final Facility fac = (Facility) it.next();
			// Facilities with a negative capacity are never counted, so they are never reported.
			if (0 <= fac.getChairCapacity()) {
				counts[date.getIndex()][period.getIndex()].increment(fac, 1);
			}
			///CLOVER:ON
		}
	}

	private void check(final CheckResult cur, final ScheduleMatrix matrix) {
		///CLOVER:OFF
		final KenjaDate[] days = matrix.getDays();
		// Periods of the matrix's category. Messages name periods[y], the entry at the same
		// position as the counted period index.
		final Period[] periods = (Period[]) Period.getEnumList(matrix.getCategory()).toArray(new Period[]{});
		final IntValueMap[][] counts = new IntValueMap[days.length][periods.length];

		final List list = matrix.toList();
		for (final Iterator it = list.iterator(); it.hasNext();) {
			final Schedule sch = (Schedule) it.next();
			increment(counts, sch);
		}

		for (int x = 0; x < counts.length; x++) {
			for (int y = 0; y < counts[x].length; y++) {
				final IntValueMap ivmap = counts[x][y];
				if (null == ivmap) {
					continue;
				}
				for (final Iterator it = ivmap.keySet().iterator(); it.hasNext();) {
					final Facility fac = (Facility) it.next();
					final int count = ivmap.get(fac, -1);
					// Example: capacity 1 and three schedules using the facility in one period
					// give 3 > 1, which reports "…最大講座数1のところ、3件の時間割で使用". A count equal to the
					// capacity passes, and capacity 0 fails as soon as one schedule uses the
					// facility.
					if (fac.getChairCapacity() < count) {
						final String msg = createMsg(days[x], periods[y], fac, count);
						createCheckResult(cur, fac, msg);
					}
				}
			}
		}
		///CLOVER:ON
	}

	/**
	 * 施設使用数チェック.
	 */
	protected void checkIt(
			final CheckResult cur,
			final ScheduleMatrix matrix) {
		// The titled sub-result is added to cur on every run, even when no facility is over
		// capacity.
		final CheckResult sub = new CheckResult(cur, getTitle());
		check(sub, matrix);
	}
}

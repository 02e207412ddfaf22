/*
 * Reports a non-continuous chair that appears in two or more schedules on the same day. The
 * per-day counters are created inside each check call, so there is no state for clear to reset.
 */
package jp.co.quaralia.kenja.common.check;

import java.util.Iterator;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.util.IntValueMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 講座同日重複チェック.<br>
 * 各日に1講座のみ登録.
 */
public class RuleChairMultiple extends AbstractRuleSchedule {
	private final static Log log = LogFactory.getLog(RuleChairMultiple.class);

	/**
	 * コンストラクタ
	 */
	public RuleChairMultiple(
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
	protected String createMsg(final KenjaDate date, final int multiple) {
		return date.toString() + "に" + String.valueOf(multiple) + "回";
	}

	/**
	 * 重複チェック.
	 */
	protected void checkIt(
			final CheckResult cur,
			final ScheduleMatrix matrix) {
		final CheckResult sub = new CheckResult(cur, getTitle());
		check(sub, matrix);
	}

	private void check(final CheckResult cur, final ScheduleMatrix matrix) {
		final KenjaDate[] days = matrix.getDays();
		// One counter map per day index, sized from matrix.getDays(). Each schedule's date index
		// must fall inside this array.
		final IntValueMap[] counts = new IntValueMap[days.length];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = new IntValueMap();
		}

		///CLOVER:OFF
		for (final Iterator it = matrix.toList().iterator(); it.hasNext();) {
			final Schedule sch = (Schedule) it.next();
			final KenjaDate date = sch.getDate();
			final Chair chair = sch.getChair();
			// Continuous chairs are skipped here. RuleChairFrameCount examines only those chairs.
			if (!chair.isContinuance()) {
				counts[date.getIndex()].increment(chair, 1);
			}
		}

		for (int i = 0; i < counts.length; i++) {
			final IntValueMap ivmap = counts[i];
			for (final Iterator it = ivmap.keySet().iterator(); it.hasNext();) {
				final Chair chair = (Chair) it.next();
				final int count = ivmap.get(chair, -1);
				// Example: a chair scheduled in periods 1 and 3 on one day counts 2 and gives
				// "<date>に2回". A single occurrence passes.
				if (2 <= count) {
					final String msg = createMsg(days[i], count);
					createCheckResult(cur, chair, msg);
				}
			}
		}
		///CLOVER:ON
	}
}

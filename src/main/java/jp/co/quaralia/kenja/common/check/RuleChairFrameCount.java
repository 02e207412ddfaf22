/*
 * Checks chairs marked as continuous. For each day it gathers the periods in which each such chair
 * is scheduled. It reports a chair when that day's number of periods differs from the chair's
 * frame count, or, when the count matches, when the sorted periods have a gap. Results go under a
 * sub-result titled with the rule's title. The maps are built fresh inside each check, so clear
 * has nothing to reset.
 */
package jp.co.quaralia.kenja.common.check;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 講座コマ数チェック.
 */
public class RuleChairFrameCount extends AbstractRuleSchedule {
    private final static Log log = LogFactory.getLog(RuleChairFrameCount.class);

    public RuleChairFrameCount(
            final String title) {
        super(log, title);
    }

    public void clear() {
    }

    /**
     * Message for a count mismatch, built from the expected consecutive count (getFrameCount) and
     * the actual count on the date.
     */
    protected String createMsg(final Chair chair, final KenjaDate date, final int count) {
        final StringBuffer sb = new StringBuffer(128);
        sb.append("連続").append(chair.getFrameCount()).append("回");
        sb.append("のところ、");
        sb.append(date).append("において");
        sb.append("連続").append(count).append("回");
        return sb.toString();
    }

    /**
     * Message for a chair whose count is right but whose periods are not adjacent on that date.
     */
    protected String createMsg(final KenjaDate date) {
        return date.toString() + "に不連続";
    }

    /**
     * One map per day index, sized from matrix.getDays(). TreeMap without a comparator keeps
     * chairs in their natural order, so each day's results come out in that order.
     */
    private Map[] createCountArray(final int length) {
    	final Map[] counts = new Map[length];
        for (int i = 0; i < counts.length; i++) {
        	counts[i] = new TreeMap();
        }
        return counts;
    }

    ///CLOVER:OFF
    void add(final Map[] counts, final Schedule sch) {
        final Chair chair = sch.getChair();
        // Non-continuous chairs never enter the maps, so this rule never reports them.
        if (!chair.isContinuance()) {
            return;
        }
        // The schedule's date index selects the day's map, so it must lie between 0 and
        // days.length - 1.
        final Map map = counts[sch.getDate().getIndex()];
        final Object v = map.get(chair);
        final List list;
        if (null == v) {
            list = new LinkedList();
            map.put(chair, list);
        } else {
            list = (List) v;
        }
        // Each schedule adds its period, so the list size equals the number of this chair's
        // schedules on this day.
        list.add(sch.getPeriod());
    }

    private boolean isUnContinuance(final List chairList) {
        // Copies the periods into an array and sorts them by Period's natural order before
        // neighbouring indices are compared.
        final Period[] array = (Period[]) chairList.toArray(new Period[]{});
        Arrays.sort(array);
        for (int i = 1; i < array.length; i++) {
            final int idxPrev = array[i - 1].getIndex();
            final int idx = array[i].getIndex();
            // Example: indices 2, 3, 5 give 3-2=1, which passes, then 5-3=2, which returns true. A
            // list of zero or one period skips the loop and returns false.
            if (1 != (idx - idxPrev)) {
                return true;
            }
        }
        return false;
    }
    ///CLOVER:ON

    private void check(final CheckResult cur, final ScheduleMatrix matrix) {
        ///CLOVER:OFF
        final KenjaDate[] days = matrix.getDays();
        final Map[] counts = createCountArray(days.length);

        final List list = matrix.toList();
        for (final Iterator it = list.iterator(); it.hasNext();) {
            final Schedule sch = (Schedule) it.next();
            add(counts, sch);
        }

        for (int i = 0; i < counts.length; i++) {
            final Map map = counts[i];
            for (final Iterator it = map.keySet().iterator(); it.hasNext();) {
                final Chair chair = (Chair) it.next();
                final List chairList = (List) map.get(chair);

                // The mismatch test comes first, and the gap test runs only when the count already
                // matches. Frame count 3 with periods 1 and 2 reports the count 2. Frame count 2
                // with periods 1 and 4 reports a discontinuity.
                if (chair.getFrameCount().intValue() != chairList.size()) {
                    final String msg = createMsg(chair, days[i], chairList.size());
                    createCheckResult(cur, chair, msg);
                } else if (isUnContinuance(chairList)) {
                	final String msg = createMsg(days[i]);
                    createCheckResult(cur, chair, msg);
                }
            }
        }
        ///CLOVER:ON
    }

    protected void checkIt(
            final CheckResult cur,
            final ScheduleMatrix matrix) {
        // The titled sub-result is added to cur on every run, even when no chair fails.
        final CheckResult sub = new CheckResult(cur, getTitle());
        check(sub, matrix);
    }
}

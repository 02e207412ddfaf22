/*
 * Counts how many schedule entries each chair has across the whole matrix. It then reports chairs
 * whose count differs from their lesson count. The counts live in the _chairs field between count
 * and check, so runCheck's call to clear after checkIt is what empties them for the next run.
 */
package jp.co.quaralia.kenja.common.check;

import java.util.Iterator;
import java.util.List;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.util.IntValueMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 講座授業回数チェック.
 */
public class RuleChairLessonCount extends AbstractRuleSchedule {
    private final static Log log = LogFactory.getLog(RuleChairLessonCount.class);

    public RuleChairLessonCount(
            final String title) {
        super(log, title);
    }
    /**
     * Maps each chair to its number of schedules. count fills it, check reads it, and clear
     * empties it.
     */
    private final IntValueMap _chairs = new IntValueMap();

    public void clear() {
        _chairs.clear();
    }

    protected String createMsg(final Chair chair, final int count) {
        return "週" + chair.getLessonCount().toString() + "回のところ、" + String.valueOf(count) + "回";
    }

    private void count(final ScheduleMatrix matrix) {
        final List list = matrix.toList();
        for (final Iterator it = list.iterator(); it.hasNext();) {
            final Schedule sch = (Schedule) it.next();
            final Chair chair = sch.getChair();
            final Integer lessonCount = chair.getLessonCount();
            // Chairs without a positive lesson count are never counted, so they can never be
            // reported.
            if (null != lessonCount && 0 < lessonCount.intValue()) {
                _chairs.increment(chair, 1);
            }
        }
    }

    /**
     * 授業回数が一致しない講座のチェック結果を作成する.
     */
    private void check(final CheckResult cur) {
    	///CLOVER:OFF
        for (final Iterator keys = _chairs.keySet().iterator(); keys.hasNext();) {
            final Chair chair = (Chair) keys.next();
            final Integer lessonCount = chair.getLessonCount();
            if (null != lessonCount && 0 < lessonCount.intValue()) {
                // The keys come from this same map, so a stored count is always found and the -1
                // default is not reached.
                final int count = _chairs.get(chair, -1);
                // Example: lesson count 3 with 2 schedules gives "週3回のところ、2回". A chair with no
                // schedules never enters _chairs, so it produces no result.
                if (lessonCount.intValue() != count) {
                    final String msg = createMsg(chair, count);
                    createCheckResult(cur, chair, msg);
                }
            }
        }
        ///CLOVER:ON
    }


    protected void checkIt(
            final CheckResult cur,
            final ScheduleMatrix matrix) {
    	// count must run before check, because check reads only what count stored in _chairs.
    	count(matrix);

        final CheckResult sub = new CheckResult(cur, getTitle());

        check(sub);
    }

}

/*
 * Base class for schedule checks. A rule is run through runCheck, which logs the rule's short
 * class name and title, then calls the subclass's checkIt so it can attach findings under a parent
 * CheckResult. After that it calls clear in a finally block, so any per-run state is reset even
 * when checkIt throws. runAllCheck runs an array of rules in order against the same parent and
 * matrix, so the results of every rule land in one tree.
 */
package jp.co.quaralia.kenja.common.check;

import jp.co.quaralia.kenja.common.domain.DomainItem;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;

public abstract class AbstractRuleSchedule {
    private final Log _log;
    private final String _title;
    /**
     * Short class name, computed once in the constructor and used only in the debug log line.
     */
    private final String _class;

    protected AbstractRuleSchedule(final Log log, final String title) {
        _log = log;
        _title = title;
        // getClass() returns the runtime subclass, so the log names the concrete rule, for example
        // RuleChairMultiple, rather than this base class.
        _class = ClassUtils.getShortClassName(getClass());
    }

    protected abstract void clear();

    /**
     * @return title
     */
    public final String getTitle() {
        return _title;
    }

    /**
     * 結果を作成する.<br>
     * 結果を作成するとcurに自動的に追加される.
     */
    public CheckResult createCheckResult(
            final CheckResult cur,
            final DomainItem item,
            final String msg) {
        // The CheckResult constructor already adds the new node to cur's children, so callers only
        // need the return value when they nest further results beneath it.
        return new CheckResult(cur, item, msg);
    }

    /**
     * チェックを行う.
     * @param cur 作成した結果を保持する親チェック結果
     * @param matrix データ
     */
    protected abstract void checkIt(
            final CheckResult cur,
            final ScheduleMatrix matrix);

    /**
     * チェックを行う.
     * @param cur 作成した結果を保持する親チェック結果
     * @param matrix データ
     */
    public void runCheck(
            final CheckResult cur,
            final ScheduleMatrix matrix) {
        _log.debug("runCheck " + _class + ": " + getTitle());

        try {
            checkIt(cur, matrix);

        } finally {
            // Rules that keep counts in fields, such as RuleChairLessonCount, rely on this finally
            // block so that the next run starts empty even after an exception.
            clear();
        }
    }

    /**
     * 全ルールのチェックを行う.
     * @param cur 作成した結果を保持する親チェック結果
     * @param matrix データ
     * @param rules ルール
     */
    public static void runAllCheck(
            final CheckResult cur,
            final ScheduleMatrix matrix,
            final AbstractRuleSchedule[] rules) {
        // If a rule throws, the loop stops and the rules after it are not run.
        for (int i = 0; i < rules.length; ++i) {
            final AbstractRuleSchedule rule = rules[i];
            rule.runCheck(cur, matrix);
        }
    }

}

package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 時間割基本を表す。
 */
public class BasicSchedule extends Schedule {
    /** ログ */
    static final Log log = LogFactory.getLog(BasicSchedule.class);

    /**
     * コンストラクタ
     *
     * @param dirty ダーティーマーク
     * @param dow 日
     * @param period 校時
     * @param chair 講座
     */
    public BasicSchedule(
            final DirtyMark dirty,
            final KenjaDate dow, final Period period, final Chair chair) {
        super(dirty, dow, period, chair, true, true);
    }

    /**
     * 新しい時間割基本を作成する。
     *
     * @param dow 日
     * @param period 校時
     * @param sa 講座または科目
     * @return 時間割
     */
    public static List createNew(
            final KenjaDate dow, final Period period,
            final ScheduleAssignable sa) {
        // This overload always logs the number created.
        return createNew(dow, period, sa, true);
    }

    /**
     * 新しい時間割基本を作成する。
     *
     * @param dow 日
     * @param period 校時
     * @param sa 講座または科目
     * @param doLog 作成数をログ出力する場合true
     * @return 時間割
     */
    public static List createNew(
            final KenjaDate dow, final Period period, final ScheduleAssignable sa, final boolean doLog) {
        // One EDITED schedule is made per chair of sa; if sa has no chairs the result is an empty
        // list.
        final List rtn = new LinkedList();
        final Collection chairs = sa.getChairs();
        for (final Iterator it = chairs.iterator(); it.hasNext();) {
            final Chair chair = (Chair) it.next();
            final BasicSchedule sc =
                new BasicSchedule(DirtyMark.EDITED, dow, period, chair);
            rtn.add(sc);
        }
        if (doLog) {
            log.debug("作成した時間割の数=" + rtn.size());
        }
        return rtn;
    }

    /**
     * 時間割基本一件を作成する。
     * @param dow 日
     * @param period 校時
     * @return 時間割
     */
    public Schedule createOne(final KenjaDate dow, final Period period) {
        final BasicSchedule sc =
            new BasicSchedule(DirtyMark.EDITED, dow, period, getChair());
        // The new schedule keeps this schedule's chair and staffs but takes the given day and
        // period.
        sc.setStaffs(getStaffs());
        return sc;
    }

    /**
     * @see Schedule#update(java.lang.Object)
     */
    public boolean update(final Object component) {
        if (null == component) {
            return false;
        }
        boolean rtn = false;
        // Only the dirty mark is applied to the component; a null component yields false.
        if (getDirtyMark().update(component)) {
            rtn = true;
        }
        return rtn;
    }

    /**
     * @see Schedule#isEditable()
     */
    public boolean isEditable() {
        // Basic schedules are always editable, unlike their date-bound counterparts.
        return true;
    }

    /**
     * @see Schedule#getFacilities()
     */
    public Set getFacilities() {
        // Facilities always come from the chair's basic facilities rather than from this schedule.
        return getChair().getBasicFacilities();
    }

    /**
     * 何もしない。
     * @see Schedule#firePropertyChange(java.lang.String, java.lang.Object, java.lang.Object)
     */
    public void firePropertyChange(
            final String name, final Object oldValue, final Object newValue) {
    }

    /**
     * 指定日の時間割通常に変換する。
     *
     * @param date 日付
     * @return 時間割通常
     */
    public UsualSchedule toUsual(final KenjaDateImpl date) {
        // The converted schedule starts EDITED, with roll call NOTYET and data division BASIC, and
        // takes over this schedule's staffs and count flags.
        final UsualSchedule usual =
            new UsualSchedule(
                    DirtyMark.EDITED,
                    date,
                    getPeriod(),
                    getChair(),
                    UsualSchedule.RollCalledDiv.NOTYET,
                    UsualSchedule.DataDiv.BASIC,
                    true);
        usual.setStaffs(getStaffs());
        usual.setCountFlags(getCountFlags());
        return usual;
    }

}

/*
 * Shared helpers for schedule grids. x and y turn a date and a period into grid coordinates for
 * ScheduleMatrixBase, and the update methods style a display component from a schedule on top of a
 * black-on-white default. isBlank and isEditable define how an empty cell behaves, and
 * getHRRollCalledDiv merges a schedule's own roll-call state with its per-homeroom states.
 */
package jp.co.quaralia.kenja.common.domain;

import java.awt.Color;
import java.util.Collection;
import java.util.Map;

import jp.co.quaralia.kenja.common.util.ColorMap;
import jp.co.quaralia.kenja.common.util.FaceStyle;

public final class ScheduleUtils {
    private static final FaceStyle FACE_DEFAULT = FaceStyle.create(
            ColorMap.create("fg.default", Color.black),
            ColorMap.create("bg.default", Color.white));

    private ScheduleUtils() {
        super();
    }
    
    static int x(
            final KenjaDate startDate,
            final KenjaDate date) {
        final int dd = date.getIndex() - startDate.getIndex();
        // Day offset from the start date, wrapped by seven: start index 3 and date index 1 give
        // -2, returned as 5.
        return dd < 0 ? dd + 7 : dd;
    }

    static int y(final Period period) {
        return period.getIndex();
    }

    static int[] y(final Period[] periods) {
        final int[] rtn = new int[periods.length];
        for (int i = 0; i < periods.length; i++) {
            rtn[i] = y(periods[i]);
        }
        return rtn;
    }
    
    /**
     * componentのデフォルトスタイルをセットする。
     * @param component
     */
    public static void updateDefault(final Object component) {
        if (null == component) {
            return;
        }
        FACE_DEFAULT.update(component);
    }
    
    public static boolean update(final Schedule schedule, final Object component) {
        if (null == component) {
            return false;
        }
        // Defaults go on first so the schedule's own style overrides them; a null schedule leaves
        // the component in the default style and returns false.
        updateDefault(component);
        if (null == schedule) {
            return false;
        }
        return schedule.update(component);
    }
    
    public static boolean isBlank(final Schedule schedule) {
        if (null == schedule) {
            return true;
        }
        // A cell holding a schedule marked DELETED counts as blank, the same as an empty cell.
        return Schedule.DirtyMark.DELETED == schedule.getDirtyMark();
    }
    
    public static boolean isEditable(final Schedule schedule) {
        if (null == schedule) {
            return true;
        }
        return schedule.isEditable();
    }
    
    public static UsualSchedule.RollCalledDiv getHRRollCalledDiv(
            final UsualSchedule schedule) {
        
        // Uses every homeroom of the schedule's chair as the set that must all be finished.
        return getHRRollCalledDiv(schedule, schedule.getChair().getHomeRooms());
    }
    
    public static UsualSchedule.RollCalledDiv getHRRollCalledDiv(
            final UsualSchedule schedule,
            final Collection/*<HomeRoom>*/ homerooms)
    {
        final Map hrRollCalled = schedule.getHRRollCalledDivMultiMap();
        
        // NOTYET only if the schedule is NOTYET and no homeroom is finished; FINISHED only if the
        // schedule is FINISHED, no homeroom is not-yet, and the finished set is empty or covers
        // every given homeroom; anything else is MIXED. For example, a FINISHED schedule with
        // homerooms A and B where only A is finished gives MIXED.
        final UsualSchedule.RollCalledDiv div = schedule.getRollCalledDiv();
        if (UsualSchedule.RollCalledDiv.NOTYET.equals(div)) {
            final Collection finished = (Collection) hrRollCalled.get(UsualSchedule.RollCalledDiv.FINISHED);
            if (finished.isEmpty()) {
                return UsualSchedule.RollCalledDiv.NOTYET;
            }
        } else if (UsualSchedule.RollCalledDiv.FINISHED.equals(div)) {
            final Collection notyet = (Collection) hrRollCalled.get(UsualSchedule.RollCalledDiv.NOTYET);
            final Collection finished = (Collection) hrRollCalled.get(UsualSchedule.RollCalledDiv.FINISHED);
            if (notyet.isEmpty()
                    && (finished.isEmpty() || finished.containsAll(homerooms))) {
                return UsualSchedule.RollCalledDiv.FINISHED;
            }
        }
        return UsualSchedule.RollCalledDiv.MIXED;
    }
}

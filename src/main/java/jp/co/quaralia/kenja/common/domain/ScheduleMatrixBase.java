/*
 * Holds a schedule grid indexed by day offset, period and row, where each row stands for one of
 * the row objects given at construction and each cell holds at most one Schedule. Subclasses fill
 * cells through set, which places a schedule by its date relative to the start date and by its
 * period, and read them through get, toColumn and z. Callers see the rows as an unmodifiable list
 * and can ask whether any cell carries a non-clean dirty mark. They walk or flatten the cells
 * through iterator and toList, and clear empties both the row list and every cell.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import jp.co.quaralia.kenja.common.lang.Clearable;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * スケジュールのmatrix（曜日、ピリオド、row）<br>
 * 
 * <pre>
 * 曜日 月 火 水 木 金
 *     --+--+--+--+--
 * 1 限 
 * 2 限 
 * 3 限 
 * 4 限 
 * 5 限
 * </pre>
 */
abstract public class ScheduleMatrixBase implements Clearable {
    final static Log log = LogFactory.getLog(ScheduleMatrixBase.class);

    protected final MyEnum.Category _category;

    // 曜日
    final int _xlen;
    // ピリオド
    final int _ylen;
    // 行数
    final int _zlen;
    // row毎の型
    private final List/* <RowObject> */_rowObjects;
    /**
     * A read-only view over _rowObjects, so it follows later changes such as clear() emptying the
     * list.
     */
    private final List/* <RowObject> */_unmodRowObjects;
    /**
     * Dimensions are [day][period][row]; their sizes are fixed at construction and stay the same
     * even after clear().
     */
    private final Schedule[][][] _matrix3d;

    private final KenjaDate _startDate;

    public ScheduleMatrixBase(
            final MyEnum.Category category,
            final List/* <RowObject> */rowObjects,
            final KenjaDate startDate) {
        super();
        // A matrix with no rows has no z dimension, so null or empty input is rejected with
        // IllegalArgumentException before any field is set.
        if (null == rowObjects || 0 >= rowObjects.size()) {
            // 行型がないのはエラー
            final String msg = "rowObjectesがnullまたは空";
            log.error(msg);
            throw new IllegalArgumentException("rowObjectsがnullまたは空");
        }

        _category = category;
        // Copying the caller's list means later edits to it do not shift the row indexes this
        // matrix uses.
        _rowObjects = new ArrayList/* <RowObject> */(rowObjects);
        _unmodRowObjects = Collections.unmodifiableList(_rowObjects);
        // The day axis is always seven wide, matching the wrap by seven in ScheduleUtils.x.
        _xlen = 7;
        // The period count depends on the category, so matrices of different categories can have
        // different heights.
        _ylen = Period.size(_category);
        _zlen = _rowObjects.size();
        _matrix3d = new Schedule[_xlen][_ylen][_zlen]; // 0クリアされる
        _startDate = startDate;
    }

    public MyEnum.Category getCategory() {
        return _category;
    }

    public KenjaDate getStartDate() {
        return _startDate;
    }

    protected Schedule get(
            final int x,
            final int y,
            final int z) {
        return _matrix3d[x][y][z];
    }

    /**
     * スケジュールの日付とピリオドから位置を求めて格納する。
     */
    protected void set(
            final int z,
            final Schedule schedule) {
        // x is the day offset from the start date and y the period index; a period beyond the
        // category's count makes the array store throw ArrayIndexOutOfBoundsException.
        final int x = ScheduleUtils.x(getStartDate(), schedule.getDate());
        final int y = ScheduleUtils.y(schedule.getPeriod());
        set(x, y, z, schedule);
    }

    protected void set(
            final int x,
            final int y,
            final int z,
            final Schedule schedule) {
        // Storing null empties the cell, which toList skips and ScheduleUtils.isBlank treats as
        // blank.
        _matrix3d[x][y][z] = schedule;
    }

    protected int toColumn(
            final int x,
            final int y) {
        // Flattens day and period into one column with days outermost: with 6 periods, day 2
        // period 3 gives 2*6+3 = 15.
        return x * _ylen + y;
    }

    /**
     * rowObjectからrowIndexへ
     */
    protected int z(final RowObject rowObject) {
        // Returns -1 for a row object not in the matrix; matching uses the row object's equals.
        return _rowObjects.indexOf(rowObject);
    }

    protected int zlen() {
        return _zlen;
    }

    /**
     * 内部で使用する型のListを返す。
     */
    public List/* <RowObject> */getRowObjects() {
        return _unmodRowObjects;
    }

    public int[] toRowIndexes(final List/* RowObject */objects) {
        final int[] rtn = new int[objects.size()];
        int i = 0;
        for (final Iterator it = objects.iterator(); it.hasNext();) {
            final Object object = it.next();
            // Each entry is the object's row index in this matrix, or -1 if absent; the result
            // keeps the input's order and duplicates.
            rtn[i++] = _unmodRowObjects.indexOf(object);
        }
        return rtn;
    }

    public boolean isModified() {
        for (int x = 0; x < _xlen; x++) {
            for (int y = 0; y < _ylen; y++) {
                for (int z = 0; z < _zlen; z++) {
                    final Schedule schedule = get(x, y, z);
                    // Deleted or otherwise non-clean schedules count as modifications; empty cells
                    // do not.
                    if (null != schedule
                            && !Schedule.DirtyMark.CLEAN.equals(
                                    schedule.getDirtyMark())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected void finalize() throws Throwable {
        try {
            // clear runs first, and super.finalize still runs if clear throws.
            clear();
        } finally {
            super.finalize();
        }
    }

    /**
     * 中身を全て０クリアする。
     */
    public void clear() {
        // Row objects are removed but _zlen and the array size stay as built, so afterwards z()
        // returns -1 for every row object.
        _rowObjects.clear();
        clearMatrix3d();
    }

    private void clearMatrix3d() {
        for (int x = 0; x < _xlen; x++) {
            for (int y = 0; y < _ylen; y++) {
                for (int z = 0; z < _zlen; z++) {
                    _matrix3d[x][y][z] = null;
                }
            }
        }
    }

    public Iterator iterator() {
        return new Itr();
    }

    /**
     * Visits every cell, empty ones included, and returns null for those; the day moves fastest,
     * then the period, then the row, so one row's whole week comes before the next row starts.
     */
    private class Itr implements Iterator {
        private int _x = 0;
        private int _y = 0;
        private int _z = 0;

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext() {
            return (_z < _zlen);
        }

        public Object next() {
            if (_z >= _zlen) {
                throw new NoSuchElementException("これ以上ありません");
            }
            final Object rtn = get(_x, _y, _z);
            cursor();
            return rtn;
        }

        /**
         * Advances like an odometer: with 7 days and 2 periods, (6,0,z) is followed by (0,1,z),
         * and (6,1,z) by (0,0,z+1), which ends iteration once z reaches _zlen.
         */
        private void cursor() {
            if (_x + 1 < _xlen) {
                _x++;
            } else {
                _x = 0;
                if (_y + 1 < _ylen) {
                    _y++;
                } else {
                    _y = 0;
                    _z++;
                }
            }
        }

    }

    public List toList() {
        return toList(new LinkedList());
    }

    /**
     * Appends to out the distinct schedules in iteration order, replacing each ExamUsualSchedule
     * by the UsualSchedules it returns and skipping empty cells and anything already in out,
     * including entries out held before the call.
     */
    protected List toList(List out) {
        final Iterator it = iterator();
        while (it.hasNext()) {
            final Object obj = it.next();
            if (null == obj) {
                continue;
            }
            if (obj instanceof ExamUsualSchedule) {
                final ExamUsualSchedule exam = (ExamUsualSchedule) obj;
                for (final Iterator itS = exam.getSchedules().iterator(); itS.hasNext();) {
                    final UsualSchedule usual = (UsualSchedule) itS.next();
                    // The duplicate check uses equals and scans out in full for each item.
                    if (out.contains(usual)) {
                        continue;
                    }
                    out.add(usual);
                }
            } else if (obj instanceof Schedule) {
                if (out.contains(obj)) {
                    continue;
                }
                out.add(obj);
            } else {
                log.warn("時間割ではない:" + obj.getClass().getName());
            }
        }
        return out;
    }
}

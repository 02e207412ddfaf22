/*
 * Wraps a ScheduleMatrix and lets a subclass choose which of its rows appear, and in what order,
 * while the matrix keeps every schedule and change. Subclasses supply the row count, the row
 * objects and two hooks: checkRow tests whether a view row has a matrix row at a column, and toRow
 * translates it. Each cell operation first runs checkRow on every cell it touches and returns a
 * neutral result when any fails, then translates rows with toRow and passes columns through
 * unchanged. Date, period, header, count and assignment queries go straight to the matrix with no
 * row translation.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.logging.Log;

/**
 * {@link ScheduleMatrixView} 実装クラスに共通の処理を提供する抽象クラス
 *
 */
public abstract class AbstractScheduleMatrixView implements ScheduleMatrixView {

    /**
     * The only place schedule state lives; the view keeps none of its own, so every update through
     * any view of the same matrix is seen by all of them.
     */
    protected final ScheduleMatrix _matrix;
    private final Log _log;

    /** コンストラクタ */
    public AbstractScheduleMatrixView(final Log log, final ScheduleMatrix matrix) {
        _log = log;
        _matrix = matrix;
    }

    @Override
    public ScheduleMatrix getScheduleMatrix() {
        return _matrix;
    }

    @Override
    public int getColumnCount() {
        return _matrix.getColumnCount();
    }

    @Override
    public abstract int getRowCount();
    @Override
    public abstract List getRowObjects();

    @Override
    public abstract int[] toRowIndexes(List rowObjects);

    @Override
    public KenjaDate[] getDays() {
        return _matrix.getDays();
    }

    @Override
    public BasicScheduleHeader getBasicScheduleHeader() {
        return _matrix.getBasicScheduleHeader();
    }

    @Override
    public boolean isModified() {
        return _matrix.isModified();
    }

    @Override
    public int getAssignedCount(final Chair chair) {
        return _matrix.getAssignedCount(chair);
    }

    @Override
    public String getAssignedCountAsString(final Chair chair) {
        return _matrix.getAssignedCountAsString(chair);
    }

    @Override
    public int getAssignedCount(final RowObject rowObject) {
        return _matrix.getAssignedCount(rowObject);
    }

    @Override
    public Set getAssignedStaffs(
            final KenjaDate date,
            final Period period,
            final Chair chair
    ) {
        return _matrix.getAssignedStaffs(date, period, chair);
    }

    @Override
    public KenjaDate columnToDate(final int column) {
        return _matrix.columnToDate(column);
    }

    @Override
    public Period columnToPeriod(final int column) {
        return _matrix.columnToPeriod(column);
    }

    /**
     * A cell that fails checkRow counts as blank, so a view row with nothing behind it at that
     * column reads as empty instead of failing.
     */
    @Override
    public boolean isBlank(final int row, final int column) {
        if (!checkRow(row, column)) {
            return true;
        }
        return _matrix.isBlank(toRow(row, column), column);
    }

    @Override
    public Schedule get(final int row, final int column) {
        // Null here means either no schedule in the cell or a view row that has no matrix row at
        // this column.
        if (!checkRow(row, column)) {
            return null;
        }
        return _matrix.get(toRow(row, column), column);
    }

    @Override
    public boolean update(final int row, final int column, final Object component) {
        if (!checkRow(row, column)) {
            return false;
        }
        return _matrix.update(toRow(row, column), column, component);
    }

    @Override
    public boolean isAssignable(
            final KenjaDate date,
            final Period period,
            final ScheduleAssignable sa
    ) {
        return _matrix.isAssignable(date, period, sa);
    }

    @Override
    public List assign(final List schedules) {
        return _matrix.assign(schedules);
    }

    @Override
    public boolean isSwapable(
            final int row0,
            final int column0,
            final int row1,
            final int column1
    ) {
        // Each corner is checked and translated on its own, so the two view rows may map to matrix
        // rows in any order.
        if (!checkRow(row0, column0)) { return false; }
        if (!checkRow(row1, column1)) { return false; }
        return _matrix.isSwapable(
                toRow(row0, column0),
                column0,
                toRow(row1, column1),
                column1
        );
    }

    @Override
    public List swap(final int row0, final int column0, final int row1, final int column1) {
        if (!checkRow(row0, column0)) { return null; }
        if (!checkRow(row1, column1)) { return null; }
        return _matrix.swap(toRow(row0, column0), column0, toRow(row1, column1), column1);
    }

    @Override
    public boolean isEditable(final int row, final int column) {
        if (!checkRow(row, column)) { return false; }
        return _matrix.isEditable(toRow(row, column), column);
    }

    @Override
    public List delete(final int row, final int column) {
        if (!checkRow(row, column)) { return null; }
        return _matrix.delete(toRow(row, column), column);
    }

    @Override
    public void delete(
            final boolean withBrothers,
            final int row0,
            final int column0,
            final int row1,
            final int column1
    ) {
        // The whole range delete is skipped, with no signal to the caller, if either corner has no
        // matrix row.
        if (!checkRow(row0, column0)) { return; }
        if (!checkRow(row1, column1)) { return; }
        _matrix.delete(
                withBrothers,
                toRow(row0, column0),
                column0,
                toRow(row1, column1),
                column1
        );
    }

    @Override
    public boolean contains(final Predicate pred, final int row0, final int column0, final int row1, final int column1) {
        if (!checkRow(row0, column0)) { return false; }
        if (!checkRow(row1, column1)) { return false; }
        return _matrix.contains(pred, toRow(row0, column0), column0, toRow(row1, column1), column1);
    }

    /**
     * Must return false whenever toRow would have no valid answer for this cell; every caller here
     * checks it before calling toRow.
     */
    protected abstract boolean checkRow(int row, int column);
    /**
     * Takes the column as well as the row, so one view row may map to different matrix rows in
     * different columns.
     */
    protected abstract int toRow(int row, int column);

}

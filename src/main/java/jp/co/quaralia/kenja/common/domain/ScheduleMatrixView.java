/*
 * Declares the row-and-column face of a schedule matrix for table display and editing. Rows stand
 * for row objects and columns for a day and period, and the query, assignment, swap, delete and
 * edit operations all address cells by those two indexes. Implementations also expose the
 * ScheduleMatrix they wrap, its row objects and its dirty state.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.Predicate;

public interface ScheduleMatrixView {

    /**
     * このViewで表示する元モデルの取得。
     */
    public ScheduleMatrix getScheduleMatrix();

    public int getColumnCount();

    public int getRowCount();

    public List/*<RowObject>*/ getRowObjects();
    
    public KenjaDate[] getDays();

    public BasicScheduleHeader getBasicScheduleHeader();
    
    public boolean isModified();
    
    /**
     * Gives each row object's row index as this view numbers rows, in input order.
     */
    public int[] toRowIndexes(final List rowObjects);

    /**
     * Overloaded for a chair and for a row object; the string form is offered only for a chair.
     */
    public int getAssignedCount(Chair chair);

    public String getAssignedCountAsString(Chair chair);

    public int getAssignedCount(RowObject rowObject);
    
    public Set getAssignedStaffs(
            final KenjaDate day,
            final Period period,
            final Chair chair);
    
    /**
     * Paired with columnToPeriod to turn a column index back into the day and the period it
     * covers.
     */
    public KenjaDate columnToDate(final int column);

    public Period columnToPeriod(final int column);

    public boolean isBlank(
            final int row,
            final int column);

    /**
     * An empty cell may yield null, and the isEditable contract treats such a cell as editable.
     */
    public Schedule get(
            final int row,
            final int column);

    /**
     * 
     * @param fromRow
     *            列位置。
     * @param fromColumn
     *            日付(+フィルター)
     * @param value
     * @return 編集される場合true
     */
    public boolean update(
            final int fromRow,
            final int fromColumn,
            final Object value);
    
    public boolean isAssignable(
            final KenjaDate day,
            final Period period,
            final ScheduleAssignable assignable);

    /**
     * 
     * @param assigns
     *            MultipleSubstitute（共同担任、複式）とRescheduleAssignable(TE, TT)
     *            を含む。
     */
    public List assign(final List assigns);
    
    /**
     * Query counterpart to swap, taking the same four indexes in the same order.
     */
    public boolean isSwapable(
            final int fromRow,
            final int fromColumn,
            final int toRow,
            final int toColumn);
    
    /**
     * Like assign and the single-cell delete, returns a List, while the ranged delete returns
     * nothing.
     */
    public List swap(
            final int fromRow,
            final int fromColumn,
            final int toRow,
            final int toColumn);
    
    /**
     * 指定されたセル上のスケジュールが編集可能か否か。
     * @return セル上にスケジュールがない場合はtrue
     */
    public boolean isEditable(
            final int fromRow,
            final int fromColumn);
    
    public List delete(
            final int fromRow,
            final int fromColumn);

    /**
     * 
     * @param fromRow
     *            列位置。
     * @param fromColumn
     *            日付(+フィルター)
     * @param toRow
     *            排他
     * @param toColumn
     *            排他
     */
    public void delete(
            final boolean allyes,
            final int fromRow,
            final int fromColumn,
            final int toRow,
            final int toColumn);
    
    /**
     * 指定された範囲内にpredicateを満たすScheduleが存在するならtrueを戻す。
     * 
     * @param fromRow
     *            列位置。
     * @param fromColumn
     *            日付(+フィルター)
     * @param toRow
     *            排他
     * @param toColumn
     *            排他
     */
    public boolean contains(
            final Predicate predicate,
            final int fromRow,
            final int fromColumn,
            final int toRow,
            final int toColumn);
}

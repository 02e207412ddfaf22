/*
 * Shows a chosen subset or ordering of a ScheduleMatrix's rows. Each view row is mapped once, when
 * the row list is set, to the matrix row holding the same row object, and toRow uses that map so
 * the inherited view logic reaches the right matrix row. The constructor starts the view with all
 * of the matrix's rows.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScheduleMatrixViewImpl
extends AbstractScheduleMatrixView
{
    static final Log log = LogFactory.getLog(ScheduleMatrixViewImpl.class);
    // 表示用行
    private List/*<RowObject>*/ _viewRowObjects;
    /**
     * _zArray[i] is the matrix row index of view row i, or -1 when that row object is not in the
     * matrix.
     */
    private int[] _zArray;

    public ScheduleMatrixViewImpl(ScheduleMatrix matrix) {
        super(log, matrix);
        setRowObjects(_matrix.getRowObjects());
    }

    /**
     * The list is kept by reference, not copied, and _zArray is rebuilt only here, so later
     * changes to the list or to the matrix's rows need another call.
     */
    public final void setRowObjects(List/*<RowObject>*/ viewRowObjects) {
        _viewRowObjects = viewRowObjects;
        _zArray = new int[_viewRowObjects.size()];
        int i = 0;
        for (final Iterator it = _viewRowObjects.iterator(); it.hasNext();) {
            final Object object = it.next();
            _zArray[i++] = _matrix.getRowObjects().indexOf(object);
        }
    }

    public int getRowCount() {
        if (null == _viewRowObjects) {
            return _matrix.getRowCount();
        }
        return _viewRowObjects.size();
    }
    
    public List/*<RowObject>*/ getRowObjects() {
        if (null == _viewRowObjects) {
            return _matrix.getRowObjects();
        }
        return _viewRowObjects;
    }

    /**
     * Indexes here are positions in the view's list, not in the matrix; absent objects give -1.
     */
    public int[] toRowIndexes(final List rowObjects) {
        if (null == _viewRowObjects) {
            return _matrix.toRowIndexes(rowObjects);
        }
        final int[] rtn = new int[rowObjects.size()];
        int i = 0;
        for (final Iterator it = rowObjects.iterator(); it.hasNext();) {
            final Object object = it.next();
            rtn[i++] = _viewRowObjects.indexOf(object);
        }
        return rtn;
    }

    /**
     * Only the row is checked against the view size; the column is not checked here.
     */
    protected boolean checkRow(final int row, final int column) {
        if (0<=row && _zArray.length > row) {
            return true;
        }
        log.warn("row("+row+")が範囲外:" + _zArray.length);
        return false;
    }
    
    /**
     * Expects checkRow to have passed; a view row outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    protected int toRow(final int row, final int column) {
        return _zArray[row];
    }
}

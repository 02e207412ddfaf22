/*
 * Presents an exam timetable as a grid whose columns are the matrix's (x, y) slots and whose rows
 * are numbered supervisor labels rather than staff. For each column, init gathers the non-blank
 * usual schedules inside every ExamUsualSchedule. It wraps each one in an InterMatrix holding its
 * chair's first regular staff, first home room and position in the exam, then sorts them by home
 * room and chair. Reads, updates and deletes map a grid cell back through that entry to the
 * staff's matrix row and the position within the exam. Deletes, and assigns that return staff,
 * rebuild the affected columns afterwards.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExamScheduleMatrixView extends AbstractScheduleMatrixView {
	static final Log log = LogFactory.getLog(
			ExamScheduleMatrixView.class);

	/**
	 * Row label for the n-th supervisor slot: id 0 gives the fixed prefix followed by 1, so labels
	 * count from 1 while ids count from 0. Code is always empty and section always ADMIN.
	 */
	private static class RowObjectImpl implements RowObject {
		private final int _id;
		private final String _name;
		/**
		 * 構築処理
		 */
		public RowObjectImpl(int id) {
			_id = id;
			_name = "試験監督"+(1+_id);
		}
		/**
		 * コードを返します。
		 * @return コード
		 */
		public String getCode() {
			return "";
		}
		/**
		 * 名称を返します。
		 * @return 名称
		 */
		public String getName() {
			return _name;
		}
		/**
		 * 校種を返します。
		 * @return 校種
		 */
		public Section getSection() {
			return Section.ADMIN;
		}
		public String toString() {
			return getName();
		}
	}
	/**
	 * Memoises, per chair, the first regular staff and the first home room, so schedules sharing a
	 * chair reuse one lookup.
	 */
	private static class ChairCache {
		private final HashMap _staffCache = new HashMap();
		private final HashMap _hrCache = new HashMap();

		/**
		 * 構築処理
		 */
		public ChairCache() {
		}

		/**
		 * 講座から職員を追加
		 * @param chair 講座
		 */
		private void add(Chair chair) {
			if (!_staffCache.containsKey(chair)) {
				Object rtn = CollectionUtils.get(
						chair.getStaffs(ChargeDiv.REGULAR), 0);
				_staffCache.put(chair, rtn);
			}
			if (!_hrCache.containsKey(chair)) {
				Set homeRooms = chair.getHomeRooms();
				// A chair with no home rooms is left out of _hrCache, so getHomeRoom returns null
				// for it and each later call repeats this check.
				if (null == homeRooms || homeRooms.isEmpty()) {return;}
				Object rtn = CollectionUtils.get(homeRooms, 0);
				_hrCache.put(chair, rtn);
			}
		}

		/**
		 * 講座に紐づく教科係を返します。
		 * @param chair 講座
		 * @return 教科係(Staff)
		 */
		public Object getStaff(Chair chair) {
			add(chair);
			return _staffCache.get(chair);
		}

		/**
		 * 授業に紐づく教科係を返します。
		 * @param schedule 授業
		 * @return 教科係(Staff)
		 */
		public Object getStaff(Schedule schedule) {
			return getStaff(schedule.getChair());
		}

		/**
		 * 講座に紐づくHRを返します。
		 * <br>(本当はlistだが設定)
		 * @param chair 講座
		 * @return HR(HomeRoom)
		 */
		public Object getHomeRoom(Chair chair) {
			add(chair);
			return _hrCache.get(chair);
		}

		/**
		 * 授業に紐づくHRを返します。
		 * <br>(本当はlistだが設定)
		 * @param schedule 授業
		 * @return HR(HomeRoom)
		 */
		public Object getHomeRoom(Schedule schedule) {
			return getHomeRoom(schedule.getChair());
		}
		/**
		 * 初期化します。
		 */
		public void clear() {
			_staffCache.clear();
			_hrCache.clear();
		}
	}
	/**
	 * One displayed cell of a column: a usual schedule found inside an exam, the staff used to
	 * find its matrix row, and its position _nth in the exam's schedule list, which get and delete
	 * use to reach it again.
	 */
	private static class InterMatrix implements Comparable {
		private final List _schedules;
		private final UsualSchedule _us;
		private final Chair _chair;
		private final Staff _staff;
		private final HomeRoom _hr;
		/**
		 * Mutable so delete can shift or invalidate it when entries of the same exam are removed.
		 */
		private int _nth;

		/**
		 * 構築処理
		 * @param schedules 授業
		 * @param us 通常授業
		 * @param staff 教科係
		 * @param homeRoom HR
		 * @param nth インデックス
		 */
		public InterMatrix(
				List schedules, UsualSchedule us, Staff staff, HomeRoom homeRoom, int nth) {
			_schedules = schedules;
			_us = us;
			_chair = _us.getChair();
			_staff = staff;
			_hr = homeRoom;
			_nth = nth; 
		}

		public String toString() {
			return _staff+":"+_chair.getCode()+":"+_nth;
		}

		/**
		 * 削除する
		 * @param list 対象リスト
		 * @param usual 通常授業
		 */
		public void delete(
				List list, UsualSchedule usual) {
			// For each entry whose staff is a regular staff of the deleted chair, finds the first
			// position of that chair in the entry's exam list. If it is the entry's own position,
			// _nth becomes -100 - _nth, which getUsual's range check rejects; if it lies before,
			// _nth drops by one to follow the shift. Example: _nth 3 with the match at 1 becomes
			// 2; _nth 2 with the match at 2 becomes -102.
			Chair chair = usual.getChair();
			Set staffs = chair.getStaffs(ChargeDiv.REGULAR);
			for (Iterator it = list.iterator(); it.hasNext();) {
				InterMatrix im = (InterMatrix)it.next();
				if (!staffs.contains(im._staff)) {continue;}
				int nth = 0;
				for (Iterator itx = im._schedules.iterator(); itx.hasNext();) {
					UsualSchedule us = (UsualSchedule)itx.next();
					if (us.getChair().equals(chair)) {
						if (nth == im._nth) {
							im._nth = -100 - im._nth;
						} else if (nth < im._nth) {
							im._nth--;
						}
						// Only the first matching position counts; a match after _nth leaves the
						// entry unchanged.
						break;
					}
					nth++;
				}
			}
		}

		/**
		 * 教科係を返します。
		 * @return 教科係
		 */
		public RowObject getStaff() {return _staff;}
		/**
		 * インデックスを返します。
		 * @return インデックス
		 */
		public int getIndex() {return _nth;}
		/**
		 * 
		 * @param o {@inheritDoc}
		 * @return order
		 */
		public int compareTo(Object o) {
			// A non-InterMatrix argument, or one without a home room, makes this entry compare as
			// smaller, even when both lack a home room; otherwise entries order by home room, ties
			// broken by chair.
			if (!(o instanceof InterMatrix)) {return -1;}
			InterMatrix that = (InterMatrix)o;
			if (null == that._hr) {return -1;}
			// A chair without a home room sorts after those with one.
			if (null == _hr) {return 1;}
			int rtn = _hr.compareTo(that._hr);
			if (0 == rtn) {
				if (null == that._chair) {return -1;}
				rtn = _chair.compareTo(that._chair);
			}
			return rtn;
		}
	}
	/**
	 * Shared by all columns and emptied only by clear0, so refreshes reuse the staff and home room
	 * first found for a chair.
	 */
	final ChairCache _chairCache = new ChairCache();
	/**
	 * Row labels; refresh never shrinks them, so getRowCount is the largest column size seen, and
	 * at least 1.
	 */
	private final List _viewRowObjects = new ArrayList();
	/**
	 * One sorted InterMatrix list per column, indexed by displayed row.
	 */
	private final List[] _list;
	private final int _numPeriods;

	/**
	 * 構築処理
	 * @param matrix
	 */
	public ExamScheduleMatrixView(
			ScheduleMatrix matrix) {
		super(log, matrix);
		// _numPeriods and _list must be set before init, which divides by the period count and
		// fills the lists.
		_numPeriods = matrix._ylen;
		_list = list(matrix.getColumnCount());
		init();
		// Keeps at least one row even when no column holds an exam.
		expandsRowObjsTo(1);
	}

	/**
	 * 初期化します。
	 */
	private void init() {
		int column = 0;
		// Columns run y-fastest: column = x * _ylen + y, matching the split in init(int).
		for (int x = 0; x < _matrix._xlen; x++) {
			for (int y = 0; y < _matrix._ylen; y++) {
				init(column);
				column++;
			}
		}
		for (int col = 0; col < _list.length; col++) {
			expandsRowObjsTo(_list[col].size());
		}
	}

	/**
	 * 初期化します。
	 * @param column 列
	 */
	private void init(int column) {
		List list = _list[column];
		list.clear();
		// Inverse of the numbering in init(); with 6 periods, column 13 gives x 2, y 1.
		int x = column / _numPeriods;
		int y = column % _numPeriods;
		// The same usual schedule met under several z rows of this column gets only one display
		// row.
		HashSet set = new HashSet();
		for (int z = 0; z < _matrix._zlen; z++) {
			Schedule sc = _matrix.get(x, y, z);
			if (ScheduleUtils.isBlank(sc)) {continue;}
			if (!(sc instanceof ExamUsualSchedule)) {continue;}
			ExamUsualSchedule exam = (ExamUsualSchedule)sc;
			List schedules = exam.getSchedules();
			int nth = 0;
			for (Iterator it = schedules.iterator(); it.hasNext();) {
				UsualSchedule us = (UsualSchedule)it.next();
				if (!ScheduleUtils.isBlank(us)) {
					if (set.add(us)) {
						Staff staff = (Staff)_chairCache.getStaff(us);
						HomeRoom homeRoom = (HomeRoom)_chairCache.getHomeRoom(us);
						list.add(new InterMatrix(
								schedules, us, staff, homeRoom, nth));
					}
				}
				// Counts blank entries too, so nth stays the position in the exam's list that
				// getUsual reads back.
				nth++;
			}
		}
		// Sorting fixes which display row each entry occupies until the next rebuild.
		Collections.sort(list);
	}

	/**
	 * 返します。
	 * @param columns 列数
	 * @return List[]
	 */
	private static List[] list(int columns) {
		List[] rtn = new List[columns];
		for (int i = 0; i < columns; i++) {
			rtn[i] = new ArrayList();
		}
		return rtn;
	}

	/**
	 * 一行分の情報をリストに追加します。
	 * @return 一行分
	 */
	private RowObject addRowObj() {
		// Each view numbers its own rows from 0.
		RowObject rowObject = new RowObjectImpl(_viewRowObjects.size());
		_viewRowObjects.add(rowObject);
		return rowObject;
	}

	/**
	 * 一行分の情報をリストに追加します。
	 * @param num 行数
	 */
	private void addRowObjs(int num) {
		for (int i = 0; i < num; i++) {
			addRowObj();
		}
	}

	/**
	 * 一行分の情報をリストのサイズまで拡張します。
	 * @param size サイズ
	 */
	private void expandsRowObjsTo(int size) {
		int num = size - _viewRowObjects.size();
		if (0 < num) {
			addRowObjs(num);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void refresh() {
		// _list is final but still null if this runs before the constructor assigns it.
		if (null == _list) {return;}
		init();
	}
	/**
	 * {@inheritDoc}
	 */
	public void refresh(int column) {
		init(column);
		// A rebuilt column may hold more entries than there are labels, so the labels grow to
		// match.
		expandsRowObjsTo(_list[column].size());
	}
	/**
	 * 行数を返します。
	 * @return 行数
	 */
	public int getRowCount() {
		return _viewRowObjects.size();
	}
	/**
	 * 表示する行クラスのリストを返します。
	 * @return 行クラスのリスト(List&lt;RowObject&gt;)
	 */
	public List getRowObjects() {
		return _viewRowObjects;
	}
	/**
	 * 表示する行クラスに対してそれが表示されている行数を返します。
	 * @param rowObjects 行クラスが含まれるリスト(List&lt;RowObject&gt;または、RowObject[])
	 * @return 行数の配列
	 */
	public int[] toRowIndexes(List rowObjects) {
		return new int[0];
	}
	/**
	 * 表示する行の変更日数を返します。
	 * @param rowObject 行クラス
	 * @return 変更日数
	 */
	public int getAssignedCount(RowObject rowObject) {
		throw new UnsupportedOperationException();
	}
	/**
	 * 授業を返します。
	 * @param row 行
	 * @param column 列
	 * @param im InterMatrix
	 * @return 授業
	 */
	private UsualSchedule getUsual(int row, int column, InterMatrix im) {
		// The staff's matrix row and the column locate the exam; the stored index then selects the
		// usual schedule. A negative marked index, or one past the exam's end, yields null.
		int z = toRow(im.getStaff());
		Schedule schedule = _matrix.get(z, column);
		if (schedule instanceof ExamUsualSchedule) {
			ExamUsualSchedule exam = (ExamUsualSchedule)schedule;
			int nth = im.getIndex();
			if (0 <= nth && nth < exam.size()) {
				return exam.get(nth);
			}
		}
		return null;
	}
	/**
	 * {@inheritDoc}
	 */
	public Schedule get(int row, int column) {
		if (!checkRow(row, column)) {return null;}
		InterMatrix im = (InterMatrix)_list[column].get(row);
		return getUsual(row, column, im);
	}
	/**
	 * {@inheritDoc}
	 */
	public boolean update(int row, int column, Object component) {
		Schedule schedule = get(row, column);
		return ScheduleUtils.update(schedule, component);
	}
	/**
	 * {@inheritDoc}
	 */
	public List assign(List schedules) {
		// Only the column of the first schedule is rebuilt, and only when the matrix reports staff
		// back.
		if (null == schedules || schedules.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		List staffs = _matrix.assign(schedules);
		if (null != staffs && !staffs.isEmpty()) {
			Schedule sc0 = (Schedule)schedules.get(0);
			int column = _matrix.toColumn(sc0);
			refresh(column);
		}
		return staffs;
	}
	/**
	 * {@inheritDoc}
	 */
	public boolean isSwapable(
			int row0, int column0, int row1, int column1) {
		return false;
	}
	/**
	 * {@inheritDoc}
	 */
	public List swap(int row0, int column0, int row1, int column1) {
		throw new UnsupportedOperationException();
	}
	/**
	 * {@inheritDoc}
	 */
	public boolean isEditable(int row, int column) {
		Schedule schedule = get(row, column);
		// A blank cell is editable; otherwise the schedule decides.
		if (ScheduleUtils.isBlank(schedule)) {return true;}
		return schedule.isEditable();
	}
	/**
	 * 削除する
	 * @param z 行
	 * @param column 列
	 * @param nth インデックス
	 */
	private void delete0(int z, int column, int nth) {
		_matrix.deleteForExam(z, column, nth);
	}
	/**
	 * {@inheritDoc}
	 */
	public List delete(int row, int column) {
		// An out-of-range cell returns null; otherwise the column is rebuilt and an empty list
		// returned.
		if (!checkRow(row, column)) {return null;}
		InterMatrix im = (InterMatrix)_list[column].get(row);
		int z = toRow(im.getStaff());
		delete0(z, column, im.getIndex());
		refresh(column);
		return Collections.EMPTY_LIST;
	}
	/**
	 * {@inheritDoc}
	 */
	public void delete(boolean withBrothers,
			int row0, int column0, int row1, int column1) {
		// Normalises the corners so the rectangle can be given in any order.
		int r0 = Math.min(row0, row1);
		int c0 = Math.min(column0, column1);
		int r1 = Math.max(row0, row1);
		int c1 = Math.max(column0, column1);
		for (int c = c0; c <= c1; c++) {
			for (int r = r0; r <= r1; r++) {
				if (!checkRow(r, c)) {continue;}
				InterMatrix im = (InterMatrix)_list[c].get(r);
				UsualSchedule usual = getUsual(r, c, im);
				int z = toRow(im.getStaff());
				// Read before im.delete, which marks this entry's own index negative.
				int nth = im.getIndex();
				// Adjusting indexes per cell, before the matrix delete, keeps later cells of the
				// same column, still read from the unrefreshed list, in step with the shrunken
				// exam.
				im.delete(_list[c], usual);
				delete0(z, c, nth);
			}
		}
		// Columns are rebuilt only after every cell is deleted, since an earlier refresh would
		// re-sort the lists the loop indexes into.
		for (int c = c0; c <= c1; c++) {
			refresh(c);
		}
	}
	/**
	 * 行数をチェックします。
	 * @param row 行
	 * @param column 列
	 * @return 指定列が存在し、なおかつ指定行が存在する場合<code>true</code>。
	 */
	protected boolean checkRow(int row, int column) {
		// Rejects unknown columns first, so _list is never indexed out of range.
		if (!(0 <= column && _list.length > column)) {return false;}
		return 0 <= row && row < _list[column].size();
	}
	/**
	 * 行に変換する
	 * @param row 行
	 * @param column 列
	 * @return 行
	 */
	protected int toRow(
			int row, int column) {
		// Does no bounds check; callers must pass a cell accepted by checkRow.
		RowObject rowObj = ((InterMatrix)_list[column].get(row)).getStaff();
		return _matrix.z(rowObj);
	}
	/**
	 * 行に変換する
	 * @param rowObj 行クラス
	 * @return 行
	 */
	private int toRow(RowObject rowObj) {
		return _matrix.z(rowObj);
	}
	/**
	 * {@inheritDoc}
	 */
	protected void finalize() throws Throwable {
		// The finally block runs the superclass finalizer even if clearing throws.
		try {
			clear0();
		} finally {
			super.finalize();
		}
	}
	/**
	 * 初期化します。
	 */
	private void clear0() {
		_viewRowObjects.clear();
		_chairCache.clear();
		// Same null guard as refresh, for a view whose lists were never assigned.
		if (null != _list) {
			for (int i = 0; i < _list.length; i++) {
				_list[i].clear();
			}
		}
	}

}

/*
 * Keeps a three-dimensional grid of schedules, with columns for days (x), period indexes (y) and
 * row objects handled as staff (z), and adds counting, deletion, swap checks, swaps, per-cell
 * error lists and bulk copy, move and swap on top of the base matrix storage. Deletions mark
 * schedules as DELETED and collect them in a trash list instead of dropping them. Swaps and bulk
 * operations first build relocated copies with createOne, then delete the originals, then place
 * the copies with setForSwap or the subclass's assign. A multimap from group pairs to staff is
 * filled at construction and later by setGroupStaffs.
 */
package jp.co.quaralia.kenja.common.domain;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.lang.Clearable;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.ColorMap;
import jp.co.quaralia.kenja.common.util.FaceStyle;

import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ScheduleMatrixCore extends ScheduleMatrixBase implements Clearable {

	static final Log log = LogFactory.getLog(ScheduleMatrixCore.class);

	/**
	 * Shared face that tints a cell whose staff cannot work on that day of week and period; the
	 * colour comes from the key "bg.cannotworks", with pink as the default.
	 */
	private static final FaceStyle FACE_CANNOTWORKS = FaceStyle.create(null, ColorMap.create("bg.cannotworks", Color.pink));

	/**
	 * Only the header's sequence is kept, and getBasicScheduleHeader looks the header up again
	 * from it together with the category.
	 */
	private final Integer _seq;
	
	private final KenjaDate[] _days;
	private final KenjaDate[] _term;

	/**
	 * Each key's values go into a TreeSet, so a group pair's staff are held once each and in
	 * natural order, and they must be mutually comparable.
	 */
	private final MultiMap _groupStaffs = new MultiHashMap(){
		@Override
		protected Collection createCollection(final Collection coll) {
			if (null == coll) {
				return new TreeSet();
			}
			return new TreeSet(coll);
		}
	};

	/**
	 * While this is false, addError records nothing and the error grid is never allocated.
	 */
	private boolean _hasErrorList;
	private List[][][] _errorList3d;

	/**
	 * Deleted schedules, in deletion order; callers only get the read-only view in _unmodTrush, so
	 * entries are added here and cleared only by clear().
	 */
	private final List _trush;
	private final List _unmodTrush;

	protected ScheduleMatrixCore(final MyEnum.Category category, final BasicScheduleHeader header, final KenjaDate[] days,
			final KenjaDate start, final KenjaDate end, final List rowObjects) {
		// The base constructor receives rowObjects before the empty check below, which throws
		// IllegalArgumentException for a null or empty row list.
		super(category, rowObjects, start);
		if (null == rowObjects || 0 >= rowObjects.size()) {
			log.error("rowObjectesがnullまたは空");
			throw new IllegalArgumentException("rowObjectsがnullまたは空");
		}
		if (null != header) {
			_seq = header.getSeqAsInteger();
		} else {
			_seq = null;
		}
		// The days array is copied, so later changes to the caller's array do not shift the
		// columns.
		_days = new KenjaDate[days.length];
		System.arraycopy(days, 0, _days, 0, days.length);
		// The term exists only when both ends are given; with either one null, getTerm returns
		// null.
		if (null != start && null != end) {
			_term = new KenjaDate[2];
			_term[0] = start;
			_term[1] = end;
		} else {
			_term = null;
		}

		_trush = new LinkedList();
		_unmodTrush = Collections.unmodifiableList(_trush);

		initGroupStaffs(category);
	}

	/**
	 * コマを割り当てる
	 */
	public abstract void assign(final Schedule schedule);

	/**
	 * 各列(x)の日付
	 */
	public KenjaDate[] getDays() {
		return _days;
	}

	/**
	 * 開始日(0)と終了日(1)。どちらかがnullならnull
	 */
	public KenjaDate[] getTerm() {
		return _term;
	}

	/**
	 * Returns null when no header was passed to the constructor.
	 */
	public BasicScheduleHeader getBasicScheduleHeader() {
		if (null == _seq) {
			return null;
		}
		return BasicScheduleHeader.getInstance(_category, _seq);
	}
	
	public List getTrushedSchedules() {
		return _unmodTrush;
	}

	/**
	 * Makes clear() run when the matrix is garbage-collected, and the finally block keeps the
	 * superclass finalizer running even if clear throws.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			clear();
		}
		finally {
			super.finalize();
		}

	}

	/**
	 * The field is set to null before the loop, so getErrorList already answers null while the old
	 * lists are being emptied.
	 */
	private void clearErrorList3d() {
		if (null == _errorList3d) {
			return;
		}
		final List[][][] old = _errorList3d;
		_errorList3d = null;
		for (int x = 0; x < _xlen; x++) {
			for (int y = 0; y < _ylen; y++) {
				for (int z = 0; z < _zlen; z++) {
					if (null != old[x][y][z]) {
						old[x][y][z].clear();
						old[x][y][z] = null;
					}
				}
			}
		}
	}

	public void clear() {
		super.clear();
		_trush.clear();
		clearErrorList3d();
	}

	/**
	 * 講座の割り当てコマ数。同じ日・校時は1回だけ数える
	 */
	public int getAssignedCount(final Chair chair) {
		int rtn = 0;
		for (int x = 0; x < _xlen; x++) {
			for (int y = 0; y < _ylen; y++) {
				for (int z = 0; z < _zlen; z++) {
					final Schedule sc = get(x, y, z);
					if (ScheduleUtils.isBlank(sc)) {
						continue;
					}
					if (sc instanceof ExamUsualSchedule) {
						final ExamUsualSchedule exam = (ExamUsualSchedule) sc;
						if (null == exam.getByChair(chair)) {
							continue;
						}
					}
					else if (chair != sc.getChair()) {
						continue;
					}
					rtn++;
					break;
				}
			}
		}
		return rtn;
	}

	/**
	 * 文字列バッファに曜日略称と校時略称を追加する。
	 * 前回と同じ曜日なら校時略称のみ
	 */
	private void scheduleInfo(final StringBuffer sb, final DayOfWeek prevDow, final Schedule schedule) {
		// Only the day of week is compared, not the date, so slots of the same weekday in two
		// different weeks are merged when no other weekday falls between them.
		final DayOfWeek dow = schedule.getDate().getDayOfWeek();
		final Period period = schedule.getPeriod();
		if (dow == prevDow) {
			sb.append(period.getShortName());
		}
		else {
			if (0 != sb.length()) {
				sb.append(", ");
			}
			sb.append(dow.getShortName()).append(period.getShortName());
		}
	}

	/**
	 * 講座の割り当て状況を人の判読できる状態にする。
	 * 曜日略称と校時略称。割り当てがなければ「なし」
	 */
	public String getAssignedCountAsString(final Chair chair) {
		final StringBuffer sb = new StringBuffer();
		DayOfWeek prevDow = null;
		for (int x = 0; x < _xlen; x++) {
			for (int y = 0; y < _ylen; y++) {
				for (int z = 0; z < _zlen; z++) {
					final Schedule sc = get(x, y, z);
					if (ScheduleUtils.isBlank(sc)) {
						continue;
					}
					if (sc instanceof ExamUsualSchedule) {
						final ExamUsualSchedule exam = (ExamUsualSchedule) sc;
						if (null == exam.getByChair(chair)) {
							continue;
						}
					}
					else if (chair != sc.getChair()) {
						continue;
					}
					scheduleInfo(sb, prevDow, sc);
					prevDow = sc.getDate().getDayOfWeek();
					break;
				}
			}
		}
		if (0 == sb.length()) {
			return "なし";
		}
		return sb.toString();
	}

	/**
	 * 行オブジェクトの割り当てコマ数。考査は含まれるコマ数で数える。該当行がなければ-1
	 */
	public int getAssignedCount(final RowObject rowObject) {
		final int z = getRowObjects().indexOf(rowObject);
		if (z < 0) {
			return -1;
		}
		int rtn = 0;
		for (int x = 0; x < _xlen; x++) {
			for (int y = 0; y < _ylen; y++) {
				final Schedule sc = get(x, y, z);
				if (ScheduleUtils.isBlank(sc)) {
					continue;
				}
				if (sc instanceof ExamUsualSchedule) {
					final ExamUsualSchedule exam = (ExamUsualSchedule) sc;
					rtn += exam.size();
				}
				else {
					rtn++;
				}
			}
		}
		return rtn;
	}
	
	/**
	 * Returns the first match in row order; for an exam this is the inner usual schedule for the
	 * chair, not the exam itself. Chair.NULL, checked by reference, is refused with a warning.
	 */
	protected Schedule get(final int x, final int y, final Chair chair) {
		if (Chair.NULL == chair) {
			log.warn("講座コードはZERO以外を指定してください");
			return null;
		}
		for (int z = 0; z < zlen(); z++) {
			final Schedule schedule = get(x, y, z);
			if (ScheduleUtils.isBlank(schedule)) {
				continue;
			}
			if (schedule instanceof ExamUsualSchedule) {
				final ExamUsualSchedule exam = (ExamUsualSchedule) schedule;
				final UsualSchedule usual = exam.getByChair(chair);
				if (null != usual) {
					return usual;
				}
			} else if (chair.equals(schedule.getChair())) {
				return schedule;
			}
		}
		return null;
	}
	
	/**
	 * 与えられた区分に該当する職員の一覧を返す
	 */
	public List getGroupStaffs(final GroupClassPair groupPair) {
		// Returns a new ArrayList in the TreeSet's sorted order, so a caller may change it; a pair
		// with no entry gets the shared immutable empty list.
		final Collection coll = (Collection)_groupStaffs.get(groupPair);
		if (null == coll) {
			return Collections.EMPTY_LIST;
		}
		final List rtn = new ArrayList(coll);
		return rtn;
	}
	
	/**
	 * For each group pair of the category, the regular staff of the parent group's chairs are
	 * added, plus those of the child group's chairs unless the child is GroupClass.ZERO.
	 */
	private void initGroupStaffs(MyEnum.Category cat) {
		for (final Iterator it = GroupClassPair.getEnumList(cat).iterator(); it.hasNext();) {
			final GroupClassPair groupPair = (GroupClassPair) it.next();
			for (final Iterator itC = groupPair.getParent().getChairs().iterator(); itC.hasNext();) {
				final Chair chair = (Chair) itC.next();
				putAllMultiMap(_groupStaffs, groupPair, chair.getStaffs(ChargeDiv.REGULAR));
			}
			final GroupClass child = groupPair.getChild();
			if (GroupClass.ZERO.equals(child)) {
				continue;
			}
			for (final Iterator itC = child.getChairs().iterator(); itC.hasNext();) {
				final Chair chair = (Chair) itC.next();
				putAllMultiMap(_groupStaffs, groupPair, chair.getStaffs(ChargeDiv.REGULAR));
			}
		}
	}

	private static void putAllMultiMap(final MultiMap mm, final GroupClassPair groupPair, final Collection staffs) {
		for (final Iterator it = staffs.iterator(); it.hasNext();) {
			final Object staff = it.next();
			mm.put(groupPair, staff);
		}
	}
	
	/**
	 * Adds the schedule's staff under every pair of its chair's group except null and ZEROZERO;
	 * this only ever adds and never removes earlier entries.
	 */
	protected void setGroupStaffs(final Schedule schedule) {
		if (null == schedule) {
			return;
		}
		final Iterator itP = schedule.getChair().getGroup().getPairs().iterator();
		while (itP.hasNext()) {
			final GroupClassPair groupPair = (GroupClassPair) itP.next();
			if (null == groupPair || GroupClassPair.ZEROZERO.equals(groupPair)) {
				continue;
			}
			putAllMultiMap(_groupStaffs, groupPair, schedule.getStaffs());
		}
	}

	public boolean hasErrorList() {
		return _hasErrorList;
	}

	/**
	 * @param hasErrorList 設定する hasErrorList。
	 */
	public void setErrorList(final boolean hasErrorList) {
		this._hasErrorList = hasErrorList;
	}

	/**
	 * The grid is allocated on first use with the sizes current at that moment. x and y come from
	 * the schedule's date and period, while z is given by the caller, so several schedules can
	 * pile up in one cell's list.
	 */
	protected void addError(final int z, final Schedule schedule) {
		if (!_hasErrorList) {
			return;
		}
		if (null == _errorList3d) {
			_errorList3d = new LinkedList[_xlen][_ylen][_zlen];
		}
		final int x = ScheduleUtils.x(getStartDate(), schedule.getDate());
		final int y = ScheduleUtils.y(schedule.getPeriod());
		if (null == _errorList3d[x][y][z]) {
			_errorList3d[x][y][z] = new LinkedList();
		}
		_errorList3d[x][y][z].add(schedule);
	}

	/**
	 * Returns null both before any error is recorded and for a cell that never got a list.
	 */
	public List getErrorList(final int x, final int y, final int z) {
		if (null == _errorList3d) {
			return null;
		}
		return _errorList3d[x][y][z];
	}

	/**
	 * Appends into the caller's collection and returns it, so toList can extend its own result
	 * list in place.
	 */
	protected final Collection getAllErrorList(final Collection out) {
		for (int x = 0; x < _xlen; x++) {
			for (int y = 0; y < _ylen; y++) {
				for (int z = 0; z < _zlen; z++) {
					final List l = getErrorList(x, y, z);
					if (null == l || l.isEmpty()) {
						continue;
					}
					out.addAll(l);
				}
			}
		}
		return out;
	}

	// ------------------------------------------------------
	// 割り当て、削除
	private void setForSwap(final Schedule schedule) {
		// For each staff of the schedule, the editable occupant of that staff's cell at the new
		// slot is deleted first, and the schedule is placed only if get then reports the cell
		// blank.
		if (ScheduleUtils.isBlank(schedule)) {
			return;
		}
		final int x = ScheduleUtils.x(getStartDate(), schedule.getDate());
		final int y = ScheduleUtils.y(schedule.getPeriod());
		for (final Iterator it = schedule.getStaffs().iterator(); it.hasNext();) {
			final Staff staff = (Staff) it.next();
			final int z = z(staff);
			deleteOne(x, y, z);
			if (ScheduleUtils.isBlank(get(x, y, z))) {
				set(z, schedule);
			}
		}
	}

	/**
	 * For an exam, each non-null inner usual schedule is deleted and trashed before the exam
	 * itself is marked. With checkEditable, non-editable entries are skipped and left as they are.
	 * The argument is always returned, whether or not it was marked.
	 */
	private Schedule deleteOne(final Schedule scheudle, final boolean checkEditable) {
		if (ScheduleUtils.isBlank(scheudle)) {
			return scheudle;
		}
		if (scheudle instanceof ExamUsualSchedule) {
			final ExamUsualSchedule exam = (ExamUsualSchedule) scheudle;
			for (final Iterator it = exam.getSchedules().iterator(); it.hasNext();) {
				final UsualSchedule usual = (UsualSchedule) it.next();
				if (null == usual) {
					continue;
				}
				if (checkEditable && !usual.isEditable()) {
					continue;
				}
				usual.delete();
				_trush.add(usual);
			}
		}
		if (checkEditable && !scheudle.isEditable()) {
			return scheudle;
		}
		scheudle.setDirty(Schedule.DirtyMark.DELETED);
		_trush.add(scheudle);
		return scheudle;
	}

	private Schedule deleteOne(final int x, final int y, final int z) {
		return deleteOne(get(x, y, z), true);
	}

	protected List delete(final Schedule schedule, final boolean checkEditable) {
		return delete(schedule, checkEditable, true);
	}

	/**
	 * Exams and blank schedules give an empty list. Otherwise every row at the same slot whose
	 * normal schedule belongs to the chair's brothers, or only to the chair when withBrothers is
	 * false, is deleted. Each such staff is added to the result once deleteOne has been called,
	 * and rows already marked DELETED are listed without a second delete.
	 */
	protected List delete(final Schedule schedule, final boolean checkEditable, final boolean withBrothers) {
		if (ScheduleUtils.isBlank(schedule)) {
			return Collections.EMPTY_LIST;
		}
		if (schedule instanceof ExamUsualSchedule) {
			return Collections.EMPTY_LIST;
		}
		final Set brotherChairs;
		if (withBrothers) {
			brotherChairs = schedule.getChair().getBrothers(false);
		}
		else {
			brotherChairs = Collections.singleton(schedule.getChair());
		}
		final int x = ScheduleUtils.x(getStartDate(), schedule.getDate());
		final int y = ScheduleUtils.y(schedule.getPeriod());

		final List rtn = new LinkedList();
		for (final Iterator it = getRowObjects().iterator(); it.hasNext();) {
			final Staff staff = (Staff) it.next();
			final int tmpz = z(staff);
			final Schedule sc = get(x, y, tmpz);
			if (null == sc) {
				continue;
			}
			if (sc instanceof ExamUsualSchedule) {
				continue;
			}
			if (!brotherChairs.contains(sc.getChair())) {
				continue;
			}
			if (Schedule.DirtyMark.DELETED.equals(sc.getDirtyMark())) {
				rtn.add(staff);
				continue;
			}
			if (ScheduleUtils.isBlank(sc)) {
				log.warn(new StringBuffer().append("時間割が空のハズではない:").append(x).append(",").append(y).append(",").append(tmpz)
						.toString());
				continue;
			}
			deleteOne(sc, checkEditable);
			rtn.add(staff);
		}
		return rtn;
	}

	/**
	 * The usual schedule's chair is removed from the exam in each of its staff's cells at the
	 * slot, and that entry is trashed. An exam left empty is then trashed as well, so one exam
	 * spread over several rows is cleaned up in each of them.
	 */
	private void deleteForExam0(final UsualSchedule usual, final int x, final int y) {
		final Set staffs = usual.getStaffs();
		for (final Iterator it = staffs.iterator(); it.hasNext();) {
			final Staff staff = (Staff) it.next();
			final int z = z(staff);
			final Schedule sc = get(x, y, z);
			if (ScheduleUtils.isBlank(sc)) {
				continue;
			}
			if (!(sc instanceof ExamUsualSchedule)) {
				continue;
			}
			final ExamUsualSchedule exam = (ExamUsualSchedule) sc;
			final int nth = exam.getIndexByChair(usual.getChair());
			if (0 > nth) {
				continue;
			}
			final UsualSchedule old = exam.removeExam(nth);
			if (null == old) {
				continue;
			}
			deleteOne(old, true);
			if (exam.isEmpty()) {
				deleteOne(exam, true);
			}
		}
	}

	/**
	 * @param nth 0-index
	 */
	protected void deleteForExam(final int x, final int y, final int z, final int nth) {
		// Looks up the nth entry of the exam in this one cell, then removes that chair's entry
		// from the exams of all its staff at the same slot; blank, non-exam or empty cells do
		// nothing.
		final Schedule schedule = get(x, y, z);
		if (ScheduleUtils.isBlank(schedule)) {
			return;
		}
		if (!(schedule instanceof ExamUsualSchedule)) {
			return;
		}
		final ExamUsualSchedule exam = (ExamUsualSchedule) schedule;
		if (exam.isEmpty()) {
			return;
		}
		final UsualSchedule old = exam.get(nth);
		if (null != old) {
			deleteForExam0(old, x, y);
		}
	}

	/**
	 * Unlike get(x, y, chair), this does not look inside exams and compares the chair by
	 * reference, so an exam is listed only when its own chair is that same object.
	 */
	public List getList(final int x, final int y, final Chair chair) {
		if (Chair.NULL == chair) {
			log.warn("講座コードはZERO以外を指定してください");
			return Collections.EMPTY_LIST;
		}
		final List rtn = new LinkedList();
		for (int z = 0; z < zlen(); z++) {
			final Schedule schedule = get(x, y, z);
			if (ScheduleUtils.isBlank(schedule)) {
				continue;
			}
			if (chair != schedule.getChair()) {
				continue;
			}
			rtn.add(schedule);
		}
		return rtn;
	}

	/**
	 * A schedule counts as editable here only if it is not an exam and every schedule at the same
	 * slot, in any row, belonging to a chair in getBrothers(true) is editable too.
	 */
	boolean isEditable(final Schedule schedule) {
		if (!ScheduleUtils.isEditable(schedule)) {
			return false;
		}
		if (schedule instanceof ExamUsualSchedule) {
			return false;
		}

		final int x = ScheduleUtils.x(getStartDate(), schedule.getDate());
		final int y = ScheduleUtils.y(schedule.getPeriod());
		final Set brotherChairs = schedule.getChair().getBrothers(true);

		for (final Iterator it = getRowObjects().iterator(); it.hasNext();) {
			final Staff staff = (Staff) it.next();
			final int tmpz = z(staff);
			final Schedule sc = get(x, y, tmpz);
			if (null == sc) {
				continue;
			}
			if (!brotherChairs.contains(sc.getChair())) {
				continue;
			}
			if (ScheduleUtils.isBlank(sc)) {
				log.warn(new StringBuffer().append("時間割が空のハズではない:").append(x).append(",").append(y).append(",").append(tmpz)
						.toString());
				continue;
			}
			if (!sc.isEditable()) {
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------
	// swap

	private boolean isSwapable01(final int x0, final int y0, final int z0, final int x1, final int y1) {
		final Schedule sc0 = get(x0, y0, z0);
		if (!sc0.isEditable()) {
			log.warn("編集不可なコマは入れ替えできない");
			return false;
		}
		if (!isEditable(sc0)) {
			if (log.isDebugEnabled()) {
				log.warn(new StringBuffer().append("同時展開のコマが編集不可:").append(getRowObjects().get(z0)).append(",").append(sc0).toString());
			}
			return false;
		}
		final Schedule dest = get(x1, y1, z0);
		if (!ScheduleUtils.isBlank(dest)) {
			log.warn(new StringBuffer().append("移動先が空ではない:").append(dest).toString());
			return false;
		}
		for (final Iterator itC = sc0.getChair().getBrothers(false).iterator(); itC.hasNext();) {
			final Chair brotherChair = (Chair) itC.next();
			final Schedule sc = get(x0, y0, brotherChair);
			if (ScheduleUtils.isBlank(sc)) {
				continue;
			}
			for (final Iterator itS = sc.getStaffs().iterator(); itS.hasNext();) {
				final Staff staff = (Staff) itS.next();
				final int tmpz = z(staff);
				final Schedule sc1 = get(x1, y1, tmpz);
				if (!ScheduleUtils.isBlank(sc1)) {
					log.warn(new StringBuffer().append("移動先が空ではない:").append(sc1).toString());
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Both cells in row z are occupied. isSwapable021 is run in both directions, and a target cell
	 * may be occupied only by a chair in the other side's brother set, because that schedule moves
	 * away in the same swap.
	 */
	private boolean isSwapable02(final int x0, final int y0, final int z, final int x1, final int y1) {

		// 講座の変更可能性

		final Schedule sc0 = get(x0, y0, z);
		final Set brothers0 = sc0.getChair().getBrothers(false);

		final Schedule sc1 = get(x1, y1, z);
		final Set brothers1 = sc1.getChair().getBrothers(false);

		final Schedule blocked0 = isSwapable021(x0, y0, x1, y1, brothers0, brothers1);
		if (null != blocked0) {
			log.warn(new StringBuffer().append("[入れ替え先]にコマが割り当て済みなので入れ替えできない:").append(blocked0).toString());
			return false;
		}
		final Schedule blocked1 = isSwapable021(x1, y1, x0, y0, brothers1, brothers0);
		if (null != blocked1) {
			log.warn(new StringBuffer().append("[入れ替え元]にコマが割り当て済みなので入れ替えできない:").append(blocked1).toString());
			return false;
		}
		return true;
	}

	/**
	 * Returns the first schedule that would block the move, or null when every target cell is
	 * blank or held by a brother in brothers1.
	 */
	private Schedule isSwapable021(final int x0, final int y0, final int x1, final int y1, final Set brothers0, final Set brothers1) {
		for (final Iterator itC0 = brothers0.iterator(); itC0.hasNext();) {
			final Chair ch0 = (Chair) itC0.next();
			final Schedule sc = get(x0, y0, ch0);
			if (ScheduleUtils.isBlank(sc)) {
				continue;
			}
			for (final Iterator itS0 = sc.getStaffs().iterator(); itS0.hasNext();) {
				final Staff staff0 = (Staff) itS0.next();
				final int tmpz0 = z(staff0);
				final Schedule blocking = get(x1, y1, tmpz0);
				if (!ScheduleUtils.isBlank(blocking) && !brothers1.contains(blocking.getChair())) {
					return blocking;
				}
			}
		}
		return null;
	}

	/**
	 * In one row: if one side is blank, the swap is a move of the other side, else an exchange
	 * checked by isSwapable02. Across two rows, both cells must be occupied and each must be able
	 * to move into the other's slot within its own row.
	 */
	private boolean isSwapable0(final int x0, final int y0, final int z0, final int x1, final int y1, final int z1) {
		// 少なくとも片方は、編集可能で割り当て済みだとチェックしている
		final Schedule sc0 = get(x0, y0, z0);
		final Schedule sc1 = get(x1, y1, z1);
		final boolean isBlankSc0 = ScheduleUtils.isBlank(sc0);
		final boolean isBlankSc1 = ScheduleUtils.isBlank(sc1);
		if (z0 == z1) {
			if (isBlankSc0) {
				return isSwapable01(x1, y1, z1, x0, y0);
			}
			else if (isBlankSc1) {
				return isSwapable01(x0, y0, z0, x1, y1);
			}
			else {
				return isSwapable02(x0, y0, z0, x1, y1);
			}
		}

		// 他人同士の入れ替え
		if (isBlankSc0 || isBlankSc1) {
			log.warn("割り当て済みのコマ同士でないと入れ替えできない");
		}
		else if (isSwapable01(x0, y0, z0, x1, y1)) {
			if (isSwapable01(x1, y1, z1, x0, y0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cheap checks come first: the same day and period, two blank cells and non-editable cells are
	 * refused before the brother and staff checks in isSwapable0.
	 */
	protected boolean isSwapable(final int x0, final int y0, final int z0, final int x1, final int y1, final int z1) {
		final Schedule sc0 = get(x0, y0, z0);
		final Schedule sc1 = get(x1, y1, z1);
		log.debug(new StringBuffer().append("(x0,y0,z0)=(").append(x0).append(",").append(y0).append(",").append(z0).append("),").append(
				sc0).toString());
		log.debug(new StringBuffer().append("(x1,y1,z1)=(").append(x1).append(",").append(y1).append(",").append(z1).append("),").append(
				sc1).toString());
		if (x0 == x1 && y0 == y1) {
			log.warn("同じ日の同じ校時は指定できない");
			return false;
		}
		if (ScheduleUtils.isBlank(sc0) && ScheduleUtils.isBlank(sc1)) {
			log.warn("空のコマ同士は指定できない");
			return false;
		}
		if (!ScheduleUtils.isEditable(sc0)) {
			log.warn(new StringBuffer().append("編集不可なコマは指定できない:").append(sc0).toString());
			return false;
		}
		if (!ScheduleUtils.isEditable(sc1)) {
			log.warn(new StringBuffer().append("編集不可なコマは指定できない:").append(sc1).toString());
			return false;
		}
		return isSwapable0(x0, y0, z0, x1, y1, z1);
	}

	/**
	 * Builds copies of the source schedule and its brothers at the new date and period, and
	 * deletes the originals at the source. Staff go into the caller's list, and rows already
	 * marked DELETED are only listed. The copies are returned unplaced, or null when the source
	 * cell is null.
	 */
	private List swap0(final List list, final int x0, final int y0, final int z0, final int x1, final int y1) {
		final Schedule schedule = get(x0, y0, z0);
		if (null == schedule) {
			return null;
		}
		final Set brotherChairs = schedule.getChair().getBrothers(false);
		// The target date comes from the column array and the period from its index in the
		// category, so x1 and y1 must lie inside the grid.
		final KenjaDate d1 = _days[x1];
		final Period p1 = Period.getInstanceByIndex(_category, y1);
		final List rtn = new LinkedList();

		for (final Iterator it = getRowObjects().iterator(); it.hasNext();) {
			final Staff staff = (Staff) it.next();
			final int tmpz0 = z(staff);
			final Schedule sc0 = get(x0, y0, tmpz0);
			if (null == sc0) {
				continue;
			}
			if (!brotherChairs.contains(sc0.getChair())) {
				continue;
			}
			if (Schedule.DirtyMark.DELETED.equals(sc0.getDirtyMark())) {
				list.add(staff);
				continue;
			}
			if (ScheduleUtils.isBlank(sc0)) {
				log.warn(new StringBuffer().append("時間割が空のハズではない:").append(x0).append(",").append(y0).append(",").append(tmpz0)
						.toString());
				continue;
			}
			final Schedule sc1 = sc0.createOne(d1, p1);
			rtn.add(sc1);
			deleteOne(x0, y0, tmpz0);
			list.add(staff);
		}
		return rtn;
	}

	/**
	 * Places every copy made by swap0 in its staff's cells at the copy's own date and period.
	 */
	private void setForSwap(final List list) {
		if (null == list || list.isEmpty()) {
			return;
		}
		// FIXME: ここで何も考えずにsetForSwapして、いいのか？
		// FIXME2: setForSwapは削除機能もあるので、あるべきではない　う〜ん
		for (final Iterator it = list.iterator(); it.hasNext();) {
			final Schedule sc = (Schedule) it.next();
			setForSwap(sc);
		}
	}

	/**
	 * @return 移動したコマの担当職員のリスト
	 */
	protected List swap(final int x0, final int y0, final int z0, final int x1, final int y1, final int z1) {

		log.debug(new StringBuffer().append("swap from(x0,y0,z0)=(").append(x0).append(",").append(y0).append(",").append(
				z0).append(")").toString());
		log.debug(new StringBuffer().append("       to(x1,y1,z1)=(").append(x1).append(",").append(y1).append(",").append(
				z1).append(")").toString());

		final Schedule sc0 = get(x0, y0, z0);
		final List rtn = new LinkedList();
		if (z0 == z1) {
			final List list0 = swap0(rtn, x0, y0, z0, x1, y1);
			final List list1 = swap0(rtn, x1, y1, z1, x0, y0);
			setForSwap(list0);
			setForSwap(list1);
			return rtn;
		}

		List list0 = null;
		List list1 = null;
		// When the first cell is blank, the occupied second cell is handled first, so its copies
		// are built before anything is removed at the first slot.
		if (ScheduleUtils.isBlank(sc0)) {
			list0 = swap0(rtn, x1, y1, z1, x0, y0);
			if (z0 != z1) {
				list1 = swap0(rtn, x0, y0, z0, x1, y1);
			}
		}
		else {
			list0 = swap0(rtn, x0, y0, z0, x1, y1);
			if (z0 != z1) {
				list1 = swap0(rtn, x1, y1, z1, x0, y0);
			}
		}
		setForSwap(list0);
		setForSwap(list1);
		return rtn;
	}

	// ------------------------------------------------------
	// update

	private boolean updateStaff(final int x, final int y, final int z, final Object component) {
		// ここでは、RowObject(staff)の勤務可能性     Scheduleは、担当者の一覧が欲しいので個別にUpdate
		final KenjaDate date = getDays()[x];
		final Period period = Period.getInstanceByIndex(_category, y);
		final Staff staff = (Staff) getRowObjects().get(z);
		if (!staff.canWorks(date.getDayOfWeek(), period)) {
			return FACE_CANNOTWORKS.update(component);
		}
		return false;
	}

	/**
	 * Styling goes in order: default look, then the cannot-work face from staff availability, then
	 * the schedule's own update. Only the schedule's result is returned, so an empty cell returns
	 * false even when the cannot-work face was applied.
	 */
	protected boolean update(final int x, final int y, final int z, final Object component) {
		if (null == component) {
			return false;
		}
		ScheduleUtils.updateDefault(component);

		updateStaff(x, y, z, component);

		final Schedule sc = get(x, y, z);
		if (null == sc) {
			return false;
		}
		return sc.update(component);
	}

	/**
	 * With withError true, the schedules recorded by addError are appended after those from the
	 * base toList.
	 */
	public List toList(final boolean withError) {
		final List list = toList(new LinkedList());
		if (withError) {
			getAllErrorList(list);
		}
		return list;
	}

	// ------------------------------------------------------
	// bulk

	protected void checkBulkEditable(final int x, final int ys[]) throws RollCalledFinishedException {
		for (int z = 0; z < _zlen; z++) {
			for (int i = 0; i < ys.length; i++) {
				final int y = ys[i];
				final Schedule sc = get(x, y, z);
				if (ScheduleUtils.isBlank(sc)) {
					continue;
				}
				if (!sc.isEditable()) {
					throw new RollCalledFinishedException(sc);
				}
			}
		}
	}

	/**
	 * 指定の日・校時のコマがすべて空か否か
	 */
	protected boolean isBulkBlank(final int x, final int ys[]) {

		for (int z = 0; z < _zlen; z++) {
			for (int i = 0; i < ys.length; i++) {
				final Schedule sc = get(x, ys[i], z);
				if (!ScheduleUtils.isBlank(sc)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 指定の日・校時のコマを削除する。空でないコマの数を返す。
	 */
	protected int bulkDelete(final int x, final int[] ys) {
		int cnt = 0;
		for (int z = 0; z < _zlen; z++) {
			for (int i = 0; i < ys.length; i++) {
				final int y = ys[i];
				final Schedule sc = get(x, y, z);
				if (ScheduleUtils.isBlank(sc)) {
					continue;
				}
				deleteOne(sc, true);
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * The copies are built before the target periods are cleared, so the source is read intact
	 * even when source and target periods overlap. The result counts copies, with each exam
	 * counted as its inner usual schedules.
	 */
	protected int bulkCopy(final int fromX, final int[] fromYs, final int toX, final int[] toYs) {
		// コピー元のコマを移動先の日・校時で作り直して割り当てる
		final List from = copyToList(fromX, fromYs, toX, toYs);
		bulkDelete(toX, toYs);
		bulkAssign0(from);
		return from.size();
	}

	/**
	 * Copies first, then clears the target and then the source before assigning, so copies that
	 * land in the source periods are not deleted afterwards.
	 */
	protected int bulkMove(final int fromX, final int[] fromYs, final int toX, final int[] toYs) {
		// コピー元のコマを移動先の日・校時で作り直して割り当てる
		final List from = copyToList(fromX, fromYs, toX, toYs);
		bulkDelete(toX, toYs);
		bulkDelete(fromX, fromYs);
		bulkAssign0(from);
		return from.size();
	}

	/**
	 * Both sides are copied before either side is deleted, and each is then rebuilt at the other's
	 * day and periods.
	 */
	protected int bulkSwap(final int fromX, final int[] fromYs, final int toX, final int[] toYs) {
		final List from = copyToList(fromX, fromYs, toX, toYs);
		final List to = copyToList(toX, toYs, fromX, fromYs);
		bulkDelete(fromX, fromYs);
		bulkDelete(toX, toYs);
		bulkAssign0(from);
		bulkAssign0(to);
		return from.size() + to.size();
	}

	/**
	 * Periods are paired by index, so y1s needs at least as many entries as y0s. The copied set
	 * skips a schedule already seen in another row of the same period, and exams are split into
	 * their inner usual schedules so assign receives them one by one.
	 */
	private List copyToList(final int x0, final int[] y0s, final int x1, final int[] y1s) {
		final List rtn = new LinkedList();
		final KenjaDate d1 = _days[x1];
		for (int i = 0; i < y0s.length; i++) {
			final int y0 = y0s[i];
			final int y1 = y1s[i];
			final Period p1 = Period.getInstanceByIndex(_category, y1);
			final Set copied = new HashSet();
			for (int z = 0; z < _zlen; z++) {
				final Schedule sc = get(x0, y0, z);
				if (ScheduleUtils.isBlank(sc)) {
					continue;
				}
				if (!copied.add(sc)) {
					continue; // 同じコマは一度だけ
				}
				if (sc instanceof ExamUsualSchedule) {
					final ExamUsualSchedule copy = (ExamUsualSchedule) sc.createOne(d1, p1);
					for (final Iterator it = copy.getSchedules().iterator(); it.hasNext();) {
						final UsualSchedule usual = (UsualSchedule) it.next();
						rtn.add(usual);
					}
				}
				else {
					rtn.add(sc.createOne(d1, p1));
				}
			}
		}
		return rtn;
	}

	/**
	 * Hands each copy to the subclass's assign, in list order.
	 */
	private void bulkAssign0(final Collection coll) {
		for (final Iterator it = coll.iterator(); it.hasNext();) {
			final Schedule sc = (Schedule) it.next();
			assign(sc);
		}
	}
	
}

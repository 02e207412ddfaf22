/*
 * Builds the bookkeeping an automatic timetable fill needs for one schedule matrix, and answers
 * whether a chair may go into a given cell. The constructor sizes per-day and per-day-per-period
 * counters from the matrix. investigate must then run once with the parameters: it fills the
 * simple-chair lists, counts what the matrix already holds, collects monopoly periods and builds
 * each staff member's empty cells, and the check and assign methods read all of these. A caller
 * takes chairs by priority, runs the checkChair overloads against a staff member's cell list, and
 * calls assign, which writes to the matrix and updates the same counters so later checks see the
 * placement.
 */
package jp.co.quaralia.kenja.common.autoassign;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.co.quaralia.kenja.common.domain.BasicSchedule;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ChargeDiv;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.DayOfWeek;
import jp.co.quaralia.kenja.common.domain.Facility;
import jp.co.quaralia.kenja.common.domain.GroupClass;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.domain.SubClassHint;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

import org.apache.commons.collections.Bag;
import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.bag.HashBag;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 時間割表の情報 
 */
public class MatrixInfo {

	private static final Log log = LogFactory.getLog(MatrixInfo.class);

	/** 以下のプロパティはコンストラクタで設定。別時間割に対してinvestigateしたい場合、クラスの作り直しを強制する */

	/** 対象となる年度・学期の時間割表 */
	private final ScheduleMatrix _matrix;

	/**
	 * Sizes of the first and second dimension of the per-slot arrays; every index from getIndex of
	 * a day or period must fall below them.
	 */
	private final int _numDays;
	private final int _numPeriods;

	/** 添削対象となる担当者 (講座に関わらない、添削の母集合) */
	private final Set _staffs = new HashSet();

	/** シンプルな講座 (優先順位ごと) */
	private final MultiMap _chairsByPriority = new MultiHashMap();

	/**
	 * Counts periods already filled per staff member across the week; checkChair compares this
	 * with the operation maximum.
	 */
	private final Bag _usedStaffWeekCount = new HashBag();

	/**
	 * Counts how often each chair appears in the week; checkChair compares this with the chair's
	 * yotei value.
	 */
	private final Bag _usedChairWeekCount = new HashBag();

	/** 使用講座数 (時間割表自身を検索するとコスト高) */
	private final Bag[] _usedChairDayCount;

	/** 使用施設数 (時間割表自身を検索するとコスト高) */
	private final Bag[][] _usedFac2dCount;

	/** 使用年組数 (時間割表自身を検索するとコスト高) */
	private final Set[][] _usedHR2dCount;

	/** 独占講座があるコマ */
	private final Set _monopolyPeriods;

	/** 
	 * 空コマリスト 
	 * value: {@link Cell}
	 * */
	private final MultiMap _emptyCells = new MultiHashMap();

	/** 
	 * 以下はinvestigate()で設定する。
	 */

	/** 添削パラメータ */
	private AutoAssignParams _params;


	/**
	 * Only the array shapes are fixed here; the counts stay empty until investigate runs, so no
	 * check should be called before it.
	 */
	public MatrixInfo(final ControlMaster cm, final ScheduleMatrix matrix) {
		_cm = cm;
		_matrix = matrix;
		_numDays = _matrix.getDays().length;
		_numPeriods = Period.size(_matrix.getCategory());
		_monopolyPeriods = new HashSet();

		_usedChairDayCount = createBags(_numDays);
		_usedFac2dCount = create2dBag(_numDays, _numPeriods);
		_usedHR2dCount = create2dSet(_numDays, _numPeriods);
	}


	/**
	 * The steps run in this order because countUsedItem removes entries from the lists
	 * createSimpleChairList built, and createEmptyCellsList reads the _staffs set filled in step
	 * 1. Calling this twice would count the matrix's chairs a second time, since none of the
	 * collections are cleared.
	 */
	public void investigate(final AutoAssignParams p) {
		_params = p;

		//1.シンプルな講座リスト作成
		createSimpleChairList();

		//2.時間割表にある講座、場所、年組を数える
		countUsedItem();

		//3.固定コマを除外作業
		checkFixedPeriods(_cm.getCategory());

		//4.空コマ候補を調べる
		createEmptyCellsList();
		log.debug("曜日=" + _params.getDows());
		log.debug("校時=" + _params.getPeriods());
		log.debug("空コマの数:" + _emptyCells.values().size());
	}
	/** {@link ChairPriority}のリストを返す。 */
	public List getPriorities() {
		// The keys are ChairPriority objects, so the sort follows their compareTo: kind string
		// first, then facility count, then larger renzoku and larger yotei.
		final List priorities = new ArrayList(_chairsByPriority.keySet());
		Collections.sort(priorities);
		return priorities;
	}//getPriorities()

	/**
	 * The result is a new LinkedList, so a caller may remove chairs from it while working without
	 * changing the map.
	 */
	public List getChairsByPriority(final Object priority) {
		final List chairs =
			new LinkedList((List)_chairsByPriority.get(priority));
		return chairs;
	}//getChairsByPriority()

	public Collection getChairs() {
		return _chairsByPriority.values();
	}

	/**
	 * 講座を添削対象に加えて問題がＮＵＬＬか確認する
	 * @param ch
	 * @return NULLならＯＫ
	 */
	public AutoAssignResult.Cause checkChair(final SChair ch) {
		//予定コマ数 <= 配置済みコマ数
		if (ch.getYotei() <= _usedChairWeekCount.getCount(ch.getChair())) {
			return AutoAssignResult.Cause.FULL_LESSON;
		}

		//担当者の残コマ数をオーバーしている。
		final Staff staff = ch.getStaff();
		if (_params.getOperationMax() <= _usedStaffWeekCount.getCount(staff)) {
			return AutoAssignResult.Cause.STAFF_OVERWORKS;
		}

		//空コマがあるか確認
		final List staffEmptyCellList =
			(List) _emptyCells.get(staff);
		// A staff member has no key when no target cell was free for them, or when they are not
		// among _staffs.
		if (null == staffEmptyCellList || staffEmptyCellList.isEmpty()) {
			return AutoAssignResult.Cause.STAFF_BUSY;
		}

		//空コマ数が連続数を満たすかチェック。但し連続数１は常に満足
		if (2 <= ch.getRenzoku() && staffEmptyCellList.size() < ch.getRenzoku()) {
			return AutoAssignResult.Cause.NO_CONTINUANCE;
		}

		return null;
	}//checkChair()

	/** 担当者に対応する空コマリストを取得 */
	public List getCellList(final SChair ch) {
		final Staff staff = ch.getStaff();
		final List staffEmptyCellList = (List) _emptyCells.get(staff);
		// Works on a copy, so the filtering below does not shrink the list that assign later
		// removes cells from.
		final List cellList = new ArrayList(staffEmptyCellList);

		final SubClassHint hint =
			SubClassHint.getInstance(ch.getChair().getSubClass());
		// A fixed-period chair keeps only cells at its hint's period; any other chair loses cells
		// at periods that checkFixedPeriods recorded as monopoly periods.
		if (hint.getHintDiv().isFixedPeriod()) {
			//時間固定講座の場合
			for (final Iterator itSEC= cellList.iterator(); itSEC.hasNext();) {
				final Cell cellx = (Cell) itSEC.next();
				if (cellx._period != hint.getPeriod()) {
					itSEC.remove();
				}
			}
		} else {
			//時間独占講座を除外
			for (final Iterator itSEC= cellList.iterator(); itSEC.hasNext();) {
				final Cell cellx = (Cell) itSEC.next();
				if (_monopolyPeriods.contains(cellx._period)) {
					itSEC.remove();
				}
			}
		}

		return cellList;
	}//getCellList()

	/**
	 * 同日の科目を検索し、同日に科目が存在する場合cellListからcellのを除外する。
	 * @param ch
	 * @param cellList
	 * @param cell
	 * @return 同日に科目なければtrue、あるならfalse
	 */
	public boolean checkChair(
		final SChair ch,
		final List cellList,
		final Cell cell)
	{
		final int x = cell._dow.getIndex();
		// Example: the chair is already counted once on the cell's day, so every cell of that day
		// is dropped from cellList and the caller will not try the other periods of that day
		// either.
		if (0 < _usedChairDayCount[x].getCount(ch.getChair())) {
			//同一曜日に同じ科目を配置しない。
			for (final Iterator itC= cellList.iterator(); itC.hasNext();) {
				final Cell cell2 = (Cell)itC.next();
				if (cell2._dow == cell._dow) {
					itC.remove();
				}
			}
			return false;
		}

		return true;
	}//checkChair()


	/**
	 * 年組と施設の重複を調べる
	 * @param ch
	 * @param cell
	 * @return causeがNULL以外の場合は配置スキップ
	 */
	public AutoAssignResult.Cause checkChair(final SChair ch, final Cell cell) {
		// x and y index the per-slot counters that countUsedChair fills.
		final int x = cell._dow.getIndex();
		final int y = cell._period.getIndex();

		//同一曜日、同一校時、同一年組に講座を配置しない。
		for (final Iterator itHR= ch.getChair().getHomeRooms().iterator();
			itHR.hasNext(); )
		{
			final HomeRoom hr = (HomeRoom) itHR.next();
			if (_usedHR2dCount[x][y].contains(hr)) {
				return AutoAssignResult.Cause.DUPLEX_HR;
			}
		}

		//同一曜日、同一校時に施設種別の講座数を超えて配置しない。
		for (final Iterator itF= ch.getChair().getBasicFacilities().iterator();
			itF.hasNext(); )
		{
			final Facility fac = (Facility) itF.next();
			// Example: a facility whose chair capacity is 2, with two chairs already using it in
			// this slot, gives FULL_FACILITY.
			if (fac.getChairCapacity() <= _usedFac2dCount[x][y].getCount(fac)) {
				return AutoAssignResult.Cause.FULL_FACILITY;
			}
		}

		return null;
	}//checkChair()


	/** 計算済みの時間割表情報を更新。またコマ数を計上 */
	public int assign(final SChair ch, final List cells) {
		// rtn sums the sizes of the lists BasicSchedule.createNew returns, so it counts schedule
		// records rather than cells.
		int rtn = 0;
		for (final Iterator itC= cells.iterator(); itC.hasNext(); ) {
			final Cell cell = (Cell) itC.next();
			final List scudules
				= BasicSchedule.createNew(cell._dow, cell._period, ch.getChair(), false);
			//時間割表に配置
			_matrix.assign(scudules);

			//空コマリストから削除
			final Staff staff = ch.getStaff();
			final List staffEmptyCellList =
				(List) _emptyCells.get(staff);
			// Removing the cell keeps later checkChair and getCellList calls from offering it to
			// this staff member again.
			staffEmptyCellList.remove(cell);

			//情報(重複チェック用)更新
			final int x = cell._dow.getIndex();
			final int y = cell._period.getIndex();
			// Counts the placement with the chair's regular staff, as countUsedItem counts
			// existing schedules, so the duplicate checks see it.
			countUsedChair(x, y, ch.getChair());

			rtn += scudules.size();
		}

		return rtn;
	}//assign()

	/** 合併のない、科目のシンプルな講座か判断 */
	private static boolean isSimple(final Chair chair) {

		// A chair is left out when its group is not GroupClass.ZERO, when it has other than
		// exactly one regular staff member, or when its hint is DONT.
		if (GroupClass.ZERO != chair.getGroup()) {
			return false;
		}

		final Set regulars = chair.getStaffs(ChargeDiv.REGULAR);
		if (1 != regulars.size()) {
			return false;
		}

		final SubClassHint hint =
			SubClassHint.getInstance(chair.getSubClass());
		if (SubClassHint.HintDiv.DONT == hint.getHintDiv()) {
			return false;
		}

		return true;
	}//isSimple()

	/**
	 * Each element gets its own bag or set, so counts for different days and slots stay separate.
	 */
	private static Bag[] createBags(final int numDays) {
		final Bag[] rtn = new Bag[numDays];
		for (int x= 0; x < numDays; x++) {
			rtn[x] = new HashBag();
		}
		return rtn;
	}
	private static Bag[][] create2dBag(final int numDays, final int numPeriods) {
		final Bag[][] rtn = new Bag[numDays][numPeriods];
		for (int x = 0; x < numDays; x++) {
			for (int y = 0; y < numPeriods; y++) {
				rtn[x][y] = new HashBag();
			}
		}
		return rtn;
	}
	private static Set[][] create2dSet(final int numDays, final int numPeriods) {
		final Set[][] rtn = new Set[numDays][numPeriods];
		for (int x = 0; x < numDays; x++) {
			for (int y = 0; y < numPeriods; y++) {
				rtn[x][y] = new HashSet();
			}
		}
		return rtn;
	}

	private final ControlMaster _cm;
	/**
	 * シンプルな授業のみをリスト化する。
	 * */
	private void createSimpleChairList() {
		// Each simple chair's regular staff also go into _staffs, which limits which staff members
		// get empty cells.
		for (final Iterator it= Chair.getEnumList(_cm.getCategory()).iterator(); it.hasNext();) {
			final Chair chair = (Chair) it.next();
			if (!isSimple(chair)) {
				continue;
			}

			_staffs.addAll(chair.getStaffs(ChargeDiv.REGULAR));
			final SChair ch = new SChair(chair);
			// addTo may put several entries for one chair, one of its full renzoku plus singles.
			ch.addTo(_chairsByPriority);
		}//for Chair
	}



	/**
	 * 時間割表にある講座、施設、年組を数え、既に配置されている講座をリストから削除する。
	 * */
	private void countUsedItem() {
		for (final Iterator i = _matrix.toList().iterator(); i.hasNext() ;) {
			final Schedule sch = (Schedule) i.next();
			if (Schedule.DirtyMark.DELETED == sch.getDirtyMark()) {
				//削除された時間割は除外
				continue;
			}
			final Chair chair = sch.getChair();
			final int x = sch.getDate().getIndex();
			final int y = sch.getPeriod().getIndex();
			// Counting uses the staff set on the schedule itself, not the chair's regular staff.
			countUsedChair(x, y, chair, sch.getStaffs());
		}//for Schedule

		//既に配置されている講座をリストから削除する。
		for (int x= 0; x < _usedChairDayCount.length; x++) {
			for (final Iterator itC= _usedChairDayCount[x].uniqueSet().iterator();
				itC.hasNext(); )
			{
				final Chair chair = (Chair) itC.next();
				final int count =
					2 <= _usedChairDayCount[x].getCount(chair) ? 2 : 1;
				for (final Iterator itSC= _chairsByPriority.values().iterator(); itSC.hasNext(); ) {
					final SChair ch = (SChair) itSC.next();
					final int renzoku =
						2 <= ch.getRenzoku() ? 2 : 1;
					if (ch.getChair() == chair && count == renzoku) {
						itSC.remove();
						break;	//一致する講座は1つだけ削除する
					}
				}//for sschairs
			}//for Chair
		}//for 曜日
	}//countUsedItem()

	private void countUsedChair(final int x, final int y, final Chair chair) {
		countUsedChair(x, y, chair, chair.getStaffs(ChargeDiv.REGULAR));
	}

	/**
	 * Staff and chairs placed again are counted again in the bags, while home rooms are only
	 * recorded as present in the slot set.
	 */
	private void countUsedChair(final int x, final int y, final Chair chair, final Set staffs) {
		if (!staffs.isEmpty()) {
			for (final Iterator itS= staffs.iterator(); itS.hasNext();) {
				final Object staff = itS.next();
				_usedStaffWeekCount.add(staff);
			}
		}

		_usedChairWeekCount.add(chair);

		_usedChairDayCount[x].add(chair);

		final Set homeRooms = chair.getHomeRooms();
		if (!homeRooms.isEmpty()) {
			for (final Iterator itHR= homeRooms.iterator(); itHR.hasNext();) {
				_usedHR2dCount[x][y].add(itHR.next());
			}
		}

		final Set fac = chair.getBasicFacilities();
		if (!fac.isEmpty()) {
			for (final Iterator itF= fac.iterator(); itF.hasNext();) {
				_usedFac2dCount[x][y].add(itF.next());
			}
		}
	}

	/**
	 * 固定コマを除外
	 * @param category
	 */
	private void checkFixedPeriods(final MyEnum.Category category) {
		//対象校時のうち、独占講座があるコマを集めておく。
		for (Iterator it= SubClassHint.getEnumList(category).iterator(); it.hasNext();) {
			final SubClassHint hint = (SubClassHint) it.next();
			// Only MONOPOLY hints whose period is among the target periods are kept.
			if (SubClassHint.HintDiv.MONOPOLY == hint.getHintDiv()
				&& _params.getPeriods().contains(hint.getPeriod()))
			{
				_monopolyPeriods.add(hint.getPeriod());
			}
		}
	}


	/**
	 * 空きコマリストを作成
	 */
	private void createEmptyCellsList() {
		// Cells are built day by day, then period by period, so each staff member's list holds
		// them in that order.
		for (final Iterator itD= _params.getDows().iterator(); itD.hasNext();) {
			final DayOfWeek d = (DayOfWeek) itD.next();
			for (final Iterator itP= _params.getPeriods().iterator(); itP.hasNext();) {
				final Period p = (Period) itP.next();
				for (final Iterator it= _staffs.iterator(); it.hasNext(); ) {
					final Staff staff = (Staff) it.next();
					if (!staff.canWorks(d, p)) {
						//出勤不可
						continue;
					}
					final Schedule schedule =_matrix.get(d, p, staff);
					// A deleted schedule leaves its cell free.
					if (null != schedule && Schedule.DirtyMark.DELETED != schedule.getDirtyMark()) {
						//既に配置済み
						continue;
					}

					_emptyCells.put(staff, new Cell(d, p, staff));
				}//for staffs
			}//for final Period p
		}//for final DayOfWeek d
	}//createEmptyCellsList()

}//class MatrixInfo

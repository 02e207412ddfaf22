/*
 * Represents an exam-period schedule as a group of UsualSchedule members, and derives its own
 * chair, exam item, roll-call state and exam-record state from those members. The public
 * constructor seeds the group with one schedule and that schedule's exam item. addExam and
 * removeExam then grow or shrink the group, and a change marks this object EDITED. Every indexed
 * read goes through getSchedules, which sorts the members in place first, so "first" and "nth"
 * always mean positions in the members' natural order. createNew only builds loose UsualSchedule
 * members for callers to group.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ExamUsualSchedule extends UsualSchedule {

	/** ログ */
	final static Log log = LogFactory.getLog(ExamUsualSchedule.class);

	/**
	 * このオブジェクトが管理する要素の集合
	 */
	private final List _schedules = new LinkedList();

	/**
	 * 読み出し専用representedList
	 */
	private final List _unmodSchedules = Collections.unmodifiableList(_schedules);

	/**
	 * {@link ExamUsualSchedule}のオブジェクトを構築します。
	 */
	private ExamUsualSchedule(DirtyMark dirty, KenjaDateImpl date, Period period, Chair chair, RollCalledDiv rollCalledDiv, boolean doInitCountFlags) {
		// DataDiv.EXAM is always passed here, which is what isCanChangeover later tests through
		// getDataDiv.
		super(dirty, date, period, chair, rollCalledDiv, DataDiv.EXAM, doInitCountFlags);
	}

	/**
	 * <pre>
	 * 引数のScheduleで代表オブジェクトとなる、{@link ExamUsualSchedule}を構築します。
	 * 引数のScheduleは構成要素として追加されます。
	 * </pre>
	 * @param sc Schedule
	 */
	public ExamUsualSchedule(UsualSchedule sc) {
		this(sc.getDirtyMark(), (KenjaDateImpl) sc.getDate(), sc.getPeriod(), sc.getChair(), sc.getRollCalledDiv(), false);
		// この試験行事IDはもとの時間割が持っていたものを転用する。
		super.setExamItem0(sc.getExamItem());
		// addExam0 accepts sc only if its DataDiv is EXAM. Otherwise the new object stays empty,
		// and getChair then answers Chair.NULL.
		this.addExam0(sc);
	}

	/**
	 * <pre>
	 * 新規に{@link ExamUsualSchedule}を構築する必要があるときにつかうメソッドです。
	 * 引数の科目担当者の数だけUsualScheduleを作成し、{@link ExamUsualSchedule}の構成要素とします。
	 * </pre>
	 * @param date 日付
	 * @param period 校時
	 * @param sa 科目担当者群クラス
	 * @param rollCalledDiv 出欠整理状態を示す列挙型
	 * @param examItem 試験行事(nullなら設定しない)
	 * @return UsualScheduleのリスト。
	 */
	public static List createNew(KenjaDate date, Period period, ScheduleAssignable sa, RollCalledDiv rollCalledDiv, ExamItem examItem) {
		// Builds one UsualSchedule per chair from sa.getChairs(). Each is marked EDITED with
		// DataDiv EXAM and exam record NOTYET, and an empty chair collection yields an empty list.
		final List rtn = new LinkedList();
		final Collection chairs = sa.getChairs();
		for (Iterator it = chairs.iterator(); it.hasNext();) {
			final Chair chair = (Chair) it.next();
			final UsualSchedule sc = new UsualSchedule(DirtyMark.EDITED, (KenjaDateImpl) date, period, chair, rollCalledDiv, DataDiv.EXAM, false);
			// When examItem is null, the schedule keeps whatever exam item its constructor gave
			// it.
			if (null != examItem) {
				sc.setExamItem(examItem);
			}
			sc.setExamRecordInputtedDiv(ExamRecordInputtedDiv.NOTYET);
			rtn.add(sc);
		}
		log.debug("作成した時間割の数=" + rtn.size());
		return rtn;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.quaralia.kenja.common.domain.Represented#toUsual()
	 */
	public UsualSchedule toUsual() {
		// Uses this object's derived chair and roll-call state, not the fields passed at
		// construction, and keeps only the first element of the returned list.
		final List list = UsualSchedule.createNew((KenjaDateImpl) getDate(), getPeriod(), getChair(), getRollCalledDiv());
		final UsualSchedule sc = (UsualSchedule) list.get(0);
		return sc;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.quaralia.kenja.common.domain.Schedule#getChair()
	 */
	public Chair getChair() {
		// The chair is read from the first member in sorted order. An empty group gives Chair.NULL
		// rather than null.
		final Schedule sc = get(0);
		if (null == sc) {
			return Chair.NULL;
		}
		return sc.getChair();
	}


	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.quaralia.kenja.common.domain.Schedule#getRollCalledDiv()
	 */
	public RollCalledDiv getRollCalledDiv() {
		// NOTYET wins if any member is NOTYET, and an empty group also counts as NOTYET. For
		// example, members FINISHED, NOTYET, FINISHED give NOTYET, while all FINISHED give
		// FINISHED.
		final List schedules = getSchedules();
		if (schedules.isEmpty()) {
			return RollCalledDiv.NOTYET;
		}
		for (final Iterator it = schedules.iterator(); it.hasNext();) {
			final UsualSchedule usual = (UsualSchedule) it.next();
			final RollCalledDiv rollCalled = usual.getRollCalledDiv();
			if (RollCalledDiv.NOTYET.equals(rollCalled)) {
				return RollCalledDiv.NOTYET;
			}
		}
		return RollCalledDiv.FINISHED;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.quaralia.kenja.common.domain.Schedule#isEditable()
	 */
	public boolean isEditable() {
		final List schedules = getSchedules();
		if (schedules.isEmpty()) {
			// 無いもの、というのは編集可能
			return true;
		}
		for (final Iterator it = schedules.iterator(); it.hasNext();) {
			final UsualSchedule usual = (UsualSchedule) it.next();
			// One non-editable member makes the whole group non-editable.
			if (!usual.isEditable()) {
				return false;
			}
		}
		return true;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.quaralia.kenja.common.domain.Schedule#hasSpecialStaffs()
	 */
	public boolean hasSpecialStaffs() {
		return false;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.quaralia.kenja.common.domain.Schedule#getExamRecordInputtedDiv()
	 */
	public ExamRecordInputtedDiv getExamRecordInputtedDiv() {
		// Uses the same rule as getRollCalledDiv: empty or any NOTYET member gives NOTYET,
		// otherwise FINISHED.
		final List schedules = getSchedules();
		if (schedules.isEmpty()) {
			return ExamRecordInputtedDiv.NOTYET;
		}
		for (final Iterator it = schedules.iterator(); it.hasNext();) {
			final UsualSchedule usual = (UsualSchedule) it.next();
			final ExamRecordInputtedDiv eriDiv = usual.getExamRecordInputtedDiv();
			if (ExamRecordInputtedDiv.NOTYET.equals(eriDiv)) {
				return ExamRecordInputtedDiv.NOTYET;
			}
		}
		return ExamRecordInputtedDiv.FINISHED;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.quaralia.kenja.common.domain.Schedule#setExamItem(jp.co.quaralia.kenja.common.domain.ExamItem)
	 */
	public void setExamItem(ExamItem examItem) {
		// Sets the item on each member only, which is why getExamItem reads it back from the first
		// member. On an empty group this has no effect.
		for (final Iterator it = getSchedules().iterator(); it.hasNext();) {
			final UsualSchedule usual = (UsualSchedule) it.next();
			usual.setExamItem0(examItem);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.quaralia.kenja.common.domain.Schedule#getExamItem()
	 */
	public ExamItem getExamItem() {
		// Returns null for an empty group.
		final UsualSchedule sc = get(0);
		if (null == sc) {
			return null;
		}
		return sc.getExamItem();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.quaralia.kenja.common.domain.Schedule#createOne(jp.co.quaralia.kenja.common.domain.KenjaDate, jp.co.quaralia.kenja.common.domain.Period)
	 */
	public Schedule createOne(KenjaDate date, Period period) {
		// The copy takes this group's chair, roll-call NOTYET and EDITED for the new date and
		// period.
		final ExamUsualSchedule self = new ExamUsualSchedule(//
				DirtyMark.EDITED, (KenjaDateImpl) date, period, getChair(), RollCalledDiv.NOTYET, false);
		for (final Iterator it = _unmodSchedules.iterator(); it.hasNext();) {
			final UsualSchedule usual = (UsualSchedule) it.next();
			// Each member is copied through its own createOne. It then gets the same exam item and
			// an exam record reset to NOTYET, and is added through addExam0, so the EXAM and
			// duplicate checks still apply.
			final UsualSchedule copy = (UsualSchedule) usual.createOne(date, period);
			copy.setExamItem0(usual.getExamItem()); // 試験行事IDもコピーされる
			copy.setExamRecordInputtedDiv(ExamRecordInputtedDiv.NOTYET);
			self.addExam0(copy);
		}
		return self;
	}

	/**
	 * このオブジェクトが管理しているスケジュールのリスト
	 * 
	 * @return UsualScheduleのリスト
	 */
	public List getSchedules() {
		// Sorts the backing list in place on every call, so members must be mutually Comparable.
		// Indexes used by get, getIndexByChair and removeExam all refer to this sorted order.
		Collections.sort(_schedules);

		return _unmodSchedules;
	}

	/**
	 * このオブジェクトの保持するスケジュールオブジェクトの数を返します
	 * 
	 * @return スケジュールの数
	 */
	public int size() {
		return _unmodSchedules.size();
	}

	/**
	 * このオブジェクトの保持しているスケジュールのうち、i番目のオブジェクトを返します
	 * 
	 * @param nth
	 *            ゼロスタートの位置
	 * @return nth番目のスケジュールオブジェクト
	 */
	public UsualSchedule get(int nth) {
		// An out-of-range index returns null instead of throwing. For example, with 2 members, nth
		// 2 or -1 gives null.
		if (nth < 0 || _schedules.size() <= nth) {
			return null;
		}
		return (UsualSchedule) getSchedules().get(nth);
	}

	/**
	 * 管理対象のUsualScheduleが1つもなければ、trueを返す
	 * 
	 * @return trueなら空であることを示す
	 */
	public boolean isEmpty() {
		return (null == _unmodSchedules || _unmodSchedules.isEmpty());
	}

	/**
	 * 指定の科目担当者のUsualScheduleを返します
	 * 
	 * @param chair
	 * @return 指定の科目担当者のUsualSchedule
	 */
	public UsualSchedule getByChair(Chair chair) {
		// A null or Chair.NULL argument returns null without scanning the members.
		if (null == chair || Chair.NULL.equals(chair)) {
			return null;
		}
		for (final Iterator it = getSchedules().iterator(); it.hasNext();) {
			final UsualSchedule usual = (UsualSchedule) it.next();
			if (chair.equals(usual.getChair())) {
				return usual;
			}
		}
		return null;
	}

	/**
	 * 指定の科目担当者の登録位置(nth)を返します
	 * 
	 * @param chair
	 * @return 指定の科目担当者の登録位置(nth)
	 */
	public int getIndexByChair(Chair chair) {
		// Counts positions in sorted order, so the result can be passed to get or removeExam.
		// Returns -1 when the chair is absent, null or Chair.NULL.
		if (null == chair || Chair.NULL.equals(chair)) {
			return -1;
		}
		int nth = 0;
		for (final Iterator it = getSchedules().iterator(); it.hasNext();) {
			final UsualSchedule usual = (UsualSchedule) it.next();
			if (chair.equals(usual.getChair())) {
				return nth;
			}
			nth += 1;
		}
		return -1;
	}

	/**
	 * 登録可能か否か
	 * 
	 * @param schedule
	 *            判定対象
	 * @return 登録可能ならtrue
	 */
	private boolean isValid(UsualSchedule schedule) {
		if (null == schedule) {
			return false;
		}
		// Only schedules whose DataDiv is EXAM may join the group.
		if (!DataDiv.EXAM.equals(schedule.getDataDiv())) {
			return false;
		}
		return true;
	}
	
	/**
	 * 定期考査時間割に通常時間割を追加します
	 * @param schedule 通常時間割
	 * @return 追加に成功したらtrue
	 */
	private boolean addExam0(UsualSchedule schedule) {
		if (!isValid(schedule)) {
			return false;
		}
		// contains uses equals, so a distinct but equal schedule is rejected as a duplicate.
		if (_schedules.contains(schedule)) {
			return false;
		}
		final boolean rtn = _schedules.add(schedule);
		if (rtn) {
			// Only an EDITED member marks the group EDITED. Adding an unchanged schedule leaves
			// the group's dirty state as it was.
			if (DirtyMark.EDITED.equals(schedule.getDirtyMark())) {
				setDirty(DirtyMark.EDITED);
			}
		}
		return rtn;
	}
	
	/**
	 * 定期考査時間割に通常時間割を追加します
	 * @param schedule 通常時間割
	 * @return 追加に成功したらtrue
	 */
	public boolean addExam(UsualSchedule schedule) {
		return addExam0(schedule);
	}

	/**
	 * 定期考査時間割から通常時間割を除外します
	 * また、時間割のデータが編集不可の場合は削除されません。削除されなければnullになります。
	 * @param nth 除外する教科担当のindex
	 * @return 除外できたときはその時間割、それ以外はnull
	 */
	public UsualSchedule removeExam(int nth) {
		// get(nth) sorts the list first, so the later _schedules.remove(nth) removes this same
		// element. A non-editable member stays in place and null is returned.
		final UsualSchedule old = get(nth);
		if (null != old) {
			if (!old.isEditable()) {
				return null;
			}
			_schedules.remove(nth);
			setDirty(DirtyMark.EDITED);
			return old;
		}
		return null;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.quaralia.kenja.common.domain.Represented#isCanChangeover()
	 */
	public boolean isCanChangeover() {
		if (! getDataDiv().equals(DataDiv.EXAM)) {
			return false;
		}
		return true;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.quaralia.kenja.common.domain.Represented#isEnableChangeover()
	 */
	public boolean isEnableChangeover() {
		// Changeover is allowed only for a group of exactly one member whose exam record is not
		// FINISHED. For example, a group of size 2 gives false.
		if (1 != this.size()) {
			return false;
		}
		final ExamRecordInputtedDiv div = this.getExamRecordInputtedDiv();
		if (ExamRecordInputtedDiv.FINISHED.equals(div)) {
			return false;
		}
		return true;
	}
}

/*
 * A Schedule entry for a date and period that adds a roll-call status, a data kind, lesson modes
 * per home room with a default, facilities, roll-call status per home room, and exam details.
 * createNew makes new entries, one per chair of a ScheduleAssignable. createOne and toExam both
 * build EDITED copies through the private copy method. The per-home-room roll-call map always
 * starts with NOTYET and FINISHED sets, and addHRRollCalled keeps each home room in at most one
 * set.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.enums.Enum;
import org.apache.commons.lang.enums.ValuedEnum;

/**
 * 日付の時間割(通常時間割)。
 */
public class UsualSchedule extends Schedule {

	private final RollCalledDiv _rollCalledDiv;
	private final DataDiv _dataDiv;
	private final LessonMode _defaultLessonMode;
	/** HomeRoom → LessonMode */
	private final Map _lessonModes = new HashMap();
	private final Set _facilities = new TreeSet();
	/** RollCalledDiv → Collection of HomeRoom */
	private final Map _hrRollCalled = new HashMap();
	private ExamItem _examItem;
	private ExamRecordInputtedDiv _examRecordInputtedDiv = ExamRecordInputtedDiv.NOTYET;

	public UsualSchedule(final DirtyMark dirty, final KenjaDateImpl date, final Period period, final Chair chair,
			final RollCalledDiv rollCalledDiv, final DataDiv dataDiv) {
		this(dirty, date, period, chair, rollCalledDiv, dataDiv, true);
	}

	public UsualSchedule(final DirtyMark dirty, final KenjaDateImpl date, final Period period, final Chair chair,
			final RollCalledDiv rollCalledDiv, final DataDiv dataDiv, final boolean doInitCountFlags) {
		this(dirty, date, period, chair, rollCalledDiv, dataDiv, doInitCountFlags, LessonMode.LESSON);
	}

	/**
	 * @param defaultLessonMode ホームルームごとの授業形態がない場合の授業形態
	 */
	public UsualSchedule(final DirtyMark dirty, final KenjaDateImpl date, final Period period, final Chair chair,
			final RollCalledDiv rollCalledDiv, final DataDiv dataDiv, final boolean doInitCountFlags,
			final LessonMode defaultLessonMode) {
		super(dirty, date, period, chair, true, doInitCountFlags);
		_rollCalledDiv = rollCalledDiv;
		_dataDiv = dataDiv;
		_defaultLessonMode = defaultLessonMode;
		// Both empty sets are seeded so that getHRRollCalledDivMultiMap returns entries for NOTYET
		// and FINISHED even before any home room is added.
		_hrRollCalled.put(RollCalledDiv.NOTYET, new TreeSet());
		_hrRollCalled.put(RollCalledDiv.FINISHED, new TreeSet());
		// Only EDITED entries start with the chair's basic facilities; entries built with any
		// other mark start empty and are filled through addFacility.
		if (DirtyMark.EDITED == dirty) {
			_facilities.addAll(chair.getBasicFacilities());
		}
	}

	/**
	 * @return 講座ごとに1つの新しい(EDITED)時間割。データ区分はUSUAL
	 */
	public static List createNew(final KenjaDateImpl date, final Period period, final ScheduleAssignable sa,
			final RollCalledDiv rollCalledDiv) {
		final List rtn = new LinkedList();
		// An empty chair collection yields an empty list; each chair gets its own schedule with
		// the same date, period and roll-call status.
		for (final Iterator it = sa.getChairs().iterator(); it.hasNext();) {
			rtn.add(new UsualSchedule(DirtyMark.EDITED, date, period, (Chair) it.next(), rollCalledDiv, DataDiv.USUAL));
		}
		return rtn;
	}

	/**
	 * @return 別の日と校時に写した(EDITED)時間割。出欠と成績入力は未実施になる
	 */
	public Schedule createOne(final KenjaDate date, final Period period) {
		// Copies with withAll set to true, so staffs, count flags, lesson modes, facilities and
		// the exam item carry over, while roll call resets to NOTYET. The exam-record status is
		// not copied and so starts at NOTYET.
		return copy((KenjaDateImpl) date, period, RollCalledDiv.NOTYET, _dataDiv, true);
	}

	/**
	 * @return 考査に変えた(EDITED)時間割
	 */
	public UsualSchedule toExam(final ExamItem examItem) {
		// Keeps the date, period and roll-call status but copies only the staffs, because withAll
		// is false. Lesson modes are not copied, facilities fall back to the chair's basic ones,
		// and the exam item is then set to the given one.
		final UsualSchedule exam = copy((KenjaDateImpl) getDate(), getPeriod(), getRollCalledDiv(), DataDiv.EXAM, false);
		exam.setExamItem0(examItem);
		return exam;
	}

	private UsualSchedule copy(final KenjaDateImpl date, final Period period, final RollCalledDiv rollCalledDiv,
			final DataDiv dataDiv, final boolean withAll) {
		final UsualSchedule copy = new UsualSchedule(DirtyMark.EDITED, date, period, getChair(), rollCalledDiv,
				dataDiv, withAll, _defaultLessonMode);
		copy.setStaffs(getStaffs());
		if (withAll) {
			copy.setCountFlags(getCountFlags());
			copy._lessonModes.putAll(_lessonModes);
			// The EDITED constructor has already added the chair's basic facilities, so clearing
			// first makes the copy hold exactly this schedule's facilities.
			copy._facilities.clear();
			copy._facilities.addAll(getFacilities());
			copy.setExamItem0(getExamItem());
		}
		return copy;
	}

	public RollCalledDiv getRollCalledDiv() {
		return _rollCalledDiv;
	}

	public DataDiv getDataDiv() {
		return _dataDiv;
	}

	/**
	 * @return 出欠が未実施で、実施済みのホームルームがないか
	 */
	public boolean isEditable() {
		// The entry is editable only when ScheduleUtils reports NOTYET for the combined home-room
		// status; any other result, such as FINISHED, makes it non-editable.
		return RollCalledDiv.NOTYET == ScheduleUtils.getHRRollCalledDiv(this);
	}

	public ExamItem getExamItem() {
		return _examItem;
	}

	public void setExamItem(final ExamItem examItem) {
		setExamItem0(examItem);
	}

	void setExamItem0(final ExamItem examItem) {
		_examItem = examItem;
	}

	public ExamRecordInputtedDiv getExamRecordInputtedDiv() {
		return _examRecordInputtedDiv;
	}

	/** nullは未入力 */
	public void setExamRecordInputtedDiv(final ExamRecordInputtedDiv div) {
		// A null argument resets the status to NOTYET, so the field is never null.
		_examRecordInputtedDiv = null == div ? ExamRecordInputtedDiv.NOTYET : div;
	}

	/** 削除にする */
	public void delete() {
		setDirty(DirtyMark.DELETED);
	}

	public java.sql.Date getSQLDate() {
		return ((KenjaDateImpl) getDate()).getSQLDate();
	}

	public void addFacility(final Facility facility) {
		_facilities.add(facility);
	}

	public Set getFacilities() {
		return Collections.unmodifiableSet(_facilities);
	}

	/**
	 * ホームルームの出欠実施区分を設定する。
	 */
	public void addHRRollCalled(final HomeRoom homeRoom, final RollCalledDiv div) {
		// Removing the home room from every set first keeps it in at most one status; for example,
		// moving a home room from NOTYET to FINISHED leaves it only in FINISHED.
		for (final Iterator it = _hrRollCalled.values().iterator(); it.hasNext();) {
			((Collection) it.next()).remove(homeRoom);
		}
		Collection homeRooms = (Collection) _hrRollCalled.get(div);
		// Statuses other than the two seeded ones, such as MIXED, get their set on first use.
		if (null == homeRooms) {
			homeRooms = new TreeSet();
			_hrRollCalled.put(div, homeRooms);
		}
		homeRooms.add(homeRoom);
	}

	/**
	 * @return RollCalledDiv → HomeRoomのコレクション。NOTYETとFINISHEDは常にある
	 */
	public Map getHRRollCalledDivMultiMap() {
		return Collections.unmodifiableMap(_hrRollCalled);
	}

	/** @return ホームルームの授業形態。ない場合は既定の授業形態 */
	public LessonMode getLessonMode(final HomeRoom homeRoom) {
		final LessonMode mode = (LessonMode) _lessonModes.get(homeRoom);
		// A home room that was never set, or was set with null, reads as the default mode given at
		// construction, which is LESSON for the shorter constructors.
		return null == mode ? _defaultLessonMode : mode;
	}

	/** nullは既定の授業形態 */
	public void setLessonMode(final HomeRoom homeRoom, final LessonMode lessonMode) {
		_lessonModes.put(homeRoom, null == lessonMode ? _defaultLessonMode : lessonMode);
	}

	public String toString() {
		return super.toString() + "/" + _dataDiv + "/" + getRollCalledDiv();
	}

	/**
	 * 出欠実施区分(EXECUTED)。MIXEDはホームルームごとの区分が混在していることを表す。
	 */
	public static final class RollCalledDiv extends ValuedEnum {
		public static final RollCalledDiv NOTYET = new RollCalledDiv("未実施", 0);
		public static final RollCalledDiv FINISHED = new RollCalledDiv("実施済", 1);
		public static final RollCalledDiv MIXED = new RollCalledDiv("混在", 2);

		private RollCalledDiv(final String name, final int code) {
			super(name, code);
		}

		/** @return コードの区分。不明なコードはnull */
		public static RollCalledDiv getInstance(final int code) {
			// Resolves through the commons-lang registry for this class, where codes 0 to 2 map to
			// the three constants.
			return (RollCalledDiv) getEnum(RollCalledDiv.class, code);
		}

		public String getCode() {
			// The code is the numeric value as text, so FINISHED gives 1.
			return String.valueOf(getValue());
		}
	}

	/**
	 * データ区分(DATADIV)。
	 */
	public static final class DataDiv extends ValuedEnum {
		/** 基本時間割から反映 */
		public static final DataDiv BASIC = new DataDiv("基本", 0);
		/** 通常 */
		public static final DataDiv USUAL = new DataDiv("通常", 1);
		/** 考査 */
		public static final DataDiv EXAM = new DataDiv("考査", 2);

		private DataDiv(final String name, final int code) {
			super(name, code);
		}

		/** @return コードの区分。不明なコードはnull */
		public static DataDiv getInstance(final int code) {
			return (DataDiv) getEnum(DataDiv.class, code);
		}

		public String getCode() {
			return String.valueOf(getValue());
		}
	}

	/**
	 * 考査の成績入力区分。名前がコード。
	 */
	public static final class ExamRecordInputtedDiv extends Enum {
		public static final ExamRecordInputtedDiv NOTYET = new ExamRecordInputtedDiv("0");
		public static final ExamRecordInputtedDiv FINISHED = new ExamRecordInputtedDiv("1");

		private ExamRecordInputtedDiv(final String code) {
			super(code);
		}

		/** @return コードの区分。nullや不明なコードはnull */
		public static ExamRecordInputtedDiv getInstance(final String code) {
			// Each constant's name doubles as its code, so the string 1 returns FINISHED.
			return null == code ? null : (ExamRecordInputtedDiv) getEnum(ExamRecordInputtedDiv.class, code);
		}
	}
}

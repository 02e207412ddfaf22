/*
 * Abstract timetable slot binding a date or weekday, a period and a chair. It also holds an edit
 * mark, optional special staff and a per-home-room count-flag map. Equality, ordering and hash use
 * only date, period and chair, so changing staff, flags or the mark never moves a schedule within
 * a set or map. Subclasses decide editability, copying and facilities, and the edit mark decides
 * how a Swing component is styled through DirtyMark.
 */
package jp.co.quaralia.kenja.common.domain;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.util.ColorMap;
import jp.co.quaralia.kenja.common.util.FaceStyle;

/**
 * 時間割の1コマ(日付または曜日、校時、講座)。日付、校時、講座の順に並び、その3つが同じなら等しい。
 */
public abstract class Schedule implements Comparable {

	private DirtyMark _dirty;
	private final KenjaDate _date;
	private final Period _period;
	private final Chair _chair;
	/** 講座の正担当に従うか(特別な担当者がない場合) */
	private boolean _followChair;
	/** 特別な担当者(Staff) */
	private final Set _specialStaffs = new TreeSet();
	/** HomeRoom → Boolean */
	private final Map _countFlags = new TreeMap();

	/**
	 * @param doInitStaffs trueなら担当者は講座の正担当(setStaffsで変えるまで)、falseなら空
	 * @param doInitCountFlags trueなら講座の各ホームルームに既定の集計フラグを置く
	 */
	protected Schedule(final DirtyMark dirty, final KenjaDate date, final Period period, final Chair chair,
			final boolean doInitStaffs, final boolean doInitCountFlags) {
		_dirty = dirty;
		_date = date;
		_period = period;
		_chair = chair;
		// With doInitStaffs false and no special staff, getStaffs returns an empty set until
		// setStaffs is called.
		_followChair = doInitStaffs;
		if (doInitCountFlags) {
			// Each of the chair's home rooms starts as counted (TRUE); with doInitCountFlags false
			// the map starts empty.
			for (final Iterator it = chair.getHomeRooms().iterator(); it.hasNext();) {
				_countFlags.put(it.next(), CountFlagUtils.DEFAULT_COUNT_FLAG);
			}
		}
	}

	public KenjaDate getDate() {
		return _date;
	}

	public Period getPeriod() {
		return _period;
	}

	public Chair getChair() {
		return _chair;
	}

	/**
	 * @return 担当職員。特別な担当者があればそれ、なければ講座の正担当
	 */
	public Set getStaffs() {
		if (!_specialStaffs.isEmpty()) {
			return Collections.unmodifiableSet(_specialStaffs);
		}
		// When not following the chair, the returned empty set is the shared immutable one.
		return _followChair ? getChair().getStaffs(ChargeDiv.REGULAR) : Collections.EMPTY_SET;
	}

	/**
	 * 担当職員を設定する。nullや空、または講座の正担当と同じなら講座の正担当に従う。
	 */
	public void setStaffs(final Collection staffs) {
		// Following is switched on for every call, so after setStaffs, getStaffs never falls back
		// to the empty set.
		_specialStaffs.clear();
		_followChair = true;
		// Copying into a TreeSet makes argument order and duplicates irrelevant; passing the
		// chair's regular staff in another order leaves the special set empty.
		if (null != staffs && !new TreeSet(staffs).equals(getChair().getStaffs(ChargeDiv.REGULAR))) {
			_specialStaffs.addAll(staffs);
		}
	}

	/** @return 特別な担当者。講座の正担当に従う場合は空 */
	public Set getSpecialStaffs() {
		return Collections.unmodifiableSet(_specialStaffs);
	}

	public DirtyMark getDirtyMark() {
		return _dirty;
	}

	public void setDirty(final DirtyMark dirty) {
		_dirty = dirty;
	}

	/** @return 移動、削除、複写できるか */
	public abstract boolean isEditable();

	/**
	 * Swingのコンポーネントに状態を表示する。
	 * @return 表示を変えた場合true
	 */
	public boolean update(final Object component) {
		// A null component gives false without consulting the mark.
		return null != component && getDirtyMark().update(component);
	}

	/**
	 * @return 同じ講座と担当者で、別の日と校時に新しく作った(EDITED)時間割
	 */
	public abstract Schedule createOne(KenjaDate date, Period period);

	/** @return 使う施設(Facility) */
	public abstract Set getFacilities();

	/** @return HomeRoom → Boolean(集計フラグ) */
	public Map getCountFlags() {
		return Collections.unmodifiableMap(_countFlags);
	}

	/** 集計フラグを写す。nullなら消す */
	public void setCountFlags(final Map countFlags) {
		_countFlags.clear();
		if (null != countFlags) {
			_countFlags.putAll(countFlags);
		}
	}

	public void setCountFlag(final HomeRoom homeRoom, final boolean countFlag) {
		// Adds or overwrites the flag for any home room, including rooms that do not belong to the
		// chair.
		_countFlags.put(homeRoom, Boolean.valueOf(countFlag));
	}

	/**
	 * 日付、校時、講座の順に比べる。
	 */
	public int compareTo(final Object o) {
		final Schedule that = (Schedule) o;
		// Both schedules must use the same date kind, because DayOfWeek and KenjaDateImpl each
		// cast the other argument to their own class.
		int rtn = ((Comparable) getDate()).compareTo(that.getDate());
		if (0 == rtn) {
			rtn = getPeriod().compareTo(that.getPeriod());
		}
		if (0 == rtn) {
			rtn = getChair().compareTo(that.getChair());
		}
		return rtn;
	}

	public boolean equals(final Object o) {
		if (!(o instanceof Schedule)) {
			return false;
		}
		final Schedule that = (Schedule) o;
		// This agrees with compareTo: the same date, period and chair mean equal, whatever the
		// staff, flags or mark.
		return getDate().equals(that.getDate()) && getPeriod().equals(that.getPeriod())
				&& getChair().equals(that.getChair());
	}

	public int hashCode() {
		return (getDate().hashCode() * 31 + getPeriod().hashCode()) * 31 + getChair().hashCode();
	}

	public String toString() {
		return getDate() + "/" + getPeriod() + "/" + getChair() + "/" + getDirtyMark();
	}

	/**
	 * 時間割の編集状態。
	 */
	public static final class DirtyMark extends org.apache.commons.lang.enums.Enum {
		/** 読み込んだまま */
		public static final DirtyMark CLEAN = new DirtyMark("CLEAN", null);
		/** 新規、複写、変更 */
		public static final DirtyMark EDITED = new DirtyMark("EDITED",
				FaceStyle.create(null, ColorMap.create("bg.schedule.edited", Color.yellow)));
		/** 削除(コマに残り、空として扱う) */
		public static final DirtyMark DELETED = new DirtyMark("DELETED",
				FaceStyle.create(null, ColorMap.create("bg.schedule.deleted", Color.lightGray)));

		private final FaceStyle _face;

		private DirtyMark(final String name, final FaceStyle face) {
			super(name);
			_face = face;
		}

		/**
		 * @return 表示を変えた場合true。CLEANは変えない
		 */
		public boolean update(final Object component) {
			// CLEAN has no face, so it reports no change; the other marks delegate to their
			// FaceStyle.
			return null != _face && _face.update(component);
		}

		public String toString() {
			return getName();
		}
	}
}

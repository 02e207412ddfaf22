/*
 * Defines seven weekday constants that double as timetable columns. The enum value is the
 * Calendar-style day code used for lookup, while the index comes from declaration order. For
 * weekly timetables, each constant is its own KenjaDate and returns itself as its weekday.
 */
package jp.co.quaralia.kenja.common.domain;

import org.apache.commons.lang.enums.ValuedEnum;

/**
 * 曜日。値は曜日コード(DAYCD、java.util.Calendarと同じく日曜=1 ... 土曜=7)、
 * indexは時間割の列番号(月曜=0 ... 日曜=6)。
 */
public final class DayOfWeek extends ValuedEnum implements KenjaDate {

	private static int count_ = 0;

	public static final DayOfWeek MONDAY = new DayOfWeek("MONDAY", 2, "月");
	public static final DayOfWeek TUESDAY = new DayOfWeek("TUESDAY", 3, "火");
	public static final DayOfWeek WEDNESDAY = new DayOfWeek("WEDNESDAY", 4, "水");
	public static final DayOfWeek THURSDAY = new DayOfWeek("THURSDAY", 5, "木");
	public static final DayOfWeek FRIDAY = new DayOfWeek("FRIDAY", 6, "金");
	public static final DayOfWeek SATURDAY = new DayOfWeek("SATURDAY", 7, "土");
	public static final DayOfWeek SUNDAY = new DayOfWeek("SUNDAY", 1, "日");

	private final int _index;
	private final String _shortName;

	private DayOfWeek(final String name, final int dayCd, final String shortName) {
		super(name, dayCd);
		// The counter follows declaration order, so MONDAY gets index 0 and SUNDAY gets 6, even
		// though SUNDAY's day code is 1.
		_index = count_++;
		_shortName = shortName;
	}

	/**
	 * @return 曜日コードに対応する曜日。不明なコードはnull
	 */
	public static DayOfWeek getInstance(final int dayCd) {
		return (DayOfWeek) getEnum(DayOfWeek.class, dayCd);
	}

	public int getIndex() {
		return _index;
	}

	public DayOfWeek getDayOfWeek() {
		return this;
	}

	/** @return 略称(月、火…) */
	public String getShortName() {
		return _shortName;
	}

	/**
	 * 列の順(月曜が先頭)に並べる。
	 */
	public int compareTo(final Object other) {
		// Indexes stay within 0..6, so the subtraction cannot overflow; SUNDAY (6) against MONDAY
		// (0) gives 6, placing Sunday last.
		return _index - ((DayOfWeek) other)._index;
	}
}

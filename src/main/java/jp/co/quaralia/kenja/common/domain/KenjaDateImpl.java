/*
 * Immutable calendar date holding year, month and day plus a preformatted string. Instances come
 * from parsing text or from a Date read through the default Calendar. Conversion to java.sql.Date,
 * weekday lookup and day arithmetic all rebuild a cleared Calendar from the three fields.
 */
package jp.co.quaralia.kenja.common.domain;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日付(時刻を持たない)。不変。
 */
public final class KenjaDateImpl implements KenjaDate, Comparable {

	private final int _year;
	private final int _month;
	private final int _day;
	private final String _str;

	private KenjaDateImpl(final Calendar cal) {
		_year = cal.get(Calendar.YEAR);
		// Calendar months are 0-based, so January is stored here as 1.
		_month = cal.get(Calendar.MONTH) + 1;
		_day = cal.get(Calendar.DAY_OF_MONTH);
		// Month and day are padded with a leading zero, so month 3 and day 7 become "-03-07".
		_str = new StringBuffer().append(_year).append(_month < 10 ? "-0" : "-").append(_month)
				.append(_day < 10 ? "-0" : "-").append(_day).toString();
	}

	/**
	 * yyyy-MM-dd または yyyy/MM/dd から作る。
	 * @throws ParseException nullまたは形式不正の場合
	 */
	public static KenjaDateImpl getInstance(final String str) throws ParseException {
		if (null == str) {
			throw new ParseException("null", 0);
		}
		// The pattern is chosen by whether a slash appears anywhere in the text.
		final SimpleDateFormat format = new SimpleDateFormat(
				-1 != str.indexOf('/') ? "yyyy/MM/dd" : "yyyy-MM-dd");
		// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// into the next year.
		format.setLenient(false);
		final ParsePosition pos = new ParsePosition(0);
		final Date date = format.parse(str, pos);
		// The whole string must be consumed, so a valid date followed by trailing text also fails.
		if (null == date || str.length() != pos.getIndex()) {
			throw new ParseException(str, pos.getErrorIndex());
		}
		return getInstance(date);
	}

	/**
	 * java.util.Date(java.sql.Date、Timestampを含む)の日付部分から作る。
	 * @return nullの場合はnull
	 */
	public static KenjaDateImpl getInstance(final Date date) {
		if (null == date) {
			return null;
		}
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return new KenjaDateImpl(cal);
	}

	private Calendar toCalendar() {
		final Calendar cal = Calendar.getInstance();
		// Clearing drops the time fields, so the rebuilt Calendar sits at local midnight of the
		// stored date before the fields are set.
		cal.clear();
		cal.set(_year, _month - 1, _day);
		return cal;
	}

	public java.sql.Date getSQLDate() {
		return new java.sql.Date(toCalendar().getTimeInMillis());
	}

	public DayOfWeek getDayOfWeek() {
		return DayOfWeek.getInstance(toCalendar().get(Calendar.DAY_OF_WEEK));
	}

	public int getIndex() {
		return getDayOfWeek().getIndex();
	}

	/** @return 月(1..12) */
	public int getMonth() {
		return _month;
	}

	/** @return 日 */
	public int getDay() {
		return _day;
	}

	/**
	 * @return days日後(負なら前)の日付
	 */
	public KenjaDateImpl add(final int days) {
		final Calendar cal = toCalendar();
		cal.add(Calendar.DAY_OF_MONTH, days);
		return new KenjaDateImpl(cal);
	}

	/** @return 翌日 */
	public KenjaDateImpl nextDate() {
		return add(1);
	}

	public int compareTo(final Object o) {
		final KenjaDateImpl that = (KenjaDateImpl) o;
		if (_year != that._year) {
			return _year - that._year;
		}
		if (_month != that._month) {
			return _month - that._month;
		}
		return _day - that._day;
	}

	public boolean equals(final Object o) {
		return o instanceof KenjaDateImpl && 0 == compareTo(o);
	}

	public int hashCode() {
		// Month is 1..12 (below 13) and day is 1..31 (below 32), so distinct dates give distinct
		// hashes within int range; equal dates hash alike because equals compares the same three
		// fields.
		return (_year * 13 + _month) * 32 + _day;
	}

	/** @return yyyy-MM-dd */
	public String toString() {
		return _str;
	}
}

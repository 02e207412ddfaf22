/*
 * A single slot: a day of week, a period and a teacher, with display strings built once. next()
 * steps to the following period on the same day, which AutoAssign.findCells uses to build runs of
 * consecutive cells. Equality compares the three parts by reference; compareTo orders by day, then
 * period, then staff.
 */
package jp.co.quaralia.kenja.common.autoassign;

import jp.co.quaralia.kenja.common.domain.DayOfWeek;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

/**自動割り当て内部用コマ情報
 */
public class Cell implements Comparable {

	final DayOfWeek _dow;
	final Period _period;
	private final Staff _staff;

	private final MyEnum.Category _category;
	private final String _dp;
	private final String _str;
	private final int _numPeriods;

	public Cell(final DayOfWeek dow, final Period period, final Staff staff) {
		_dow = dow;
		_period = period;
		_staff = staff;

		_category = _period.getCategory();

		_dp = _dow.toString() + "/" + _period.toString();
		_str = _dp + "/" + _staff.toString();
		// Number of periods in this period's category, used by getColumn.
		_numPeriods = Period.size(_period.getCategory());
	}

	/**
	 * 次のセル。日付を越えない。
	 * @return next Cell
     */
	public Cell next() {
		final Period next = _period.next();
		// Null when there is no following period; a run never continues into the next day.
		if (null == next) {
			return null;
		}
		return new Cell(_dow, next, _staff);
	}

	public String toString() { return _str; }

	/** 日時 曜日/校時 */
	public String getDateTime() {
		return _dp;
	}

	public boolean equals(final Object o) {
		final Cell that = (Cell) o;
		// Reference comparison: cells are equal only when they share the same DayOfWeek, Period
		// and Staff objects.
		if (_dow != that._dow) {
			return false;
		}
		if (_period != that._period) {
			return false;
		}
		if (_staff != that._staff) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		// Equal cells share the same objects, so their hashes always match.
		return 3 +
			_dow.hashCode() +
			_period.hashCode() * 5 +
			_staff.hashCode() * 7;
	}

	public int compareTo(final Object o) {
		final Cell that = (Cell) o;
		int rtn = 0;
		rtn = _dow.compareTo(that._dow);
		if (0 == rtn) {
			rtn = _period.compareTo(that._period);
			if (0 == rtn) {
				rtn = _staff.compareTo(that._staff);
			}
		}
		return rtn;
	}

	int getNumPeriods() {
		return _numPeriods;
	}

	/** 曜日と校時から求めた列番号 */
	int getColumn() {
		// Example: with 7 periods per day, day index 2 and period index 3 give column 17.
		return _dow.getIndex() * getNumPeriods() + _period.getIndex();
	}
}

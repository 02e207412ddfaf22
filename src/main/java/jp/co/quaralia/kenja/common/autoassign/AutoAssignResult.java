/*
 * Records one chair that could not be placed and the reason, with display strings built once in
 * the constructor. Results sort by cause id, then longer consecutive runs first, then SChair
 * order; AutoAssign stores them in a TreeSet, so this order also decides which results are
 * duplicates.
 */
package jp.co.quaralia.kenja.common.autoassign;

import jp.co.quaralia.kenja.common.domain.Chair;

/**自動割り当て結果
 */
public class AutoAssignResult implements Comparable {

	private final SChair _sc;
	private final int _renzoku;
	private final Cause _cause;
	private final String _chairAsString;
	private final String _str;

	/**
	 * constractor
	 */
	public AutoAssignResult(final SChair sc, final Cause cause) {
		_sc = sc;
		_renzoku = _sc.getRenzoku();
		_cause = cause;
		final Chair chair = _sc.getChair();
		// Example: renzoku 2 appends "(連2)" to the chair info.
		if (2 <= _renzoku) {
			_chairAsString = chair.getInfoChair() + "(連" + _renzoku + ")";
		} else {
			_chairAsString = chair.getInfoChair();
		}
		_str = _chairAsString + "," + _cause;
	}

	public Chair getChair() { return _sc.getChair(); }

	public String getChairAsString() { return _chairAsString; }

	public Cause getCause() { return _cause; }

	public String toString() { return _str; }

	public boolean equals(final Object obj) {
		// Throws ClassCastException for a non-result argument; equality needs the same Chair and
		// the same cause.
		final AutoAssignResult that = (AutoAssignResult) obj;
		Chair chair = _sc.getChair();
		return chair.equals(that.getChair()) && _cause.equals(that._cause);
	}

	public int hashCode() { return _str.hashCode(); }

	public int compareTo(final Object obj) {
		final AutoAssignResult that = (AutoAssignResult) obj;
		int rtn = 0;
		rtn = _cause.compareTo(that._cause);
		if (0 == rtn) {
			// Equals that._renzoku - _renzoku; for example, this 3 and that 1 give -2, so longer
			// runs sort first.
			rtn = (0 - _renzoku) - (0 - that._renzoku);
			if (0 == rtn) {
				rtn = _sc.compareTo(that._sc);
			}
		}
		return rtn;
	}

	/** 結果区分 */
	public static final class Cause extends org.apache.commons.lang.enums.Enum {
		/**
		 * Each constant has an id that fixes its sort order and a message; toString gives
		 * "id:message".
		 */
		public static final Cause FULL_LESSON = new Cause(1, "講座週予定数達成", "講座の週予定授業数に達しています");

		public static final Cause STAFF_OVERWORKS = new Cause(2, "教師稼動数", "教師稼動数／週に達しています");

		public static final Cause STAFF_BUSY = new Cause(3, "教師空き時間不足", "教師に空き時間がありません");

		public static final Cause NO_CONTINUANCE = new Cause(4, "教師連続空き時間不足", "教師に連続した空き時間がありません");

		public static final Cause DUPLEX_HR = new Cause(5, "年組重複", "同じ日時に同じ年組がすでにあります");

		public static final Cause FULL_FACILITY = new Cause(6, "施設収容講座数", "その日時のその施設の収容講座数が一杯です");

		private final int _id;
		private final String _msg;
		private final String _str;

		/**
		 * private constructor
		 */
		private Cause(final int id, final String name, final String msg) {
			super(name);
			_id = id;
			_msg = msg;
			_str = String.valueOf(_id) + ":" + _msg;
		}

		public String toString() { return _str; }

		public int compareTo(final Object obj) {
			final Cause that = (Cause) obj;
			// Ids run from 1 to 6, so the difference orders causes by id.
			return _id - that._id;
		}
	}
}

/*
 * Wraps a chair with its renzoku and yotei values, its facility count, its regular staff member
 * and a shared ChairPriority, which serves as the grouping key in the map MatrixInfo builds. The
 * public constructor fills in defaults, and addTo expands one chair into an entry of its full
 * renzoku plus single-period entries for the remaining lessons. ChairPriority instances are
 * interned by a string key, so chairs with equal settings share one key object.
 */
package jp.co.quaralia.kenja.common.autoassign;

import java.util.HashMap;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ChargeDiv;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.domain.SubClassHint;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MultiMap;

/**
 * ＴＺ添削処理に使用する講座情報
 **/
public class SChair implements Comparable {

	private final Chair _chair;

	/** 連続数。 */
	private final int _renzoku;

	/** 設定コマ数。 */
	private final int _yotei;

	/** 施設数 */
	private final int _numFac;

	/** 対応する教員 */
	private final Staff _staff;

	/** 補助情報 */
	private final SubClassHint _hint;

	/** 添削処理のための優先順位 */
	private final ChairPriority _priority;

	private static final class ChairPriority implements Comparable {
		/**
		 * Shared by all chairs and never cleared, so create returns the same instance for the same
		 * kind, facility count, renzoku and yotei.
		 */
		private static final Map INSTANCES = new HashMap();
		private final String _key;
		private final String _kind;
		private final int _numFac;
		private final int _renzoku;
		private final int _yotei;
		private ChairPriority(final String key, final String kind,
				final int numFac, final int renzoku, final int yotei)
		{
			_key = key;
			_kind = kind;
			// Zero facilities is stored as Integer.MAX_VALUE, so within equal kind those entries
			// sort after any that have facilities.
			_numFac = 0 == numFac ? Integer.MAX_VALUE : numFac;
			_renzoku = renzoku;
			_yotei = yotei;
		}
		/**
		 * The key holds the raw facility count, so 0 stays 0 here while the field stores
		 * Integer.MAX_VALUE.
		 */
		private static String key(final String kind, final int numFac, final int renzoku, final int yotei) {
			return new StringBuffer()
				.append(kind).append(":")
				.append(numFac).append(":")
				.append(renzoku).append(":")
				.append(yotei).toString();
		}

		public static ChairPriority create(final String kind, final int numFac, final int renzoku, final int yotei) {
			ChairPriority rtn = null;

			final String key = key(kind, numFac, renzoku, yotei);
			rtn = (ChairPriority) INSTANCES.get(key);
			if (null == rtn) {
				rtn = new ChairPriority(key, kind, numFac, renzoku, yotei);
				INSTANCES.put(key, rtn);
			}

			return rtn;
		}

		public String toString() {
			return _key;
		}

		/**
		 * Equality and hash both rest on the key string alone, matching how create interns
		 * instances.
		 */
		public boolean equals(final Object obj) {
			final ChairPriority that = (ChairPriority) obj;
			return _key.equals(that._key);
		}
		public int hashCode() {
			return _key.hashCode();
		}
		/**
		 * キーが最も若い順序を返す。
		 */
		public int compareTo(Object o) {
			final ChairPriority that =
				(ChairPriority) o;
			int rtn = 0;
			rtn = _kind.compareTo(that._kind);
			if (0 == rtn) {
				rtn = _numFac - that._numFac;
				if (0 == rtn) {
					// Negation puts larger renzoku, then larger yotei, first: renzoku 3 against 2
					// gives -3 - (-2) = -1.
					rtn = (0 - _renzoku) - (0 - that._renzoku);
					if (0 == rtn) {
						rtn = (0 - _yotei) - (0 - that._yotei);
					}
				}
			}
			return rtn;
		}
	}//ChairPriority

	private SChair(final Chair chair, final int renzoku, final int yotei) {
		_chair = chair;
		_renzoku = renzoku;
		_yotei = yotei;
		_numFac = _chair.getBasicFacilities().size();
		// For chairs passed through MatrixInfo's isSimple check there is exactly one regular staff
		// member, so element 0 is that member.
		_staff = (Staff) CollectionUtils.get(_chair.getStaffs(ChargeDiv.REGULAR), 0);
		_hint = SubClassHint.getInstance(_chair.getSubClass());

		final String key;
		if (0 < _numFac) {
			// The letter follows the hint priority in kind, so string order groups by hint priority
			// first, then A to D.
			key = 1 < _renzoku ? "A(施設あり,連続)" :
				"B(施設あり,単体)";
		} else {
			key = 1 < _renzoku ? "C(施設なし,連続)" :
				"D(施設なし,単体)";
		}
		// The kind string starts with the hint's priority, so compareTo orders by hint first.
		_priority = ChairPriority.create(
			_hint.getHintDiv().getPriority() + key, _numFac, _renzoku, _yotei);
	}

	/** デフォルト値(連続数＝フレーム数または1, 予定コマ数＝授業数または1)を適用 */
	public SChair(final Chair chair) {
		this(chair,
				intValue(chair.getFrameCount(), 1),
				intValue(chair.getLessonCount(), 1));
	}

	private static int intValue(final Integer val, final int ifNull) {
		if (null == val) {
			return ifNull;
		}
		return val.intValue();
	}

	/**
	 * Orders by chair, then by smaller renzoku, and does not use the priority.
	 */
	public int compareTo(final Object obj) {
		final SChair that = (SChair) obj;
		int rtn = 0;
		rtn = _chair.compareTo(that._chair);
		if (0 == rtn) {
			rtn = _renzoku - that._renzoku;
		}
		return rtn;
	}

	public String toString() {
		return _chair.toString() + "*" + _renzoku;
	}
	public void addTo(final MultiMap mm) {
		mm.put(_priority, this);

		// Example: yotei 5 and renzoku 2 put one entry with renzoku 2 and three with renzoku 1,
		// each keeping yotei 5; when yotei is not above renzoku, only the first entry is added.
		final int diff = _yotei - _renzoku;
		for (int i= 0; i < diff; i++) {
			// Each single gets renzoku 1, so its priority kind ends in B or D rather than A or C.
			final SChair ch= new SChair(_chair, 1, _yotei);
			mm.put(ch._priority, ch);
		}
	}

	public Chair getChair() {
		return _chair;
	}
	public Staff getStaff() {
		return _staff;
	}
	public int getRenzoku() {
		return _renzoku;
	}
	public int getYotei() {
		return _yotei;
	}

}//class SChair

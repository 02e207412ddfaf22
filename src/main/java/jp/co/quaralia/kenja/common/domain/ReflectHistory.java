/*
 * Records one timetable reflection run per category, keyed by its reflection date string. Each
 * record holds the mode, the date range, the schedule seq and its title, an optional weekday, the
 * chosen days and a ready-made display string. The first create validates its input and, for
 * DAY_OF_WEEK, derives the range and the listing from the days. The Timestamp create skips
 * validation and takes daysString as given for DAY_OF_WEEK. Records are read back by position in
 * the category list and are cleared through a reinitializer hook.
 */
package jp.co.quaralia.kenja.common.domain;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;
import jp.co.quaralia.kenja.common.util.KenjaToStrUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 時間割反映履歴。<br>
 */
@SuppressWarnings("unchecked")
public final class ReflectHistory extends MyEnum {

	/**
	 * Used only to note a seq with no matching BasicScheduleHeader.
	 */
	private static final Log log = LogFactory.getLog(ReflectHistory.class);

	/** このクラス自体のclass */
	private static final Class MYCLASS = ReflectHistory.class;

	/** 反映日時 */
	private final String _reflectDate;
	/** 反映区分 */
	private final ReflectDiv _div;
	/** 開始日 */
	private final KenjaDateImpl _startDay;
	/** 終了日 */
	private final KenjaDateImpl _endDay;
	/**
	 * Schedule header sequence; create requires it to be positive.
	 */
	private final int _seq;
	/**
	 * Resolved once in the constructor and not refreshed if headers change.
	 */
	private final String _seqTitle;
	/**
	 * Meaningful only for DAY_OF_WEEK; getDow hides it for other modes.
	 */
	private final DayOfWeek _dow;
	/**
	 * Sorted, duplicate-free copy of the chosen days.
	 */
	private final Collection/*<KenjaDateImpl>*/ _days;
	/**
	 * Precomputed text returned by getBetweenString.
	 */
	private final String _daysString;

	static{
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable(){
			public void run(Category category) {
				clearAll(category);
			}
		});
	}
	/**
	 * 全要素コンストラクタ。
	 * @param category
	 * @param date
	 * @param div
	 * @param startDay
	 * @param endDay
	 * @param seq
	 * @param dow
	 * @param days
	 * @param daysString
	 */
	private ReflectHistory(final Category category,
			final String date,
			final ReflectDiv div,
			final KenjaDateImpl startDay,
			final KenjaDateImpl endDay,
			final int seq,
			final DayOfWeek dow,
			final Collection days,
			final String daysString){
		// The date string is the MyEnum key, and the record is created with keepAlive false.
		super(category, false, date);

		_reflectDate = date;
		_div = div;
		_startDay = startDay;
		_endDay = endDay;
		_seq = seq;
		// With seq 3 and no header, the title becomes "3 : (SEQ に対応するタイトルが見つかりません。)".
		final BasicScheduleHeader bsh = BasicScheduleHeader.getInstance(category, _seq);
		if(null == bsh) {
			log.info("seq("+_seq+") に該当するヘッダーが無い。");
			_seqTitle = _seq+" : (SEQ に対応するタイトルが見つかりません。)";
		}else {
			_seqTitle = bsh.toString();
		}
		_dow = dow;
		// Copying into a TreeSet sorts the days and drops duplicates. Later changes to the
		// caller's collection do not reach this record, and the elements must be mutually
		// comparable.
		_days = new TreeSet(days);
		_daysString = daysString;
	}

	public String getReflectDate() {
		checkAlive();
		return _reflectDate;
	}

	public ReflectDiv getDiv() {
		checkAlive();
		return _div;
	}

	/**
	 * The weekday suffix appears only for DAY_OF_WEEK with a non-null weekday.
	 */
	public String getDivAsString() {
		checkAlive();
		final String s = _div.toString();
		if(ReflectDiv.DAY_OF_WEEK == _div) {
			if(null != _dow) {
				return s + "("+_dow.getShortName()+")";
			}
		}
		return s;
	}
	public String getBetweenString() {
		checkAlive();
		return _daysString;
	}

	public int getSeq() {
		checkAlive();
		return _seq;
	}

	public String getSeqTitle() {
		checkAlive();
		return _seqTitle;
	}

	public KenjaDateImpl getStartDate(){
		checkAlive();
		return _startDay;
	}

	public KenjaDateImpl getEndDate(){
		checkAlive();
		return _endDay;
	}

	/**
	 * Returns null for other modes even if a weekday was stored.
	 */
	public DayOfWeek getDow(){
		checkAlive();
		if(ReflectDiv.DAY_OF_WEEK != _div) return null;
		return _dow;
	}

	public Collection getDays() {
		// Returns a fresh copy so callers cannot alter the stored days. Unlike the other getters,
		// it does not call checkAlive.
		return new TreeSet(_days);
	}
	/**
	 * テキスト表現を返します。
	 * 
	 * @see java.lang.Object#toString()
	 * @return
	 */
	public String toString() {
		checkAlive();
		return _reflectDate;
	}
	/**
	 * 日付表現をつくるyo。
	 */
	private static void mmddaa(final StringBuffer sb, final KenjaDateImpl date) {
		// Zero-pads the month and day to two digits. Month 4, day 9 gives "04/09(" + the weekday
		// short name + ")".
		final int mon = date.getMonth();
		if(mon < 10) {
			sb.append('0');
		}
		sb.append(mon);
		sb.append('/');
		final int day = date.getDay();
		if(day < 10) {
			sb.append('0');
		}
		sb.append(day);
		sb.append('(');
		sb.append(date.getDayOfWeek().getShortName());
		sb.append(')');
	}
	/**
	 * 日付s表現をつくるyo。
	 */
	private static String daysString(final Collection date) {
		// Null or empty input gives "". Entries that are not KenjaDateImpl are skipped, and every
		// date is followed by a comma, including the last. The capacity assumes about 11
		// characters per date.
		if((null == date) || date.isEmpty()) return "";
		final Collection days = new TreeSet(date);
		final StringBuffer sb = new StringBuffer(days.size() * 11);
		for(Iterator it = days.iterator();it.hasNext();){
			final Object o = it.next();
			if(o instanceof KenjaDateImpl) {
			final KenjaDateImpl date1 = (KenjaDateImpl)o;
				mmddaa(sb, date1);
				sb.append(',');
			}
		}
		return sb.toString();
	}
	/**
	 * 日付s表現をつくるyo。
	 */
	private static String daysString(final KenjaDateImpl s, final KenjaDateImpl e) {
		// Range form built from each date's toString, joined by " 〜 ".
		return new StringBuffer().append(s).append(" 〜 ").append(e).toString();
	}

	/**
	 * 時間割反映履歴の生成。
	 * @param category
	 * @param date
	 * @param div
	 * @param startDay
	 * @param endDay
	 * @param seq
	 * @param dow
	 * @param days
	 */
	public static ReflectHistory create(
			final Category category,
			final String date,
			final ReflectDiv div,
			final KenjaDateImpl startDay,
			final KenjaDateImpl endDay,
			final Integer seq,
			final DayOfWeek dow,
			final Collection days){
		// Checks run in argument order, so the first missing value names the exception.
		if(null == category) {throw new IllegalArgumentException("引数が不正(category)");}
		if(null == date) {throw new IllegalArgumentException("引数が不正(date)");}
		if(null == div) {throw new IllegalArgumentException("引数が不正(div)");}
		// seq must be present and at least 1.
		if((null == seq) || (seq.intValue()<=0)) {throw new IllegalArgumentException("引数が不正(seq)");}
		if(ReflectDiv.DAY_OF_WEEK == div) {
			if(null == dow) {throw new IllegalArgumentException("引数が不正(dow)");}
			if((null == days) || days.isEmpty()) {throw new IllegalArgumentException("引数が不正(days)");}
			final String daysString = daysString(days);
			// The range comes from the earliest and latest of days; the startDay and endDay
			// arguments are ignored on this path.
			final KenjaDateImpl firstDay = (KenjaDateImpl)Collections.min(days);
			final KenjaDateImpl lastDay = (KenjaDateImpl)Collections.max(days);
			return new ReflectHistory(category,
					date,
					div,
					firstDay,
					lastDay,
					seq.intValue(),
					dow,
					days,
					daysString);
		}else{
			// Other modes need both ends of the range; the days argument is ignored and an empty
			// set is stored.
			if(null == startDay) {throw new IllegalArgumentException("引数が不正(start)");}
			if(null == endDay) {throw new IllegalArgumentException("引数が不正(end)");}
			final String daysString = daysString(startDay, endDay);
			return new ReflectHistory(category,
					date,
					div,
					startDay,
					endDay,
					seq.intValue(),
					null,
					Collections.EMPTY_SET,
					daysString);
		}
	}
	/**
	 * 
	 * @param category
	 * @param dateTime
	 * @param div
	 * @param startDay
	 * @param endDay
	 * @param seq
	 * @param dow
	 * @param daysString
	 * @return
	 */
	public static ReflectHistory create(
			final Category category,
			final Timestamp dateTime,
			final ReflectDiv div,
			final KenjaDateImpl startDay,
			final KenjaDateImpl endDay,
			final Integer seq,
			final DayOfWeek dow,
			final String daysString){
		// No arguments are checked here; seq must be non-null because it is unboxed. Days are
		// always empty, so getDays returns nothing for records built this way.
		final String date = KenjaToStrUtils.toString(dateTime);
		final Set days = Collections.EMPTY_SET;
		if(ReflectDiv.DAY_OF_WEEK == div) {
			return new ReflectHistory(category,
					date,
					div,
					startDay,
					endDay,
					seq.intValue(),
					dow,
					days,
					daysString);
		}else{
			return new ReflectHistory(category,
					date,
					div,
					startDay,
					endDay,
					seq.intValue(),
					null,
					days,
					daysString(startDay, endDay));
		}
	}

	/**
	 * idx is a position in the category's list, and an out-of-range index makes List.get throw.
	 */
	public static ReflectHistory getInstance(final Category category, final int idx) {
		final List list = getEnumList(category, MYCLASS);
		return (ReflectHistory)list.get(idx);
	}

	public static List getEnumList(final Category category) {
		return getEnumList(category, MYCLASS);
	}

	public static int size(final Category category) {
		return size(category, MYCLASS);
	}

	/**
	 * Also run by the reinitializer hook registered above.
	 */
	public static void clearAll(final Category category) {
		clear(category, MYCLASS);
	}
}

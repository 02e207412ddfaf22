/*
 * Finds chairs that have no students in the roster. It collects the chairs in the matrix, asks
 * DaoMeibo for a roster map keyed by chair, and reports chairs whose student list is null or
 * empty. When a date is given, all chairs are looked up once against that date, and each hit gets
 * one result naming the date. Otherwise chairs are grouped by schedule day, and each day that has
 * chairs is looked up with its own date. Each chair's empty days are then listed under it, seven
 * per child line. checkIt opens the DaoMeibo before the check and closes it afterwards.
 */
package jp.co.quaralia.kenja.common.check;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.dao.DbConnection;
import jp.co.quaralia.kenja.common.dao.query.DaoMeibo;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.DomainItem;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 学生なし講座チェック.
 */
public class RuleChairNoStudents extends AbstractRuleSchedule {
    final static Log log = LogFactory.getLog(RuleChairNoStudents.class);

	/**
	 * Number of dates per child line in the per-day mode.
	 */
	private static final int DAYNUM_PER_LINE = 7;
    private final DbConnection _dbcon;
    private final ControlMaster _cm;
    /**
     * A non-null value selects the single-date mode (isBasic).
     */
    private final KenjaDateImpl _date;

    /**
     * Placeholder item with an empty code and name, used for the date-line children, which concern
     * no particular item.
     */
    private final DomainItem _nullItem = new DomainItem() {
		public String getCode() {
			return "";
		}
		public String getUniqueName() {
			return "";
		}
    };

    /**
     * コンストラクタ.<br>
     * dateがnull以外の場合は、そのdateのみ探索.
     */
    public RuleChairNoStudents(
    		final String title,
            final DbConnection dbcon,
            final ControlMaster cm,
            final KenjaDateImpl date) {
        super(log, title);
        _dbcon = dbcon;
        _cm = cm;
        _date = date;
    }

    /**
     * Joins month/day pairs with ", ". An empty collection gives an empty string.
     */
    private static String datesToString(final Collection list) {
    	final StringBuffer sb = new StringBuffer();
    	String delim = "";
    	for (final Iterator it = list.iterator(); it.hasNext();) {
    		// The cast requires every element to be a KenjaDateImpl.
    		final KenjaDateImpl date = (KenjaDateImpl) it.next();
			final int m = date.getMonth();
			final int d = date.getDay();
			sb.append(delim).append(m).append("/").append(d);
			delim = ", ";
    	}
    	return sb.toString();
    }

    private static boolean isNullOrEmpty(final Collection coll) {
    	if (null == coll) {
    		return true;
    	}
    	return coll.isEmpty();
	}
    private static boolean isNullOrEmpty(final Map map) {
    	if (null == map) {
    		return true;
    	}
    	return map.isEmpty();
	}

    protected void clear() {
    }

    /**
     * 学生なし講座チェック.
     */
    protected void checkIt(
            final CheckResult cur,
            final ScheduleMatrix matrix) {
        final CheckResult sub = new CheckResult(cur, getTitle());
        // A new DAO is made for each run and is not stored, so clear has nothing to release.
        final DaoMeibo meibo = new DaoMeibo(_dbcon, _cm);
        try {
            meibo.open();
            check(sub, matrix, meibo);
        } catch (final SQLException e) {
        	log.error("SQLException", e);
        } finally {
            // close is called whether the check returned normally or threw.
            meibo.close();
        }
    }

    private boolean isBasic() {
		return null != _date;
	}

	private Set[] createChairs(
			final ScheduleMatrix matrix,
			final int dateNum) {
		final Set[] rtn;
		// Single-date mode: one set holding every chair in the matrix, whatever its day.
		if (isBasic()) {
			rtn = new Set[1];
			int x = 0;
			rtn[x] = new HashSet();
			for (final Iterator it = matrix.toList().iterator(); it.hasNext();) {
				final Schedule sch = (Schedule) it.next();
				rtn[x].add(sch.getChair());
			}
		} else {
	    	rtn = new Set[dateNum];

	    	for (final Iterator it = matrix.toList().iterator(); it.hasNext();) {
				final Schedule sch = (Schedule) it.next();
				final int x = sch.getDate().getIndex();
				// Sets are created only for day indexes that have a schedule. The loop below fills
				// the remaining slots.
				if (null == rtn[x]) {
					rtn[x] = new HashSet();
				}
				rtn[x].add(sch.getChair());
			}
	    	for (int x = 0; x < rtn.length; x++) {
				if (null == rtn[x]) {
					// Days without schedules get the shared immutable empty set, so later code
					// never meets a null slot.
					rtn[x] = Collections.EMPTY_SET;
				}
			}
		}

    	return rtn;
    }

    private Map[] createMeiboMap(
    		final KenjaDate[] days,
    		final Set[] chairs,
    		final DaoMeibo meibo) throws SQLException {
    	final Map[] rtn;
    	if (isBasic()) {
			rtn = new Map[1];
			int x = 0;
			// In single-date mode, one roster lookup at _date covers all chairs.
			rtn[x] = meibo.getMeiboMapList(_date, chairs[x]);
		} else {
	    	rtn = new Map[days.length];
	    	for (int x = 0; x < days.length; x++) {
				// Days with no chairs skip the database lookup and get an empty map.
				if (isNullOrEmpty(chairs[x])) {
					rtn[x] = Collections.EMPTY_MAP;
				} else {
					// The cast requires each day in the matrix to be a KenjaDateImpl.
					rtn[x] = meibo.getMeiboMapList((KenjaDateImpl) days[x], chairs[x]);
				}
			}
    	}
    	return rtn;
	}

    private Map findChairNoStudents(
    		final KenjaDate[] days,
    		final Map[] meiboMaps) {
    	// Maps each chair to a TreeSet of dates, so a chair's dates stay sorted and repeated dates
    	// collapse into one.
    	final Map map = new TreeMap();
    	for (int x = 0; x < meiboMaps.length; x++) {
    		// In single-date mode meiboMaps has length 1, so only days[0] is recorded, and the
    		// report in that mode ignores the date set.
    		final KenjaDate date = days[x];
			final Map maibo = meiboMaps[x];
	        if (isNullOrEmpty(maibo)) {
	        	continue;
	        }
	        for (final Iterator it = maibo.entrySet().iterator(); it.hasNext();) {
	    		final Map.Entry entry = (Map.Entry) it.next();
	    		if (null == entry) {
	    			continue;
	    		}
	    		final Object chair = entry.getKey();
	    		if (null == chair) {
	    			continue;
	    		}
	    		final List students = (List) entry.getValue();
	    		// Only chairs with a missing or empty student list are added. A chair with
	    		// students never enters the map.
	    		if (isNullOrEmpty(students)) {
	        		Set dateSet = (Set) map.get(chair);
	        		if (null == dateSet) {
	        			dateSet = new TreeSet();
	        			map.put(chair, dateSet);
	        		}
	        		dateSet.add(date);
	    		}
	    	}
		}
    	return map;
	}

	private void createCheckResultBasic(final CheckResult cur, final Chair chair) {
		createCheckResult(cur, chair, "【名簿の日付=" + _date.toString() + "】");
	}

	private void createCheckResultUsual(final CheckResult cur, final Chair chair, final Set dateSet) {
		// One parent result per chair with an empty message. The date lines become its children.
		final CheckResult sub = createCheckResult(cur, chair, "");

		// 日付を1行あたりDAYNUM_PER_LINE件ずつ子結果に分ける
		final List list = new LinkedList(dateSet);
		final int len = list.size();
		// Example: 10 dates give a first child with list positions 0 to 6 and a second child with
		// positions 7 to 9.
		for (int from = 0; from < len;) {
			final int to = Math.min(from + DAYNUM_PER_LINE, len);
			createCheckResult(sub, _nullItem, (datesToString(list.subList(from, to))));
			from = to;
		}
	}

    /**
     * 学生なし講座.
     */
    private void check(final CheckResult cur, final ScheduleMatrix matrix, final DaoMeibo meibo) throws SQLException {
    	///CLOVER:OFF
    	final KenjaDate[] days = matrix.getDays();
    	final Set[] chairs = createChairs(matrix, days.length);

		final Map[] meiboMaps = createMeiboMap(days, chairs, meibo);

	    // The returned map holds only chairs that had at least one empty roster.
	    final Map chairMap = findChairNoStudents(days, meiboMaps);

		for (final Iterator it = chairMap.entrySet().iterator(); it.hasNext();) {
			final Map.Entry entry = (Map.Entry) it.next();
			final Chair chair = (Chair) entry.getKey();
			final Set dateSet = (Set) entry.getValue();

			// Single-date mode gives one flat result per chair naming the roster date. The per-day
			// mode gives a chair node with its dates nested beneath it.
			if (isBasic()) {
				createCheckResultBasic(cur, chair);

			} else {
				createCheckResultUsual(cur, chair, dateSet);
			}
		}

    	///CLOVER:ON
    }
}

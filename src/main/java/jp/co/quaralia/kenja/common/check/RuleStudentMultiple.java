/*
 * Finds students who are on the rosters of two or more chairs scheduled in the same day and
 * period. `check` first builds a day × period grid of chairs from the matrix. It then reads
 * rosters for those chairs through `DaoMeibo`, finds students who show up in more than one roster
 * within a cell, and reports each of them with a child result per chair. `checkIt` opens the
 * roster reader around the whole run and closes it in `finally`. An `SQLException` is logged and
 * ends the run, keeping whatever results were already added.
 */
package jp.co.quaralia.kenja.common.check;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.dao.DbConnection;
import jp.co.quaralia.kenja.common.dao.query.DaoMeibo;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.Student;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleStudentMultiple extends AbstractRuleSchedule {
	private static final Log log = LogFactory.getLog(RuleStudentMultiple.class) ;
	private final DbConnection _dbcon ;
	private final ControlMaster _cm ;
	/**
	 * When non-null, rosters for all days are read once as of this date instead of once per day.
	 */
	private final KenjaDateImpl _date ;

	public RuleStudentMultiple(String title,
							   DbConnection dbcon,
							   ControlMaster cm,
							   KenjaDateImpl date) {
		super(log, title) ;
		_dbcon = dbcon ;
		_cm = cm ;
		_date = date ;
	}

	protected void clear() {
		// 何も保持しない
	}

	protected String createMsg(KenjaDate date, Period period, int count) {
		return "" + date + "/" + period + "において、" +
				count + "件の講座を受講" ;
	}

	protected void checkIt(CheckResult parent, ScheduleMatrix matrix) {
		// 検査結果リスト
		CheckResult group = new CheckResult(parent, getTitle()) ;
		final DaoMeibo meibo = new DaoMeibo(_dbcon, _cm) ;
		try {
			meibo.open() ;
			check(group, matrix, meibo) ;
		} catch (SQLException e) {
			if (log.isErrorEnabled()) {
				log.error("SQLException", e) ;
			}
			return ;
		} finally {
			meibo.close() ;
		}
	}

	/**
	 * Cell indexes come from each schedule's date and period `getIndex`, so they must fall below
	 * `dateNum` and `periodNum`. Cells with no schedule stay null.
	 */
	Set[][] createChairs2d(ScheduleMatrix matrix, int dateNum, int periodNum) {
		Set[][] rtn = new Set[dateNum][periodNum] ;
		for (Iterator it = matrix.toList().iterator(); it.hasNext(); ) {
			final Schedule sch = (Schedule) it.next() ;
			final int x = sch.getDate().getIndex() ;
			final int y = sch.getPeriod().getIndex() ;
			if (null == rtn[x][y]) {
				rtn[x][y] = new HashSet() ;
			}
			rtn[x][y].add(sch.getChair()) ;
		}
		return rtn ;
	}

	/**
	 * Unions each day's cells into one chair set per day. Every day gets a non-null set, which may
	 * be empty.
	 */
	Set[] createChairs(Set[][] chairs2d) {
		Set[] rtn = new Set[chairs2d.length] ;
		for (int x = 0; x < chairs2d.length; x++) {
			rtn[x] = new HashSet() ;
			for (int y = 0; y < chairs2d[x].length; y++) {
				if (null != chairs2d[x][y]) {
					rtn[x].addAll(chairs2d[x][y]) ;
				}
			}
		}
		return rtn ;
	}

	private Map[] createMeiboMap(KenjaDate[] days,
	        					 Set[][] chairs2d,
								 DaoMeibo meibo) throws SQLException {
		final Set[] chairs = createChairs(chairs2d) ;
		final Map[] rtn = new Map[days.length] ;
		if (null == _date) {
    		// Per-day mode reads each day's rosters as of that day, for that day's chairs only.
    		// The cast requires the days to be `KenjaDateImpl` objects.
    		for (int x = 0; x < days.length; x++) {
    			rtn[x] = meibo.getMeiboMapList((KenjaDateImpl) days[x], chairs[x]) ;
    		}
		} else {
		    // Single-date mode makes one read covering the chairs of every day, and all days share
		    // the same map object.
		    final Set allChairs = new HashSet() ;
		    for (int x = 0; x < days.length; x++) {
		        allChairs.addAll(chairs[x]) ;
		    }
		    rtn[0] = meibo.getMeiboMapList(_date, allChairs) ;
		    for (int x = 1; x < days.length; x++) {
		        rtn[x] = rtn[0] ;
		    }
		}
		return rtn ;
	}

	private Set[][] findMultiStudents(int dateNum,
									  int periodNum,
									  Set[][] chairs2d,
									  Map[] meiboMap) {
		Set[][] rtn = new Set[dateNum][periodNum] ;
		// `tmp` holds the students of the chairs already visited in this cell, so each new
		// roster's overlap with it gives the students already seen in another chair. Example: with
		// A={s1,s2}, B={s2,s3} and C={s3}, A adds nobody, B adds s2 and C adds s3.
		List tmp = new LinkedList() ;
		for (int x = 0; x < chairs2d.length; x++) {
			for (int y = 0; y < chairs2d[x].length; y++) {
				if (null != chairs2d[x][y]) {
					tmp.clear() ;
					for (Iterator it = chairs2d[x][y].iterator(); it.hasNext(); ) {
						final Chair chair = (Chair) it.next() ;
						final List students = (List) meiboMap[x].get(chair) ;
						// The cell's set is made at the first chair that has a roster, so a cell
						// may hold an empty set when nobody overlaps.
						if (null == students) { continue ; }
						if (null == rtn[x][y]) {
							rtn[x][y] = new TreeSet() ;
						}
						rtn[x][y].addAll(CollectionUtils.intersection(tmp, students)) ;
						tmp.addAll(students) ;
					}
				}
			}
		}
		return rtn ;
	}

	private Set findChairsOfStudent(Map meiboMap,
									Set chairs,
									Student student) {
		// A null student gives an empty set, so its message reports 0 chairs.
		if (null == student) {
			return Collections.EMPTY_SET ;
		}
		final Set rtn = new TreeSet() ;
		for (Iterator it = chairs.iterator(); it.hasNext(); ) {
			final Chair chair = (Chair) it.next() ;
			final List list = (List) meiboMap.get(chair) ;
			if (null == list || !list.contains(student)) {
				// 名簿に学籍番号が見つからなければ「該当なし」とする
				continue ;
			}
			rtn.add(chair) ;
		}
		return rtn ;
	}

	private void check(final CheckResult group,
					   final ScheduleMatrix matrix,
					   final DaoMeibo meibo
					   ) throws SQLException {
		final KenjaDate[] days = matrix.getDays() ;
		final Period[] periods =
			(Period[]) Period.getEnumList(matrix.getCategory()).toArray(new Period[0]) ;
		final Set[][] chairs2d = createChairs2d(matrix, days.length, periods.length) ;
		final Map[] meiboMaps = createMeiboMap(days, chairs2d, meibo) ;
		final Set[][] multiStudents = findMultiStudents(days.length,
														periods.length,
														chairs2d,
														meiboMaps) ;

		for (int x = 0; x < days.length; x++) {
			for (int y = 0; y < periods.length; y++) {
				if (null != multiStudents[x][y]) {
					for (Iterator it = multiStudents[x][y].iterator(); it.hasNext();) {
						final Student student = (Student)it.next() ;
						final Set chairsOfStudent =
							findChairsOfStudent(meiboMaps[x],
												chairs2d[x][y],
												student) ;
						// The count is the number of chairs in this cell whose roster lists the
						// student; s2 in the example above gives 2.
						final String msg = createMsg(days[x],
													 periods[y],
													 chairsOfStudent.size()) ;
						// Each chair the student attends in this cell is added as a child of the
						// student's result, with an empty message.
						final CheckResult result = createCheckResult(group, student, msg) ;
						for (Iterator itx = chairsOfStudent.iterator(); itx.hasNext(); ) {
							final Chair chair = (Chair) itx.next() ;
							createCheckResult(result, chair, "") ;
						}
					}
				}
			}
		}
	}
}

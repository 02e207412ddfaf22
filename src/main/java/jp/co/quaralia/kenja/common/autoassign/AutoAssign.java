/*
 * Randomly places chairs into schedule cells, one priority group at a time, after MatrixInfo
 * investigates the matrix with the given params. start drives the run: for each priority it draws
 * chairs at random, asks MatrixInfo whether each can be placed, searches for a random run of
 * consecutive usable cells, and hands them to MatrixInfo.assign. Failures are collected as
 * AutoAssignResult records in a sorted set. cancel may be called from another thread; each loop
 * polls the flag and ends the run by throwing InterruptedException, which start catches and
 * records in _canceled.
 */
package jp.co.quaralia.kenja.common.autoassign;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.domain.BasicScheduleHeader;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**自動割り当て
 */
public class AutoAssign {

	private static final Log log = LogFactory.getLog(AutoAssign.class);
	/**
	 * Set by cancel, possibly from another thread, and read by checkCancel; volatile so the
	 * working loop sees the change.
	 */
	private volatile boolean _cancel;
	/**
	 * Becomes true only when start ends through InterruptedException.
	 */
	private volatile boolean _canceled;

	private final ControlMaster _cm;
	private final ScheduleMatrix _matrix;
	private final MatrixInfo _matrixInfo;

	private AutoAssignParams _aaParams;
	/**
	 * TreeSet, so AutoAssignResult.compareTo decides both the order and which failures count as
	 * duplicates.
	 */
	private final Set _results;
	private StopWatch _watch;


	public AutoAssign(final ControlMaster cm, final ScheduleMatrix matrix) {
		_cancel = false;
		_cm = cm;
		_matrix = matrix;
		_matrixInfo = new MatrixInfo(_cm, _matrix);

		_results = new TreeSet();
	}

	/** キャンセル */
	public void cancel() {
		log.warn("will cancel...");
		_cancel = true;
	}

	/** キャンセルされたか？ */
	private void checkCancel() throws InterruptedException {
		// Sleeping lets Thread.interrupt also stop the run, since sleep throws
		// InterruptedException on an interrupted thread.
		Thread.sleep(0L);
		if (_cancel) {
			log.warn("CANCEL!");
			throw new InterruptedException("中断しました");
		}
	}

	/** 乱数取得 */
	private static int nextInt(final Random rng, final int domain) {
		// nextDouble is in [0,1), so the result is 0 to domain-1; for example, domain 5 and 0.99
		// give 4.95, which truncates to 4.
		final int rtn = (int) (domain * rng.nextDouble());
		return rtn;
	}

	/** 開始 */
	public void start(final AutoAssignParams params) {
		_aaParams = params;

		_watch = new StopWatch();
		_watch.start();

		log.debug(">>自動コマ入れ開始");
		try {
			// Runs first; the priorities and chairs read below come from _matrixInfo after this
			// call.
			_matrixInfo.investigate(_aaParams);

			// One generator is shared by all priority groups and by the cell search.
			final Random rng = new Random();
			int chairSize = 0;
			int assigned = 0;
			for (final Iterator it = _matrixInfo.getPriorities().iterator(); it.hasNext();) {
				final Object priority = it.next();
				final List chairs = _matrixInfo.getChairsByPriority(priority);

				if (chairs.isEmpty()) {
					continue;
				}
				chairSize += chairs.size();
				log.debug("  >>" + priority + "/講座数=" + chairs.size());

				final int size = findAndAssign(_aaParams.getOperationMax(), chairs, rng, priority);

				assigned += size;
				log.debug("  <<" + priority + "/割当済コマ数=" + size);
			}
			// Zero means every priority group had an empty chair list.
			if (0 == chairSize) {
				log.debug("  対象講座なし:おそらくすべて割り当て済み");
			} else {
				log.debug("  計 " + chairSize + "講座, " + assigned + "割り当て");
			}
			log.debug("  失敗:" + _results.size());
		} catch (final InterruptedException e) {
			_canceled = true;
			log.debug("--自動コマ入れ中断");
		} finally {
			_watch.stop();
			log.debug("<<自動コマ入れ終了:" + _watch);
		}
	}

	/** キャンセルされたか? boolean */
	public boolean isCanceled() { return _canceled; }

	/** org.apache.commons.lang.time.StopWatch */
	public StopWatch getStopWatch() { return _watch; }

	/** 学期情報 */
	public BasicScheduleHeader getBasicScheduleHeader() {
		return _matrix.getBasicScheduleHeader();
	}

	/** AutoAssignParams */
	public AutoAssignParams getParams() { return _aaParams; }

	/** 結果一覧 List of AutoAssignResult */
	public List getResults() {
		// Returns a copy in compareTo order, so callers cannot change the stored set.
		return new ArrayList(_results);
	}

	/** 講座一覧 */
	public Collection getChairs() {
		return _matrixInfo.getChairs();
	}

	/** 結果格納 */
	private void ng(final SChair sc, final AutoAssignResult.Cause cause) {
		// add returns false when a result that compares equal is already stored.
		if (!_results.add(new AutoAssignResult(sc, cause))) {
			log.debug("duplex " + sc + "," + cause);
		}
	}

	/** SChair別途とりのぞく */
	private void removeSChair(final SChair sc, final List chairs) {
		// Drops every remaining entry with the same Chair, so a chair that fails once is not tried
		// again in this priority.
		for (final Iterator itC = chairs.iterator(); itC.hasNext();) {
			final SChair sch0 = (SChair) itC.next();
			if (sc.getChair().equals(sch0.getChair())) {
				itC.remove();
			}
		}
	}

    /** SChairを探して割り当て */
	private int findAndAssign(final int operationMax, final List chairs, final Random rng, final Object priority) throws InterruptedException {
		int rtn = 0;
        int count = 0;

		// Each pass removes at least the drawn entry, so the loop ends; after a successful assign,
		// other entries of the same chair stay and may be drawn later.
		while (! chairs.isEmpty()) {
			checkCancel();
			// Sleeps 100 ms on the 1st, 101st, 201st... draw.
			if (0 == (count++ % 100)) {
				Thread.sleep(100);
			}
			final int r1 = nextInt(rng, chairs.size());
			final SChair ch = (SChair) chairs.remove(r1);
			// A non-null cause means the chair cannot be placed anywhere, so it is recorded
			// without searching cells.
			final AutoAssignResult.Cause cause = _matrixInfo.checkChair(ch);
			if (null != cause) {
				removeSChair(ch, chairs);
				ng(ch, cause);
				continue;
			}

			final List cellList = _matrixInfo.getCellList(ch);
			final List cells = findCells(rng, ch, cellList);
			// findCells has already recorded the failure before returning null.
			if (null == cells) {
				removeSChair(ch, chairs);
				continue;
			}
			rtn += _matrixInfo.assign(ch, cells);
		}
		return rtn;
	}

	/** 割り当て候補セルを探す */
	private List findCells(final Random rng, final SChair ch, final List org_cellList) throws InterruptedException {
		// Mutates org_cellList: every start cell that fails is removed on the next pass.
		final List rtn = new LinkedList();

		AutoAssignResult.Cause cause = null;
		// -1 means that there is no previous start cell to remove.
		int r2 = -1;
		nextCell:
		for (int count = 0;;) {
			checkCancel();
            if (0 == (count++ % 200)) {
                Thread.sleep(1);
            }
			if (0 <= r2) {
				org_cellList.remove(r2);
			}
			if (org_cellList.isEmpty()) {
				// Keeps the last failure cause seen; if none was recorded, STAFF_BUSY is used.
				// Example: with renzoku 2, if the last start's next() is null, NO_CONTINUANCE is
				// recorded.
				if (null == cause) {
					cause = AutoAssignResult.Cause.STAFF_BUSY;
				}
				ng(ch, cause);
				return null;
			}
			r2 = nextInt(rng, org_cellList.size());
			final Cell startCell = (Cell) org_cellList.get(r2);
			if (!_matrixInfo.checkChair(ch, org_cellList, startCell)) {
				// Leaves this start cell in the list instead of removing it on the next pass.
				r2 = -1;
				continue;
			}
			Cell cell = startCell;
			rtn.clear();
			// Example: renzoku 2 from Mon/3 checks Mon/3 then Mon/4; if Mon/4 is not in the list,
			// the start is discarded. A renzoku of 0 returns an empty list.
			for (int i = 0; i < ch.getRenzoku(); i++) {
				if (null == cell) {
					cause = AutoAssignResult.Cause.NO_CONTINUANCE;
					continue nextCell;
				}
				if (!org_cellList.contains(cell)) {
					cause = AutoAssignResult.Cause.NO_CONTINUANCE;
					continue nextCell;
				}
				cause = _matrixInfo.checkChair(ch, cell);
				if (null != cause) {
					continue nextCell;
				}
				rtn.add(cell);
				cell = cell.next();
			}
			return rtn;
		}
	}

}

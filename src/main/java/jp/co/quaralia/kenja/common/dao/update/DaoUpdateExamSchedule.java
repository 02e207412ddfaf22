/*
 * Writes exam-type timetable rows to SCH_CHR_DAT and deletes them by date range. A save call
 * filters the given schedules and drops them from the trashed set. saveDB then deletes each
 * trashed schedule and applies each remaining schedule by its dirty mark, using the inner Insert,
 * Update and Delete statements with the exam helper. It finishes with the rank update. Dirty marks
 * are reset to clean only after all of that succeeds. deleteByTerm runs a table delete and a
 * roll-call flag delete over one date range, in a fixed order.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.dao.DaoUtils;
import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.Schedule.DirtyMark;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.domain.UsualSchedule.DataDiv;
import jp.co.quaralia.kenja.common.domain.UsualSchedule.RollCalledDiv;
import jp.co.quaralia.kenja.common.lang.QuietlyClosable;
import jp.co.quaralia.kenja.common.lang.QuietlyClosableUtils;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 考査時間割保存
 */
public class DaoUpdateExamSchedule {

    /** <code>org.apache.commons.logging.Log</code> */
    final static Log log = LogFactory.getLog(DaoUpdateExamSchedule.class);

    /**
     * Each helper DAO is built per call from these three values; the connection is handed on to
     * them rather than used directly here.
     */
    private final Connection _conn;
    private final ControlMaster _cm;
    private final KenjaParameters _params;

    /**
     * インスタンス作成
     * @param conn Connection
     * @param cm ControlMaster
     * @param params KenjaParameters
     */
    public DaoUpdateExamSchedule(final Connection conn, final ControlMaster cm, final KenjaParameters params) {
        _conn = conn;
        _cm = cm;
        _params = params;
    }

    /**
     * Shared by the Insert, Update and Delete SQL and by the term delete, so all of them act on
     * the same table.
     */
    public static String getTableName() {
        return "SCH_CHR_DAT";
    }

    /**
     * 時間割を保存する
     * @param matrix アプリケーションの時間割
     * @throws SQLException SQL例外
     */
    public void save(final ScheduleMatrix matrix) throws SQLException {
        // The trashed schedules are copied into a new TreeSet, so the later removeAll changes only
        // this copy and not the matrix's own collection; the TreeSet needs Schedule objects to be
        // mutually comparable.
        final List<Schedule> list = matrix.toList();
        final Set<Schedule> trushed = new TreeSet<Schedule>(matrix.getTrushedSchedules());
        save(list, trushed);
    }

    /**
     * 編集したものを登録
     * @param list {@link Schedule}のリスト
     * @throws SQLException SQL例外
     */
    public void save(final List list) throws SQLException {
        // An empty trashed set means nothing is deleted up front; only the dirty marks in the list
        // decide what is written.
        save(list, Collections.EMPTY_SET);
    }


    /**
     * Order matters: filter first, then drop kept schedules from the trash, then write, and only
     * then clear the marks.
     */
    private void save(final List list, final Set trushed) throws SQLException  {
        final StopWatch sw = new StopWatch();
        sw.start();
        log.debug("START saveDB");
        log.debug(list.size() + "(" + trushed.size() + ")件");
        // The list is filtered in place, so the caller's list loses nulls, non-exam entries and
        // out-of-semester dates.
        check(list);
        // A schedule found both in the trash and in the list to save is handled only by saveOne,
        // so it is not deleted first and then written again.
        trushed.removeAll(list);
        log.debug(list.size() + "(" + trushed.size() + ")件");
        try {
            saveDB(list, trushed);
            // This is skipped if saveDB throws, so the marks stay dirty and a later save can send
            // the same changes again.
            clearDirty(list);
        } finally {
            log.debug("FINISH saveDB:" + list.size() + "件" + sw);
        }
    }

    /**
     * 実行年月が「開始日 〜 終了日」の間に存在する時間割予定／実績情報を削除する。
     * @param first 開始日
     * @param last 終了日
     * @throws SQLException SQL例外
     */
    public void deleteByTerm(final KenjaDateImpl first, final KenjaDateImpl last)
    throws SQLException {
        // LinkedMap keeps insertion order, so the timetable rows are deleted before the roll-call
        // flags; each value is only a label for the log line.
        final Map map = new LinkedMap();
        try {
            map.put(new DaoUpdateDefaultDeleteByTerm(log, getTableName(), _conn, _cm, _params), "考査時間割");
            map.put(new DaoUpdateUsualScheduleHRRollCalled(_conn, _cm, _params), "年組別出欠フラグ");
            log.info("\t削除範囲 " + first + " 〜 " + last);
            for (final Iterator it = map.entrySet().iterator(); it.hasNext();) {
                final Map.Entry entry = (Map.Entry) it.next();
                final DeletableByTerm dbt = (DeletableByTerm) entry.getKey();
                final int delCount = dbt.deleteByTerm(first, last);
                log.info("\t" + entry.getValue() + "の削除件数: " + delCount + "件。");
            }
        } finally {
            // Runs even when a delete throws, so every helper created so far is closed.
            QuietlyClosableUtils.closeQuietly(map.keySet());
        }
    }

    /**
     * Each entry is removed through the iterator when it is null, is not a UsualSchedule, is not
     * DataDiv.EXAM, or falls outside the current semester; only the last case is logged at debug
     * rather than error.
     */
    private void check(final List list) {
        for (final Iterator it = list.iterator(); it.hasNext();) {
            final Object obj = it.next();
            if (null == obj) {
                log.error("null");
                it.remove();
                continue;
            }
            if (!(obj instanceof UsualSchedule)) {
                log.error("時間割ではない:" + obj.getClass().getName());
                it.remove();
                continue;
            }

            final UsualSchedule schedule = (UsualSchedule) obj;
            if (schedule.getDataDiv() != DataDiv.EXAM) {
                log.error("考査時間割ではない:" + obj.getClass().getName());
                it.remove();
                continue;
            }
            // The date must be a KenjaDateImpl or this cast throws ClassCastException.
            if (!_cm.getCurrentSemester().isValidDate((KenjaDateImpl) schedule.getDate())) {
                log.debug("学期外なので保存しない:" + schedule.getDate());
                it.remove();
            }
        }
    }

    /**
     * Only non-clean entries are touched; after check every entry is a UsualSchedule, so the cast
     * is safe here.
     */
    private void clearDirty(final List list) {
        for (final Iterator it = list.iterator(); it.hasNext();) {
            final UsualSchedule schedule = (UsualSchedule) it.next();
            if (DirtyMark.CLEAN == schedule.getDirtyMark()) {
                continue;
            }
            schedule.setDirty(DirtyMark.CLEAN);
        }
    }

    /**
     * All five helpers are created together and reused for every schedule, so each statement is
     * prepared once per save rather than once per row.
     */
    private void saveDB(final List list, final Set trushed)
    throws SQLException {
        Insert daoIns = null;
        Update daoUpd = null;
        Delete daoDel = null;
        // 考査実施
        DaoUpdateUsualScheduleExam daoExam = null;
        // ランク更新
        DaoUpdateUsualScheduleRank daoRank = null;
        try {
            daoIns = new Insert(_conn, _cm, _params);
            daoUpd = new Update(_conn, _cm, _params);
            daoDel = new Delete(_conn, _cm, _params);
            // 考査実施
            daoExam = new DaoUpdateUsualScheduleExam(_conn, _cm, _params);
            daoRank = new DaoUpdateUsualScheduleRank(_conn, _cm, _params);

            log.debug(">>ゴミなどをあらかじめ削除する");
            // Trashed schedules are deleted before any insert, so a trashed row at the same date,
            // period and chair does not block a new row's insert.
            for (final Iterator it = trushed.iterator(); it.hasNext();) {
                final UsualSchedule schedule = (UsualSchedule) it.next();
                deleteOne(schedule, daoDel, daoExam);
            }
            log.debug(">>実際に更新する");
            for (final Iterator it = list.iterator(); it.hasNext();) {
                final UsualSchedule schedule = (UsualSchedule) it.next();
                saveOne(schedule, daoIns, daoUpd, daoDel, daoExam);
            }
            // ランク出力情報の更新
            daoRank.update();
        } finally {
            // Runs on success and on failure alike, closing every helper in one call.
            QuietlyClosableUtils.closeQuietly(new QuietlyClosable[] {
                    daoIns, daoUpd, daoDel, daoExam, daoRank
            });
        }
    }

    /**
     * The dirty mark chooses the action: CLEAN does nothing, EDITED upserts, DELETED deletes, and
     * any other mark is only logged.
     */
    private void saveOne(
            final UsualSchedule schedule,
            final Insert daoIns,
            final Update daoUpd,
            final Delete daoDel,
            final DaoUpdateUsualScheduleExam daoExam
            ) throws SQLException {
        final DirtyMark mark = schedule.getDirtyMark();
        if (DirtyMark.CLEAN == mark) {
            return;
        } else if (DirtyMark.EDITED == mark) {
            // This is an update first, then an insert: an existing exam row at the same date,
            // period and chair gives 1 and is refreshed; a new slot gives 0 and falls through to
            // insert.
            int c = daoUpd.update(schedule);
            if (0 == c) {
                c = daoIns.insert(schedule);
                log.debug("    insert:" + c + ":" + schedule);
            } else {
                log.debug("    update:" + c + ":" + schedule);
            }
            // For example, if the update matches 0 rows and the insert hits a duplicate key,
            // Insert.insert returns 0, so the exam record is not touched for a row that was not
            // written.
            if (0 == c) {
                return;
            }
            daoExam.update(schedule);
        } else if (DirtyMark.DELETED == mark) {
            deleteOne(schedule, daoDel, daoExam);
        } else {
            log.warn("不明な状態:" + mark);
        }
    }

    /**
     * The exam record is deleted whatever count the timetable delete returns, so it goes even when
     * no SCH_CHR_DAT row matched.
     */
    private void deleteOne(
            final UsualSchedule schedule,
            final Delete daoDel,
            final DaoUpdateUsualScheduleExam daoExam
            ) throws SQLException {
        final int c = daoDel.delete(schedule);
        log.debug("    delete:" + c + ":" + schedule);
        daoExam.delete(schedule);
    }

    /**
     * Adds one exam timetable row; inner class so it can reach log and getTableName.
     */
    private class Insert extends AbstractDaoUpdator {
        public Insert(final Connection conn, final ControlMaster cm, final KenjaParameters params) {
            super(log, conn, cm, params);
        }
        public String getUpdateSql() {
            final StringBuffer stb = new StringBuffer();
            stb.append("insert into ").append(getTableName()).append(" (");
            stb.append(" EXECUTEDATE,");
            stb.append(" PERIODCD,");
            stb.append(" CHAIRCD,");
            stb.append(" EXECUTED,");
            stb.append(" DATADIV,");
            stb.append(" YEAR,");
            stb.append(" SEMESTER,");
            stb.append(" REGISTERCD,");
            stb.append(" UPDATED");
            stb.append(") values (");
            // Eight placeholders match the eight columns before UPDATED, which the database fills
            // with the current timestamp.
            stb.append(" ?,?,?,?,?,?,?,?,current timestamp");
            stb.append(")");
            return stb.toString();
        }
        private void set(final KenjaPS ps, final UsualSchedule schedule) throws SQLException {
            final ControlMaster cm = getControlMaster();
            // Binding order must follow the column list above; year, semester and staff code come
            // from the control master and parameters, not from the schedule.
            int c = 1;
            ps.setDate(c++, schedule.getSQLDate());
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
            // New rows always start with roll call not yet done.
            ps.setString(c++, RollCalledDiv.NOTYET.getCode());
            ps.setString(c++, DataDiv.EXAM.getCode());
            ps.setString(c++, cm.getCurrentYearAsString());
            ps.setString(c++, cm.getCurrentSemester().getCodeAsString());
            ps.setString(c++, getParameters().getStaffCd());
        }
        public int insert(final UsualSchedule schedule) throws SQLException {
            final KenjaPS ps = ps();
            set(ps, schedule);
            try {
                return super.executeUpdate();
            } catch (final SQLException e) {
                // A duplicate-key error becomes a count of 0, which saveOne treats as nothing
                // written; any other SQLException is rethrown.
                if (DaoUtils.compareSQLException(e, -803, "23505")) { // 同じ主キーがある場合
                    return 0;
                }
                throw e;
            }
        }
    }

    /**
     * Touches only rows already marked as exam data; it rewrites DATADIV, the staff code and the
     * timestamp, but leaves EXECUTED unchanged.
     */
    private class Update extends AbstractDaoUpdator {
        public Update(final Connection conn, final ControlMaster cm, final KenjaParameters params) {
            super(log, conn, cm, params);
        }
        public String getUpdateSql() {
            final StringBuffer stb = new StringBuffer();
            stb.append("update ").append(getTableName()).append(" set ");
            stb.append("  DATADIV = ?,");
            stb.append("  REGISTERCD = ?,");
            stb.append("  UPDATED = current timestamp");
            // The key is date, period and chair plus DATADIV, so a row of another data division in
            // the same slot is never updated here.
            stb.append(" where EXECUTEDATE = ?");
            stb.append("   and PERIODCD = ?");
            stb.append("   and CHAIRCD = ?");
            stb.append("   and DATADIV = ?");
            return stb.toString();
        }
        /**
         * Parameters 1 and 2 feed the SET clause and 3 to 6 the WHERE clause, so the EXAM code is
         * bound twice, at 1 and at 6.
         */
        private void set(final KenjaPS ps, final UsualSchedule schedule) throws SQLException {
            int c = 1;
            ps.setString(c++, DataDiv.EXAM.getCode());
            ps.setString(c++, getParameters().getStaffCd());
            ps.setDate(c++, schedule.getSQLDate());
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
            ps.setString(c++, DataDiv.EXAM.getCode());
        }
        public int update(final UsualSchedule schedule) throws SQLException {
            final KenjaPS ps = ps();
            set(ps, schedule);
            return super.executeUpdate();
        }
    }

    /**
     * Removes only the exam-division row for a slot, so non-exam rows at the same date, period and
     * chair stay.
     */
    private class Delete extends AbstractDaoUpdator {
        public Delete(final Connection conn, final ControlMaster cm, final KenjaParameters params) {
            super(log, conn, cm, params);
        }
        public String getUpdateSql() {
            final StringBuffer stb = new StringBuffer();
            stb.append("delete from ").append(getTableName());
            stb.append(" where EXECUTEDATE = ?");
            stb.append("   and PERIODCD = ?");
            stb.append("   and CHAIRCD = ?");
            stb.append("   and DATADIV = ?");
            return stb.toString();
        }
        /**
         * Binding order follows the four WHERE conditions: date, period code, chair code, exam
         * division.
         */
        private void set(final KenjaPS ps, final UsualSchedule schedule) throws SQLException {
            int c = 1;
            ps.setDate(c++, schedule.getSQLDate());
            ps.setString(c++, schedule.getPeriod().getCodeAsString());
            ps.setString(c++, schedule.getChair().getCode());
            ps.setString(c++, DataDiv.EXAM.getCode());
        }
        public int delete(final UsualSchedule schedule) throws SQLException {
            final KenjaPS ps = ps();
            set(ps, schedule);
            return super.executeUpdate();
        }
    }
}

// eof

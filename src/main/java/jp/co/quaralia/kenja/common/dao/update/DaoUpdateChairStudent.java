/*
 * Saves chair rosters as rows that are valid from an apply date to an end date, APPDATE to
 * APPENDDATE. For every chair in the map, save runs three steps in order. It deletes rows starting
 * exactly on the save date, ends each open roster (one whose end date is the semester end) on the
 * day before, and inserts the new students from the save date to the semester end with seat
 * positions. Each step is a separate inner updater that is created for the call and closed in
 * finally. All of them share the connection, the control master (year, semester and semester end
 * date) and the parameters (staff code).
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 講座の名簿の管理を行う
 *
 */
public class DaoUpdateChairStudent {

    static final Log log = LogFactory.getLog(DaoUpdateChairStudent.class);

    /**
     * These three values are passed unchanged to each inner updater created in save.
     */
    private final Connection _conn;
    private final ControlMaster _cm;
    private final KenjaParameters _params;

    /**
     * コンストラクタ
     * @param conn 接続
     * @param cm コントロールマスタ
     * @param params パラメータ
     */
    public DaoUpdateChairStudent(
            final Connection conn,
            final ControlMaster cm,
            final KenjaParameters params
    ) {
        _conn = conn;
        _cm = cm;
        _params = params;
    }

    /**
     * 更新対象となるテーブル名を返す。
     * @return テーブル名
     */
    public String getTableName() {
        // An instance method, so the inner classes reach it through DaoUpdateChairStudent.this.
        return "CHAIR_STD_DAT";
    }

    /**
     * 講座名簿を保存する。
     *
     * @param saveDate 名簿保存する日付
     * @param chairStudent 保存する講座名簿のマップ
     * <br>(キーを講座とした生徒のコレクション)
     * @throws SQLException SQLに関する例外
     */
    public void save(
            final KenjaDateImpl saveDate,
            final Map chairStudent
    ) throws SQLException {

        // Keys are Chair objects and values are collections of Student. Delete and Update use only
        // the keys.
        final Set chairs = chairStudent.keySet();
        // An empty map returns before any statement is prepared.
        if (null == chairs || chairs.isEmpty()) {
            return;
        }
        // Per the Update javadoc, this is the day before the save date, used as the new end date
        // of rosters that were still open.
        final KenjaDateImpl prevDate = saveDate.add(- 1);

        log.debug("講座名簿保存:" + saveDate + ":" + chairs);

        // デリート対象のキー => [YEAR, SEMESTER, CHAIRCD, APPDATE]
        // アップデート対象のキー => [YEAR, SEMESTER, CHAIRCD, APPENDDATE]
        // インサート対象のキー => [YEAR, SEMESTER, CHAIRCD, APPDATE]

        Delete delete = null;
        Update update = null;
        Insert insert = null;
        try {
            // Order matters. Delete runs first so that saving twice on the same date replaces the
            // earlier rows. Update runs before Insert because new rows end on the semester end
            // date, which matches Update's condition, so running it afterwards would cut them
            // short as well.
            delete = new Delete(_conn, _cm, _params);
            update = new Update(_conn, _cm, _params);
            insert = new Insert(_conn, _cm, _params);

            final int cntD = delete.delete(saveDate, chairs);
            log.debug("    del:-------:" + cntD);
            final int cntU = update.update(prevDate, chairs);
            log.debug("    upd:-------:" + cntU);
            final int cntI = insert.insert(saveDate, chairStudent);
            log.debug("    ins:-------:" + cntI);
        } finally {
            // Each updater is closed only if its constructor finished, since a throw leaves the
            // later ones null.
            if (null != delete) {
                delete.closeQuietly();
            }
            if (null != update) {
                update.closeQuietly();
            }
            if (null != insert) {
                insert.closeQuietly();
            }
        }
    }

    /**
     * 生徒名簿のDeleteを実行するクラス。
     *
     */
    private class Delete extends AbstractDaoUpdator {

        public Delete(
                final Connection conn,
                final ControlMaster cm,
                final KenjaParameters params
        ) {
            super(DaoUpdateChairStudent.log, conn, cm, params);
        }

        /**
         * Matches rows by chair, year, semester and an APPDATE exactly equal to the save date;
         * rosters starting on other dates are kept.
         */
        public String getUpdateSql() {
            final StringBuffer sql = new StringBuffer();
            sql.append("delete from ").append(DaoUpdateChairStudent.this.getTableName())
               .append(" where CHAIRCD = ?")
               .append("   and YEAR = ?")
               .append("   and SEMESTER = ?")
               .append("   and APPDATE = ?");
            return sql.toString();
        }

        /**
         * @param saveDate 保存する日付
         * @param chairs 講座のコレクション
         * @throws SQLException SQL自体に関する例外
         * @return 更新件数
         */
        public int delete(
                final KenjaDateImpl saveDate,
                final Collection chairs
        ) throws SQLException {
            final ControlMaster cm = getControlMaster();
            final KenjaPS ps = ps();

            // Placeholders 2 to 4 are bound once, and only the chair code in placeholder 1 changes
            // per chair.
            ps.setString(2, cm.getCurrentYearAsString());
            ps.setString(3, cm.getCurrentSemester().getCodeAsString());
            ps.setDate(4, saveDate);

            int rows = 0;
            for (final Iterator it = chairs.iterator(); it.hasNext();) {
                final Chair chair = (Chair) it.next();
                ps.setString(1, chair.getCode());
                final int cnt = super.executeUpdate();
                log.debug("    del:" + cnt
                        + ", 講座=[" + chair.getCode() + ":" + chair.getName() + "]");
                // Counts from every chair are summed, so the result is the total rows deleted
                // across the map.
                rows += cnt;
            }
            return rows;
        }
    }

    /**
     * 既存の生徒について新しい名簿日付を設定するクラス。
     *
     */
    private class Update extends AbstractDaoUpdator {

        public Update(
                final Connection conn,
                final ControlMaster cm,
                final KenjaParameters params
        ) {
            super(DaoUpdateChairStudent.log, conn, cm, params);
        }

        /**
         * Only rows whose end date equals the bound date, the semester end, are changed. A roster
         * already closed earlier keeps its end date.
         */
        public String getUpdateSql() {
            final StringBuffer sql = new StringBuffer();
            sql.append("update ")
                    .append(DaoUpdateChairStudent.this.getTableName())
                    .append(" set APPENDDATE = ?")
                    .append(" where CHAIRCD = ?")
                    .append("   and YEAR = ?")
                    .append("   and SEMESTER = ?")
                    .append("   and APPENDDATE = ?");
            return sql.toString();
        }

        /**
         * @param prevDate 保存画面で設定した日付の一つ前の日付
         * @param chairs 講座のコレクション
         * @return 更新件数
         * @throws SQLException SQL自体に関する例外
         */
        public int update(
                final KenjaDateImpl prevDate,
                final Collection chairs
        ) throws SQLException {
            final ControlMaster cm = getControlMaster();
            final KenjaPS ps = ps();

            // Placeholders 1, 3, 4 and 5 are fixed for the call; placeholder 2 is rebound to each
            // chair code in the loop.
            ps.setDate(1, prevDate);

            ps.setString(3, cm.getCurrentYearAsString());
            ps.setString(4, cm.getCurrentSemester().getCodeAsString());
            // The semester end date marks a roster as still open. For example, with a save date of
            // the 10th, an open roster ends on the 9th.
            ps.setDate(5, cm.getCurrentSemester().getEDate());

            int rows = 0;
            for (final Iterator it = chairs.iterator(); it.hasNext();) {
                final Chair chair = (Chair) it.next();
                ps.setString(2, chair.getCode());
                final int cnt = super.executeUpdate();
                log.debug("    upd:" + cnt
                        + ", 講座=[" + chair.getCode() + ":" + chair.getName() + "]");
                rows += cnt;
            }
            return rows;
        }
    }

    /**
     * 講座名簿のInsertを実行するクラス。
     *
     */
    private class Insert extends AbstractDaoUpdator {

        public Insert(
                final Connection conn,
                final ControlMaster cm,
                final KenjaParameters params
        ) {
            super(DaoUpdateChairStudent.log, conn, cm, params);
        }

        /**
         * UPDATED is stamped by the database, leaving nine placeholders in column order.
         */
        public String getUpdateSql() {
            final StringBuffer sql = new StringBuffer();
            sql.append("insert into ")
               .append(DaoUpdateChairStudent.this.getTableName())
               .append(" (")
               .append("  UPDATED,")
               .append("  REGISTERCD,")
               .append("  YEAR,")
               .append("  SEMESTER,")
               .append("  APPDATE,")
               .append("  APPENDDATE,")
               .append("  CHAIRCD,")
               .append("  SCHREGNO,")
               .append("  ROW,")
               .append("  COLUMN")
               .append(" ) values (")
               .append(" current timestamp, ?, ?, ?, ?, ?, ?, ?, ?, ?")
               .append(" )");
            return sql.toString();
        }

        /**
         * @param saveDate 保存する日付
         * @param chairStudent 講座に対応する生徒のコレクションのマップ
         * @return 件数
         * @throws SQLException SQL自体に関する例外
         */
        public int insert(
                final KenjaDateImpl saveDate,
                final Map chairStudent
        ) throws SQLException {
            final ControlMaster cm = getControlMaster();
            final KenjaPS ps = ps();

            // Placeholders 1 to 5 are fixed for every row, and new rows always end on the semester
            // end date. Placeholder 6 is set per chair and 7 to 9 per student.
            ps.setString(1, getParameters().getStaffCd());
            ps.setString(2, cm.getCurrentYearAsString());
            ps.setString(3, cm.getCurrentSemester().getCodeAsString());
            ps.setDate(4, saveDate);
            ps.setDate(5, cm.getCurrentSemester().getEDate());

            int rows = 0;
            for (final Iterator it = chairStudent.entrySet().iterator(); it.hasNext();) {
                final Map.Entry entry = (Map.Entry) it.next();
                final Chair chair = (Chair) entry.getKey();
                final Collection students = (Collection) entry.getValue();
                // A chair with a null or empty roster is skipped here, but its rows on the save
                // date were already deleted and its open roster closed, so it has no roster from
                // the save date onward.
                if (null == students || students.isEmpty()) {
                    log.warn(chair + "の名簿がnullまたは空");
                    continue;
                }
                ps.setString(6, chair.getCode());
                final int cnt = ins(ps, students);
                log.debug("    ins:" + cnt +   ", 講座=[" + chair.getCode() + ":" + chair.getName() + "]");
                rows += cnt;
            }
            return rows;
        }

        /**
         * 登録を実行する。
         * @param ps 登録用プリペアードステートメント。
         * @param students 生徒リスト
         * @return 登録件数
         * @throws SQLException SQLに関する例外
         */
        private int ins(final KenjaPS ps, final Collection students) throws SQLException {
            int rows = 0;
            // Reset on every call, so seating restarts at row 1, column 1 for each chair.
            int num = 0;
            // 5列ごとに行を進めて座席位置を割り当てる
            for (final Iterator it = students.iterator(); it.hasNext();) {
                final Student student = (Student) it.next();
                ps.setString(7, student.getCode());
                // COLUMN cycles from 1 to 5 and ROW goes up by one every five students. num 0
                // gives ROW 1, COLUMN 1; num 7 gives ROW 2, COLUMN 3.
                ps.setInt(8, 1 + (num / 5));
                ps.setInt(9, 1 + (num % 5));
                num += 1;
                // Returns the number of rows inserted for this chair, summed over its students.
                rows += super.executeUpdate();
            }
            return rows;
        }
    }
}

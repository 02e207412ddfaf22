/*
 * Keeps the exam schedule table in step with one UsualSchedule by deleting its row for the date,
 * period and chair and then inserting a fresh one. The outer class holds three statement helpers
 * built on the same connection: the inner Delete and Insert, and a term-range deleter given this
 * table's name. update runs Delete before Insert, so an existing row is replaced rather than
 * duplicated. Year, semester and staff code are read from the control master and parameters at
 * insert time, and closeQuietly releases all three helpers.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.SQLException;

import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.ExamItem;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.lang.QuietlyClosable;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * [通常授業][考査]週予定のDaoクラスです。<br>
 *
 */
public class DaoUpdateUsualScheduleExam implements DeletableByTerm,QuietlyClosable {
	/**
	 * Passed to every helper, so their statement logging appears under this class.
	 */
	final static Log log = LogFactory.getLog(DaoUpdateUsualScheduleExam.class);
	
	final private Connection _conn;
	final private ControlMaster _cm;
	final private KenjaParameters _params;

	final private Insert _insert;
	final private Delete _delete;
	final private DeletableByTerm _deleteByTerm;

	/**
	 * コンストラクタです。
	 * @param conn 接続中のデータベースコネクション
	 * @param cm コントロールマスタ情報
	 * @param params パラメータ
	 */
	public DaoUpdateUsualScheduleExam(Connection conn,ControlMaster cm,KenjaParameters params){
		_conn = conn;
		_cm = cm;
		_params = params;
		_insert = new Insert(conn,cm,params);
		_delete = new Delete(conn,cm,params);
		// The term deleter gets its table from getTableName, so every statement in this class
		// targets the same table.
		_deleteByTerm = new DaoUpdateDefaultDeleteByTerm(log,getTableName(),conn,cm,params);
	}

	/**
	 * テーブル名を返します。
	 * @return テーブル名
	 */
	public static String getTableName(){
		// Single source of the table name for both inner SQL builders and the term deleter, so
		// changing it here retargets all three.
		return "SCH_CHR_TEST";
	}

	/**
	 * 週予定情報を更新します。<br>
	 * おそらく本メソッドが一番利用されます。<br>
	 * delete insertを実行します。<br>
	 * 内部的に deleteとinsertを呼び出します。<br>
	 * 拡張し、地区固有の処理を追加したい場合、このメソッドをoverrideする事を推奨します。
	 * @param schedule 週予定情報
	 * @return insert件数
	 * @throws SQLException SQL例外
	 */
	public int update(UsualSchedule schedule) throws SQLException {
		// Delete runs first, so a schedule with no exam item or no kind leaves the slot empty,
		// because insert then returns 0. Only the insert count is returned; the delete count is
		// just logged.
		int delResult = _delete.delete(schedule);
		int insResult = _insert.insert(schedule);
		log.debug("      update(delete:"+delResult+", insert:"+insResult+")");
		return insResult;
	}

	/**
	 * 週予定を削除します。<br>
	 * 条件：実施日、校時、講座<br>
	 * 条件指定の都合上、1件のDMLしか発行されません。<br>
	 * 拡張し、地区固有の処理を追加したい場合、このメソッドをoverrideする事を推奨します。
	 * @param schedule 週予定情報
	 * @return 件数（1 or 0）
	 * @throws SQLException SQL例外
	 */
	public int delete(UsualSchedule schedule) throws SQLException {
		int result = _delete.delete(schedule);
		log.debug("      delete:"+result);
		return result;
	}

	/**
	 * 期間指定で削除します。<br>
	 *
	 * @param from 開始日
	 * @param to 終了日
	 * @return 件数
	 * @throws SQLException SQL例外
	 */
	public int deleteByTerm(KenjaDateImpl from,KenjaDateImpl to) throws SQLException {
		// Range removal is handed entirely to the shared helper.
		int result = _deleteByTerm.deleteByTerm(from,to);
		return result;
	}

	/**
	 * 保持しているステートメントをcloseします。<br>
	 * 以降本クラスによるupdateは行えません。<br>
	 */
	public void closeQuietly() {
		_insert.closeQuietly();
		_delete.closeQuietly();
		_deleteByTerm.closeQuietly();
	}

	/**
	 * 週予定を登録するクラスです。<br>
	 */
	private class Insert extends AbstractDaoUpdator {

		public Insert(Connection conn,ControlMaster cm,KenjaParameters params){
			super(log,conn,cm,params);
		}

		@Override
		public String getUpdateSql() {
			StringBuffer sbSql = new StringBuffer();
			sbSql.append("insert into "+getTableName()+" (");
			sbSql.append(" TESTKINDCD,");
			sbSql.append(" TESTITEMCD,");
			sbSql.append(" EXECUTEDATE,");
			sbSql.append(" PERIODCD,");
			sbSql.append(" CHAIRCD,");
			sbSql.append(" EXECUTED,");
			sbSql.append(" YEAR,");
			sbSql.append(" SEMESTER,");
			sbSql.append(" REGISTERCD,");
			sbSql.append(" UPDATED");
			sbSql.append(") values (");
			sbSql.append(" ?,?,?,?,?,?,?,?,?,current timestamp");
			sbSql.append(")");
			return sbSql.toString();
		}

		private void set(KenjaPS ps,UsualSchedule schedule) throws SQLException {
			ControlMaster cm = getControlMaster();
			// Starts at 3 because positions 1 and 2, the kind and item codes, are bound in insert
			// after its null checks. This binds 3 through 9 in column order, with the
			// recorded-input division's name as EXECUTED.
			int c = 3;
			ps.setDate(c++, schedule.getSQLDate());
			ps.setString(c++, schedule.getPeriod().getCodeAsString());

			ps.setString(c++, schedule.getChair().getCode());
			ps.setString(c++, schedule.getExamRecordInputtedDiv().getName());
			ps.setString(c++, cm.getCurrentYearAsString());
			ps.setString(c++, cm.getCurrentSemester().getCodeAsString());
			ps.setString(c++, getParameters().getStaffCd());
		}

		/**
		 * insertを実行します。
		 * @param schedule 週予定
		 * @return 件数（1 or 0）
		 * @throws SQLException SQL例外
		 */
		public int insert(UsualSchedule schedule) throws SQLException {
			ExamItem examitem = schedule.getExamItem();
			// With no exam item, or an item with no kind, nothing is bound or executed and 0 is
			// returned.
			if(null == examitem){
				return 0;
			}
			ExamItem.Kind examKind = examitem.getKind();
			if(null == examKind){
				return 0;
			}
			KenjaPS ps = this.ps();
			set(ps,schedule);
			// Bound after set. Position 1 is the kind code and 2 is the item code.
			ps.setString(1, examKind.getCode());
			ps.setString(2, examitem.getCode());

			return super.executeUpdate();
		}

	}

	/**
	 * 週予定情報を削除するクラスです。<br>
	 * 条件：実施日、校時、講座<br>
	 * 条件指定の都合上、1件のDMLしか発行されません。<br>
	 */
	private class Delete extends AbstractDaoUpdator {

		public Delete(Connection conn,ControlMaster cm,KenjaParameters params){
			super(log,conn,cm,params);
		}

		@Override
		public String getUpdateSql() {
			StringBuffer sbSql = new StringBuffer();
			sbSql.append("delete from "+getTableName());
			sbSql.append(" where EXECUTEDATE = ?");
			sbSql.append("   and PERIODCD = ?");
			sbSql.append("   and CHAIRCD = ?");
			return sbSql.toString();
		}

		private void set(KenjaPS ps,UsualSchedule schedule) throws SQLException {
			// Positions 1 to 3 follow the order of the where clause.
			int c = 1;
			ps.setDate(c++, schedule.getSQLDate());
			ps.setString(c++, schedule.getPeriod().getCodeAsString());
			ps.setString(c++, schedule.getChair().getCode());
		}

		/**
		 * deleteを実行します。
		 * @param schedule 週予定（削除対象）情報
		 * @return 件数
		 * @throws SQLException SQL例外
		 */
		public int delete(UsualSchedule schedule) throws SQLException {
			KenjaPS ps = this.ps();
			set(ps,schedule);
			return super.executeUpdate();
		}
	}

}

/*
 * Writes the facility assignments of one UsualSchedule to the facility schedule table, one row per
 * facility. update first deletes the rows for the schedule's date, period and chair in the control
 * master's current year and semester. It then inserts one row for each facility in the schedule's
 * set. The inner Insert and Delete helpers and a term-range deleter share one connection, and
 * closeQuietly releases all three. Year, semester and staff code are read from the control master
 * and parameters on each call.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Facility;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.lang.QuietlyClosable;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * [通常授業]設備情報週予定のDaoクラスです。<br>
 * delete時は年度、学期まで条件を掛けます。<br>
 *
 */
public class DaoUpdateUsualScheduleFacility implements DeletableByTerm,QuietlyClosable {
	/**
	 * Passed to every helper, so their statement logging appears under this class.
	 */
	final static Log log = LogFactory.getLog(DaoUpdateUsualScheduleFacility.class);
	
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
	 */
	public DaoUpdateUsualScheduleFacility(Connection conn,ControlMaster cm,KenjaParameters params){
		_conn = conn;
		_cm = cm;
		_params = params;
		_insert = new Insert(conn,cm,params);
		_delete = new Delete(conn,cm,params);
		_deleteByTerm = new DaoUpdateDefaultDeleteByTerm(log,getTableName(),conn,cm,params);
	}

	/**
	 * テーブル名を返します。
	 * @return テーブル名
	 */
	public static String getTableName(){
		return "SCH_FAC_DAT";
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
		// Because delete runs first, a schedule whose facility set is now empty clears the slot
		// and returns 0. Example: two facilities stored and one now given means the delete removes
		// 2, which is only logged, and the insert returns 1.
		int delResult = _delete.delete(schedule);
		int insResult = _insert.insert(schedule);
		log.debug("      update(delete:"+delResult+", insert:"+insResult+")");
		return insResult;
	}

	/**
	 * 週予定を削除します。<br>
	 * 条件：実施日、校時、講座、年度、学期<br>
	 * 条件指定の都合上、1件のDMLしか発行されません。<br>
	 * 拡張し、地区固有の処理を追加したい場合、このメソッドをoverrideする事を推奨します。
	 * @param schedule 週予定情報
	 * @return 件数
	 * @throws SQLException SQL例外
	 */
	public int delete(UsualSchedule schedule) throws SQLException {
		int result = _delete.delete(schedule);
		
		log.debug("      delete:"+result);
		return result;
	}

	/**
	 * 期間指定で削除します。<br>
	 * @param from 開始日
	 * @param to 終了日
	 * @return 件数
	 * @throws SQLException SQL例外
	 */
	public int deleteByTerm(KenjaDateImpl from,KenjaDateImpl to) throws SQLException {
		// The shared helper removes by date range, without the year and semester conditions that
		// delete adds.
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
			// Eight columns with seven placeholders: 1 facility, 2 date, 3 period, 4 chair, 5
			// year, 6 semester, 7 staff. UPDATED comes from the database clock.
			StringBuffer sbSql = new StringBuffer();
			sbSql.append("insert into "+getTableName()+" (");
			sbSql.append(" FACCD,");
			sbSql.append(" EXECUTEDATE,");
			sbSql.append(" PERIODCD,");
			sbSql.append(" CHAIRCD,");
			sbSql.append(" YEAR,");
			sbSql.append(" SEMESTER,");
			sbSql.append(" REGISTERCD,");
			sbSql.append(" UPDATED)");
			sbSql.append(" values (");
			sbSql.append(" ?,?,?,?,?,?,?, current timestamp");
			sbSql.append(")");
			return sbSql.toString();
		}

		private void set(KenjaPS ps,UsualSchedule schedule) throws SQLException {
			ControlMaster cm = getControlMaster();
			// Starts at 2 because position 1, the facility code, changes for each row and is bound
			// inside the insert loop.
			int c = 2;
			
			ps.setDate(c++, schedule.getSQLDate());
			ps.setString(c++, schedule.getPeriod().getCodeAsString());

			ps.setString(c++, schedule.getChair().getCode());
			ps.setString(c++, cm.getCurrentYearAsString());
			ps.setString(c++, cm.getCurrentSemester().getCodeAsString());
			ps.setString(c++, getParameters().getStaffCd());
		}

		public int insert(UsualSchedule schedule) throws SQLException {

			Set facilities = schedule.getFacilities();
			// A null or empty set returns 0 before the statement is even fetched.
			if(null == facilities || 0 == facilities.size()){
				return 0;
			}

			// Shared values are bound once before the loop. The loop rebinds only position 1, so
			// each execution reuses positions 2 to 7.
			KenjaPS ps = this.ps();
			set(ps,schedule);

			int result = 0;
			// Each facility gets its own execution and the counts are summed. Example: three
			// facilities that each insert one row give 3.
			for(Iterator it=facilities.iterator();it.hasNext();){
				Facility fac = (Facility)it.next();
				ps.setString(1, fac.getCode());

				result += super.executeUpdate();
			}

			return result;
		}

	}

	/**
	 * 週予定情報を削除するクラスです。<br>
	 * 条件：実施日、校時、講座、年度、学期<br>
	 * 条件指定の都合上、1件のDMLしか発行されません。<br>
	 */
	private class Delete extends AbstractDaoUpdator {

		public Delete(Connection conn,ControlMaster cm,KenjaParameters params){
			super(log,conn,cm,params);
		}

		@Override
		public String getUpdateSql() {
			// Also restricts YEAR and SEMESTER to the current values. Rows for the same date,
			// period and chair stored under another year or semester therefore survive update.
			StringBuffer sbSql = new StringBuffer();
			sbSql.append("delete from "+getTableName());
			sbSql.append(" where EXECUTEDATE = ?");
			sbSql.append("  and PERIODCD = ?");
			sbSql.append("  and CHAIRCD = ?");
			sbSql.append("  and YEAR = ?");
			sbSql.append("  and SEMESTER = ?");
			return sbSql.toString();
		}

		private void set(KenjaPS ps,UsualSchedule schedule) throws SQLException {
			ControlMaster cm = getControlMaster();

			// Positions 1 to 5 follow the order of the where clause.
			int c = 1;	

			ps.setDate(c++, schedule.getSQLDate());
			ps.setString(c++, schedule.getPeriod().getCodeAsString());

			ps.setString(c++, schedule.getChair().getCode());
			ps.setString(c++, cm.getCurrentYearAsString());
			ps.setString(c++, cm.getCurrentSemester().getCodeAsString());
		}

		public int delete(UsualSchedule schedule) throws SQLException {
			KenjaPS ps = this.ps();
			set(ps,schedule);
			return super.executeUpdate();
		}

	}

}

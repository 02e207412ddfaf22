/*
 * Records the roll-call status of each homeroom for a class slot, given by date, period and chair,
 * in the HR roll-call table. The public insert writes one not-yet row per homeroom, and the public
 * update marks the matching rows finished. Both go through private overloads that supply the
 * status, call an inner helper and log the count. The inner Insert and Update bind the slot once
 * and then loop over the homerooms, rebinding only grade and class. Insert skips homerooms whose
 * row already exists, while Update changes only rows that are already present. A term-range
 * deleter removes rows by date, and closeQuietly releases all three helpers.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

import jp.co.quaralia.kenja.common.dao.DaoUtils;
import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.lang.QuietlyClosable;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * [通常授業][HR]点呼情報のDaoクラスです。<br>
 *
 */
public class DaoUpdateUsualScheduleHRRollCalled implements DeletableByTerm,QuietlyClosable {
	final static Log log = LogFactory.getLog(DaoUpdateUsualScheduleHRRollCalled.class);

	final private Connection _conn;
	final private ControlMaster _cm;
	final private KenjaParameters _params;

	final private Insert _insert;
	final private Update _update;
	final private DeletableByTerm _deleteByTerm;

	/**
	 * コンストラクタです。
	 * @param conn 接続中のデータベースコネクション
	 * @param cm コントロールマスタ情報
	 * @param params パラメータ
	 */
	public DaoUpdateUsualScheduleHRRollCalled(Connection conn,ControlMaster cm,KenjaParameters params){
		_conn = conn;
		_cm = cm;
		_params = params;
		_insert = new Insert(conn,cm,params);
		_update = new Update(conn,cm,params);
		_deleteByTerm = new DaoUpdateDefaultDeleteByTerm(log,getTableName(),conn,cm,params);
	}

	/**
	 * テーブル名を返します。
	 * @return テーブル名
	 */
	public static String getTableName(){
		return "SCH_CHR_HRATE_DAT";
	}

	/**
	 * 未点呼でInsertします。
	 * @param date 実施日
	 * @param p 校時
	 * @param ch 講座
	 * @param homeRooms 学年-組のリスト
	 * @return 件数
	 * @throws SQLException SQL例外
	 */
	public int insert(KenjaDateImpl date, Period p, Chair ch, Collection homeRooms) throws SQLException {
		// Fixes the status to NOTYET. The private overload takes the division as a parameter, so
		// both public entry points share one path.
		return insert(date, p, ch, UsualSchedule.RollCalledDiv.NOTYET, homeRooms);
	}

	/**
	 * 点呼済でUpdateします。
	 * @param date 実施日
	 * @param p 校時
	 * @param ch 講座
	 * @param homeRooms 学年-組のリスト
	 * @return 件数
	 * @throws SQLException SQL例外
	 */
	public int update(KenjaDateImpl date, Period p, Chair ch, Collection homeRooms) throws SQLException {
		// Fixes the status to FINISHED. Homerooms with no inserted row are not created here, and
		// they add 0 to the count.
		return update(date, p, ch, UsualSchedule.RollCalledDiv.FINISHED, homeRooms);
	}

	/**
	 * 期間指定で削除します。
	 * @param from 開始日付
	 * @param to 終了日付
	 * @return 件数
	 * @throws SQLException SQL例外
	 */
	public int deleteByTerm(KenjaDateImpl from, KenjaDateImpl to) throws SQLException {
		// Range removal by date is handed to the shared helper built with this table's name.
		return _deleteByTerm.deleteByTerm(from, to);
	}

	/**
	 * 保持しているステートメントをクローズします。<br>
	 * 以降本クラスを利用する際は新たにインスタンスを作り直してください。
	 */
	public void closeQuietly() {
		_insert.closeQuietly();
		_update.closeQuietly();
		_deleteByTerm.closeQuietly();
	}

	/**
	 * 点呼情報をinsertします。
	 * @param date 実施日
	 * @param p 校時
	 * @param ch 講座
	 * @param rollCalledDiv 点呼情報
	 * @param homeRooms 学年-組のリスト
	 * @return 件数
	 * @throws SQLException SQL例外
	 */
	private int insert(KenjaDateImpl date, Period p, Chair ch, UsualSchedule.RollCalledDiv rollCalledDiv, Collection homeRooms) throws SQLException {
		int result = _insert.insert(date, p, ch, rollCalledDiv, homeRooms);
		log.debug("      insert:"+result);
		return result;
	}

	/**
	 * 点呼情報をUpdateします。
	 * @param date 実施日
	 * @param p 校時
	 * @param ch 講座
	 * @param rollCalledDiv 点呼情報
	 * @param homeRooms 学年-組のリスト
	 * @return 件数
	 * @throws SQLException SQL例外
	 */
	private int update(KenjaDateImpl date, Period p, Chair ch, UsualSchedule.RollCalledDiv rollCalledDiv, Collection homeRooms) throws SQLException {
		int result = _update.update(date, p, ch,  rollCalledDiv, homeRooms);
		log.debug("      update:"+result);
		return result;
	}

	/**
	 * insertを実行するクラスです。
	 */
	private class Insert extends AbstractDaoUpdator {

		public Insert(Connection conn,ControlMaster cm,KenjaParameters params){
			super(log,conn,cm,params);
		}

		public String getUpdateSql() {
			// Nine columns with eight placeholders: 1 grade, 2 class, 3 date, 4 period, 5 chair, 6
			// executed, 7 attestor, 8 registrar. UPDATED comes from the database clock.
			StringBuffer sbSql = new StringBuffer();
			sbSql.append("insert into "+getTableName()+" (");
			sbSql.append(" GRADE,");
			sbSql.append(" HR_CLASS,");
			sbSql.append(" EXECUTEDATE,");
			sbSql.append(" PERIODCD,");
			sbSql.append(" CHAIRCD,");
			sbSql.append(" EXECUTED,");
			sbSql.append(" ATTESTOR,");
			sbSql.append(" REGISTERCD,");
			sbSql.append(" UPDATED");
			sbSql.append(") values (");
			sbSql.append(" ?,?,?,?,?,?,?,?,current timestamp");
			sbSql.append(")");
			return sbSql.toString();
		}

		/**
		 * 学年・組はループ内で設定するため、それ以外の値を設定します。
		 */
		private void set(KenjaPS ps, KenjaDateImpl date, Period p, Chair ch,
				UsualSchedule.RollCalledDiv rollCalledDiv) throws SQLException {
			// Binds positions 3 to 8. The staff code is bound twice, once as ATTESTOR at 7 and
			// once as REGISTERCD at 8.
			int c = 3;

			ps.setDate(c++, date.getSQLDate());
			ps.setString(c++, p.getCodeAsString());

			ps.setString(c++, ch.getCode());
			ps.setString(c++, rollCalledDiv.getCode());
			ps.setString(c++, getParameters().getStaffCd());
			ps.setString(c++, getParameters().getStaffCd());
		}

		/**
		 * insertを実行します。
		 * @param date 実施日
		 * @param p 校時
		 * @param ch 講座
		 * @param rollCalledDiv 点呼情報
		 * @param homeRooms 学年-組のリスト
		 */
		public int insert(KenjaDateImpl date, Period p, Chair ch, UsualSchedule.RollCalledDiv rollCalledDiv, Collection homeRooms) throws SQLException {
			KenjaPS ps = this.ps();
			set(ps, date, p, ch,  rollCalledDiv);

			int result = 0;
			// An empty collection executes nothing and returns 0. Positions 3 to 8 stay as set
			// bound them for every homeroom.
			for(Iterator it=homeRooms.iterator();it.hasNext();){
				HomeRoom hr = (HomeRoom)it.next();
				ps.setString(1, hr.getGrade().getCode());
				ps.setString(2, hr.getRoom());
				try{
					result += super.executeUpdate();
				}catch(SQLException e){
					// The error codes -803 and 23505 are the DB2 SQLCODE and SQLSTATE for a
					// unique-key violation. Such a row adds nothing to the result, so three
					// homerooms with one already stored give 2. Any other error ends the loop, and
					// rows inserted before it are not undone here.
					if(DaoUtils.compareSQLException(e, -803, "23505")){
						// 一意制約違反（既存データ）は無視する
						continue;
					}else{
						throw e;
					}
				}
			}

			return result;
		}

	}

	/**
	 * 更新を実行するクラスです。<br>
	 * 条件：実施日、校時、講座、学年、学組<br>
	 */
	private class Update extends AbstractDaoUpdator {

		public Update(Connection conn,ControlMaster cm,KenjaParameters params){
			super(log,conn,cm,params);
		}

		@Override
		public String getUpdateSql() {
			// Placeholders are 1 executed, 2 attestor, 3 registrar, 4 date, 5 period, 6 chair, 7
			// grade, 8 class. The SET values come before the WHERE values.
			StringBuffer sbSql = new StringBuffer();
			sbSql.append("update " + getTableName());
			sbSql.append(" set");
			sbSql.append("  EXECUTED = ?,");
			sbSql.append("  ATTESTOR = ?,");
			sbSql.append("  REGISTERCD = ?,");
			sbSql.append("  UPDATED = current timestamp");
			sbSql.append(" where EXECUTEDATE = ?");
			sbSql.append("   and PERIODCD = ?");
			sbSql.append("   and CHAIRCD = ?");
			sbSql.append("   and GRADE = ?");
			sbSql.append("   and HR_CLASS = ?");
			return sbSql.toString();
		}

		private int set(KenjaPS ps,KenjaDateImpl date, Period p, Chair ch,
				UsualSchedule.RollCalledDiv rollCalledDiv) throws SQLException {
			int c = 1;
			ps.setString(c++, rollCalledDiv.getCode());
			ps.setString(c++, getParameters().getStaffCd());
			ps.setString(c++, getParameters().getStaffCd());
	
			ps.setDate(c++, date.getSQLDate());
			ps.setString(c++, p.getCodeAsString());
			ps.setString(c++, ch.getCode());
			// Returns the next free position, which is 7 after six binds, so the caller can place
			// grade and class directly after the slot conditions.
			return c;
		}

		public int update(KenjaDateImpl date, Period p, Chair ch, UsualSchedule.RollCalledDiv rollCalledDiv, Collection homeRooms) throws SQLException {
			KenjaPS ps = this.ps();
			int c = set(ps,date,p,ch,rollCalledDiv);

			// With c equal to 7 from set, grade gets 7 and class gets 8, matching the where
			// clause. Deriving them from set's return keeps the loop correct if set ever binds a
			// different number of values.
			int c_grade = c++;
			int c_room = c++;

			int result = 0;
			for(Iterator it=homeRooms.iterator();it.hasNext();){
				HomeRoom hr = (HomeRoom)it.next();
				ps.setString(c_grade, hr.getGrade().getCode());
				ps.setString(c_room, hr.getRoom());
				// Sums the matched rows. A homeroom with no existing row matches nothing and adds
				// 0 without raising an error.
				result += super.executeUpdate();
			}
			return result;
		}

	}

}

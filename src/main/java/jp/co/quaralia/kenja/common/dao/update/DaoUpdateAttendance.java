/*
 * Saves the edited attendance records of an attendance matrix to ATTEND_DAT, then marks the
 * affected schedule slots and petitions as done. save is the single entry point and runs four
 * steps in a fixed order. It first deletes and re-inserts each edited record. Depending on the
 * attend mode, it then writes per-homeroom roll-call rows and marks the usual-schedule row
 * finished when every homeroom of the chair is finished. Next it marks dirty petitions as
 * executed, and last it clears the dirty marks. Each step uses a private inner DAO built on the
 * same shared connection.
 */
package jp.co.quaralia.kenja.common.dao.update;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.quaralia.kenja.common.dao.DbConnection;
import jp.co.quaralia.kenja.common.dao.KenjaPS;
import jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader;
import jp.co.quaralia.kenja.common.dao.query.DaoPetition;
import jp.co.quaralia.kenja.common.domain.AttendMatrix;
import jp.co.quaralia.kenja.common.domain.AttendMode;
import jp.co.quaralia.kenja.common.domain.Attendance;
import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.HomeRoom;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.KintaiRemark;
import jp.co.quaralia.kenja.common.domain.Meibo;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.lang.QuietlyClosable;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * 欠課時数記録テーブルの更新
 * </pre>
 *
 */
public class DaoUpdateAttendance {

	/**
	 * Shared logger, handed to every inner DAO through its constructor.
	 */
	static final Log log = LogFactory.getLog(DaoUpdateAttendance.class);

	/**
	 * One connection shared by all inner DAOs; QueryHRRollCalled commits on it after each query,
	 * so earlier writes in the same save are committed at that point.
	 */
	private final Connection    _conn;
	private final ControlMaster _cm;
	private final KenjaParameters _params;
	/**
	 * Chooses which branch of save updates the roll-call state: null mode, homeroom mode or chair
	 * mode.
	 */
	private final AttendMode    _mode;

	/**
	 *
	 * コンストラクタ/親画面で保持しているコネクションを使う。
	 * dbConは使用しない。
	 *
	 * @param conn
	 * @param cm
	 * @param mode
	 */
	public DaoUpdateAttendance(Connection conn, DbConnection dbCon, ControlMaster cm, KenjaParameters params, AttendMode mode){
		_conn   = conn;
		_cm     = cm;
		_params = params;
		_mode   = mode;
	}

	/**
	 * Used by Insert and Delete so both statements name the same table.
	 */
	public static String getTableName(){
		return "ATTEND_DAT";
	}

	/**
	 *
	 * 欠課時数記録テーブルに保存する
	 *
	 * @param date
	 * @param attendMatrix
	 * @throws SQLException
	 */
	public void save(KenjaDateImpl date, AttendMatrix attendMatrix)throws SQLException{
		// The flattened list is used both for the writes and for clearing dirty marks at the end,
		// so both steps see the same records.
		List list = attendMatrix.toList();

		StopWatch sw = new StopWatch();
		sw.start();
		log.debug("START saveDB");
		log.debug(list.size() + "件");
		int cnt = 0;
		try{
			// Attendance rows are written before any roll-call flag is set.
			cnt = saveDB(date, list);

			// Null mode writes no homeroom roll-call rows; it only marks the schedule slot of the
			// matrix's single period for each chair that counts as finished.
			if(_mode.isNullMode()){
				Period  period = attendMatrix.getPeriod();
				Collection chairs = attendMatrix.getChairs(period);
				updateUsualSch(date, period, chairs);
			}else if(_mode.isHomeRoomMode()){
				log.debug("保存対象:非着目校時が修正ありならその非着目校時も出欠済みとする");
				MultiMap chairPeriodMM = attendMatrix.getChairPeriodMM();
				updateHRRollCalled(date, chairPeriodMM);
				updateUsualSch(date, chairPeriodMM);
			}else if(_mode.isChairMode()){
				log.debug("保存対象:注目している校時のみ(連続授業含む)な校時を出欠済みとする");
				// Unlike homeroom mode, the chair-to-period map here holds only the focused
				// periods, so non-focused periods are left untouched.
				MultiMap chairPeriodMM = attendMatrix.getChairPeriodMM0();//着目している時限しかない
				updateHRRollCalled(date, chairPeriodMM);
				updateUsualSch(date, chairPeriodMM);
			}

			updatePetition(attendMatrix);//生徒ごとの審査済・未審査の時限をまとめて審査済みとする

			// Reached only when every step above succeeds; if one throws, the records keep their
			// dirty marks.
			Attendance.clearDirty(list);
		}finally{
			log.debug("FINISH saveDB:" + cnt + "件" + sw);
		}
	}

	/**
	 * Returns the number of records handled as edited, not the number of rows inserted; for
	 * example, an edited record that no longer needs saving still adds 1.
	 */
	private int saveDB(KenjaDateImpl date, List list)throws SQLException{

		Delete daoDel = null;
		Insert daoIns = null;
		try{
			daoDel = new Delete(_conn, _cm, _params);
			daoIns = new Insert(_conn, _cm, _params);

			int cnt = 0;
			for ( final Iterator it = list.iterator(); it.hasNext(); ) {
				final Attendance attend = (Attendance)it.next();
				cnt += saveOne(daoDel, daoIns, date, attend);
			}
			return cnt;
		}finally{
			// Each statement is closed quietly, so a close failure cannot hide an exception from
			// the loop.
			if ( null != daoDel )daoDel.closeQuietly();
			if ( null != daoIns )daoIns.closeQuietly();
		}
	}

	/**
	 * For every chair and each of its periods, inserts roll-call rows for all homerooms of the
	 * chair's students, then updates a subset of them. In homeroom mode only the mode's own
	 * homeroom is updated; in chair mode every student homeroom is updated.
	 */
	private void updateHRRollCalled(KenjaDateImpl date, MultiMap chairPeriodMM)throws SQLException{

		DaoUpdateUsualScheduleHRRollCalled dao = null;
		try{
			dao = new DaoUpdateUsualScheduleHRRollCalled(_conn, _cm, _params);
			for(Iterator chairIt = chairPeriodMM.keySet().iterator(); chairIt.hasNext(); ){
				final Chair chair = (Chair)chairIt.next();
				Object obj = chairPeriodMM.get(chair);
				// Chairs whose map value is not a collection of periods are skipped.
				if(! (obj instanceof Collection))continue;

				final Meibo   meibo   = Meibo.getInstance(_cm.getCategory(), chair);
				// A chair with no roster is skipped, because no homeroom list can be derived for
				// it.
				if(null == meibo)continue;

				Collection periods = (Collection)obj;
				for(Iterator periodIt = periods.iterator(); periodIt.hasNext(); ){
					final Period period = (Period)periodIt.next();
					// Inserts for all student homerooms first, so the later update has rows to act
					// on even for homerooms outside the current mode.
					dao.insert(date, period, chair, meibo.getStudentHomeRooms());

					if(_mode.isHomeRoomMode()){
						final HomeRoom hr    = _mode.getHomeRoom();
						Set homeRooms = Collections.singleton(hr);
						dao.update(date, period, chair, homeRooms);
					}else if(_mode.isChairMode()){
						//学級のリストを使う
						dao.update(date, period, chair, meibo.getStudentHomeRooms());
					}
				}
			}
		}finally{
			if ( null != dao )dao.closeQuietly();
		}
	}

	/**
	 * Marks a schedule slot finished only when QueryHRRollCalled reports that all of the chair's
	 * student homerooms are finished for that date and period.
	 */
	private void updateUsualSch(KenjaDateImpl date, MultiMap chairPeriodMM)throws SQLException{
		QueryHRRollCalled daoQ = null;
		UsualSchUpdate     daoUpd = null;
		try{
			daoQ = new QueryHRRollCalled(_conn, _cm);
			daoUpd = new UsualSchUpdate(_conn, _cm, _params);
			for(Iterator chairIt = chairPeriodMM.keySet().iterator(); chairIt.hasNext(); ){
				final Chair chair = (Chair)chairIt.next();
				Object obj = chairPeriodMM.get(chair);
				if(! (obj instanceof Collection))continue;

				final Meibo   meibo   = Meibo.getInstance(_cm.getCategory(), chair);
				if(meibo == null)continue;

				Collection periods = (Collection)obj;
				for(Iterator periodIt = periods.iterator(); periodIt.hasNext(); ){
					final Period period = (Period)periodIt.next();
					// If the query fails, isFinished returns false, so the slot stays unmarked
					// rather than failing the save.
					if(daoQ.isFinished(date, period, chair, meibo.getStudentHomeRooms())){
						daoUpd.update(date, period, chair);
					}
				}
			}
		}finally{
			if ( null != daoUpd )daoUpd.closeQuietly();
		}
	}

	/**
	 * Same check as the map-based overload, but for one period across a collection of chairs; used
	 * in null mode.
	 */
	private void updateUsualSch(KenjaDateImpl date, Period period, Collection chairs)throws SQLException{
		QueryHRRollCalled daoQ = null;
		UsualSchUpdate     daoUpd = null;
		try{
			daoQ = new QueryHRRollCalled(_conn, _cm);
			daoUpd = new UsualSchUpdate(_conn, _cm, _params);
			for(Iterator chairIt = chairs.iterator(); chairIt.hasNext(); ){
				final Chair chair = (Chair)chairIt.next();
				final Meibo   meibo   = Meibo.getInstance(_cm.getCategory(), chair);
				if(meibo == null)continue;

				if(daoQ.isFinished(date, period, chair, meibo.getStudentHomeRooms())){
					daoUpd.update(date, period, chair);
				}
			}
		}finally{
			if ( null != daoUpd )daoUpd.closeQuietly();
		}
	}

	/**
	 * The dirty-petition map is read from the matrix after the attendance rows are saved and
	 * before clearDirty runs; each student maps to the periods whose petitions become executed.
	 */
	private void updatePetition(AttendMatrix matrix)throws SQLException{
		PetitionUpdate daoUpd = null;
		try{
			KenjaDateImpl date = matrix.getDate();
			daoUpd = new PetitionUpdate(_conn, _cm, _params);
			Map map = matrix.getDirtyPetitionMap();
			for(Iterator it = map.keySet().iterator(); it.hasNext(); ){
				Student student = (Student)it.next();
				Collection coll = (Collection)map.get(student);
				for(Iterator periodIt = coll.iterator(); periodIt.hasNext(); ){
					Period period = (Period)periodIt.next();
					daoUpd.update(student, period, date);
				}
			}
		}finally{
			if ( null != daoUpd )daoUpd.closeQuietly();
		}
	}

	/**
	 * Only EDITED records are written. CLEAN records and any other mark return 0 and touch
	 * nothing.
	 */
	private int saveOne(Delete daoDel, Insert daoIns, KenjaDateImpl date, Attendance attend)throws SQLException{
		final Attendance.DirtyMark mark = attend.getDirtyMark();
		if(Attendance.DirtyMark.CLEAN == mark){
			return 0;
		}

		if(Attendance.DirtyMark.EDITED == mark){
			// The delete is keyed by student, date and period only, so an existing row is removed
			// whichever chair it belongs to. The delete always runs, so an edited record that
			// needs no saving ends up with no row.
			daoDel.delete(date, attend);
			if(attend.isNeedsToSave()){
				daoIns.insert(date, attend);
			}
			return 1;
		}
		return 0;
	 }

	/**
	 * Sets one petition row to the executed state and stamps the current staff code and time.
	 */
	private static  class PetitionUpdate extends AbstractDaoUpdator {

		public PetitionUpdate(Connection conn, ControlMaster cm, KenjaParameters params) {
			super(DaoUpdateAttendance.log, conn, cm, params);
		}

		public String getUpdateSql() {

			return
			"update ATTEND_PETITION_DAT " +
			"set   EXECUTED = ?, " +//審査する
			" REGISTERCD = ?, " +
			" UPDATED = current timestamp" +
			" where YEAR = ?" +
			"   and SCHREGNO = ?" +
			"   and ATTENDDATE = ?" +
			"   and PERIODCD = ?";
		}

		private void set(KenjaPS ps, Student student, Period period, KenjaDateImpl date)throws SQLException{
			final ControlMaster cm = getControlMaster();
			int c = 1;
			// Parameter order must match the placeholders: executed flag, staff code, year,
			// student, date, period.
			ps.setString(c++, DaoPetition.getExecutedFinished());
			ps.setString(c++, this.getParameters().getStaffCd());
			ps.setString(c++, cm.getCurrentYearAsString());
			ps.setString(c++, student.getCode());
			ps.setDate(c++, date);
			ps.setString(c++, period.getCodeAsString());

		}

		public int update(Student student, Period period, KenjaDateImpl date) throws SQLException {
			KenjaPS ps = ps();
			this.set(ps, student, period, date);
			return super.executeUpdate();
		}

	}

	/**
	 * Marks one usual-schedule row, keyed by date, period, chair, current year and current
	 * semester, as roll-called by the current staff member.
	 */
	private static  class  UsualSchUpdate extends AbstractDaoUpdator {
		public UsualSchUpdate(Connection conn, ControlMaster cm, KenjaParameters params) {
			super(DaoUpdateAttendance.log, conn, cm, params);
		}

		public String getUpdateSql() {
			StringBuffer sql = new StringBuffer();

			sql.append( "update ");
			sql.append( DaoUpdateUsualSchedule.getTableName() );
			sql.append( " set ");
			sql.append( "  EXECUTED = ?,");//出欠済み
			sql.append( "  ATTESTOR = ?,");//認印＝＝職員コード。最終編集者
			sql.append( "  REGISTERCD = ?,");//最終編集者の職員コード
			sql.append( "  UPDATED = current timestamp");
			sql.append( " where EXECUTEDATE = ?");
			sql.append( "   and PERIODCD = ?");
			sql.append( "   and CHAIRCD = ?");
			sql.append( "   and YEAR = ?");
			sql.append( "   and SEMESTER = ?");

			return sql.toString();
		}

		private void set(KenjaPS ps, KenjaDateImpl date, Period period, Chair chair)throws SQLException{
			final ControlMaster cm = getControlMaster();
			int c = 1;
			ps.setString(c++, UsualSchedule.RollCalledDiv.FINISHED.getCode());
			ps.setString(c++, this.getParameters().getStaffCd());
			// The staff code fills both the attestor and the register columns.
			ps.setString(c++, this.getParameters().getStaffCd());
			ps.setDate(c++,   date.getSQLDate());
			ps.setString(c++, period.getCodeAsString());
			ps.setString(c++, chair.getCode());
			ps.setString(c++, cm.getCurrentYearAsString());
			ps.setString(c++, cm.getCurrentSemester().getCodeAsString());
		}

		public int update(KenjaDateImpl date, Period period, Chair chair) throws SQLException {
			KenjaPS ps = ps();
			this.set(ps, date, period, chair);
			return super.executeUpdate();
		}
	}

	/**
	 * Loads the per-homeroom roll-call states of one date, period and chair, and decides whether
	 * the slot counts as finished.
	 */
	private  static class QueryHRRollCalled extends AbstractDaoLoader implements QuietlyClosable {

		/**
		 * Groups homerooms by roll-call state; it is filled by mapToInstance and cleared at the
		 * start of each isFinished call.
		 */
		private final MultiMap _mmap = new MultiHashMap();
		private Connection _conn;
		private final ControlMaster _cm;

		/**
		 * Query keys read by getQueryParams; isFinished sets them before each load.
		 */
		private KenjaDateImpl _date;
		private Period _period;
		private Chair _chair;

		public QueryHRRollCalled(Connection dbCon, ControlMaster cm) throws SQLException{
			super(DaoUpdateAttendance.log);
			_conn = dbCon;
			_cm = cm;
		}

		/**
		 * Commits and closes the shared connection, not a private one.
		 */
		public void closeQuietly(){
			DbUtils.commitAndCloseQuietly(_conn);
			_conn = null;
		}


		/**
		 * Stores the keys, clears the previous result, and then loads; the rows are expected to
		 * reach mapToInstance, which fills _mmap.
		 */
		public boolean isFinished(KenjaDateImpl date, Period period, Chair chair, Collection homeRooms){
			_date = date;
			_period = period;
			_chair = chair;

			_mmap.clear();

			try{
				load(_conn, _cm);
				return isFinished0(homeRooms);
			}catch(SQLException e){
				DaoUpdateAttendance.log.error("QueryHRRollCalled#isFinished()", e);
				return false;
			}finally{
				// Commits even after a failure, so the next call starts a fresh unit of work on
				// the shared connection.
				if(null != _conn){try{_conn.commit();}catch(SQLException ignore){}}
			}
		}

		private boolean isFinished0(Collection homeRooms){
			// With no roll-call rows for the slot the table is not used as a flag, and the slot
			// counts as finished.
			if (null == _mmap.values() || _mmap.values().isEmpty() ) {
				return true;//小テーブルにレコードがない場合はフラグとして使わない
			}

			// Any homeroom still not yet roll-called makes the slot unfinished.
			Object notYet = _mmap.get(UsualSchedule.RollCalledDiv.NOTYET);
			if (notYet instanceof Collection && ! ((Collection)notYet).isEmpty()) {
				return false;//未と更新可能が混在
			}

			Object finished = _mmap.get(UsualSchedule.RollCalledDiv.FINISHED);
			if (finished instanceof Collection) {
				Collection finishedHRs = (Collection)finished;
				// Finished only if the finished homerooms cover every requested one; for example,
				// finished {1-1, 1-2} covers {1-1} but not {1-1, 1-3}.
				return finishedHRs.containsAll(homeRooms);
			}else{
				return false;
			}
		}

		//jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader
		public Object mapToInstance(Map map) {
			// Returns a message string for a row it cannot map and null for a row it has added to
			// _mmap.
			Object rtn = null;

			final MyEnum.Category cat = _cm.getCategory();
			final HomeRoom gradeCls = HomeRoom.getInstance(cat, MapUtils.getString(map, "grade") , MapUtils.getString(map, "room"));

			if(null == gradeCls){
				rtn = "不明なホームルーム(grade, room)";
			}else{
				// A missing state column falls back to -1 before the lookup, and that case is
				// reported as unknown when the lookup returns null.
				final UsualSchedule.RollCalledDiv rollCalledDiv = UsualSchedule.RollCalledDiv.getInstance(MapUtils.getIntValue(map,"rollCalledDiv",-1));

				if(null == rollCalledDiv ){
					rtn = "不明な出欠実施区分(rollCalledDiv)";
				}else{
					// A homeroom that appears in several rows with the same state is added once
					// per row.
					_mmap.put(rollCalledDiv, gradeCls);
				}
			}
			return rtn;
		}
		 //jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader
		public String getQuerySql() {
			StringBuffer sql = new StringBuffer();

			sql.append( "select" );
			sql.append( "    GRADE as grade,");
			sql.append( "    HR_CLASS as room,");
			sql.append( "    EXECUTED as rollCalledDiv");

			sql.append(" from ");
			sql.append(	DaoUpdateUsualScheduleHRRollCalled.getTableName() );

			sql.append( " where EXECUTEDATE = ?");
			sql.append( "   and PERIODCD = ?");
			sql.append( "   and CHAIRCD = ?");

			return sql.toString();
		}

		/**
		 * The order must match the three placeholders: date, period, chair.
		 */
		public Object[] getQueryParams(ControlMaster cm){
			return new Object[]{_date.getSQLDate(), _period.getCodeAsString(), _chair.getCode()};
		}
	}

	private static class Insert extends AbstractDaoUpdator{

		public Insert(Connection conn, ControlMaster cm, KenjaParameters params) {
			super(DaoUpdateAttendance.log, conn, cm, params);
		}

		public String getUpdateSql() {

			StringBuffer sql = new StringBuffer();

			sql.append("insert into ");
			sql.append( DaoUpdateAttendance.getTableName() );
			sql.append( " (");
			sql.append( " SCHREGNO,");
			sql.append( " ATTENDDATE,");
			sql.append( " PERIODCD,");
			sql.append( " CHAIRCD,");
			sql.append( " DI_CD,");
			sql.append( " DI_REMARK_CD,");
			sql.append( " DI_REMARK,");
			sql.append( " YEAR,");
			sql.append( " REGISTERCD,");
			sql.append( " UPDATED");

			sql.append( ") values (" );

			// Nine placeholders for the columns before UPDATED, which takes the database's current
			// timestamp.
			sql.append( " ?,?,?,?,?,?,?,?,?,current timestamp");
			sql.append( ")");

			return sql.toString();
		}

		private void set(KenjaPS ps, KenjaDateImpl date, Attendance attend)throws SQLException{

			ControlMaster cm = getControlMaster();

			int c = 1;
			ps.setString(c++, attend.getStudent().getCode());
			ps.setDate(c++, date.getSQLDate());
			ps.setString(c++, attend.getPeriod().getCodeAsString());
			ps.setString(c++, attend.getChair().getCode());

			// The code written is the absence kind with the petition applied, not the raw edited
			// kind.
			ps.setString(c++, attend.getKintaiWithPetition().getAltCode().toString());

			KintaiRemark remark = attend.getRemarkWithPetition();
			// An empty remark is stored as SQL null rather than as a code.
			if(KintaiRemark.isEmpty(remark)){
				ps.setString(c++, null);
			}else{
				ps.setString(c++, remark.getCode());
			}

			// A null remark text is stored as an empty string, so the column never receives null
			// from this statement.
			ps.setString(c++, StringUtils.defaultString(attend.getRemarkTextWithPetition(), ""));

			ps.setString(c++, cm.getCurrentYearAsString());
			ps.setString(c++ ,getParameters().getStaffCd());
		}

		public int insert(KenjaDateImpl date, Attendance attend) throws SQLException {
			KenjaPS ps = ps();
			this.set(ps, date, attend);
			return super.executeUpdate();
		}
	}

	private static class Delete extends AbstractDaoUpdator {

		public Delete(Connection conn, ControlMaster cm, KenjaParameters params) {
			super(DaoUpdateAttendance.log, conn, cm, params);
		}

		public String getUpdateSql() {
			StringBuffer sql = new StringBuffer();

			sql.append( "delete from ");
			sql.append( DaoUpdateAttendance.getTableName() );
			// Matches the key that saveOne relies on to replace a record before it is re-inserted.
			sql.append( " where SCHREGNO = ?");
			sql.append( "   and ATTENDDATE = ?");
			sql.append( "   and PERIODCD = ?");

			return sql.toString();
		}

		private void set(KenjaPS ps, KenjaDateImpl date, Attendance attend)throws SQLException{
			int c = 1;
			ps.setString(c++, attend.getStudent().getCode());
			ps.setDate(c++, date.getSQLDate());
			ps.setString(c++, attend.getPeriod().getCodeAsString());
		}

		public int delete(KenjaDateImpl date, Attendance attend) throws SQLException {
			KenjaPS ps = ps();
			this.set(ps, date, attend);
			return super.executeUpdate();
		}
	}
}

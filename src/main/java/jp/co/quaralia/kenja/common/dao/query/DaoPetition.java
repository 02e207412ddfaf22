/*
 * Applies attendance petitions for one date onto an attendance matrix. getInstance stores the
 * matrix on the single shared instance, so it must be called before getQuerySql, getQueryParams or
 * mapToInstance, which all read it. The query selects petitions for the current year and the
 * matrix date that are not executed, limited to the matrix's students, newest update first. Each
 * row resolves student, period and kintai, then sets the petition only on an attendance that has
 * none yet, so the newest petition per slot wins.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Collection;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.AttendMatrix;
import jp.co.quaralia.kenja.common.domain.Attendance;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Kintai;
import jp.co.quaralia.kenja.common.domain.KintaiRemark;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Student;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DaoPetition extends AbstractDaoLoader {

	public static final String TABLE_NAME = "ATTEND_PETITION_DAT";
	public static final String TABLE_NAME2 = "NAME_MST";
	public static final String NAMECD1 = "C900";
	final static Log log = LogFactory.getLog(DaoPetition.class);

	private static final DaoPetition INSTANCE = new DaoPetition();

	/**
	 * This is the matrix from the last getInstance call, shared by every user of the instance.
	 */
	private AttendMatrix _matrix;
	
	// 執行済みを表すEXECUTEDの値
	private static final String EXECUTED_FINISHED = "1";

	public static AbstractDaoLoader getInstance(AttendMatrix matrix) {
		INSTANCE._matrix = matrix;
		return INSTANCE;
	}

	private DaoPetition() { super(log); }

	public static String getExecutedFinished() { return EXECUTED_FINISHED; }

	// もし、構成を変えてしまったらgetQueryParams()も修正して
	public String getQuerySql() {

		Collection students =_matrix.getStudents();
		// This sizes the buffer only, for example 40 students give 1024 + 640 = 1664 characters;
		// the buffer still grows if needed.
		StringBuffer sb = new StringBuffer(1024 + 16 * students.size());
		// select--
        sb.append("select");
		sb.append("    t1.SCHREGNO as student,");
		sb.append("    t1.PERIODCD as period,");
		sb.append("    t1.DI_CD as kintai,");
		sb.append("    t2.ABBV1 as remarkCd, ");
		sb.append("    t1.DI_REMARK as remarkText");
		// テーブル定義
        sb.append("  from ");
		sb.append(TABLE_NAME);
		// alias
        sb.append(" t1 ");
        // left join--
        sb.append("  left join ");
        sb.append(TABLE_NAME2);
        sb.append(" t2 ");
        // This is the first placeholder, so NAMECD1 must come first in getQueryParams; the order
        // of the ? markers must match that array.
        sb.append("    on t2.NAMECD1 = ? ");
        sb.append("    and t2.NAMECD2 = DI_REMARK_CD ");
        // where条件--
        sb.append("  where t1.YEAR = ?");
        sb.append("    and t1.ATTENDDATE = ?");
        sb.append("    and t1.EXECUTED <> ?"); // 執行済みの届けは対象外
        // 対象の学籍番号で絞り込む
        DaoDomainItemsUtils.sqlCondition(" and ", "SCHREGNO", sb, students);
        // The newest petitions come first; together with the hasPetition check in mapToInstance,
        // older petitions for the same slot are skipped.
        sb.append("  order by t1.UPDATED desc");
		String rtn = sb.toString();
                if(log.isDebugEnabled()) {
                    log.debug("sql=[" + rtn + "]");
                }
		return rtn;
	}

	public Object mapToInstance(Map map) {
		// 失敗時は理由の文字列を返す
        Object rtn = null;
		MyEnum.Category category = this._cm.getCategory();
		Student student = Student.getInstance(category, MapUtils.getString(map, "student"));
		// Each failed lookup sets a reason string and stops further resolution for that row.
		if(null == student) { rtn= "不明な学籍番号(student)"; }
        else {
        	Period period = Period.getInstance(category, MapUtils.getString(map, "period"));
        	if(null == period) { rtn= "不明な校時コード(period)"; }
        	else {
        		Kintai kintai = Kintai.getInstance(category, MapUtils.getString(map, "kintai"));
                if (null == kintai) {
                	rtn= "不明な勤怠コード(kintai)";
                } else {
                	// This runs for every row with a resolved student, period and kintai, even
                	// when the slot later turns out missing or already filled.
                	_matrix.createDirtyPetitionListAt(student);
                	Attendance attendance = _matrix.get(student, period);
                	if(null == attendance) {
                		rtn= "届けに対応する時間割が無い(student, period)";
                	} else if(attendance.hasPetition()) {
                		// 既に届けが設定済みなので、新規作成の必要無し
                	} else {
                		// remarkCd is null when the left join finds no name row, for example when
                		// the remark code is empty.
                		KintaiRemark remark = KintaiRemark.getInstance(category, MapUtils.getString(map, "remarkCd"));
                		String remarkText = MapUtils.getString(map, "remarkText");
                		attendance.setPetitionFrom(kintai, remark, remarkText);
    				}
				}
			}
		}
		// null means success, which includes the case where an earlier petition already occupied
		// the slot.
		return rtn;
	}

	public Object[] getQueryParams(ControlMaster cm) {
		// The values are in placeholder order: name code, year, date, executed flag.
		return new Object[] { NAMECD1
                            , cm.getCurrentYearAsString()
                            , _matrix.getDate().getSQLDate()
							, EXECUTED_FINISHED
		};
	}
}

/*
 * Reads exam rows for the matrix's date range, current year and semester, and attaches an exam
 * item and a record-inputted division to each matching usual schedule. That schedule's data
 * division must already be EXAM. getInstance sets the matrix on a shared singleton, and
 * getQueryParams binds four values in placeholder order. mapToInstance returns the schedule itself
 * on success and a message string on failure.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.ExamItem;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Schedule;
import jp.co.quaralia.kenja.common.domain.ScheduleMatrix;
import jp.co.quaralia.kenja.common.domain.UsualSchedule;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaMapUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DaoUsualScheduleExam extends AbstractDaoLoader {
	public static final String TABLE_NAME = "SCH_CHR_TEST";

	static final Log	log = LogFactory.getLog(DaoUsualScheduleExam.class);
    /**
     * Typed as the concrete class, so getInstance needs no cast.
     */
    private static final DaoUsualScheduleExam INSTANCE = new DaoUsualScheduleExam();	
	
	private ScheduleMatrix _matrix;

	
	private DaoUsualScheduleExam() {
		super(log);
	}
	
	
	static public DaoUsualScheduleExam getInstance(ScheduleMatrix matrix) {
		// Replaces the matrix left by any earlier call.
		INSTANCE._matrix = matrix;
		return (INSTANCE);
	}


	/// internal methods ///////////////////////////////////////////////////////
	
	private ExamItem createExamItem(String examKindCd, String examItemCd) {
	    MyEnum.Category cat = _cm.getCategory();
	    // An unknown kind code still yields a kind, named with the fallback text passed here.
	    ExamItem.Kind examKind = ExamItem.Kind.create(cat, examKindCd, "不明な考査種別");
	    String examItemName;
	    // "01".equals also handles a null item code without an exception. A fixed kind with item
	    // "01" gives 定期考査; any other pair, such as fixed with "02", gives the placeholder name.
	    if (examKind.isFixed() && "01".equals(examItemCd)) {
	        examItemName = "定期考査";
	    } else {
	        examItemName = "不明な考査項目";
	    }
	    // Attaches the current semester code, so items built in one load all carry the same
	    // semester.
	    return ExamItem.create(cat, _cm.getCurrentSemester().getCode(), examKind, examItemCd, examItemName, false);
	}

	/// overriding methods /////////////////////////////////////////////////////

	/**
	 * 考査データを時間割に設定する。
	 * 
	 * @return 成功した場合は時間割、失敗した場合はエラーメッセージ
	 */
	public Object mapToInstance(Map m) {
        Object rtn = null;
        MyEnum.Category cat = _cm.getCategory();

		KenjaDateImpl date = KenjaMapUtils.getKenjaDateImpl(m, "date");
		Period period = Period.getInstance(cat, MapUtils.getString(m, "period"));
    	if (null == period) return "不明な校時コード(period)";

        
        Chair chair = Chair.getInstance(cat, MapUtils.getString(m, "chair"));
	    if (null == chair)  return "不明な講座コード(chair)";
        
	    // Rows whose slot is not in the matrix are reported rather than creating a schedule.
	    Schedule _schedule = _matrix.get(date, period, chair);
	    if (null == _schedule) return "時間割が存在しない(date, period, chair)";
        
	    if (! (_schedule instanceof UsualSchedule))
            return "通常時間割ではない:" + _schedule.getClass().getName();
	    UsualSchedule _usual = (UsualSchedule) _schedule;
	    UsualSchedule.DataDiv dataDiv = _usual.getDataDiv();
	    // Calling equals on the constant also sends a null division to the error path.
	    if (! UsualSchedule.DataDiv.EXAM.equals(dataDiv)) {
	        return "考査時間割ではない:" + dataDiv;
	    }

	    // A new item is built for every row; none are cached across rows.
	    ExamItem examItem = createExamItem(MapUtils.getString(m, "examKindCd"), MapUtils.getString(m, "examItemCd"));
	    // The SQL coalesces EXECUTED to '0', so this code is never null from the query.
	    UsualSchedule.ExamRecordInputtedDiv eriDiv = UsualSchedule.ExamRecordInputtedDiv.getInstance(MapUtils.getString(m, "examRecordInputtedDiv"));
	    
	    _usual.setExamItem(examItem);
	    _usual.setExamRecordInputtedDiv(eriDiv);
		
	    // Unlike the sibling loaders, success returns the updated schedule.
	    rtn = _schedule;
		return rtn;
	}


	public String getQuerySql() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append("select");
		sb.append("    EXECUTEDATE as date,");
		sb.append("    PERIODCD as period,");
		sb.append("    CHAIRCD as chair,");
        sb.append("    TESTKINDCD as examKindCd,");
        sb.append("    TESTITEMCD as examItemCd,");
		// A missing EXECUTED value becomes '0' before it reaches mapToInstance.
		sb.append("    coalesce(EXECUTED, '0') as examRecordInputtedDiv");
		sb.append("  from " + DaoUsualScheduleExam.TABLE_NAME);
		sb.append("  where EXECUTEDATE between ? and ?");
        // Year and semester are the third and fourth parameters, after the two dates.
        sb.append("    and YEAR = ?");
        sb.append("    and SEMESTER = ?");
		sb.append("  order by");
		sb.append("    EXECUTEDATE, PERIODCD, CHAIRCD, TESTKINDCD, TESTITEMCD");
		return sb.toString();
	}


	public Object[] getQueryParams(ControlMaster cm) {
	    KenjaDate[] dates = _matrix.getDays();
	    KenjaDate[] term = _matrix.getTerm();
	    // Without a term, the first and last matrix days are used. For example, days d1..d5 give
	    // [d1, d5].
	    if (null == term) {
	        term = new KenjaDate[]{dates[0], dates[dates.length - 1]};
	    }
		// Order must match the placeholders: start date, end date, year string, semester code
		// string.
		return new Object[] {
			((KenjaDateImpl)term[0]).getSQLDate(),
			((KenjaDateImpl)term[1]).getSQLDate(),
			cm.getCurrentYearAsString(),
			cm.getCurrentSemester().getCodeAsString()
		};
	}

}

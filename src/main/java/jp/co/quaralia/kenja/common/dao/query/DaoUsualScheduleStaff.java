/*
 * Loads staff assignments from SCH_STF_DAT for each row whose EXECUTEDATE lies between the first
 * and last given dates, and files each staff under its date, period and chair in a SpecialStaffs.
 * Only one instance exists. Calling getInstance stores the dates and the target, and it must come
 * before the query runs. mapToInstance handles one result row, given as a map keyed by the column
 * aliases. A later getInstance call replaces the dates and target for everyone holding the
 * instance.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDate;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Staff;
import jp.co.quaralia.kenja.common.util.KenjaMapUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 通常授業の担当者データ。
 * 
 * <p>キー:日付-校時-講座<br>
 * 値:Staffリスト<br></p>
 */
public final class DaoUsualScheduleStaff extends AbstractDaoLoader {
	/** for table name */
	public static final String TABLE_NAME = "SCH_STF_DAT";
	
	/** for logger */
	static final Log log = LogFactory.getLog(DaoUsualScheduleStaff.class);
	
	/**
	 * This is the one shared instance, and its fields hold only what the latest getInstance call
	 * stored.
	 */
	private final static DaoUsualScheduleStaff INSTANCE = new DaoUsualScheduleStaff();
	private KenjaDate[] _dates;
	private SpecialStaffs _specials;
	
	/**
	 * コンストラクター<br>
	 * do nothing.
	 */
	private DaoUsualScheduleStaff() {
		super(log);
	}
	
	/**
	 * 対象日付を与えて、自分自身を返す。<br>
	 * 前回呼出時の内部状態は破棄される。
	 * @param dates 対象日付。
	 * @param specials 読込データの格納先。
	 * @return 自分自身
	 */
	public static DaoUsualScheduleStaff getInstance(final KenjaDate[] dates, SpecialStaffs specials) {
		INSTANCE._dates = dates;
		INSTANCE._specials = specials;
		return INSTANCE;
	}

	/**
	 * SQL文を実行して得たRecordから、担当者を読込データの格納先に追加する。
	 * @param in in.
	 * @return 不正なRecordならエラー文言、正常ならnull。
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object mapToInstance(final Map in) {
		Object rtn = null;
		
		// The fields are checked in the order date, period, chair, staff. The first one that
		// cannot be resolved decides the message returned, and the row is then not stored.
		final KenjaDateImpl date = KenjaMapUtils.getKenjaDateImpl(in, "date");
		if (null == date) {
			rtn = "不明な日付(date)";
		} else {
			final Period period = Period.getInstance(_cm.getCategory(), MapUtils.getString(in, "period"));
			if (null == period) {
				rtn = "不明な校時コード(period)";
			} else {
				final Chair chair = Chair.getInstance(_cm.getCategory(), MapUtils.getString(in, "chair"));
				if (null == chair) {
					rtn = "不明な講座コード(chair)";
				} else {
					final Staff staff = Staff.getInstance(_cm.getCategory(), MapUtils.getString(in, "staff"));
					if (null == staff) {
						rtn = "不明な職員コード(staff)";
					} else {
						// Several staff for the same date, period and chair collect under one key,
						// in the row order set by the order by clause.
						_specials.put(date, period, chair, staff);
						rtn = null;
					}
				}
			}
		}
		
		return rtn;
	}

	/**
	 * SQL文を作成する。
	 * @return 作成したSQL。
	 */
	public String getQuerySql() {
		StringBuffer sql = new StringBuffer();
		sql.append("select");
		sql.append("    EXECUTEDATE as date");
		sql.append(",    PERIODCD as period");
		sql.append(",    CHAIRCD as chair");
		sql.append(",    STAFFCD as staff");
		sql.append("  from ").append(TABLE_NAME);
		sql.append("  where EXECUTEDATE between ? and ?");
		sql.append("  order by");
		sql.append("    EXECUTEDATE, PERIODCD, CHAIRCD, STAFFCD");
		return sql.toString();
	}

	public Object[] getQueryParams(final ControlMaster cm) {
		// Only the first and last elements are used as the range, so dates must be non-empty,
		// sorted ascending and made of KenjaDateImpl. For dates {d1, d3}, rows dated d2 are loaded
		// as well.
		return new Object[] {
				((KenjaDateImpl) _dates[0]).getSQLDate(),
				((KenjaDateImpl) _dates[_dates.length - 1]).getSQLDate(),
			};
	}

}

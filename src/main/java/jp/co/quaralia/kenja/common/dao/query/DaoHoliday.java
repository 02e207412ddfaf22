/*
 * Loads the holidays whose fiscal year, as given by the database's FISCALYEAR function, matches
 * the current year, and builds a Holiday from each date and remark in date order.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Holiday;
import jp.co.quaralia.kenja.common.util.KenjaMapUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DaoHoliday extends AbstractDaoLoader {
	public static final String TABLE_NAME = "HOLIDAY_MST";
	private static final Log log = LogFactory.getLog(DaoHoliday.class);

	private static final AbstractDaoLoader INSTANCE = new DaoHoliday();
	private DaoHoliday() {
		super(log);
	}
	/** インスタンス取得 */
	public static AbstractDaoLoader getInstance() {
		return INSTANCE;
	}

	@Override
	public Object mapToInstance(final Map map) {
		// Neither the date nor the remark is checked here; whatever the helpers return goes
		// straight to Holiday.create.
		return Holiday.create(_cm.getCategory(),
				KenjaMapUtils.getKenjaDateImpl(map, "date"),
				MapUtils.getString(map, "remark"));
	}

	@Override
	public String getQuerySql() {
		return "select"
				+ "    HOLIDAY as date,"
				+ "    REMARK as remark"
				+ "  from " + TABLE_NAME
				+ "  where"
				+ "    FISCALYEAR(HOLIDAY) = ?"
				+ "  order by"
				+ "    HOLIDAY"
				;
	}

	@Override
	public Object[] getQueryParams(final ControlMaster cm) {
		// The current year string fills the one placeholder compared with FISCALYEAR(HOLIDAY).
		return new Object[]{cm.getCurrentYearAsString()};
	}
}

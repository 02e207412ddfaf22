/*
 * Loads each facility of the current year in code order and builds a Facility from its code,
 * abbreviation and chair capacity.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Facility;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DaoFacility extends AbstractDaoLoader {
	public static final String TABLE_NAME = "V_FACILITY_MST";
	private static final Log log = LogFactory.getLog(DaoFacility.class);

	private static final AbstractDaoLoader INSTANCE = new DaoFacility();
	private DaoFacility() {
		super(log);
	}
	/** インスタンス取得 */
	public static AbstractDaoLoader getInstance() {
		return INSTANCE;
	}

	@Override
	public Object mapToInstance(final Map map) {
		// Capacity falls back to 0 here as well as in the SQL coalesce, so a null column gives 0
		// either way.
		return Facility.create(_cm.getCategory(),
				MapUtils.getString(map, "code"),
				MapUtils.getString(map, "abbr"),
				MapUtils.getIntValue(map, "chairCapacity", 0)
				);
	}

	@Override
	public String getQuerySql() {
		return "select"
				+ "    FACCD as code,"
				+ "    FACILITYABBV as abbr,"
				+ "    coalesce(CHR_CAPACITY, 0) as chairCapacity"
				+ "  from " + TABLE_NAME
				+ "  where"
				+ "    YEAR = ?"
				+ "  order by"
				+ "    FACCD"
				;
	}

	@Override
	public Object[] getQueryParams(final ControlMaster cm) {
		// Binds the current year to the single YEAR placeholder in getQuerySql.
		return new Object[]{cm.getCurrentYearAsString()};
	}
}

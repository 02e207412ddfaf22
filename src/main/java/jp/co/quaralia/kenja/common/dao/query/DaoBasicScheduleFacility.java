/*
 * Reads chair-to-facility pairs for the current year and semester and adds each facility to its
 * chair as a basic facility. Apart from the ControlMaster it inherits, it holds no state, so
 * getInstance simply returns the shared instance.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.Chair;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Facility;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 講座で使用する施設を読み込むクラスです。<br>
 * <br>
 *
 *
 */
public final class DaoBasicScheduleFacility extends AbstractDaoLoader {
	/** 講座施設 */
	public static final String TABLE_NAME = "CHAIR_FAC_DAT";

	/**
	 * LOG
	 */
	private static final Log log = LogFactory.getLog(DaoBasicScheduleFacility.class);

	/**
	 * 講座施設テーブルのDAO
	 */
	private static final DaoBasicScheduleFacility INSTANCE = new DaoBasicScheduleFacility();

	/**
	 * コンストラクター
	 */
	private DaoBasicScheduleFacility() { super(log); }

	/**
	 * シングルトンクラスです。
	 * @return インスタンス
	 */
	public static DaoBasicScheduleFacility getInstance() { return INSTANCE; }

	/* (非 Javadoc)
	 * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#mapToInstance(java.util.Map)
	 */
	public Object mapToInstance(final Map map) {
		// Returns null after adding the facility. It returns a message when either the chair code
		// or the facility code cannot be resolved, checking the chair first.
		Object rtn = null;

		/// 講座
		final Chair chair = Chair.getInstance(_cm.getCategory(),MapUtils.getString(map,"chair"));
		if (null == chair) {
			rtn = "不明な講座コード(chair)";
		} else {
			/// 講座で使用する管理対象設備
			final Facility facility = Facility.getInstance(_cm.getCategory(), MapUtils.getString(map,"facility"));
			if (null == facility) {
				rtn = "不明な施設コード(facility)";
			} else {
				chair.addBasicFacility(facility);
				rtn = null;
			}
		}

		return rtn;
	}

	/* (非 Javadoc)
	 * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
	 */
	public String getQuerySql() {
		// The placeholders are year, then semester, in the same order as getQueryParams. Rows are
		// sorted by chair, then facility.
		return 	"select" +
		"    CHAIRCD as chair," +
		"    FACCD as facility" +

		"  from " + TABLE_NAME +
		"  where" +
		"    YEAR = ?" +
		"  and" +
		"    SEMESTER = ?" +

		"  order by" +
		"    CHAIRCD, FACCD";
	}

	/* (非 Javadoc)
	 * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQueryParams(jp.co.quaralia.kenja.common.domain.ControlMaster)
	 */
	public Object[] getQueryParams(final ControlMaster cm) {
		return new Object[] {
			cm.getCurrentYearAsString(),
			cm.getCurrentSemester().getCodeAsString()
		};
	}
}

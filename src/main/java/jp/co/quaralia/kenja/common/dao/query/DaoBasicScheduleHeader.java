/*
 * Reads the basic timetable headers for the current year and semester, sorted by sequence, and
 * turns each row into a BasicScheduleHeader through BasicScheduleHeader.create. The
 * ControlMaster's category is passed along with each header's sequence, title and update
 * timestamp.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.Timestamp;
import java.util.Map;

import jp.co.quaralia.kenja.common.domain.BasicScheduleHeader;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.util.KenjaToStrUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基本時間割基本情報(プルダウン用)を読み込むクラスです。<br>
 * <br>
 *
 *
 */
public final class DaoBasicScheduleHeader extends AbstractDaoLoader {
	/** 基本時間割基本情報 */
	public static final String TABLE_NAME = "SCH_PTRN_HDAT";

	/**
	 * LOG
	 */
	private static final Log log = LogFactory.getLog(DaoBasicScheduleHeader.class);

	/**
	 * 基本時間割基本情報テーブルのDAO
	 */
	private static final DaoBasicScheduleHeader INSTANCE = new DaoBasicScheduleHeader();

	/**
	 * コンストラクター
	 */
	private DaoBasicScheduleHeader() { super(log); }

	/**
	 * シングルトンクラスです。
	 * @return インスタンス
	 */
	public static DaoBasicScheduleHeader getInstance() { return INSTANCE; }

	/* (非 Javadoc)
	 * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#mapToInstance(java.util.Map)
	 */
	public Object mapToInstance(final Map map) {
		// UPDATED is cast to Timestamp, so the value the driver returns for that column has to be
		// a Timestamp. The timestamp is turned into a string before it is passed to create.
		return BasicScheduleHeader.create(
				/// 年度学期データ範囲判定
				_cm.getCategory(),
				/// 基本時間割コード
				MapUtils.getInteger(map, "seq"),
				/// 基本時間割タイトル
				MapUtils.getString(map, "title"),
				/// タイムスタンプ
				KenjaToStrUtils.toString((Timestamp)MapUtils.getObject(map,"timeStamp")));
	}

	/* (非 Javadoc)
	 * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
	 */
	public String getQuerySql() {
		// The "1 <= BSCSEQ" condition leaves out sequences of zero or below. The two placeholders
		// are year and semester.
		return 	"select" +
		"    BSCSEQ as seq," +
		"    TITLE as title," +
		"    UPDATED as timeStamp" +

		"  from " + TABLE_NAME +
		"  where" +
		"    YEAR = ?" +	/// 対象年度
		"  and" +
		"    SEMESTER = ?" +	/// 対象学期
		"  and" +
		"    1 <= BSCSEQ" +

		"  order by" +
		"    BSCSEQ";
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

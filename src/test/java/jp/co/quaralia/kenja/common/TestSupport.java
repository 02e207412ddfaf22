package jp.co.quaralia.kenja.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.KenjaDateImpl;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.Semester;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import db2standin.Db2StandIn;

/**
 * Shared test fixture: a new stand-in database, rows, dates and a control master.
 */
public final class TestSupport {
	private TestSupport() {}

	/** a connection to a new database with the library's schema */
	public static Connection newDatabase() throws SQLException {
		return Db2StandIn.connect(Db2StandIn.createDatabase());
	}

	/** runs one statement with its parameters */
	public static int exec(final Connection conn, final String sql, final Object... params) throws SQLException {
		final PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i] instanceof KenjaDateImpl
						? ((KenjaDateImpl) params[i]).getSQLDate() : params[i]);
			}
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public static KenjaDateImpl date(final String yyyyMMdd) {
		try {
			return KenjaDateImpl.getInstance(yyyyMMdd);
		} catch (final ParseException e) {
			throw new IllegalArgumentException(yyyyMMdd);
		}
	}

	/** periods "1".."n" in the category, in display order */
	public static Period[] periods(final MyEnum.Category category, final int n) {
		final Period[] rtn = new Period[n];
		for (int i = 0; i < n; i++) {
			rtn[i] = Period.create(category, String.valueOf(i + 1), (i + 1) + "校時", String.valueOf(i + 1), false);
		}
		return rtn;
	}

	/**
	 * A control master of year 2020 in the category, with semesters 1 (Apr-Aug), 2 (Sep-Dec),
	 * 3 (Jan-Mar) and 9 (the year), the first one current, attendance closed up to 2020-04-30.
	 */
	public static ControlMaster controlMaster(final MyEnum.Category category) {
		final Semester first = Semester.create(category, 1, date("2020-04-01"), date("2020-08-31"));
		Semester.create(category, 2, date("2020-09-01"), date("2020-12-31"));
		Semester.create(category, 3, date("2021-01-01"), date("2021-03-31"));
		Semester.create(category, 9, date("2020-04-01"), date("2021-03-31"));
		return new ControlMaster(category, "2020", first, date("2020-04-30"));
	}
}

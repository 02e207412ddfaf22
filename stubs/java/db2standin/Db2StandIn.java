/*
 * Stand-in (not part of the library): DB2 can't be had here, so H2 1.4.200 in DB2 mode runs the
 * library's SQL as written. This class opens such a database and adds what H2 lacks:
 * - db2standin.sql: schema DB2INST1, VALUE, INT, FISCALYEAR and the SYSCAT.COLUMNS view;
 * - DB2's SQLCODEs on the errors the library tests for (duplicate key -803/23505, undefined
 *   object -204, truncation -99999/01004), reported by a wrapper around H2's connection;
 * - the column name ROW, a keyword in H2 1.4.200 but not in DB2, quoted on its way to H2;
 * - LENGTH(), which counts bytes in DB2 (UTF-8) but characters in H2, sent to BYTELENGTH().
 */
package db2standin;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

public final class Db2StandIn {
	/** the schema DDL that ships with the library */
	public static final String SCHEMA = "classpath:/jp/co/quaralia/kenja/common/schema-db2.sql";

	private static int count_ = 0;

	private Db2StandIn() {}

	/**
	 * Creates a new empty in-memory database with the stand-in and the library's schema.
	 * @return its JDBC URL, for {@link #connect(String)}
	 */
	public static synchronized String createDatabase() throws SQLException {
		final String url = "jdbc:h2:mem:kenja" + (count_++) + ";MODE=DB2;DB_CLOSE_DELAY=-1";
		final Connection conn = DriverManager.getConnection(url);
		try {
			final Statement st = conn.createStatement();
			st.execute("RUNSCRIPT FROM 'classpath:/db2standin.sql'");
			st.execute("RUNSCRIPT FROM '" + SCHEMA + "'");
		} finally {
			conn.close();
		}
		return url;
	}

	/**
	 * @return a connection to the database of url, with current schema DB2INST1 and DB2's
	 *         SQLCODEs
	 */
	public static Connection connect(final String url) throws SQLException {
		final Connection conn = DriverManager.getConnection(url);
		conn.createStatement().execute("SET SCHEMA DB2INST1");
		return (Connection) wrap(conn, Connection.class);
	}

	/** VALUE(x, y) */
	public static BigDecimal value(final BigDecimal x, final BigDecimal y) {
		return null == x ? y : x;
	}

	/** INT(x) */
	public static Integer toInt(final String x) {
		return null == x ? null : Integer.valueOf(x.trim());
	}

	/** LENGTH(x) in bytes, as DB2 counts them in a UTF-8 database */
	public static Integer byteLength(final String x) throws UnsupportedEncodingException {
		return null == x ? null : new Integer(x.getBytes("UTF-8").length);
	}

	/** FISCALYEAR(date): January to March belong to the year before */
	public static String fiscalYear(final java.sql.Date date) {
		if (null == date) {
			return null;
		}
		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		final int year = cal.get(Calendar.YEAR) - (cal.get(Calendar.MONTH) < Calendar.APRIL ? 1 : 0);
		return String.valueOf(year);
	}

	private static Object wrap(final Object target, final Class type) {
		return Proxy.newProxyInstance(Db2StandIn.class.getClassLoader(), new Class[] {type},
				new InvocationHandler() {
					public Object invoke(final Object proxy, final Method method, final Object[] args)
							throws Throwable {
						if (null != args && 0 < args.length && args[0] instanceof String
								&& !method.getName().startsWith("set")) {
							args[0] = ((String) args[0]).replaceAll("\\bROW\\b", "\"ROW\"")
									.replaceAll("(?i)\\blength\\s*\\(", "BYTELENGTH(");
						}
						final Object rtn;
						try {
							rtn = method.invoke(target, args);
						} catch (final InvocationTargetException e) {
							throw e.getCause() instanceof SQLException
									? toDb2((SQLException) e.getCause()) : e.getCause();
						}
						final Class rt = method.getReturnType();
						if (rt == Statement.class || rt == PreparedStatement.class
								|| rt == CallableStatement.class) {
							return wrap(rtn, rt);
						}
						return rtn;
					}
				});
	}

	/** H2's error codes to DB2's SQLCODE and SQLSTATE */
	static SQLException toDb2(final SQLException e) {
		final String state;
		final int code;
		switch (e.getErrorCode()) {
		case 23505: // DUPLICATE_KEY_1
			state = "23505";
			code = -803;
			break;
		case 42102: // TABLE_OR_VIEW_NOT_FOUND_1
			state = "42704";
			code = -204;
			break;
		case 22001: // VALUE_TOO_LONG_2
			state = "01004";
			code = -99999;
			break;
		default:
			return e;
		}
		final SQLException db2 = new SQLException(e.getMessage(), state, code);
		db2.initCause(e);
		return db2;
	}
}

package jp.co.quaralia.kenja.common;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

import db2standin.Db2StandIn;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests on the stand-in: a new database (and its URL), a new category and its control master
 * (TestSupport.controlMaster) for each test.
 */
public abstract class StandInDatabase {
	/** the JDBC URL of the test's database */
	protected String url;
	protected Connection conn;
	protected MyEnum.Category cat;
	protected ControlMaster cm;

	@Before
	public void openDatabase() throws Exception {
		url = Db2StandIn.createDatabase();
		conn = Db2StandIn.connect(url);
		cat = new MyEnum.Category();
		cm = TestSupport.controlMaster(cat);
	}

	/** the rows of a query as "col1,col2,..." strings */
	protected List rows(final String sql) throws Exception {
		final ResultSet rs = conn.createStatement().executeQuery(sql);
		final List rtn = new ArrayList();
		while (rs.next()) {
			final StringBuffer sb = new StringBuffer();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				sb.append(1 == i ? "" : ",").append(rs.getString(i));
			}
			rtn.add(sb.toString());
		}
		rs.close();
		return rtn;
	}

	@After
	public void closeDatabase() throws Exception {
		conn.close();
		KenjaReInitializer.runAll(cat);
	}
}

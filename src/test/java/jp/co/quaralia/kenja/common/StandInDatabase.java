package jp.co.quaralia.kenja.common;

import java.sql.Connection;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests on the stand-in: a new database, a new category and its control master
 * (TestSupport.controlMaster) for each test.
 */
public abstract class StandInDatabase {
	protected Connection conn;
	protected MyEnum.Category cat;
	protected ControlMaster cm;

	@Before
	public void openDatabase() throws Exception {
		conn = TestSupport.newDatabase();
		cat = new MyEnum.Category();
		cm = TestSupport.controlMaster(cat);
	}

	@After
	public void closeDatabase() throws Exception {
		conn.close();
		KenjaReInitializer.runAll(cat);
	}
}

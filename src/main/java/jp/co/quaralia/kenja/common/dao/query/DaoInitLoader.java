/*
 * Contract for a loader run at start-up with the category, control master, database connection,
 * application properties and parameters.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.sql.SQLException;
import java.util.Properties;

import jp.co.quaralia.kenja.common.dao.DbConnection;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaParameters;

public interface DaoInitLoader {
	/**
	 * Database errors propagate as SQLException.
	 */
	public void load(final MyEnum.Category category, final ControlMaster cm,
			final DbConnection dbcon, final Properties appProp, final KenjaParameters param)
			throws SQLException;
}

/*
 * Loads one metadata record holding the byte-length limit for attendance remark text. The query
 * reads the database's column catalog and takes the smaller declared length of two columns, so a
 * remark that fits the limit fits both. mapToInstance wraps that number with the category of the
 * loader's current control master. The class is a single shared instance, and its query takes no
 * parameters.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.MetaKintaiRemark;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DaoMetaKintaiRemark extends AbstractDaoLoader {

    final static Log log = LogFactory.getLog(DaoMetaKintaiRemark.class);

	private static final DaoMetaKintaiRemark INSTANCE = new DaoMetaKintaiRemark();

	public static DaoMetaKintaiRemark getInstance() {
		return INSTANCE;
	}

	private DaoMetaKintaiRemark() { super(log); }

	@Override
	public Object mapToInstance(Map map) {
        // When the row has no usable value, for example when min() finds no matching column and
        // returns null, the length falls back to 0.
        int lengthAsByte = MapUtils.getIntValue(map, "lengthAsByte", 0);
		return MetaKintaiRemark.create(this._cm.getCategory(), lengthAsByte);
	}

	public String getQuerySql() {
		// Using min keeps the limit valid for both columns: declared lengths of 60 and 150 give a
		// limit of 60.
		String s = "" +
			"select " +
			"  min(LENGTH) as lengthAsByte " +
			"from " +
			"  SYSCAT.COLUMNS " +
			"where " +
			"  TABSCHEMA || '.' || TABNAME || '.' || COLNAME in " +
			"   ( " +
			"   'DB2INST1.NAME_MST.NAME1', " +
			"   'DB2INST1.ATTEND_DAT.DI_REMARK' " +
			"   )" +
			"";
		return s;
	}

	public Object[] getQueryParams(ControlMaster cm) {
		// The SQL has no placeholders, so there are no bind values.
		return null;
	}
}

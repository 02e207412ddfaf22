/*
 * Loads the mock-exam subject master ordered by its code and turns each row into a MockSubClass
 * domain object. For each row, the four-part subject key is looked up as an existing SubClass for
 * the current category. A row whose key does not resolve yields a reason string instead of a
 * domain object. The class is a single shared instance and runs without query parameters.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.MockSubClass;
import jp.co.quaralia.kenja.common.domain.SubClass;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DaoMockSubClass extends AbstractDaoLoader {

	public static final String TABLE_NAME = "MOCK_SUBCLASS_MST";

    private static final Log log = LogFactory.getLog(DaoMockSubClass.class);

	private static final DaoMockSubClass INSTANCE = new DaoMockSubClass();

    /**
     * The declared return type is the base loader, so callers see only the loader contract.
     */
    public static AbstractDaoLoader getInstance() {
		return INSTANCE;
	}

	private DaoMockSubClass() { super(log); }

	public String getQuerySql() {
		String s = "";
		s += "select ";
		s += "   MOCK_SUBCLASS_CD as code, ";
		s += "   CLASSCD as classCd, ";
		s += "   SCHOOL_KIND as schoolKind, ";
		s += "   CURRICULUM_CD as curriculumCd, ";
		s += "   SUBCLASSCD as subClassCd, ";
		s += "   SUBCLASS_NAME as name, ";
		// When the abbreviation is null, a placeholder is built from the code, so code 101 gives
		// "null-101" and abbr is never null for a non-null code.
		s += "   coalesce(SUBCLASS_ABBV,'null-' || MOCK_SUBCLASS_CD) as abbr ";
 		s += " from " + TABLE_NAME + " ";
        s += " order by ";
        s += "   MOCK_SUBCLASS_CD";
		return s;
	}

	public Object[] getQueryParams(ControlMaster cm) {
		return null;
	}

	public Object mapToInstance(Map map) {
		// The subject is resolved from all four key columns together; a mismatch in any one of
		// them makes the lookup fail.
		SubClass subClass = SubClass.getInstance(this._cm.getCategory()
				, MapUtils.getString(map, "classCd")
				, MapUtils.getString(map, "schoolKind")
				, MapUtils.getString(map, "curriculumCd")
				, MapUtils.getString(map, "subClassCd")
			);
		// On failure the method returns a string naming the key columns that did not resolve, not
		// a MockSubClass.
		if (null == subClass) { return "不明な科目情報(classCd,schoolKind,curriculumCd,subClassCd)"; }
		// The resolved SubClass is passed in, so each mock subject refers to a subject found for
		// the same category.
		return MockSubClass.create(this._cm.getCategory()
				, MapUtils.getString(map, "code")
				, subClass
				, MapUtils.getString(map, "name")
				, MapUtils.getString(map, "abbr")
			);
	}
}

/*
 * Loads every mock-exam subject row and turns each into a MockSubClass. The query has no
 * placeholders, so getQueryParams supplies none. mapToInstance reads each row by the column
 * aliases and resolves the linked subject through the category in the inherited _cm.
 */
package jp.co.quaralia.kenja.common.dao.query.nocurriculum;

import java.util.Map;

import jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader;
import jp.co.quaralia.kenja.common.dao.query.DaoMockSubClass;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.MockSubClass;
import jp.co.quaralia.kenja.common.domain.SubClass;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 模試科目用DAO.
 *
 */
public final class DaoMockSubClassNoCurriculum extends AbstractDaoLoader {
    /** テーブル名:模試科目マスター. */
    public static final String TABLE_NAME = "MOCK_SUBCLASS_MST";

    /** ロガー. */
    private static final Log log = LogFactory.getLog(DaoMockSubClass.class);

    /** シングルトン. */
    private static final DaoMockSubClassNoCurriculum INSTANCE = new DaoMockSubClassNoCurriculum();

    /**
     * コンストラクタ. 外部からのインスタンス作成を抑止
     */
    private DaoMockSubClassNoCurriculum() {
        // The logger passed to the parent was obtained under the DaoMockSubClass class, so
        // messages appear under that name.
        super(log);
    }

    /**
     * インスタンス取得.
     * @return インスタンス
     */
    public static AbstractDaoLoader getInstance() {
        return INSTANCE;
    }

    /**
     * 模試科目を作成する.
     * @param map マップ
     * @return 模試科目
     */
    public Object mapToInstance(final Map map) {
        // The subject lookup result is passed on without a null check, so a row with an unknown
        // subject code still reaches MockSubClass.create with whatever the lookup returned.
        return MockSubClass.create(_cm.getCategory(),
                MapUtils.getString(map,"code"),
                SubClass.getInstance(_cm.getCategory(),null,null,null,
                        MapUtils.getString(map,"subClassCode")),
                MapUtils.getString(map,"name"),
                MapUtils.getString(map,"abbr"));
    }

    /**
     * クエリSQLを取得する.
     * <pre>
     * col-1:  MOCK_SUBCLASS_CD as code
     * col-2:  SUBCLASSCD       as subClassCode
     * col-3:  SUBCLASS_NAME    as name
     * col-4:  SUBCLASS_ABBV    as abbr
     * </pre>
     * @return クエリSQL文
     */
    public String getQuerySql() {
        // The abbreviation falls back to 'null-' followed by the mock subject code when the column
        // is null. For example, mock code M01 with no abbreviation yields null-M01.
        final String rtn = "select"+
        "    MOCK_SUBCLASS_CD as code,"+
        "    SUBCLASSCD as subClassCode,"+
        "    SUBCLASS_NAME as name,"+
        "    coalesce(SUBCLASS_ABBV,'null-' || MOCK_SUBCLASS_CD) as abbr"+
        "  from MOCK_SUBCLASS_MST"+
        "  order by"+
        "    MOCK_SUBCLASS_CD"+
        "";
        return rtn;
    }

    /**
     * パラメータを取得する.
     * @param cm コントロールマスター
     * @return パラメータ
     */
    public Object[] getQueryParams(final ControlMaster cm) {
        // Null is returned because the query contains no placeholders to fill.
        return null;
    }
}

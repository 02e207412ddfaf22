/*
 * Loads the current year's subject hint settings from SUBCLASS_HINT_DAT and builds one
 * SubClassHint per row. Each row names a subject by four code columns, plus a hint division and a
 * period. mapToInstance resolves these through the domain lookups and passes them to
 * SubClassHint.create. getQuerySql and getQueryParams supply a statement with a single YEAR
 * placeholder, ordered by subject code.
 */
package jp.co.quaralia.kenja.common.dao.query;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.SubClass;
import jp.co.quaralia.kenja.common.domain.SubClassHint;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ヒント選択科目情報
 *
 */
public final class DaoSubClassHint extends AbstractDaoLoader {
    /** DBテーブル名 */
    public static final String TABLE_NAME = "SUBCLASS_HINT_DAT";

    /** ログクラス */
    private static final Log log = LogFactory.getLog(DaoSubClassHint.class);

    /** このクラスがロード対象にするクエリ */
    private static final AbstractDaoLoader INSTANCE = new DaoSubClassHint();

    /**
     * The constructor is private, so INSTANCE remains the only object returned by getInstance.
     */
    private DaoSubClassHint() {
        super(log);
    }

    /**
     * @return 本クラスのインスタンス
     */
    public static AbstractDaoLoader getInstance() {
        return INSTANCE;
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#mapToInstance(java.util.Map)
     */
    public Object mapToInstance(Map map) {
        final SubClass subClass = SubClass.getInstance(
                _cm.getCategory(),
                MapUtils.getString(map, "classCd"),
                MapUtils.getString(map, "schoolKind"),
                MapUtils.getString(map, "curriculumCd"),
                MapUtils.getString(map, "subClassCd"));
        // An unknown subject ends the row with a message string instead of a hint.
        if (null == subClass) {
            return "不明な科目情報(classCd,schoolKind,curriculumCd,subClassCd)";
        }

        // MapUtils.getIntValue yields 0 when the hintDiv column is missing or not numeric, and
        // that 0 is passed to HintDiv.getInstance.
        final SubClassHint.HintDiv hintDiv = SubClassHint.HintDiv.getInstance(
                MapUtils.getIntValue(map, "hintDiv"));

        final Period period;
        // Only the DONT division skips the period lookup. Every other result of
        // HintDiv.getInstance resolves the PERIODCD column.
        if (SubClassHint.HintDiv.DONT == hintDiv) {
            period = null; /* ヒント設定無しなので、時間は限定しない */
        }
        else {
            period = Period.getInstance(
                    _cm.getCategory(),
                    MapUtils.getString(map, "period"));
        }

        // The subject, the period (null for DONT) and the division go to create in that order.
        return SubClassHint.create(subClass, period, hintDiv);
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQuerySql()
     */
    public String getQuerySql() {
        final StringBuffer sql = new StringBuffer(1024);
        sql.append("select");
        sql.append("    CLASSCD as classCd,");
        sql.append("    SCHOOL_KIND as schoolKind,");
        sql.append("    CURRICULUM_CD as curriculumCd,");
        sql.append("    SUBCLASSCD as subClassCd,");
        sql.append("    HINTDIV as hintDiv,");
        sql.append("    PERIODCD as period");
        sql.append("  from ").append(TABLE_NAME);
        sql.append("  where");
        sql.append("    YEAR = ?");
        sql.append("  order by");
        sql.append("    SUBCLASSCD");

        return sql.toString();
    }

    /**
     * @see jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader#getQueryParams(jp.co.quaralia.kenja.common.domain.ControlMaster)
     */
    public Object[] getQueryParams(final ControlMaster cm) {
        return new Object[]{
                cm.getCurrentYearAsString()
        };
    }
}

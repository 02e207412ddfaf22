/*
 * Loads the subject hint rows for one school year from SUBCLASS_HINT_DAT and turns each row into a
 * SubClassHint. getQuerySql gives SQL with one placeholder, which getQueryParams fills with the
 * control master's current year. mapToInstance reads each row through the SQL column aliases and
 * resolves codes against the category of the inherited _cm field.
 */
package jp.co.quaralia.kenja.common.dao.query.nocurriculum;

import java.util.Map;

import jp.co.quaralia.kenja.common.dao.query.AbstractDaoLoader;
import jp.co.quaralia.kenja.common.dao.query.DaoSubClassHint;
import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.domain.Period;
import jp.co.quaralia.kenja.common.domain.SubClass;
import jp.co.quaralia.kenja.common.domain.SubClassHint;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dao --- ヒント教科取得クエリ
 */
public final class DaoSubClassHintNoCurriculum extends AbstractDaoLoader {

    /** このクラスが参照するテーブル名 */
    public static final String TABLE_NAME = "SUBCLASS_HINT_DAT";

    /** ログ出力 */
    private static final Log log = LogFactory.getLog(DaoSubClassHint.class);

    /**
     * Built once when the class loads; the private constructor keeps it the only instance that
     * getInstance hands out.
     */
    private static final AbstractDaoLoader INSTANCE = new DaoSubClassHintNoCurriculum();

    private DaoSubClassHintNoCurriculum() {
        super(log);
    }

    public static AbstractDaoLoader getInstance() {
        return INSTANCE;
    }

    /**
     * 科目ヒントを生成
     *
     * @param row レコード
     * @return 科目ヒント、科目が不明な場合はエラーメッセージ
     */
    public Object mapToInstance(final Map row) {

        // If the subject code does not resolve, a message String is returned in place of a hint,
        // so the result is either a SubClassHint or a String.
        SubClass subClass = SubClass.getInstance(_cm.getCategory(), null, null, null, MapUtils.getString(row, "subClass"));
        if (null == subClass) {
            return  "不明な科目コード(subClass)";
        }
        // MapUtils.getIntValue gives 0 when hintDiv is missing or not numeric.
        SubClassHint.HintDiv hintDiv = SubClassHint.HintDiv.getInstance(MapUtils.getIntValue(row, "hintDiv"));
        final Period period;
        // For DONT the period column is not read, and the hint gets a null period.
        if (SubClassHint.HintDiv.DONT == hintDiv) {
            period = null;
        } else {
            period = Period.getInstance(_cm.getCategory(), MapUtils.getString(row, "period"));
        }

        return SubClassHint.create(subClass, period, hintDiv);
    }

    /**
     * {@inheritDoc}
     */
    public String getQuerySql() {
        // The aliases subClass, hintDiv and period must match the keys read in mapToInstance.
        return "select "
                + "   SUBCLASSCD as subClass, "
                + "   HINTDIV as hintDiv, "
                + "   PERIODCD as period "
                + " from " + TABLE_NAME + " "
                + " where "
                + "   YEAR = ? "
                + " order by "
                + "   SUBCLASSCD";
    }

    /**
     * {@inheritDoc}
     */
    public Object[] getQueryParams(final ControlMaster cm) {
        // This single value fills the one YEAR placeholder.
        return new Object[]{
                cm.getCurrentYearAsString()
        };
    }
}

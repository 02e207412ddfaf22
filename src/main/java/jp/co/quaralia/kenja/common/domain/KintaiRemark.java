/*
 * Per-student attendance remark codes held as MyEnum entries scoped by a Category, each carrying a
 * code (the enum key) and a remark text. create looks up an existing entry through getInstance and
 * only constructs a new one when none is found. getInstance, getEnumList, getEnumMap, size and
 * clearAll all pass the fixed MYCLASS to the shared MyEnum helpers, so callers never supply the
 * class. The static block hooks clearAll into KenjaReInitializer, and the instance accessors call
 * checkAlive before reading state. isEmpty treats null, the ZZZZZ code or an empty name as an
 * unset remark.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.List;
import java.util.Map;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

import org.apache.commons.lang.StringUtils;

/**
 * 出欠備考コード（個人単位の備考コード）に関するクラス
 * 
 * 
 */
public final class KintaiRemark extends MyEnum {

    //~ Static variables/initializers ==============================================================

    /**
     * 出欠備考コードが未設定状態であることを示すコード
     */
    public static final String EMPTY_CODE = "ZZZZZ";

    /**
     * MyEnumの取り扱い隠蔽用パラメータ
     */
    private static final Class MYCLASS = KintaiRemark.class;

    // カテゴリの解体時に登録をクリアする
    static {
        // Registered under MYCLASS; the runnable receives one category at a time and drops only
        // that category's remark entries through clearAll.
        KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
                public void run(Category category) {
                    KintaiRemark.clearAll(category);
                }
            });
    }

    //~ Instance variables =========================================================================

    /**
     * 備考内容を格納しているフィールド
     */
    private String _name;

    //~ Constructors ===============================================================================

    // 生成/取得
    private KintaiRemark(Category category, String code, String name) {
        // The code becomes the MyEnum key, which getCode later turns back into a string.
        super(category, code);
        _name = name;
    }

    //~ Methods ====================================================================================

    /**
     * {@inheritDoc}
     */
    public String getCode() {
        checkAlive();
        return getKey().toString();
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        checkAlive();

        return _name;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        checkAlive();

        // An empty remark prints as an empty string rather than code:name; for example code 001
        // with name 遅刻 prints 001:遅刻, while code ZZZZZ prints nothing.
        return isEmpty(this) ? "" : new StringBuffer().append(getCode()).append(":").append(getName().toString()).toString();
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(Object obj) {
        // Any object that is not a KintaiRemark yields -1, so this remark orders before it.
        checkAlive();

        // 型違いは末尾へ
        int rtn = -1;

        if (obj instanceof KintaiRemark) {
            KintaiRemark that = (KintaiRemark) obj;

            // コードの比較
            rtn = this.getCode().compareTo(that.getCode());

            // 同じならキーでも比較
            if (0 == rtn) {
                // Only reached when the code strings are equal; the keys are then compared
                // directly as a tie-breaker.
                rtn = this.getKey().compareTo(that.getKey());
            }
        }

        return rtn;
    }

    /**
     * 動作的に空状態を示すKintaiRemarkかを調べる
     *
     * @param remark KintaiRemark
     *
     * @return 動作上は空オブジェクト
     */
    public static boolean isEmpty(KintaiRemark remark) {
        // nullは論外
        if (null == remark) {
            return true;
        }

        // 特殊なコードか空の名前はNG
        return EMPTY_CODE.equals(remark.getCode()) || StringUtils.isEmpty(remark.getName());
    }

    /**
     * KintaiRemarkオブジェクトを生成する。
     *
     * @param category 論理的なネームスペース
     * @param name 名前
     * @param code コード
     *
     * @return KintaiRemarkオブジェクト
     */
    public static KintaiRemark create(Category category, String name, String code) {
        // カテゴリは必須
        if (null == category) {
            throw new IllegalArgumentException("引数が不正(category)");
        }
        // コードも必須
        if (null == code) {
            throw new IllegalArgumentException("引数が不正(cd)");
        }

        // 既存のオブジェクトを取得
        KintaiRemark found = getInstance(category, code);

        // 既存のオブジェクトが存在した場合は、生成はしないで返却
        if (null != found) {
            // The given name is ignored here: an existing entry for the same code keeps its
            // original text.
            return found;
        }

        // 新規のオブジェクトを生成&返却
        name = (null == name) ? "" : name;

        // A null name was replaced by an empty string above, so a remark created without a name is
        // still reported by isEmpty as unset.
        return new KintaiRemark(category, code, name);
    }

    /**
     * すでに生成されているオブジェクトを取得する
     *
     * @param category 論理的なネームスペース
     * @param code コード
     *
     * @return KintaiRemarkオブジェクト
     */
    public static KintaiRemark getInstance(Category category, String code) {
        // Returns null when the category has no entry for this code; create relies on that null to
        // decide whether to construct.
        return (KintaiRemark) getEnum(category, MYCLASS, code);
    }

    /**
     * カテゴリ内のEnum列挙
     *
     * @param category Enumの属するカテゴリ
     *
     * @return Enumの値のList
     */
    public static List getEnumList(Category category) {
        List rtn = MyEnum.getEnumList(category, MYCLASS);

        return rtn;
    }

    /**
     * カテゴリ内のEnum列挙：Map版
     *
     * @param category Enumの属するカテゴリ
     *
     * @return EnumのMap
     */
    public static Map getEnumMap(Category category) {
        return MyEnum.getEnumMap(category, MYCLASS);
    }

    /**
     * カテゴリ内のEnum件数
     *
     * @param category 対象のカテゴリ
     *
     * @return カテゴリ内のEnum数
     */
    public static int size(Category category) {
        return MyEnum.size(category, MYCLASS);
    }

    /**
     * 指定されたカテゴリ内の登録をすべてクリアする<br>
     * KenjaReInitializerに登録されたcategoryの解体でも呼ばれる
     *
     * @param category クリア対象のカテゴリ
     */
    public static void clearAll(Category category) {
        MyEnum.clear(category, MYCLASS);
    }
}

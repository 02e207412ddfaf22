/*
 * Defines schedule headers as categorised MyEnum instances, each identified by a positive sequence
 * number and carrying a title, a time stamp and a preformatted display string. create validates
 * its arguments and returns the header already registered for the same category and sequence
 * before building a new one. A shared "(新規)" placeholder with sequence 0 sits outside every
 * category's lookup, and listing falls back to it when a category holds no headers. A static block
 * registers clearAll with KenjaReInitializer so that re-initialising a category empties this
 * class's instances for that category.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class BasicScheduleHeader extends MyEnum {
    //=========================================================
    // A. MyEnum extension template.
    //=========================================================
    public static final BasicScheduleHeader NEW_TITLE = new BasicScheduleHeader(Category.NULL, true, new Integer(0), "", "", "(新規)");
    private static final Log log = LogFactory.getLog(BasicScheduleHeader.class); // ロガー
    private static final Class MYCLASS = BasicScheduleHeader.class; // (*must)
    /**
     * Returned by getEnumList when a category has no headers, so callers always receive at least
     * the placeholder.
     */
    private static final List LIST_NEW_TITLE = Collections.singletonList(NEW_TITLE); // 新規のみのList

    private final String _title;
    private final String _timeStamp;
    private final String _str;

    /**
     * Package-private full constructor; the display string is passed in ready-made rather than
     * built from the other fields.
     */
    BasicScheduleHeader(final Category category, final boolean keepAlive,final Integer seq, final String title, final String timeStamp, final String str) {
        super(category, keepAlive, seq);
        _title = title;
        _timeStamp = timeStamp;
        _str = str;
    }

    private BasicScheduleHeader(final Category category, final Integer seq, final String title, final String timeStamp) {
        // Builds the display string as the sequence left-padded to width 5, then time stamp, then
        // title, e.g. seq 12, timeStamp "T", title "X" gives "   12, T, X"; a null time stamp
        // appears as "null".
        this(category, false, seq, title, timeStamp, (new StringBuffer()).append(StringUtils.leftPad(seq.toString(), 5)).append(", ").append(timeStamp).append(", ").append(title).toString());
    }

    public int getSeq() {
        return getSeqAsInteger().intValue();
    }

    /**
     * Reads the MyEnum key and fails with IllegalStateException when it is not an Integer; getSeq
     * unboxes this result.
     */
    public Integer getSeqAsInteger() {
        final Comparable key = getKey();
        if (key instanceof Integer) {
            return (Integer) key;
        } else {
            log.error("key'" + key + "'がIntegerではない");
            throw new IllegalStateException("key'" + key + "'がIntegerではない");
        }
    }

    public String getTitle() {
        checkAlive();
        return this._title;
    }

    public String toString() {
        checkAlive();
        return this._str;
    }

    //=========================================================
    // C. I/O Initializer
    //=========================================================

    /**
     *  インスタンスを生成する。既に存在する場合はそれを返す。
     *  @param category カテゴリ
     *  @param seq SEQ
     *  @param title タイトル
     *  @param timeStamp タイムスタンプ
     *  @return インスタンス
     */
    public static BasicScheduleHeader create(final Category category, final Integer seq, final String title, final String timeStamp) {
        if (null == category) {
            throw new IllegalArgumentException("引数が不正(category)");
        }
        if (null == seq
         || 0 >= seq.intValue()) {
            throw new IllegalArgumentException("引数が不正(seq)");
        }

        // An existing header for this category and sequence is returned unchanged, so the title
        // and time stamp arguments are ignored in that case and a null title is accepted there.
        final MyEnum header = getInstance(category, seq);
        if (header != null) return (BasicScheduleHeader) header;
        if (null == title) {
            throw new IllegalArgumentException("引数が不正(title)");
        }
        return new BasicScheduleHeader(category, seq, title, timeStamp);
    }

    public static BasicScheduleHeader getInstance(final Category category, final Integer seq) {
        // Sequence 0 short-circuits to NEW_TITLE without consulting the category; any other value
        // goes to MyEnum's per-category, per-class lookup.
        return NEW_TITLE.getSeqAsInteger().equals(seq)? NEW_TITLE : (BasicScheduleHeader) MyEnum.getEnum(category, MYCLASS, seq);
    }
    public static BasicScheduleHeader getInstance(final Category category, final int seq) {
        return getInstance(category, new Integer(seq));
    }
    public static List getEnumList(final Category category) {
        final List rtn = MyEnum.getEnumList(category, MYCLASS);
        // An empty category yields the single-element NEW_TITLE list; otherwise the list from
        // MyEnum is returned as is.
        return rtn.isEmpty()? LIST_NEW_TITLE : rtn;
    }
    public static Map getEnumMap(final Category category) {
        return MyEnum.getEnumMap(category, MYCLASS);
    }
    public static int size(final Category category) {
        return MyEnum.size(category, MYCLASS);
    }

    public static void clearAll(final Category category) {
        clear(category, MYCLASS);
    }

    static {
        // The registered callback receives the category being re-initialised and clears only that
        // category's headers.
        KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
            public void run(final Category category) {
                clearAll(category);
            }
        });
    }
}

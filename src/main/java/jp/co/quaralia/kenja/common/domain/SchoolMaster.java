/*
 * Holds a school's rule for turning late arrivals and early leaves into absence counts: an
 * AbsentConv strategy plus the number of lates that make one absence. conv passes yearly or
 * per-term late counts to the chosen strategy, whose Converter also formats the result and may add
 * a comment. A non-positive divisor makes every strategy return 0. A LessonCount flag set through
 * any instance lives in a static field, so all instances share it, and both YEAR_AMARI's rounding
 * threshold and isLessonCountingLegal read it.
 */
package jp.co.quaralia.kenja.common.domain;

import java.text.DecimalFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Schoolマスタ。<br>
 */
public class SchoolMaster {
    static final Log log = LogFactory.getLog(SchoolMaster.class);
    // 整数で丸めた出力
    static final DecimalFormat I = new DecimalFormat("0");

    // 小数1位まで表示
    static final DecimalFormat D = new DecimalFormat("0.0");

    static LessonCount absentFlag_;

    private final AbsentConv _absentConv;

    private final int _absentConvLate;

    private final String _str;

    /**
     * コンストラクタ。<br>
     * 
     * @param absentConv
     *            遅刻1に対する欠課数換算方法
     * @param late
     *            遅刻3回で1欠課のときは3。4回で1欠課のときは4
     */
    public SchoolMaster(
            final AbsentConv absentConv,
            final int late) {
        super();
        // A null strategy becomes NONE, so _absentConv is never null and conv can delegate without
        // a check.
        _absentConv = null == absentConv ? AbsentConv.NONE : absentConv;
        _absentConvLate = late;
        // The description is built once; for NONE the late count is left out, since NONE ignores
        // it.
        if (AbsentConv.NONE == _absentConv) {
            _str = "学校マスタ=" + AbsentConv.NONE.toString();
        } else {
            _str = "学校マスタ=" + _absentConv.toString()
                    + "に遅刻早退" + _absentConvLate + "回で1欠課"
                    + _absentConv.comment();
        }
    }

    public AbsentConv getAbsentConv() {
        return _absentConv;
    }

    public int getAbsentConvLate() {
        return _absentConvLate;
    }

    /**
     * @return 文字列表現
     */
    public String toString() {
        return _str;
    }

    /**
     * Builds a log line of the converted value, each term's late count and the rule in force;
     * YEAR, late 3, lates {5, 4, 2} and value 3 give 遅刻->欠課数換算=3。学期毎遅刻=[5回, 4回,
     * 2回]。(年間に遅刻早退3回で1欠課).
     */
    private static String debug(
            final AbsentConv conv,
            final int late,
            final int[] lates,
            final double rtn) {
        final String s = conv.toString(rtn);
        final StringBuffer sb = new StringBuffer();
        sb.append("遅刻->欠課数換算=").append(s).append("。");
        sb.append("学期毎遅刻=[");
        String comma = "";
        for (int i = 0; i < lates.length; i++) {
            sb.append(comma);
            comma = ", ";
            sb.append(lates[i]).append("回");
        }
        sb.append("]。");
        if (AbsentConv.NONE == conv) {
            sb.append("(遅刻早退の換算なし)");
        } else {
            sb.append("(").append(conv)
                    .append("に遅刻早退").append(late)
                    .append("回で1欠課")
                    .append(conv.comment())
                    .append(")");
        }
        return sb.toString();
    }

    /**
     * 
     * @param lates
     *            len=1の時は年間。len=3は1学期、2学期、3学期
     */
    public double conv(final int[] lates) {
        // With lates {5, 4, 2} and late 3: SEMESTER gives 2, YEAR 3, SEMESTER_F 3.5, YEAR_F 3.6,
        // YEAR_AMARI 3 or 4 depending on its threshold, and NONE 0.
        final double rtn = _absentConv.conv(lates, _absentConvLate);
        return rtn;
    }

    /**
     * 欠時数カウント調整フラグ
     * @param absentFlag
     */
    public void setAbsentFlag(final LessonCount absentFlag) {
        absentFlag_ = absentFlag;
    }

    /**
     * @return absentFlag_
     */
    public LessonCount getAbsentFlag() {
        return absentFlag_;
    }

    /**
     * 授業時数を算定するかどうかを返す
     * @return 授業時数を算定するならtrue
     */
    public boolean isLessonCountingLegal() {
        // No flag set counts as legal counting; otherwise the flag's class-hours value must equal
        // JUGYOU_JISU_FLG_HOUTEI.
        return absentFlag_ == null
                || absentFlag_.getJugyouJisuFlg() == LessonCount.JUGYOU_JISU_FLG_HOUTEI;
    }

    /**
     * 欠課変換タイプ
     */
    public static final class AbsentConv extends org.apache.commons.lang.enums.Enum {
        /**
         * Ignores its input, always yielding 0 with empty text and an empty comment.
         */
        public static final AbsentConv NONE = new AbsentConv("0", "換算なし",
                new Converter() {
                    public String toString(final double val) {
                        return "";
                    }

                    public double convert(final int[] lates, final int late) {
                        return 0;
                    }

                    public String comment() {
                        return "";
                    }
                });

        public static final AbsentConv SEMESTER = new AbsentConv("1", "学期ごと",
                new Converter() {
                    public synchronized String toString(final double val) {
                        return I.format(val);
                    }

                    public double convert(final int[] lates, final int late) {
                        int sum = 0;
                        for (int i = 0; i < lates.length; i++) {
                            // Each term is divided separately with integer division, so remainders
                            // are dropped per term rather than pooled; negative counts are taken
                            // as positive.
                            sum += Math.abs(lates[i]) / late;
                        }
                        return sum;
                    }

                    public String comment() {
                        return "";
                    }
                });

        public static final AbsentConv YEAR = new AbsentConv("2", "年間",
                new Converter() {
                    public synchronized String toString(final double val) {
                        return I.format(val);
                    }

                    public double convert(final int[] lates, final int late) {
                        int sum = 0;
                        for (int i = 0; i < lates.length; i++) {
                            // All terms are pooled before one integer division, so remainders
                            // combine: {2, 2, 2} with late 3 gives 2 here but 0 under SEMESTER.
                            sum += Math.abs(lates[i]);
                        }
                        final int rtn = sum / late;
                        return rtn;
                    }

                    public String comment() {
                        return "";
                    }
                });

        public static final AbsentConv SEMESTER_F = new AbsentConv(
                "3", "学期ごと(小数1位まで表示)",
                new Converter() {
                    public synchronized String toString(final double val) {
                        return D.format(val);
                    }

                    // Each term's quotient is truncated to one decimal, then they are summed:
                    // 5/3 + 4/3 + 2/3 = 1.6 + 1.3 + 0.6 = 3.5.
                    public double convert(final int[] lates, final int late) {
                        // Summing in integer tenths keeps the total exact until the single
                        // division by 10.
                        int sumTenths = 0;
                        for (int i = 0; i < lates.length; i++) {
                            sumTenths += Math.abs(lates[i]) * 10 / late;
                        }
                        final double rtn = ((double) sumTenths) / 10;
                        return rtn;
                    }

                    public String comment() {
                        return "";
                    }
                });

        public static final AbsentConv YEAR_F = new AbsentConv(
                "4", "年間(小数1位まで表示)",
                new Converter() {
                    public synchronized String toString(final double val) {
                        return D.format(val);
                    }

                    public double convert(final int[] lates, final int late) {
                        int sum = 0;
                        for (int i = 0; i < lates.length; i++) {
                            sum += Math.abs(lates[i]);
                        }
                        // Truncates rather than rounds to one decimal: sum 14 with late 3 gives
                        // floor(46.67)/10 = 4.6.
                        final double rtn = Math.floor(((double) sum) * 10 / late) / 10;
                        return rtn;
                    }

                    public String comment() {
                        return "";
                    }
                });

        public static final AbsentConv YEAR_AMARI = new AbsentConv(
                "5", "年間 (余り繰り上げ)",
                new Converter() {
                    public synchronized String toString(final double val) {
                        return I.format(val);
                    }

                    public double convert(final int[] lates, final int late) {
                        int sum = 0;
                        for (int i = 0; i < lates.length; i++) {
                            sum += Math.abs(lates[i]);
                        }
                        // A remainder at or above the threshold adds one: sum 11, late 3,
                        // threshold 2 gives 3 + 1 = 4, while threshold 3 leaves 3.
                        final int rtn = (sum / late) + ((sum % late) >= getAmariKuriage() ? 1 : 0);
                        return rtn;
                    }

                    public String comment() {
                        return "[" + getAmariKuriage() + "で繰り上げ]";
                    }

                    private int getAmariKuriage() {
                        // With no flag the threshold is 99; since the remainder is always below
                        // late, any late count up to 99 never reaches it and the result equals
                        // YEAR.
                        return absentFlag_ == null ? 99 : absentFlag_.getAmariKuriage();
                    }
                });

        private static final Class MYCLASS = AbsentConv.class;

        private final String _desc;

        private interface Converter {

            String toString(final double val);

            double convert(final int[] lates, final int late);

            String comment();
        };

        private final Converter _converter;

        private final String _str;

        /**
         * code is the name registered with commons-lang Enum that getInstance looks up; desc
         * becomes the toString text.
         */
        private AbsentConv(final String code, final String desc, final Converter converter) {
            super(code);
            _desc = desc;
            _converter = converter;
            _str = _desc;
        }

        public String toString() {
            return _str;
        }

        /**
         * 換算値を表示用の文字列に変換する。
         */
        public String toString(final double val) {
            return _converter.toString(val);
        }

        public double conv(final int[] lates, final int late) {
            // A late count of zero or less would divide by zero in every converter but NONE, so
            // the result is 0 whatever the strategy.
            if (0 >= late) {
                return 0;
            }
            return _converter.convert(lates, late);
        }

        public static AbsentConv getInstance(final String code) {
            // Empty and unknown codes both map to NONE, so callers never receive null.
            if (StringUtils.isEmpty(code)) {
                return NONE;
            }
            final AbsentConv rtn = (AbsentConv) getEnum(MYCLASS, code);
            if (null == rtn) {
                return NONE;
            }
            return rtn;
        }

        public String comment() {
            return _converter.comment();
        }
    }
}

/*
 * Holds a student's absence hours and per-semester late counts for one subject, and turns them
 * into a warning level and display text. level adds lates converted by SchoolMaster.conv to the
 * absences and compares the total with thresholds from the course's CreditMaster. It uses the
 * credit master's own limits when the school counts lessons legally, and the student's date-based
 * limits otherwise. The level and the text are computed lazily and cached, and setLates clears
 * both caches. getAbsenceCountInfo builds a separate summary of credits and caution limits, and
 * Level carries the two faces used to paint an object for each level.
 */
package jp.co.quaralia.kenja.common.domain;

import java.awt.Color;
import java.math.BigDecimal;

import jp.co.quaralia.kenja.common.util.ColorMap;
import jp.co.quaralia.kenja.common.util.FaceStyle;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.enums.ValuedEnum;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 欠時数。
 *
 */
public class AbsenceCount {

    static final Log log = LogFactory.getLog(AbsenceCount.class);

    final private int _absence;

    /**
     * One late count per semester, indexed by Semester.getIndex(); all entries are zero until
     * setLates is called.
     */
    final private int[]	_lates;

    /** 文字列表現 */
    private String _str;

    /**
     * Cached result of level0; null means it is not computed yet.
     */
    private Level _level;

    /**
     * 欠時数。
     * 
     * @param absence 欠時
     * @param numSemesters 学期数
     */
    public AbsenceCount(

        final int absence,
        final int numSemesters

    ) {
        _absence = absence;
        _lates = new int[numSemesters];

        _level = null;
    }

    /**
     * 遅刻を設定します。
     * 
     * @param semester 学期
     * @param lates 遅刻
     */
    public void setLates(
        final Semester semester,
        final int lates
    ) {
        final int i = semester.getIndex();

        // The index must lie between 0 and numSemesters minus 1, or the array access throws
        // ArrayIndexOutOfBoundsException.
        _lates[i] = lates;
        // Both caches are cleared because the text and the converted total depend on the late
        // counts.
        _str = null;

        _level = null;
    }

    /**
     * 警告レベルを取得します。
     * 
     * @param schoolMaster 学校マスタ
     * @param student 生徒
     * @param subClass 科目別情報
     * @return 警告レベル
     */
    public Level level(
    		final SchoolMaster schoolMaster,
    		final Student student,
    		final SubClass subClass
    ) {
        // The cache ignores the arguments: once computed, later calls return the same level even
        // for another school master, student or subject, until setLates clears it.
        if (null == _level) {
            _level = level0(schoolMaster, student, subClass);
        }

        return _level;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
    	
        if (null == _str) {
            _str = toString0();
        }

        return _str;
    }

    /**
     * 警告レベルを取得します。
     * 
     * @param schoolMaster 学校マスタ
     * @param student 生徒
     * @param subClass 科目別情報
     * @return 警告レベル
     */
    private Level level0(
    		final SchoolMaster schoolMaster,
    		final Student student,
    		final SubClass subClass
    ) {
        // The total is the raw absences plus the lates converted by the school master, kept as a
        // double.
        final double conv = _absence + schoolMaster.conv(_lates);
        
        // A zero total returns before any lookup and also before the info log below.
        if (conv == 0) {
            return Level.NORMAL;
        }
    	log.info(" " + student.toString() + " 欠時数 = " + _absence + ", 遅刻数 = " + ArrayUtils.toString(_lates) + ", 欠課数 = " + conv);
        final CreditMaster creditMaster = subClass.getCreditMaster(student.getCourseInfo());
        if (null == creditMaster) {
            return Level.NORMAL;
        }

        // Legal counting uses the fixed limits in the credit master. Otherwise the student's own
        // limits from the subject are used, and a student without them stays NORMAL.
        final boolean isHoutei = schoolMaster.isLessonCountingLegal();
        if (isHoutei) {
        	return levelHoutei(creditMaster, conv);
        }

        final StudentAbsenceHigh studentAbsenceHigh = subClass.getStudentAbsenceHigh(student);

        if (null != studentAbsenceHigh) {
        	return levelJitu(studentAbsenceHigh, creditMaster, conv);
        }
    	return Level.NORMAL;
    }

    private static Level levelHoutei(final CreditMaster creditMaster, final double conv) {
        // Missing warning margins count as 0, so the threshold is then the upper limit itself.
        final int compAbsenceWarnCount = creditMaster.getCompAbsenceWarnCount() == null ? 0 : creditMaster.getCompAbsenceWarnCount().intValue();
        final int getAbsenceWarnCount = creditMaster.getGetAbsenceWarnCount() == null ? 0 : creditMaster.getGetAbsenceWarnCount().intValue();

        final Double compAbsenceHigh = creditMaster.getCompAbsenceHigh();
        if (null != compAbsenceHigh) {
            // A level applies when the margin-reduced limit is positive and the total strictly
            // exceeds it. Example: limit 10 and margin 2 give 8, so a total of 8.5 is WARNING and
            // exactly 8 is not. A limit of 2 with margin 2 gives 0 and never triggers. The
            // completion limit is checked first, so WARNING wins when both would apply.
            if (0 < compAbsenceHigh.doubleValue() - compAbsenceWarnCount && compAbsenceHigh.doubleValue() - compAbsenceWarnCount < conv) {
            	return Level.WARNING;
            }
        }

        final Double getAbsenceHigh = creditMaster.getGetAbsenceHigh();
        if (null != getAbsenceHigh) {
            // Reached only when the completion check did not fire; exceeding the acquisition limit
            // minus its margin gives ADVISORY.
            if (0 < getAbsenceHigh.doubleValue() - getAbsenceWarnCount && getAbsenceHigh.doubleValue() - getAbsenceWarnCount < conv) {
            	return Level.ADVISORY;
            }
        }

    	return Level.NORMAL;
    }

    private static Level levelJitu(final StudentAbsenceHigh studentAbsenceHigh, final CreditMaster creditMaster, final double conv) {
        // Only the by-date limits are consulted; without them the level is NORMAL.
        final StudentAbsenceHigh.AbsenceHigh absenceHighByYear = studentAbsenceHigh.getAbsenceHigh(StudentAbsenceHigh.Div.BY_DATE);
        if (null != absenceHighByYear) {
            final int compAbsenceWarnCount = creditMaster.getCompAbsenceWarnCount() == null ? 0 : creditMaster.getCompAbsenceWarnCount().intValue();
            final int getAbsenceWarnCount = creditMaster.getGetAbsenceWarnCount() == null ? 0 : creditMaster.getGetAbsenceWarnCount().intValue();

            // Uses the same strict test as levelHoutei, but the limits come from the student
            // record while the margins still come from the credit master.
            if (0 < absenceHighByYear.getCompAbsenceHigh() - compAbsenceWarnCount && absenceHighByYear.getCompAbsenceHigh() - compAbsenceWarnCount < conv) {
            	return Level.WARNING;
            }

            if (0 < absenceHighByYear.getGetAbsenceHigh() - getAbsenceWarnCount && absenceHighByYear.getGetAbsenceHigh() - getAbsenceWarnCount < conv) {
            	return Level.ADVISORY;
            }
        }

    	return Level.NORMAL;
    }


    /**
     * 単位数、欠課上限注意などの情報を取得します。
     * 
     * @param schoolMaster 学校マスタ
     * @param student 生徒
     * @param subClass 科目別情報
     * @return 欠課数情報
     */
    public static StringBuffer getAbsenceCountInfo(
    		final SchoolMaster schoolMaster,
    		final Student student,
    		final SubClass subClass
    ) {
        final StringBuffer sb = new StringBuffer();

        // Without a credit master, the buffer is returned empty, without even the parentheses.
        final CreditMaster cMaster = subClass.getCreditMaster(student.getCourseInfo());
        if (null == cMaster) {
            return sb;
        }

        int compAbsenceWarnCount = cMaster.getCompAbsenceWarnCount() == null ? 0 : cMaster.getCompAbsenceWarnCount().intValue(); // 欠課数超過者警告
        int getAbsenceWarnCount = cMaster.getGetAbsenceWarnCount() == null ? 0 : cMaster.getGetAbsenceWarnCount().intValue(); // 欠課数超過者警告

        sb.append("(");
        sb.append(new StringBuffer().append("単位=").append(cMaster.getCredits()).toString());

        final boolean isHoutei = schoolMaster.isLessonCountingLegal();
        double compAbsenceWarnHigh;
        double getAbsenceWarnHigh;
        if (isHoutei) {
	        // Missing limits count as 0 here, so the displayed limit becomes the negated margin,
	        // for instance -2.0 with a margin of 2.
	        double compAbsenceHigh = null == cMaster.getCompAbsenceHigh() ? 0 : cMaster.getCompAbsenceHigh().doubleValue(); // 警告(上限)
	        double getAbsenceHigh = null == cMaster.getGetAbsenceHigh() ? 0 : cMaster.getGetAbsenceHigh().doubleValue(); // 警告(上限)
	        compAbsenceWarnHigh = compAbsenceHigh - compAbsenceWarnCount;
	        getAbsenceWarnHigh = getAbsenceHigh - getAbsenceWarnCount;
	        sb.append(", ");	        
	        sb.append(new StringBuffer().append("欠課上限注意[履修, 修得]=").append(" [").append(absenceWarnHighToString(compAbsenceWarnHigh)).append(", ").append(absenceWarnHighToString(getAbsenceWarnHigh)).append("]").toString());
        } else {
        	// When the student has no by-date limits, the caution part is left out and the text
        	// goes straight from credits to the warning unit.
        	final StudentAbsenceHigh studentAbsenceHigh = subClass.getStudentAbsenceHigh(student);
        	if (null != studentAbsenceHigh) {
                final StudentAbsenceHigh.AbsenceHigh absenceHighByYear = studentAbsenceHigh.getAbsenceHigh(StudentAbsenceHigh.Div.BY_DATE);

                if (null != absenceHighByYear) {
    	            compAbsenceWarnHigh = absenceHighByYear.getCompAbsenceHigh() - compAbsenceWarnCount;
    	            getAbsenceWarnHigh = absenceHighByYear.getGetAbsenceHigh() - getAbsenceWarnCount;
    	            sb.append(", ");	        
    	            sb.append(new StringBuffer().append("欠課上限注意[履修, 修得]=").append(" [").append(absenceWarnHighToString(compAbsenceWarnHigh)).append(", ").append(absenceWarnHighToString(getAbsenceWarnHigh)).append("]").toString());
                }
        	 }
        } 
        sb.append(", ");
        // The result has the form (単位=c, 欠課上限注意[履修, 修得]= [a, b], name=value), and the bracket part
        // is present only when limits were found.
        sb.append(new StringBuffer().append(cMaster.getAbsenceWarnUnitName()).append("=").append(cMaster.getAbsenceWarn()).toString());
        sb.append(")");
        return sb;
    }

    private static String absenceWarnHighToString(final double absenceWarnHigh) {
        // Rounds to one decimal, half up: 8 gives "8.0" and 7.25 gives "7.3".
        return new BigDecimal(absenceWarnHigh).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
    }

    private String toString0() {
        final StringBuffer sb = new StringBuffer(80);

        sb.append("欠時数=").append(_absence);
        
        sb.append(", 遅刻数=[");
        String delim = "";
        // Example: absences 3 and lates {1, 0, 2} give "欠時数=3, 遅刻数=[1,0,2]"; zero semesters give
        // empty brackets.
        for (int i = 0; i < _lates.length; i++) {
            sb.append(delim);
            delim = ",";

            sb.append(_lates[i]);
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * 警告レベル(NORMAL, ADVISORY, WARNING)
     * 
     */
    public static final class Level extends ValuedEnum {

        /**
         * Value 0. Its second face's background comes from getSecond, a slightly darker gray than
         * the first.
         */
        public static final Level NORMAL = new Level(
        		"正常",
        		0,
        		FaceStyle.create(
        				ColorMap.create("fg.absencelevel.normal1", Color.black),
        				ColorMap.create("bg.absencelevel.normal1", Color.lightGray)
        		),
        		FaceStyle.create(
        				ColorMap.create("fg.absencelevel.normal2", Color.black),
        				ColorMap.create("bg.absencelevel.normal2", getSecond(Color.lightGray))
        		)
    	);
    	
        public static final Level ADVISORY = new Level(
        		"注意",
        		1,
        		FaceStyle.create(
        				ColorMap.create("fg.absencelevel.advisory1", Color.black),
        				ColorMap.create("bg.absencelevel.advisory1", Color.yellow)
        		),
        		FaceStyle.create(
        				ColorMap.create("fg.absencelevel.advisory2", Color.black),
        				ColorMap.create("bg.absencelevel.advisory2", Color.yellow)
        		)
        );

        public static final Level WARNING = new Level(
        		"警告",
        		2,
        		FaceStyle.create(
        				ColorMap.create("fg.absencelevel.warning1", Color.white),
        				ColorMap.create("bg.absencelevel.warning1", Color.red)
        		),
        		FaceStyle.create(
        				ColorMap.create("fg.absencelevel.warning2", Color.white),
        				ColorMap.create("bg.absencelevel.warning2", Color.red)
        		)
        );

        /**
         * Face used for indices whose remainder mod 10 is below 5; _face2 is used for the rest, as
         * chosen in update.
         */
        final private FaceStyle _face1;

        final private FaceStyle _face2;

        private Level(
            final String name,
            final int value,
            final FaceStyle face1,
            final FaceStyle face2
        ) {
            super(name, value);

            _face1 = face1;
            _face2 = face2;
        }

        private static Color getSecond(Color c) {
            if (c == null) return null;

            int val = 16;

            // Red and green drop by 16 and are floored at 0 when they are 16 or less, while blue
            // is kept: light gray (192, 192, 192) becomes (176, 176, 192).
            int red = c.getRed() > val ? c.getRed() - val : 0;
            int green = c.getGreen() > val ? c.getGreen() - val : 0;
            int blue = c.getBlue();

            return new Color(red, green, blue);
        }

        /**
         * オブジェクトの外観を更新します。
         * 
         * @param obj オブジェクト
         * @return 更新できたらtrue, でなければfalse
         */
        public boolean update(final Object obj) {
        	// Index 0 selects the first face.
        	return update(obj, 0);
        }

        /**
         * オブジェクトの外観を更新します。
         * 
         * @param obj オブジェクト
         * @param index インデックス
         * @return 更新できたらtrue, でなければfalse
         */
        public boolean update(
            final Object obj,
            final int index
        ) {
            // Faces alternate in blocks of five: indices 0 to 4 use the first face, 5 to 9 the
            // second, and 10 starts over. A negative index such as -3 gives a remainder of -3 and
            // uses the first face.
            final FaceStyle face = (index % 10) < 5 ? _face1 : _face2;
        	return face.update(obj);
        }

        /**
         * The display text is the level's name, for example 警告 for WARNING.
         */
        public String toString() {
        	return getName();
        }
    }
}

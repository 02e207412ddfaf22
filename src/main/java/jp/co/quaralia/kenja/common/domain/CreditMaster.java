/*
 * Holds one course-and-subclass credit row: credits, absence upper limits, warning values and
 * whether the subject is required. The constructor registers the new instance with the subclass
 * under the course. Building one therefore has a side effect, and courseInfo and subClass are used
 * only for that registration, not kept in fields.
 */
package jp.co.quaralia.kenja.common.domain;

/**
 * 科目単位マスタ(コース×科目)。作ると科目に登録される。
 */
public class CreditMaster {

	private final Integer _credits;
	private final Double _compAbsenceHigh;
	private final Double _getAbsenceHigh;
	private final Integer _compAbsenceWarnCount;
	private final Integer _getAbsenceWarnCount;
	private final Integer _absenceWarn;
	private final boolean _require;
	private final boolean _useAbsenceWarnAsCount;

	/**
	 * @param credits 単位数
	 * @param compAbsenceHigh 履修上限値
	 * @param getAbsenceHigh 修得上限値
	 * @param compAbsenceWarnCount 履修の警告値
	 * @param getAbsenceWarnCount 修得の警告値
	 * @param absenceWarn 学期の警告値
	 * @param require 必履修か
	 * @param useAbsenceWarnAsCount 警告値を回数として使うか
	 */
	public CreditMaster(final Student.CourseInfo courseInfo, final SubClass subClass,
			final Integer credits, final Double compAbsenceHigh, final Double getAbsenceHigh,
			final Integer compAbsenceWarnCount, final Integer getAbsenceWarnCount,
			final Integer absenceWarn, final boolean require, final boolean useAbsenceWarnAsCount) {
		_credits = credits;
		_compAbsenceHigh = compAbsenceHigh;
		_getAbsenceHigh = getAbsenceHigh;
		_compAbsenceWarnCount = compAbsenceWarnCount;
		_getAbsenceWarnCount = getAbsenceWarnCount;
		_absenceWarn = absenceWarn;
		_require = require;
		_useAbsenceWarnAsCount = useAbsenceWarnAsCount;
		// Registration happens after every field is assigned, so the subclass receives a fully
		// initialised object; a null subClass throws NullPointerException here.
		subClass.putCreditMaster(courseInfo, this);
	}

	public Integer getCredits() {
		return _credits;
	}

	public Double getCompAbsenceHigh() {
		return _compAbsenceHigh;
	}

	public Double getGetAbsenceHigh() {
		return _getAbsenceHigh;
	}

	public Integer getCompAbsenceWarnCount() {
		return _compAbsenceWarnCount;
	}

	public Integer getGetAbsenceWarnCount() {
		return _getAbsenceWarnCount;
	}

	public Integer getAbsenceWarn() {
		return _absenceWarn;
	}

	/** @return 警告値の単位名 */
	public String getAbsenceWarnUnitName() {
		// The flag changes only this label between count and hours; the numeric warning values are
		// returned unchanged either way.
		return _useAbsenceWarnAsCount ? "警告回数" : "警告時数";
	}
}

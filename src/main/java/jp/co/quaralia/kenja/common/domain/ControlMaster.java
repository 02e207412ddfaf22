/*
 * Carries the category, four-digit year, current semester and attendance control date, all fixed
 * at construction. It also holds a school master that is attached afterwards, so callers must set
 * it before relying on getSchoolMaster.
 */
package jp.co.quaralia.kenja.common.domain;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

/**
 * カテゴリの年度・学期の文脈。呼び出し元が作り、DaoSchoolMasterが学校マスタを設定する。
 */
public class ControlMaster {

	private final MyEnum.Category _category;
	private final String _year;
	private final Semester _currentSemester;
	private final KenjaDateImpl _attendCtrlDate;
	/**
	 * This is the only mutable field, and it is null until setSchoolMaster runs.
	 */
	private SchoolMaster _schoolMaster;

	/**
	 * @param category カテゴリ
	 * @param year 年度(4桁)
	 * @param currentSemester 現在の学期
	 * @param attendCtrlDate 出欠制御日付(この日までは出欠を締めている)
	 */
	public ControlMaster(final MyEnum.Category category, final String year,
			final Semester currentSemester, final KenjaDateImpl attendCtrlDate) {
		_category = category;
		_year = year;
		_currentSemester = currentSemester;
		_attendCtrlDate = attendCtrlDate;
	}

	public MyEnum.Category getCategory() {
		return _category;
	}

	/**
	 * The year is returned exactly as passed in; nothing here checks its length or digits.
	 */
	public String getCurrentYearAsString() {
		return _year;
	}

	public Semester getCurrentSemester() {
		return _currentSemester;
	}

	public KenjaDateImpl getAttendCtrlDate() {
		return _attendCtrlDate;
	}

	/** @return 学校マスタ。DaoSchoolMasterの読込み前はnull */
	public SchoolMaster getSchoolMaster() {
		return _schoolMaster;
	}

	public void setSchoolMaster(final SchoolMaster schoolMaster) {
		_schoolMaster = schoolMaster;
	}
}

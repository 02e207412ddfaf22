/*
 * Keeps a per-category registry of subjects, each also holding its chairs, credit masters per
 * course info, and per-student absence limits. The key joins the class, school kind, curriculum
 * and subject codes, or is the subject code alone when any of the first three is null. Chairs and
 * credit masters are filled through package-private methods, while absence limits can be added
 * from anywhere. A lookup of a missing entry returns null.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

/**
 * 科目。キーは「教科-校種-教育課程-科目」、教育課程を使わない場合は科目コードだけ。
 */
public final class SubClass extends MyEnum {

	private static final Class MYCLASS = SubClass.class;

	/** 科目なし */
	public static final SubClass NULL = new SubClass(Category.NULL, true, "", "", "", "", "");

	static {
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
			public void run(final Category category) {
				clear(category, MYCLASS);
			}
		});
	}

	private final String _classCd;
	private final String _schoolKind;
	private final String _curriculumCd;
	private final String _subClassCd;
	private final String _abbr;
	private final Set _chairs = new TreeSet();
	/** Student.CourseInfo → CreditMaster */
	private final Map _creditMasters = new HashMap();
	/** Student → StudentAbsenceHigh */
	private final Map _absenceHighs = new HashMap();

	private SubClass(final Category category, final boolean keepAlive, final String classCd,
			final String schoolKind, final String curriculumCd, final String subClassCd, final String abbr) {
		// toKey derives the key here from the same parts that create and getInstance use, so a
		// lookup with equal codes finds this instance.
		super(category, keepAlive, toKey(classCd, schoolKind, curriculumCd, subClassCd));
		_classCd = classCd;
		_schoolKind = schoolKind;
		_curriculumCd = curriculumCd;
		_subClassCd = subClassCd;
		_abbr = abbr;
	}

	private static String toKey(final String classCd, final String schoolKind,
			final String curriculumCd, final String subClassCd) {
		// Any null among the first three codes drops all three: (01, null, 2, 010001) gives the
		// key 010001, while (01, H, 2, 010001) gives 01-H-2-010001.
		if (null == classCd || null == schoolKind || null == curriculumCd) {
			return subClassCd;
		}
		return classCd + "-" + schoolKind + "-" + curriculumCd + "-" + subClassCd;
	}

	/**
	 * 科目を作る。同じ科目が登録済みならそれを返す。教育課程を使わない場合は最初の3つをnullにする。
	 */
	public static SubClass create(final Category category, final String classCd,
			final String schoolKind, final String curriculumCd, final String subClassCd, final String abbr) {
		if (null == category) {
			throw new IllegalArgumentException("引数が不正(category)");
		}
		if (null == subClassCd) {
			throw new IllegalArgumentException("引数が不正(subClassCd)");
		}
		final SubClass found = getInstance(category, classCd, schoolKind, curriculumCd, subClassCd);
		if (null != found) {
			return found;
		}
		return new SubClass(category, false, classCd, schoolKind, curriculumCd, subClassCd, abbr);
	}

	public static SubClass getInstance(final Category category, final String classCd,
			final String schoolKind, final String curriculumCd, final String subClassCd) {
		final String key = toKey(classCd, schoolKind, curriculumCd, subClassCd);
		// The key is null only when a prefix code is null and subClassCd is also null; in that
		// case no registry lookup runs.
		return null == key ? null : (SubClass) getEnum(category, MYCLASS, key);
	}

	public String getClassCd() {
		checkAlive();
		return _classCd;
	}

	public String getSchoolKind() {
		checkAlive();
		return _schoolKind;
	}

	public String getCurriculumCd() {
		checkAlive();
		return _curriculumCd;
	}

	public String getSubClassCd() {
		checkAlive();
		return _subClassCd;
	}

	/** @return 科目コード */
	public String getCode() {
		return getSubClassCd();
	}

	public String getAbbr() {
		checkAlive();
		return _abbr;
	}

	/** @return 「科目コード:略称」 */
	public String getInfoSubClass() {
		return getSubClassCd() + ":" + getAbbr();
	}

	/** @return この科目の講座 */
	public Collection getChairs() {
		// Callers get a read-only view backed by the set, so chairs added later through addChair
		// show up in it, kept in the TreeSet's natural order.
		return Collections.unmodifiableSet(_chairs);
	}

	void addChair(final Chair chair) {
		_chairs.add(chair);
	}

	/** @return コースの単位マスタ。ない場合はnull */
	public CreditMaster getCreditMaster(final Student.CourseInfo courseInfo) {
		return (CreditMaster) _creditMasters.get(courseInfo);
	}

	void putCreditMaster(final Student.CourseInfo courseInfo, final CreditMaster creditMaster) {
		_creditMasters.put(courseInfo, creditMaster);
	}

	/**
	 * A later call for the same student replaces the earlier StudentAbsenceHigh.
	 */
	public void addAbsenceHigh(final Student student, final StudentAbsenceHigh absenceHigh) {
		_absenceHighs.put(student, absenceHigh);
	}

	/** @return 生徒の欠課上限。ない場合はnull */
	public StudentAbsenceHigh getStudentAbsenceHigh(final Student student) {
		return (StudentAbsenceHigh) _absenceHighs.get(student);
	}
}

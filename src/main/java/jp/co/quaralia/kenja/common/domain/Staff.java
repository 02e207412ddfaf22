/*
 * Keeps a per-category registry of staff keyed by staff code, each tied to a Section and holding
 * the day-of-week and period slots in which the person cannot work. create registers a new staff
 * member with its section, and re-initializing a category clears the registry. setCanNotWorks
 * builds up the unavailable slots and canWorks queries them.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

import org.apache.commons.collections.keyvalue.MultiKey;

/**
 * 職員。キーは職員コード(STAFFCD)。
 */
public final class Staff extends MyEnum implements RowObject, DomainItem {

	private static final Class MYCLASS = Staff.class;
	static {
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
			public void run(final Category category) {
				clear(category, MYCLASS);
			}
		});
	}

	private final String _name;
	private final Section _section;
	/** 勤務できない曜日と校時の組(MultiKey) */
	private final Set _canNotWorks = new HashSet();

	private Staff(final Category category, final String code, final String name, final Section section) {
		super(category, code);
		_name = name;
		_section = section;
	}

	/**
	 * 職員を作り、所属に加える。同じコードが登録済みならそれを返す。
	 * @param section 所属。nullはSection.ADMIN
	 */
	public static Staff create(final Category category, final String code, final String name,
			final Section section) {
		if (null == category) {
			throw new IllegalArgumentException("引数が不正(category)");
		}
		if (null == code) {
			throw new IllegalArgumentException("引数が不正(code)");
		}
		final Staff found = getInstance(category, code);
		if (null != found) {
			return found;
		}
		// A null section falls back to Section.ADMIN, and the new staff member is passed to that
		// section's addStaff. A code that is already registered returns early, so addStaff is not
		// called twice for it.
		final Staff staff = new Staff(category, code, name, null == section ? Section.ADMIN : section);
		staff._section.addStaff(staff);
		return staff;
	}

	public static Staff getInstance(final Category category, final String code) {
		return (Staff) getEnum(category, MYCLASS, code);
	}

	public static List getEnumList(final Category category) {
		return getEnumList(category, MYCLASS);
	}

	public String getCode() {
		return (String) getKey();
	}

	public String getName() {
		checkAlive();
		return _name;
	}

	public Section getSection() {
		checkAlive();
		return _section;
	}

	/** @return 「職員コード:氏名」 */
	public String getUniqueName() {
		// Reads _name directly rather than through getName, so it skips the checkAlive call that
		// the other getters make.
		return getCode() + ":" + _name;
	}

	/** @return その曜日と校時に勤務できるか */
	public boolean canWorks(final DayOfWeek dow, final Period period) {
		checkAlive();
		// MultiKey compares its parts by equality, so a fresh key for the same day and period
		// matches one stored by setCanNotWorks; slots never marked count as workable.
		return !_canNotWorks.contains(new MultiKey(dow, period));
	}

	/** その曜日と校時を勤務不可にする */
	public void setCanNotWorks(final DayOfWeek dow, final Period period) {
		checkAlive();
		_canNotWorks.add(new MultiKey(dow, period));
	}
}

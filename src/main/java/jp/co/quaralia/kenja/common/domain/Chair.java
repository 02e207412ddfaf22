/*
 * A chair, looked up per category by its code, that is created through create and found again
 * through getInstance. create checks its arguments and returns the existing chair for a known
 * code. Otherwise it links the new chair into its subject and, if it has one, its group. The name,
 * subject, group and counts are fixed at creation. Staff by charge division, home rooms,
 * facilities and roster students with start dates are added afterwards.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

/**
 * 講座。キーは講座コード(CHAIRCD)。
 */
public final class Chair extends MyEnum implements DomainItem, ChairsHolder, ScheduleAssignable,
		StaffChargeable {

	/**
	 * Class key under which MyEnum files the chairs of each category.
	 */
	private static final Class MYCLASS = Chair.class;

	/** 講座なし。どのカテゴリの一覧にも載らない */
	public static final Chair NULL = new Chair(Category.NULL, "", "", SubClass.NULL, GroupClass.ZERO, null, null);

	static {
		// Registers a per-category reset: when KenjaReInitializer runs it for a category, the
		// chairs of that category are cleared.
		KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable() {
			public void run(final Category category) {
				clear(category, MYCLASS);
			}
		});
	}

	private final String _name;
	private final SubClass _subClass;
	private final GroupClass _group;
	private final Integer _frameCount;
	private final Integer _lessonCount;
	/** ChargeDiv → Set of Staff */
	private final Map _staffs = new HashMap();
	/**
	 * These TreeSets and the TreeMap below, like the staff sets, need mutually comparable elements
	 * and keep them in natural order.
	 */
	private final Set _homeRooms = new TreeSet();
	private final Set _basicFacilities = new TreeSet();
	/** Student → 名簿の開始日 */
	private final Map _students = new TreeMap();

	private Chair(final Category category, final String code, final String name, final SubClass subClass,
			final GroupClass group, final Integer frameCount, final Integer lessonCount) {
		super(category, code);
		_name = name;
		_subClass = subClass;
		_group = group;
		_frameCount = frameCount;
		_lessonCount = lessonCount;
	}

	/**
	 * 講座を作り、科目と群に加える。同じコードが登録済みならそれを返す。
	 * @param group 群。nullはGroupClass.ZERO
	 * @param frameCount 1回の授業の連続コマ数。null可
	 * @param lessonCount 週の授業回数。null可
	 */
	public static Chair create(final Category category, final String code, final String name,
			final SubClass subClass, final GroupClass group, final Integer frameCount, final Integer lessonCount) {
		if (null == category) {
			throw new IllegalArgumentException("引数が不正(category)");
		}
		if (null == code) {
			throw new IllegalArgumentException("引数が不正(code)");
		}
		// The lookup comes before the subClass check, so a known code returns the existing chair
		// unchanged even when subClass is null. A second create(cat, "C1", "other", ...) returns
		// the first chair with its first name.
		final Chair found = getInstance(category, code);
		if (null != found) {
			return found;
		}
		if (null == subClass) {
			throw new IllegalArgumentException("引数が不正(subClass)");
		}
		final Chair chair = new Chair(category, code, name, subClass,
				null == group ? GroupClass.ZERO : group, frameCount, lessonCount);
		subClass.addChair(chair);
		// GroupClass.ZERO is never given its chairs; only real groups keep member lists.
		if (GroupClass.ZERO != chair._group) {
			chair._group.addChair(chair);
		}
		return chair;
	}

	/** @return 講座。nullや不明なコードはnull */
	public static Chair getInstance(final Category category, final String code) {
		// A null code returns null without a lookup.
		return null == code ? null : (Chair) getEnum(category, MYCLASS, code);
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

	/** @return 「講座コード:講座名」 */
	public String getUniqueName() {
		return getCode() + ":" + _name;
	}

	/** @return 「講座コード:講座名」 */
	public String getInfoChair() {
		return getUniqueName();
	}

	/** @return この講座だけ */
	public Collection getChairs() {
		// Lets a single chair be used wherever a ChairsHolder is taken, such as in DaoChairsUtils.
		return Collections.singleton(this);
	}

	public SubClass getSubClass() {
		checkAlive();
		return _subClass;
	}

	/** @return 群。群なしはGroupClass.ZERO */
	public GroupClass getGroup() {
		checkAlive();
		return _group;
	}

	/** @return 担当区分の職員(並び順) */
	public Set getStaffs(final ChargeDiv div) {
		final Set staffs = (Set) _staffs.get(div);
		// An unmodifiable view of the live set, so later addStaff calls for the same division show
		// up in it. An unused division gives the shared immutable empty set.
		return null == staffs ? Collections.EMPTY_SET : Collections.unmodifiableSet(staffs);
	}

	public void addStaff(final ChargeDiv div, final Staff staff) {
		Set staffs = (Set) _staffs.get(div);
		if (null == staffs) {
			staffs = new TreeSet();
			_staffs.put(div, staffs);
		}
		// Adding the same staff twice keeps a single entry.
		staffs.add(staff);
	}

	/** @return 受講するホームルーム(並び順) */
	public Set getHomeRooms() {
		return Collections.unmodifiableSet(_homeRooms);
	}

	public void addHomeRoom(final HomeRoom homeRoom) {
		_homeRooms.add(homeRoom);
	}

	/** @return 1回の授業の連続コマ数。null可 */
	public Integer getFrameCount() {
		checkAlive();
		return _frameCount;
	}

	/** @return 週の授業回数。null可 */
	public Integer getLessonCount() {
		checkAlive();
		return _lessonCount;
	}

	/** @return 連続するコマで行う講座か */
	public boolean isContinuance() {
		// Only a frame count of 2 or more counts; null or 1 gives false.
		return null != getFrameCount() && 1 < getFrameCount().intValue();
	}

	/**
	 * @param wide trueなら群の対の講座も含める
	 * @return この講座と一緒に移動・編集する講座(この講座を含む)
	 */
	public Set getBrothers(final boolean wide) {
		// A new TreeSet copy, so callers may change the result without touching the group.
		final Set rtn = new TreeSet(getGroup().getChairs());
		// Added explicitly because create never puts a chair into GroupClass.ZERO.
		rtn.add(this);
		if (wide) {
			// With wide, the chairs of every pair of the group are added, except the ZEROZERO
			// pair.
			for (final Iterator it = getGroup().getPairs().iterator(); it.hasNext();) {
				final GroupClassPair pair = (GroupClassPair) it.next();
				if (GroupClassPair.ZEROZERO != pair) {
					rtn.addAll(pair.getChairs());
				}
			}
		}
		return rtn;
	}

	public void addBasicFacility(final Facility facility) {
		_basicFacilities.add(facility);
	}

	/** @return 講座で使う施設 */
	public Set getBasicFacilities() {
		return Collections.unmodifiableSet(_basicFacilities);
	}

	/** 名簿に生徒を加える */
	public void addStudent(final KenjaDateImpl appDate, final Student student) {
		// Keyed by student, so adding a student again replaces the earlier start date.
		_students.put(student, appDate);
	}

	public void removeAllStudents() {
		_students.clear();
	}

	/** @return 名簿の生徒とその開始日(Student → KenjaDateImpl) */
	public Map getStudents() {
		// A read-only live view in student order.
		return Collections.unmodifiableMap(_students);
	}
}

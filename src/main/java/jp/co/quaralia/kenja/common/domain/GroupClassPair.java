/*
 * Represents a parent-child pairing of two GroupClass values as a category-scoped MyEnum,
 * registered under a code built from both groups' codes. create validates its arguments and
 * returns any pair already registered under that code; otherwise it constructs a new pair. The
 * constructor uses the static PARENTS and CHILDREN sets, which all categories share, so that a
 * group is never both parent and child and each non-ZERO child belongs to one pair only. A new
 * pair links itself to its groups through addPair and takes its code, name, abbreviation and
 * remark from theirs. Chairs and staff are read as sorted unions over both groups.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

public class GroupClassPair
  extends MyEnum implements ChairsHolder, ScheduleAssignable, StaffChargeable{
  /** 0000-0000 */
  public static final GroupClassPair ZEROZERO =
    new GroupClassPair(Category.NULL, true, "0000-0000",
        GroupClass.ZERO, GroupClass.ZERO){
      // Returns fixed text without calling checkAlive. The general toString would build the
      // parent's text plus "-0000".
      public String toString(){
        return "0000-0000";
      }
    };
  /** 0000-0000だけのセット */
  public static final Set SET_ZEROZERO =
    Collections.singleton(GroupClassPair.ZEROZERO);
  /** このクラスのClass */
  private static final Class MYCLASS = GroupClassPair.class;
  static {
    // 再初期化の対象として登録する
    KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable(){
      /** 引数のカテゴリに該当するGroupClassPair群を削除 */
      public void run(MyEnum.Category category){
        // Reinitialising a category goes through clearAll, which also empties the shared PARENTS
        // and CHILDREN sets.
        GroupClassPair.clearAll(category);
      }
    });
  }
  /** _parentとして指定されたGroupClass群 */
  private static final HashSet PARENTS = new HashSet();
  /** _childとして指定されたGroupClass群 */
  private static final HashSet CHILDREN = new HashSet();
  /** 親 GroupClass*/
  private final GroupClass _parent;
  /** 子 GroupClass*/
  private final GroupClass _child;
  /** コード */
  private final String _code;
  /** 名称 */
  private final String _name;
  /** 略称 */
  private final String _abbr;
  /** 備考 */
  private final String _remark;
  /**
   *  constructor
   */
  GroupClassPair(final MyEnum.Category category, boolean keepAlive,
      final String code, final GroupClass parent, final GroupClass child){
    super(category, keepAlive, code);
    _parent = parent;
    _child = child;
    boolean isNewParent = false;
    // Static fields are set up in source order, so building ZEROZERO reaches this point while
    // PARENTS and CHILDREN are still null. It passes only because both its parent and child are
    // ZERO, so neither set is touched. A ZERO parent is never recorded in PARENTS.
    if (GroupClass.ZERO != _parent){
      if (CHILDREN.contains(_parent)){
        throw new IllegalArgumentException("引数が不正(親が子として既出)");
      }else{
        // add returns false when the parent already heads another pair, which is allowed.
        // isNewParent then stays false, so a later rejection does not remove a parent that other
        // pairs still use.
        isNewParent = PARENTS.add(_parent);
      }
    }
    // With no child, nothing is put into CHILDREN. Only the parent is linked, and all four text
    // fields are copied from it unchanged.
    if (GroupClass.ZERO == _child){
      // child = GroupClass.ZERO の場合、コードは親のコードそのまま
      _parent.addPair(this);
      _code = _parent.getCode();
      _name = _parent.getName();
      _abbr = _parent.getAbbr();
      _remark = _parent.getRemark();
    }else{
      // A child belongs to exactly one pair and may never be a parent; CHILDREN.add both tests and
      // records it. A refused child takes back the parent recorded just above.
      if (PARENTS.contains(_child)){
        if (isNewParent){PARENTS.remove(_parent);}
        throw new IllegalArgumentException("引数が不正(子が親として既出)");
      }else if (!CHILDREN.add(_child)){
        if (isNewParent){PARENTS.remove(_parent);}
        throw new IllegalArgumentException("引数が不正(子が既出)");
      }else{
        // Linking happens only after both checks pass, so a rejected pair is never attached to
        // either group.
        _parent.addPair(this);
        _child.addPair(this);
      }
      // Parent code "A" and child code "B" give "A-B". This is the same shape makeCode uses for
      // the registry key.
      _code = new StringBuffer().append(_parent.getCode())
       .append("-").append(_child.getCode()).toString();
      _name = new StringBuffer().append(_parent.getName())
       .append("-").append(_child.getName()).toString();
      _abbr = new StringBuffer().append(_parent.getAbbr())
       .append("-").append(_child.getAbbr()).toString();
      _remark = new StringBuffer().append(_parent.getRemark())
       .append("-").append(_child.getRemark()).toString();
    }
  }
  /**
   *  constructor
   */
  private GroupClassPair(final MyEnum.Category category,
      final String code, final GroupClass parent, final GroupClass child){
    // Used by create. Pairs built this way pass keepAlive false, unlike ZEROZERO.
    this(category, false, code, parent, child);
  }
  /**
   *  与えられたパラメータからコード文字列を作成する。<br>
   */
  private static String makeCode(final GroupClass parent, final GroupClass child){
    // A ZERO child is accepted here, and only the parent must be a real group. For example, (X, X)
    // is refused while (X, ZERO) yields X's code, a dash and ZERO's code.
    if (null == parent || null ==child){
      throw new IllegalArgumentException("引数が不正(null不可)");
    }else if (GroupClass.ZERO == parent){
      throw new IllegalArgumentException("引数が不正(親は必須)");
    }else if (parent == child){
      throw new IllegalArgumentException("引数が不正(親子が同一は不可)");
    }
    return new StringBuffer().append(parent.getCode())
      .append("-").append(child.getCode()).toString();
  }
  /**
   *  指定された科目クラス。親科目
   */
  public GroupClass getParent(){
    checkAlive();
    return _parent;
  }
  /**
   *  指定された科目クラス。子科目
   */
  public GroupClass getChild(){
    checkAlive();
    return _child;
  }
  /**
   *  コード
   */
  public String getCode(){
    checkAlive();
    return _code;
  }
  /**
   *  名称
   */
  public String getName(){
    checkAlive();
    return _name;
  }
  /**
   *  略称
   */
  public String getAbbr(){
    checkAlive();
    return _abbr;
  }
  /**
   *  備考
   */
  public String getRemark(){
    checkAlive();
    return _remark;
  }
  /**
   *  文字列表現
   */
  public String toString(){
    checkAlive();
    // A childless pair prints as the parent's text followed by "-0000".
    if (GroupClass.ZERO == _child){
      return new StringBuffer().append(_parent.toString())
        .append("-0000").toString();
    }
    return new StringBuffer().append(_parent.toString()).append("-")
      .append(_child.toString()).toString();
  }
  /**
   *  亘っているかどうか
   */
  public boolean isContinuance(){
    checkAlive();
    // An empty union of chairs yields false. One continuing chair in either group is enough for
    // true.
    final Collection chairs = getChairs();
    for (final Iterator it = chairs.iterator();it.hasNext();){
      final Chair chair = (Chair)it.next();
      if (chair.isContinuance()){return true;}
    }
    return false;
  }
  /**
   *  講座
   */
  public Collection getChairs(){
    checkAlive();
    // The TreeSet sorts the union and drops chairs that compare equal, so a chair held by both
    // groups appears once. A new set is built on each call.
    final Set rtn = new TreeSet(_parent.getChairs());
    rtn.addAll(_child.getChairs());
    return rtn;
  }
  /**
   *  担当職員を返す
   *
   *  @param chargeDiv   担当区分
   */
  public Set getStaffs(final ChargeDiv chargeDiv){
    checkAlive();
    // Merged the same way as getChairs: sorted, with duplicates across parent and child removed.
    final Set rtn = new TreeSet(_parent.getStaffs(chargeDiv));
    rtn.addAll(_child.getStaffs(chargeDiv));
    return rtn;
  }

  /**
   *  create the GroupClassPair instance.<br>
   *  returns the existing instance if already created.<br>
   */
  public static GroupClassPair create(final MyEnum.Category category,
      final GroupClass parent, final GroupClass child){
    if (null == category){
      throw new IllegalArgumentException("引数が不正(category)");
    }else if (null == parent){
      throw new IllegalArgumentException("引数が不正(parent)");
    }else if (null == child){
      throw new IllegalArgumentException("引数が不正(child)");
    }
    // makeCode also rejects a ZERO parent and parent == child, before any lookup happens.
    final String code = makeCode(parent, child);
    final GroupClassPair found = getInstance0(category, code);
    // An existing pair is returned without running the constructor, so PARENTS and CHILDREN are
    // left as they were.
    if (null != found){return found;}
    // Can still throw if the parent is already a child or the child is already a parent or child
    // elsewhere, whatever the category.
    return new GroupClassPair(category, code , parent, child);
  }
  /**
   *  get the GroupClassPair instance.<br>
   *  this method has no side effect.<br>
   */
  public static GroupClassPair getInstance(final MyEnum.Category category,
      final GroupClass parent, final GroupClass child){
    // Throws, like create, on a null or ZERO parent or identical groups, because makeCode checks
    // them. category itself is passed on unchecked.
    return getInstance0(category, makeCode(parent, child));
  }
  /**
   *  親または子として既に指定されたGroupClassかどうか
   */
  public static boolean contains(final GroupClass group){
    // Both sets span every category, so a group used in any category counts.
    if (PARENTS.contains(group)){return true;}
    return CHILDREN.contains(group);
  }
  /**
   *  get the GroupClassPair instance.<br>
   */
  private static GroupClassPair getInstance0(
      final MyEnum.Category category, final String code){
    return (GroupClassPair)getEnum(category, MYCLASS, code);
  }
  /**
   *  GroupClassPair群のListを返す。
   */
  public static List getEnumList(final MyEnum.Category category){
    return getEnumList(category, MYCLASS);
  }
  /**
   *  GroupClassPair群のマップを返す。
   */
  public static Map getEnumMap(final MyEnum.Category category){
    return getEnumMap(category, MYCLASS);
  }
  /**
   *  GroupClassPair群のサイズを返す。
   */
  public static int size(final MyEnum.Category category){
    return size(category, MYCLASS);
  }
  /**
   *  GroupClassPairデータを無効化して削除する。
   */
  public static void clearAll(final MyEnum.Category category){
    // Both sets are emptied entirely whatever category is given, while only the given category's
    // pairs are removed.
    PARENTS.clear();
    CHILDREN.clear();
    clear(category, MYCLASS);
  }
  /** カテゴリ別GroupClassPair群のリスト(ソートずみ) */
  public static List getList(final MyEnum.Category category){
    final List rtn = new ArrayList(getEnumList(category));
    // Sorts a copy by the elements' natural ordering, leaving the list from getEnumList untouched.
    Collections.sort(rtn);
    return rtn;
  }
}

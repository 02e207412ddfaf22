/*
 * Links one subject to a SubClassCompletionGroup and holds the sorted set of students assigned to
 * that pairing. create returns the group's existing entry for the subject when there is one;
 * otherwise it builds a new entry and adds it to the group's set, so the group and its entries
 * reference each other. Ordering compares the group first and then the subject, and the group's
 * TreeSet relies on this ordering to keep its entries.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.lang.Clearable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * 科目補完グループ科目クラス.
 *
 */
public class SubClassCompletionGroupStudent implements Clearable, Comparable {
	private static final Log log = LogFactory.getLog(SubClassCompletionGroupStudent.class);
    private static final Class MYCLASS  = SubClassCompletionGroupStudent.class;
    private final SubClassCompletionGroup _subClassCompletionGroup;
    private final SubClass _subClass;
	private final String _str;
    private final Set _students = new TreeSet();
    private final Set _unmodStudents = Collections.unmodifiableSet(_students);

    SubClassCompletionGroupStudent(final boolean keepAlive, final SubClassCompletionGroup subclassCompletionGroup, final SubClass subClass){
        _subClassCompletionGroup  = subclassCompletionGroup;
        _subClass = subClass;
        // Built once from both toString values, e.g. group "05:Sci" and subject string "S1" give
        // "05:Sci:S1"; the group's toString runs checkAlive first.
        _str = new StringBuffer().append(_subClassCompletionGroup.toString()).append(":").append(_subClass.toString()).toString();
    }
    private SubClassCompletionGroupStudent(final SubClassCompletionGroup subclassCompletionGroup, final SubClass subClass){
        this(false, subclassCompletionGroup, subClass);
    }
    public SubClassCompletionGroup getSubClassCompletionGroup(){
        return _subClassCompletionGroup;
    }
    public String toString(){
        return _str;
    }
    public String getUniqueName(){
        return toString();
    }

    /**
     * 科目補完グループ科目に設定する生徒を追加
     * @param 科目補完グループ科目に追加する生徒
     */
    public synchronized void addStudent(final Student student){
        // TreeSet requires students to be mutually comparable; a student already present is not
        // added twice.
        _students.add(student);
    }
    /**
     * 科目補完グループ科目に設定する生徒を取得
     * @return 科目補完グループ科目に追加する生徒のコンテナ
     */
    public synchronized Set getStudents(){
        return _unmodStudents;
    }
    /**
     * 科目補完グループ科目を取得する
     * @return 科目補完グループ科目
     */
    public SubClass getSubClass(){
        return _subClass;
    }

    /**
     * 科目補完グループ科目の生徒を消去する
     */
    public void clear(){
        // Removes only the students; the entry itself stays in its group's set.
        _students.clear();
    }
    /**
     * 科目補完グループ科目の比較
     * @return 比較結果
     */
    public int compareTo(final Object o){
        // An object of any other type, including null, makes this method return -1.
        if(!(o instanceof SubClassCompletionGroupStudent)){ return -1; }
        final SubClassCompletionGroupStudent scgs = (SubClassCompletionGroupStudent)o;
        // Within the same group the subject decides the order; otherwise the group order decides.
        if(0 == _subClassCompletionGroup.compareTo(scgs._subClassCompletionGroup)){
            return _subClass.compareTo(scgs._subClass);
        }else{
            return _subClassCompletionGroup.compareTo(scgs._subClassCompletionGroup);
        }
    }
    /**
     * 科目補完グループ科目の生成
     * @param subClassCompletionGroup 生成に伴って追加する科目補完グループ
     * @param subClass 生成時に関連づけられる科目
     * @return 科目補完グループ科目クラス
     */
    public static SubClassCompletionGroupStudent create(final SubClassCompletionGroup subClassCompletionGroup, final SubClass subClass){
        if(null == subClassCompletionGroup){ throw new IllegalArgumentException("引数が不正(subClassCompGroup)"); }
        if(null == subClass){ throw new IllegalArgumentException("引数が不正(subClass)"); }

        // Reuses the group's entry for this exact subject object, so calling create twice with the
        // same pair yields one instance.
        final SubClassCompletionGroupStudent found = subClassCompletionGroup.getCompletionGroupStudent(subClass);
        if(null != found){ return found; }

        final SubClassCompletionGroupStudent scgs = new SubClassCompletionGroupStudent(subClassCompletionGroup, subClass);
        // 科目補完グループ側にも登録し、相互に参照させる
        subClassCompletionGroup.addSubClassCompGroupStudent(scgs);
        return scgs;
    }
}

/*
 * Holds one subject completion group per grade and code within a category, and each group keeps a
 * sorted set of its SubClassCompletionGroupStudent entries. Groups are looked up in the MyEnum
 * registry under a key made by appending the code to the grade's code. create consults getInstance
 * with that same key first and only builds a new group when none is found. Entries are added by
 * SubClassCompletionGroupStudent.create, which first looks them up here by subject and then
 * registers new ones through addSubClassCompGroupStudent. A static block hooks clearAll into
 * KenjaReInitializer so that re-initialising a category drops that category's groups.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.lang.Clearable;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * 科目補完グループクラス.
 *
 */
public class SubClassCompletionGroup extends MyEnum implements DomainItem, Clearable {
	private static final Log log = LogFactory.getLog(SubClassCompletionGroup.class);
    private static final Class MYCLASS  = SubClassCompletionGroup.class;

    private final Grade _grade;
    private final String _name;
    private final String _abbr;
    private final String _str;      // コードと略称を区切り文字付きで連結した文字列
    /**
     * Sorted by SubClassCompletionGroupStudent.compareTo, so a group holds at most one entry per
     * subject; callers only receive the unmodifiable view below, which reflects later additions.
     */
    private final Set _subClassCompletionGroupStudent = new TreeSet();
    private final Set _unmodSubClassCompletionGroupStudent = Collections.unmodifiableSet(_subClassCompletionGroupStudent);

    static{
        // Runs when the class is loaded and gives KenjaReInitializer a callback that clears every
        // group of the category it is handed.
        KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable(){
            public void run(final Category category){
                SubClassCompletionGroup.clearAll(category);
            }
        });
    }

    SubClassCompletionGroup(final Category category, final boolean keepAlive, final Grade grade, final String code, final String name, final String abbr){
        // The registry key is the grade code followed by the group code with no separator, e.g.
        // grade code "2" and code "05" give "205"; getInstance rebuilds the same string, so the
        // two must stay in step.
        super(category, keepAlive, new StringBuffer().append(grade.getCode()).append(code).toString());
        _grade = grade;
        _abbr = abbr;
        _name = name;
        // Unlike the key, the display string uses the bare code, e.g. code "05" and abbr "Sci"
        // give "05:Sci".
        _str = new StringBuffer().append(code).append(":").append(_abbr).toString();
    }
    private SubClassCompletionGroup(final Category category, final Grade grade, final String code, final String name,  final String abbr){
        this(category,  false, grade, code, name, abbr);
    }

    /**
     * Returns the registry key, which is the grade code plus the group code ("205" in the example
     * above), not the bare code passed to create; a key that is not a String is logged and
     * rejected with IllegalStateException.
     */
    public String getCode(){
        final Comparable key = getKey();
        if(key instanceof String){
            return (String)key;
        }else{
			log.error(new StringBuffer().append("key'").append(key).append("'がStringではない").toString());
            throw new IllegalStateException(new StringBuffer().append("key'").append(key).append("'がStringではない").toString());
        }
    }
    public Grade getGrade(){
        return _grade;
    }
    /**
     * The name, abbreviation and display getters call checkAlive first, whereas getCode and
     * getGrade do not.
     */
    public Object getName(){
        checkAlive();
        return _name;
    }
    public String getAbbr(){
        checkAlive();
        return _abbr;
    }
    public String toString(){
        checkAlive();
        return _str;
    }
    public String getUniqueName(){
        return toString();
    }

    /**
     * Empties only the entry set; the group itself stays registered until clearAll.
     */
    public void clear(){
        _subClassCompletionGroupStudent.clear();
    }

    /**
     * 科目補完グループの生成.
     * @param 生成する年次
     * @param 生成する科目補完グループのコード
     * @param 生成する科目補完グループの名称
     * @param 生成する科目補完グループの略称
     * @return 生成した科目補完グループ
     */
    public static SubClassCompletionGroup create(final Category category, final Grade grade, final String code, final String name, final String abbr){
        // grade, category and code form the lookup key, so they are checked before the lookup;
        // abbr is checked only when a new group must be built, so an existing group is returned
        // even for a null abbr, and name is never checked.
        if(null == grade){ throw new IllegalArgumentException("引数が不正(grade)"); }
        if(null == category){ throw new IllegalArgumentException("引数が不正(category)"); }
        if(null == code){ throw new IllegalArgumentException("引数が不正(code)"); }

        final SubClassCompletionGroup found = getInstance(category, grade, code);
        if(null != found){ return found; }

        if(null == abbr){ throw new IllegalArgumentException("引数が不正(abbr)"); }
        return new SubClassCompletionGroup(category, grade, code, name, abbr);
    }


    /**
     * 科目補完グループの科目の登録
     * @param 科目補完グループに登録する科目
     */
    public synchronized void addSubClassCompGroupStudent(final SubClassCompletionGroupStudent scgs){
        _subClassCompletionGroupStudent.add(scgs);
    }
    /**
     * 指定科目の科目補完グループ科目の取得
     * @param subclass 検索する科目
     * @return 該当する科目補完グループ科目、なければnull
     */
    public synchronized SubClassCompletionGroupStudent getCompletionGroupStudent(final SubClass subclass){
        // Scans linearly and matches on object identity of the subject, not on compareTo,
        // returning the first hit or null.
        for( final Iterator it = _unmodSubClassCompletionGroupStudent.iterator(); it.hasNext();){
            final SubClassCompletionGroupStudent subClassCompGroupSubClass = (SubClassCompletionGroupStudent)it.next();
            if(subClassCompGroupSubClass.getSubClass() == subclass){
                return subClassCompGroupSubClass;
            }
        }
        return null;
    }
    /**
     * 科目補完グループの科目コンテナを取得する.
     * @return 科目補完グループの科目コンテナ
     */
    public synchronized Set getCompletionGroupSubclasses(){
        return _unmodSubClassCompletionGroupStudent;
    }
    /**
	 * 科目補完グループインスタンスの取得
	 * @param category
	 * @param grade 年次
	 * @param code コード
	 * @return 科目補完グループインスタンス
	 */
	public static SubClassCompletionGroup getInstance(final Category category, final Grade grade, final String code){
		// grade must not be null here, since its code forms the key.
		return (SubClassCompletionGroup)MyEnum.getEnum(category, MYCLASS, new StringBuffer().append(grade.getCode()).append(code).toString());
	}
    public static List getEnumList(final Category category){
    	return MyEnum.getEnumList(category, MYCLASS);
    }
    public static Map getEnumMap(final Category category){
    	return MyEnum.getEnumMap(category, MYCLASS);
    }
    public static int size(final Category category){
    	return MyEnum.size(category, MYCLASS);
    }
    /**
     * Called directly or through the KenjaReInitializer callback registered in the static block.
     */
    public static void clearAll(final Category category){
    	MyEnum.clear(category, MYCLASS);
    }
}

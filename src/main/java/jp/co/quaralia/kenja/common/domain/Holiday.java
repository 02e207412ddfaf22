/*
 * Registers holidays as MyEnum values keyed by date within a category, each carrying a remark.
 * create returns an existing holiday for a date or builds a new one, and getInstance only looks
 * one up. getDate recovers the date from the registry key. clearAll is registered with
 * KenjaReInitializer, so reinitialising a category discards that category's holidays.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.List;
import java.util.Map;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;
import jp.co.quaralia.kenja.common.util.KenjaReInitializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Holiday extends MyEnum {
  /** log */
  private static final Log log = LogFactory.getLog(Holiday.class);

  /** このクラスのClass */
  private static final Class MYCLASS = Holiday.class;
  static {
    // 再初期化の対象として登録する
    KenjaReInitializer.add(MYCLASS, new KenjaReInitializer.CategorizedRunnable(){
      /** 引数のカテゴリに該当するHoliday群を削除 */
      public void run(MyEnum.Category category){
        Holiday.clearAll(category);
      }
    });
  }
  /** 備考 */
  private final String _remark;
  /** 文字列表現 */
  private final String _str;
  /**
   *  constructor
   */
  private Holiday(final MyEnum.Category category, final KenjaDateImpl date,
      final String remark){
    super(category, date);
    _remark = remark;
    // Built once, for example a date's text, then ":", then the remark, so toString does no work
    // after the checkAlive call.
    _str = new StringBuffer().append(date.toString())
      .append(":").append(_remark).toString();
  }
  /**
   *  日付
   */
  public KenjaDateImpl getDate(){
    checkAlive();
    final Comparable key = getKey();
    // The key was the date given to the constructor. Any other type means the registry entry is
    // inconsistent, so the method logs the key and fails rather than return null.
    if (key instanceof KenjaDateImpl){
      return (KenjaDateImpl)key;
    }else{
      log.error(new StringBuffer().append("key'").append(key)
          .append("'がKenjaDateImplではない").toString());
      throw new IllegalStateException(new StringBuffer().append("key'").append(key)
          .append("'がKenjaDateImplではない").toString());
    }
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
    checkAlive();return _str;
  }
  /**
   *  create the Holiday instance.<br>
   *  returns the existing instance if already created.<br>
   */
  public static Holiday create(final MyEnum.Category category, final KenjaDateImpl date,
      final String remark){
    if (null == category){
      throw new IllegalArgumentException("引数が不正(category)");
    }else if (null == date){
      throw new IllegalArgumentException("引数が不正(date)");
    }
    final Holiday found = getInstance(category, date);
    // The existing holiday is returned before remark is checked. A null remark is therefore
    // accepted for an already registered date, and the existing remark is kept.
    if (null != found){ return found; }
    if (null == remark){
      throw new IllegalArgumentException("引数が不正(remark)");
    }
    return new Holiday(category, date, remark);
  }
  /**
   *  get the Holiday instance.<br>
   *  this method has no side effect.<br>
   */
  public static Holiday getInstance(final MyEnum.Category category, final KenjaDateImpl date){
    return (Holiday)getEnum(category, MYCLASS, date);
  }
  /**
   *  Holiday群のListを返す。
   */
  public static List getEnumList(final MyEnum.Category category){
    return getEnumList(category, MYCLASS);
  }
  /**
   *  Holiday群のマップを返す。
   */
  public static Map getEnumMap(final MyEnum.Category category){
    return getEnumMap(category, MYCLASS);
  }
  /**
   *  Holiday群のサイズを返す。
   */
  public static int size(final MyEnum.Category category){
    return size(category, MYCLASS);
  }
  /**
   *  休日を無効化して削除する。
   */
  public static void clearAll(final MyEnum.Category category){
    // Removes only this category's holidays. This is the call the reinitialiser makes.
    clear(category, MYCLASS);
  }
}

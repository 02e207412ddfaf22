/*
 * Wraps a GroupClassPair as a ChosenChairs over its combined chairs and asks the pair whether it
 * is continuing.
 */
package jp.co.quaralia.kenja.common.domain;

public class GroupClassChairs extends ChosenChairs{
  /** @serial */
  private final GroupClassPair _pair;
  /** コンストラクタ */
  public GroupClassChairs(GroupClassPair pair){
    super(pair.getChairs());
    _pair = pair;
  }
  /** 亘っているかどうか */
  public boolean isContinuance(){
    return _pair.isContinuance();
  }
}

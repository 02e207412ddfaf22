package jp.co.quaralia.kenja.common.util.mediator;

/**
 * 調停(Mediator)パターン Mediatorクラス<br>
 * <br>
 */
public interface Mediator {

    /**
     * colleagueの指定
     * 
     * @param colleague 指定されたcolleague
     */
    public void colleagueChanged(Colleague colleague);
}

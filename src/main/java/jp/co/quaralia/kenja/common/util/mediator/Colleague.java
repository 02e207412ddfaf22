package jp.co.quaralia.kenja.common.util.mediator;

/**
 * 調停(Mediator)パターン Colleague<br>
 * <br>
 */
public interface Colleague {
    /**
     * set Mediator of this.
     * 
     * @param mediator
     */
    public void setMediator(Mediator mediator);

    /**
     * enabled/disabled this.
     * 
     * @param enabled
     */
    public void setColleagueEnabled(boolean enabled);
}

/*
 * Holds the settings for one auto-assign run: the control master, the chosen days of week and
 * periods, and the weekly maximum for teachers. Setters replace the contents of the sets rather
 * than the sets themselves, so getters always return the same live sets.
 */
package jp.co.quaralia.kenja.common.autoassign;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import jp.co.quaralia.kenja.common.domain.ControlMaster;
import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

/**自動割り当てパラメータ
 */
public class AutoAssignParams {

	private final ControlMaster _cm;

	/**
	 * TreeSet sorts the entries and drops duplicates; elements must be mutually comparable.
	 */
	private final Set _dows = new TreeSet(); // Set of DayOfWeek

	private final Set _periods = new TreeSet(); // Set of Period

	/** 教員週最大コマ数 パラメータ */
	private int _operationMax;


	/** constractor */
	public AutoAssignParams(final ControlMaster cm) {
		_cm = cm;
	}

	/** constractor */
	public AutoAssignParams(final ControlMaster cm, final Collection dow, final Collection period, final int operationMax) {
		this(cm);
		setDows(dow);
		setPeriods(period);
		setOperationMax(operationMax);
	}

	/** パターン */
	public MyEnum.Category getCategory() { return _cm.getCategory(); }

	public ControlMaster getControlMaster() { return _cm; }

	/** 設定 */
	public void setDows(final Collection dows) {
		// addAll throws NullPointerException on a null collection, after the set has been cleared.
		_dows.clear();
		_dows.addAll(dows);
	}

	/** 設定 */
	public void setPeriods(final Collection periods) {
		_periods.clear();
		_periods.addAll(periods);
	}

	/** 設定 */
	public void setOperationMax(final int opeMax) {
		_operationMax = opeMax;
	}

	/** 取得 */
	public Set getDows() { return _dows; }

	/** 取得 */
	public Set getPeriods() { return _periods; }

	/** 取得 */
	public int getOperationMax() { return _operationMax; }
}

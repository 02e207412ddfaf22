/*
 * A commons-lang ValuedEnum of four timetable reflection modes, each with an int code, a display
 * name and an interval in days. getInstance resolves a mode from its code, and getWeekStep turns
 * the interval into whole weeks.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.List;

import org.apache.commons.lang.enums.ValuedEnum;

/**
 * 反映区分。
 */
public final class ReflectDiv extends ValuedEnum {

	/** このクラス自体のclass */
	private static final Class MYCLASS = ReflectDiv.class;

	/** 通常の時間割反映 */
	public static final ReflectDiv NORMAL = new ReflectDiv(0, "指定期間全て", 0);

	/** １週間おきの時間割反映 */
	public static final ReflectDiv WEEK1 = new ReflectDiv(1, "１週間おき", 7);

	/** ２週間おきの時間割反映 */
	public static final ReflectDiv WEEK2 = new ReflectDiv(2, "２週間おき",  14);

	/** 指定曜日のみ反映 */
	public static final ReflectDiv DAY_OF_WEEK = new ReflectDiv(3, "曜日指定", -1);

	/** コード */
	private final int _code;

	/** 名称 */
	private final String _name;

	/** 間隔日数 */
	private final int _intervalDay;

	/**
	 * 内部使用のための初期化用データコンストラクタ。
	 */
	private ReflectDiv(final int code, final String name, final int intervalDay){
		// ValuedEnum registers the name and uses code as its value, so getEnum(MYCLASS, code) can
		// find this mode.
		super(name, code);
		_code = code;
		_name = name;
		_intervalDay = intervalDay;
	}

	/**
	 * コードを得る。
	 * @return
	 */
	public int getCode() {
		return _code;
	}
	
	/**
	 * 間隔日数を得る。
	 * @return
	 */
	public int getIntervalDay() {
		return _intervalDay;
	}
	
	/**
	 * テキスト表現を返します。
	 * 
	 * @see java.lang.Object#toString()
	 * @return
	 */
	public String toString() {
		return _name;
	}

	/**
	 * NORMAL 0 gives 0, WEEK1 7 gives 1 and WEEK2 14 gives 2. DAY_OF_WEEK -1 gives -1/7, which is
	 * 0 in integer division.
	 */
	public int getWeekStep(){
		if(0 == _intervalDay) return 0;
		return _intervalDay / 7;
	}

	public static ReflectDiv getInstance(final int code) {
		// ValuedEnum returns null for a code that matches no mode.
		return (ReflectDiv)getEnum(MYCLASS, code);
	}

	public static List getEnumList() {
		return getEnumList(MYCLASS);
	}
}

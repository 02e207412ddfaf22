/*
 * Holds one student's absence limits for a subject, with one AbsenceHigh per Div. Callers store
 * values with setAbsenceHigh and read them back with the same Div. Div values are resolved from
 * integer codes through the commons-lang enum registry.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.enums.EnumUtils;
import org.apache.commons.lang.enums.ValuedEnum;

/**
 * 生徒×科目の欠課上限値。区分ごとに持つ。
 */
public class StudentAbsenceHigh {

	/** Div → AbsenceHigh */
	private final Map _absenceHighs = new HashMap();

	/** 区分の上限値を設定する。後の値で置き換える。区分がnullなら何もしない */
	public void setAbsenceHigh(final Div div, final AbsenceHigh absenceHigh) {
		// A null div is dropped, so no entry is keyed by null; a null absenceHigh is stored and
		// reads back as null, just like a missing div.
		if (null != div) {
			_absenceHighs.put(div, absenceHigh);
		}
	}

	/** @return 区分の上限値。ない場合はnull */
	public AbsenceHigh getAbsenceHigh(final Div div) {
		return (AbsenceHigh) _absenceHighs.get(div);
	}

	/**
	 * 上限値。
	 */
	public static class AbsenceHigh {
		private final Div _div;
		private final Student _student;
		private final double _compAbsenceHigh;
		private final double _getAbsenceHigh;
		private final KenjaDateImpl _appointedDate;

		/**
		 * @param appointedDate 指定日。null可
		 */
		public AbsenceHigh(final Div div, final Student student, final double compAbsenceHigh,
				final double getAbsenceHigh, final KenjaDateImpl appointedDate) {
			_div = div;
			_student = student;
			_compAbsenceHigh = compAbsenceHigh;
			_getAbsenceHigh = getAbsenceHigh;
			_appointedDate = appointedDate;
		}

		/** @return 履修上限値 */
		public double getCompAbsenceHigh() {
			return _compAbsenceHigh;
		}

		/** @return 修得上限値 */
		public double getGetAbsenceHigh() {
			return _getAbsenceHigh;
		}

		public String toString() {
			return _student + ":" + _div + ":" + _compAbsenceHigh + "/" + _getAbsenceHigh + ":" + _appointedDate;
		}
	}

	/**
	 * 上限値の区分(DIV)。
	 */
	public static final class Div extends ValuedEnum {
		/** 日付指定 */
		public static final Div BY_DATE = new Div("BY_DATE", 2);

		private Div(final String name, final int value) {
			super(name, value);
		}

		/** @return コードの区分。不明なコードはnull */
		public static Div getDiv(final int code) {
			// Only codes of declared Div constants resolve: with BY_DATE alone, getDiv(2) returns
			// it and any other code returns null.
			return (Div) EnumUtils.getEnum(Div.class, code);
		}
	}
}

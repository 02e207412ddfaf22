/*
 * Defines the two charge divisions for a chair, regular and vice, as commons-lang Enum constants
 * keyed by their display names.
 */
package jp.co.quaralia.kenja.common.domain;

import org.apache.commons.lang.enums.Enum;

/**
 * 講座の担当区分。
 */
public final class ChargeDiv extends Enum {
	/** 正担当 */
	public static final ChargeDiv REGULAR = new ChargeDiv("正担当");
	/** 副担当 */
	public static final ChargeDiv VICE = new ChargeDiv("副担当");

	private ChargeDiv(final String name) {
		super(name);
	}
}

/*
 * Defines permission levels ordered by numeric value, where a smaller value means more access.
 * Both predicates use a restricted level as an inclusive threshold.
 */
package jp.co.quaralia.kenja.common.domain;

import org.apache.commons.lang.enums.ValuedEnum;

/**
 * 権限。値が小さいほど強い。
 */
public final class KenjaPermission extends ValuedEnum {
	public static final KenjaPermission WRITABLE = new KenjaPermission("WRITABLE", 0);
	public static final KenjaPermission RESTRICTED_WRITABLE = new KenjaPermission("RESTRICTED_WRITABLE", 1);
	public static final KenjaPermission READABLE = new KenjaPermission("READABLE", 2);
	public static final KenjaPermission RESTRICTED_READABLE = new KenjaPermission("RESTRICTED_READABLE", 3);
	public static final KenjaPermission NONE = new KenjaPermission("NONE", 9);

	private KenjaPermission(final String name, final int value) {
		super(name, value);
	}

	/** @return 更新可(制限付きを含む)か */
	public boolean isWritable() {
		// Values 0 and 1 are writable, while READABLE (2) is not.
		return getValue() <= RESTRICTED_WRITABLE.getValue();
	}

	/** @return 参照可(制限付きを含む)か */
	public boolean isReadable() {
		// Values 0 through 3 pass, and only NONE (9) fails.
		return getValue() <= RESTRICTED_READABLE.getValue();
	}
}

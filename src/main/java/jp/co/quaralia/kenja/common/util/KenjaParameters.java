/*
 * Holds a user's request parameters together with the staff code, the permission and the
 * administrator flag. getParameter reduces servlet-style multi-valued entries to a single string.
 */
package jp.co.quaralia.kenja.common.util;

import java.util.Map;

import jp.co.quaralia.kenja.common.domain.KenjaPermission;

/**
 * 利用者ごとのパラメータ。呼び出し元がリクエストやセッションから作る。
 */
public class KenjaParameters {

	private final Map _parameters;
	private final String _staffCd;
	private final KenjaPermission _permission;
	private final boolean _administratorGroup;

	/**
	 * @param parameters パラメータ名から値(Stringまたは String[])へのマップ
	 * @param staffCd 利用者の職員コード
	 * @param permission 利用者の権限
	 * @param administratorGroup 利用者が管理者グループかどうか
	 */
	public KenjaParameters(final Map parameters, final String staffCd,
			final KenjaPermission permission, final boolean administratorGroup) {
		_parameters = parameters;
		_staffCd = staffCd;
		_permission = permission;
		_administratorGroup = administratorGroup;
	}

	/**
	 * @return パラメータの値。String[]はその先頭。ない場合はnull
	 */
	public String getParameter(final String name) {
		// A null parameter map behaves as an empty one, so every lookup returns null.
		final Object val = null == _parameters ? null : _parameters.get(name);
		if (val instanceof String[]) {
			final String[] vals = (String[]) val;
			// An empty array gives null; for the array [a, b] the result is a.
			return 0 == vals.length ? null : vals[0];
		}
		return (String) val;
	}

	public String getStaffCd() {
		return _staffCd;
	}

	public KenjaPermission getPermission() {
		return _permission;
	}

	public boolean isAdministratorGroup() {
		return _administratorGroup;
	}
}

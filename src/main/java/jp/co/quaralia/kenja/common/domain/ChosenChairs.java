/*
 * Wraps a caller-supplied chair collection as something a schedule can be assigned from, and hands
 * back that same collection reference.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;

/**
 * 選ばれた講座の集まり。
 */
public class ChosenChairs implements ScheduleAssignable {

	private final Collection _chairs;

	public ChosenChairs(final Collection chairs) {
		_chairs = chairs;
	}

	public Collection getChairs() {
		return _chairs;
	}
}

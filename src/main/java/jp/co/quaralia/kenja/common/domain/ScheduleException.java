/*
 * Checked exception for schedule operations that can carry the Schedule it concerns. Every
 * constructor chain ends in one that stores the schedule, passing null when none is given, and
 * toString appends the schedule when it is present.
 */
package jp.co.quaralia.kenja.common.domain;

/**
 * 時間割の操作で起きる例外。対象の時間割を持つことができる。
 */
public class ScheduleException extends Exception {

	private final Schedule _schedule;

	public ScheduleException() {
		this((Schedule) null);
	}

	public ScheduleException(final Schedule schedule) {
		super();
		_schedule = schedule;
	}

	public ScheduleException(final String msg) {
		this(msg, (Schedule) null);
	}

	public ScheduleException(final String msg, final Schedule schedule) {
		super(msg);
		_schedule = schedule;
	}

	public ScheduleException(final Throwable cause) {
		this(cause, null);
	}

	public ScheduleException(final Throwable cause, final Schedule schedule) {
		super(cause);
		_schedule = schedule;
	}

	public ScheduleException(final String msg, final Throwable cause) {
		this(msg, cause, null);
	}

	public ScheduleException(final String msg, final Throwable cause, final Schedule schedule) {
		super(msg, cause);
		_schedule = schedule;
	}

	public String toString() {
		// With no schedule the text is exactly Exception's own; otherwise the schedule's string
		// follows a colon.
		return null == _schedule ? super.toString() : super.toString() + ":" + _schedule;
	}
}

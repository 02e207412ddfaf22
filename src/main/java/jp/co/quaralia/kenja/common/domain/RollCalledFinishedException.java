package jp.co.quaralia.kenja.common.domain;

/**
 * 出欠が取られていた場合にスローされる例外。
 */
public class RollCalledFinishedException extends ScheduleUnEditableException {
	
	/**
	 * Every constructor only passes its arguments to ScheduleUnEditableException. The subclass
	 * type alone marks that roll call was already taken for the schedule.
	 */
	public RollCalledFinishedException() {
		super();
	}

	/**
	 * Carries the schedule that could not be edited so callers can report which one.
	 */
	public RollCalledFinishedException(Schedule schedule) {
		super(schedule);
	}

	/**
	 * コンストラクタ。
	 * @param msg
	 */
	public RollCalledFinishedException(final String msg) {
		super(msg);
	}

	/**
	 * コンストラクタ。
	 * @param msg
	 * @param schedule
	 */
	public RollCalledFinishedException(final String msg, final Schedule schedule) {
		super(msg, schedule);
	}

	/**
	 * コンストラクタ。
	 * @param cause
	 */
	public RollCalledFinishedException(final Throwable cause) {
		super(cause);
	}

	/**
	 * コンストラクタ。
	 * @param cause
	 * @param schedule
	 */
	public RollCalledFinishedException(final Throwable cause, final Schedule schedule) {
		super(cause, schedule);
	}

	/**
	 * コンストラクタ。
	 * @param msg
	 * @param cause
	 */
	public RollCalledFinishedException(final String msg, final Throwable cause) {
		super(msg, cause);
	}

	/**
	 * コンストラクタ。
	 * @param msg
	 * @param cause
	 * @param schedule
	 */
	public RollCalledFinishedException(final String msg, final Throwable cause, final Schedule schedule) {
		super(msg, cause, schedule);
	}


}

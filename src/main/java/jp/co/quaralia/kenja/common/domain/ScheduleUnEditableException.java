/*
 * Signals that a schedule cannot be edited, passing each combination of message, cause and the
 * affected Schedule straight to ScheduleException's matching constructor, so it adds no state or
 * behaviour of its own.
 */
package jp.co.quaralia.kenja.common.domain;

public class ScheduleUnEditableException extends ScheduleException {
    public ScheduleUnEditableException() {
        super();
    }

    public ScheduleUnEditableException(Schedule schedule) {
        super(schedule);
    }

    public ScheduleUnEditableException(String msg) {
        super(msg);
    }

    public ScheduleUnEditableException(String msg, Schedule schedule) {
        super(msg, schedule);
    }

    public ScheduleUnEditableException(Throwable cause) {
        super(cause);
    }

    public ScheduleUnEditableException(Throwable cause, Schedule schedule) {
        super(cause, schedule);
    }

    public ScheduleUnEditableException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public ScheduleUnEditableException(String msg, Throwable cause, Schedule schedule) {
        super(msg, cause, schedule);
    }
}

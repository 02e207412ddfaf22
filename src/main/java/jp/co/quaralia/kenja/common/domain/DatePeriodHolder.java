package jp.co.quaralia.kenja.common.domain;

/**
 * 日付と校時を持つものの目印。
 */
public interface DatePeriodHolder {
}

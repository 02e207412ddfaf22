package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;

/**
 * 時間割に配置できる講座の集まり。
 */
public interface ScheduleAssignable {

	/** @return 配置する講座(Chair)のコレクション */
	Collection getChairs();
}

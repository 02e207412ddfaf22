/*
 * Chosen chairs flagged for exam placement; it adds no behaviour beyond ChosenChairs.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;

/**
 * 考査として配置する講座の集まり。既にある考査のコマに加えることができる。
 */
public class ExamChairs extends ChosenChairs {

	public ExamChairs(final Collection chairs) {
		super(chairs);
	}
}

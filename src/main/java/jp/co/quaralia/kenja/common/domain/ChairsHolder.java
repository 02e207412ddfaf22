package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;

/**
 * 講座の集まりを持つもの。
 */
public interface ChairsHolder {

	/** @return 講座(Chair)のコレクション */
	Collection getChairs();
}

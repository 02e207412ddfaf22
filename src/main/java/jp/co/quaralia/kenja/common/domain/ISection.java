package jp.co.quaralia.kenja.common.domain;

/**
 * 所属の目印。
 */
public interface ISection {
}

package jp.co.quaralia.kenja.common.domain;

/**
 * 科目の目印。
 */
public interface ISubClass {
}

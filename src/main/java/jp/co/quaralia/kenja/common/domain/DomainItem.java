/*
 * Contract for items that expose both a code and a unique name.
 */
package jp.co.quaralia.kenja.common.domain;

/**
 * コードと一意な名前を持つ項目。
 */
public interface DomainItem {

	String getCode();

	String getUniqueName();
}

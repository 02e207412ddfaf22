/*
 * Thread subclass that only takes a thread name at construction.
 */
package jp.co.quaralia.kenja.common.lang;

/**
 * Kenjaのスレッド。
 */
public class KenjaThread extends Thread {
	public KenjaThread(final String name) {
		super(name);
	}
}

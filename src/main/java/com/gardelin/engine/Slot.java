package com.gardelin.engine;

/**
 * A simple record holding two integers and an object.
 *
 */
public final class Slot {

	/**
	 * Plain mutable fields with no checks and no invariants.
	 */
	public int eventKind;
	public int keyMask;
	public Object handler;
}

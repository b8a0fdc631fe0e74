package com.gardelin.engine;

/**
 * Callback driven by a {@link TickTimer}.
 */
	
public interface Tickable {
	
	/**
	 * Called periodically at a fixed interval.
	 */
	 void onTick();
}

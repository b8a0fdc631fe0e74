package com.gardelin.engine;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A {@link Timer} wrapper that invokes a {@link Tickable} callback at a fixed
 * interval until {@link #stop()} is called.
 */
public final class TickTimer extends TimerTask{
	
	private Timer timer;
	private Tickable listener;
	
	public TickTimer(Tickable listener) {
		this.listener = listener;
		timer = new Timer();
	}
	
	/**
	 * Runs on the Timer thread, not the thread that scheduled it.
	 */
	public final void run() {
		listener.onTick();
	}
	
	public final void stop() {
		// Both calls are needed: the Timer thread stops and this task cannot run again. After
		// timer is nulled, schedule would throw, and a second stop does nothing.
		if (timer == null) {
			return;
		}
		timer.cancel();
		cancel();
		timer = null;
	}
	
	public final void schedule(long delay, long period) {
		timer.scheduleAtFixedRate(this, delay, period);
	}
	
}

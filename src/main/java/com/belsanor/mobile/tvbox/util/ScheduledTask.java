package com.belsanor.mobile.tvbox.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task once after a delay.
 */
public interface ScheduledTask {

	void schedule(TimerTask task, long delayMs);

	class DefaultScheduledTask implements ScheduledTask {

		private final Timer timer = new Timer(true);

		@Override
		public void schedule(TimerTask task, long delayMs) {
			timer.schedule(task, delayMs);
		}
	}
}

package com.belsanor.mobile.tvbox.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task once after a delay; a new schedule replaces a task still waiting.
 */
public interface ScheduledTask {

	void schedule(TimerTask task, long delayMs);

	class DefaultScheduledTask implements ScheduledTask {

		/**
		 * A daemon thread, so the timer never keeps the JVM alive; its one thread runs the tasks
		 * in turn.
		 */
		private final Timer timer = new Timer(true);
		private TimerTask pending;

		@Override
		public synchronized void schedule(TimerTask task, long delayMs) {
			// Cancelling a task that already ran has no effect. A TimerTask can be scheduled only
			// once, so each call needs a new one.
			if (pending != null) {
				pending.cancel();
			}
			pending = task;
			timer.schedule(task, delayMs);
		}
	}
}

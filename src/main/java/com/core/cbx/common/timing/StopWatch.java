package com.core.cbx.common.timing;

/**
 * Measures the time between start() and stop() in milliseconds.
 */
public class StopWatch {

	private long startTime;
	/**
	 * -1 means running; start() sets it back so a watch can be reused.
	 */
	private long stopTime = -1;

	public void start() {
		startTime = System.currentTimeMillis();
		stopTime = -1;
	}

	public void stop() {
		stopTime = System.currentTimeMillis();
	}

	/**
	 * @return the time from start to stop, or to now while running
	 */
	public long elapse() {
		// Before any start(), startTime is 0, so this gives milliseconds since the epoch.
		return (stopTime < 0 ? System.currentTimeMillis() : stopTime) - startTime;
	}
}

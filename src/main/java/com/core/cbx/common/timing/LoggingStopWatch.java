package com.core.cbx.common.timing;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

/**
 * A stop watch that logs its tag, message, user and elapsed time when stopped.
 */
public class LoggingStopWatch extends StopWatch {

	private static final CNTLogger LOGGER = LogFactory.getLogger(LoggingStopWatch.class);

	private final String tag;
	private final String message;
	private final String userName;

	public LoggingStopWatch(String tag, String message, String userName) {
		this.tag = tag;
		this.message = message;
		this.userName = userName;
	}

	@Override
	public void stop() {
		super.stop();
		// Logs at info on every stop; elapse() is read after super.stop(), so it is the stopped
		// time.
		LOGGER.info(tag + " " + message + " user=" + userName + " time=" + elapse() + "ms");
	}
}

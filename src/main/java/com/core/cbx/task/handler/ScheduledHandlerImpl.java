package com.core.cbx.task.handler;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

/**
 * Base of the scheduled jobs.
 */
public abstract class ScheduledHandlerImpl {

	protected CNTLogger logger = LogFactory.getLogger(this.getClass());

	protected abstract void processJob();

	public void run() {
		throw new UnsupportedOperationException("not yet: Actions, scheduled approval of external access requests, external domains and cross-domain sync");
	}
}

package com.core.cbx.task.handler;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.security.AuthenticationUtil;

/**
 * Base of the scheduled jobs: the scheduler calls run, which logs in the backend (system) user
 * and runs the job.
 */
public abstract class ScheduledHandlerImpl implements Runnable {

	protected CNTLogger logger = LogFactory.getLogger(this.getClass());

	protected abstract void processJob();

	/**
	 * An exception out of processJob propagates; under a scheduled executor it stops all later
	 * runs.
	 */
	public void run() {
		// Logs in again on every run, on the scheduler's thread, so processJob always acts as the
		// system user.
		AuthenticationUtil.systemTempLogin();
		logger.info("Running scheduled job " + getClass().getSimpleName());
		processJob();
	}
}

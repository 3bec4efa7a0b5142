package com.core.cbx.startup;

import com.core.cbx.command.listener.CommandMessageListener;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.task.handler.ApproveExternalAccessRequestHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Starts the platform in this process: opens the database (which runs schema.sql and data.sql),
 * starts the command listener and schedules the approval of external access requests every
 * schedule.approveExternalAccessRequest.minutes (none when 0).
 */
public class BaseStartUp {

	public static void run() throws DataException {
		// Opens a connection only to set up the database, which runs schema.sql and data.sql, then
		// closes it at once.
		DBUtility.close(DaoFactory.getInstance().getConnection());
		CommandMessageListener.start();
		// toLong gives 0 for a missing or non-numeric setting, so nothing is scheduled; negative
		// values are skipped too.
		long minutes = NumberUtils.toLong(SystemConfigManager.getSystemProperty("schedule.approveExternalAccessRequest.minutes"));
		if (minutes > 0) {
			// The first run comes one delay after start. Each later run starts that many minutes
			// after the previous one ends.
			Executors.newSingleThreadScheduledExecutor(job -> {
				Thread thread = new Thread(job, "approveExternalAccessRequest");
				// A daemon thread, so the scheduler never keeps the JVM alive.
				thread.setDaemon(true);
				return thread;
			}).scheduleWithFixedDelay(new ApproveExternalAccessRequestHandler(), minutes, minutes, TimeUnit.MINUTES);
		}
	}
}

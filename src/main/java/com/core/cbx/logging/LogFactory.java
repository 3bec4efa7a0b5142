/*
 * Each getLogger call wraps the java.util.logging logger named after the class's full name in a
 * new JdkLogger. That wrapper maps debug to FINE, info to INFO, warn to WARNING and error to
 * SEVERE, and puts the error id in brackets before warning and error text.
 */
package com.core.cbx.logging;

import com.core.cbx.action.ActionContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out the platform's loggers, written over java.util.logging.
 */
public class LogFactory {

	public static CNTLogger getLogger(Class<?> clazz) {
		return new JdkLogger(Logger.getLogger(clazz.getName()));
	}

	private static class JdkLogger implements CNTLogger {
		private final Logger logger;

		JdkLogger(Logger logger) {
			this.logger = logger;
		}

		public void debug(String msg) {
			// FINE is below the usual INFO level, so debug lines show only once the logger's level
			// is lowered.
			logger.fine(msg);
		}

		public void info(String msg) {
			logger.info(msg);
		}

		public void warn(String id, String msg) {
			// For example, id "100002" with msg "closed" logs "[100002] closed".
			logger.warning("[" + id + "] " + msg);
		}

		public void warn(String id, String msg, Throwable t) {
			logger.log(Level.WARNING, "[" + id + "] " + msg, t);
		}

		public void error(String id, String msg) {
			logger.severe("[" + id + "] " + msg);
		}

		public void error(String id, String msg, Throwable t) {
			logger.log(Level.SEVERE, "[" + id + "] " + msg, t);
		}

		/**
		 * Writes the audit line of an action: its name, object and run time.
		 */
		public void audit(ActionContext ctx) {
			logger.info("AUDIT " + ctx.getClass().getSimpleName() + " objectType=" + ctx.getObjectType()
					+ " objectId=" + ctx.getObjectId() + " executeTime=" + ctx.getExecuteTime());
		}
	}
}

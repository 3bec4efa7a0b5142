package com.core.cbx.common.logging;

/**
 * The platform's logger: messages of errors and warnings carry an id.
 */
public interface CNTLogger {

	/**
	 * Debug and info messages carry no id.
	 */
	void debug(String msg);

	void error(String id, String msg);

	void error(String id, String msg, Throwable t);

	void info(String msg);

	void warn(String id, String msg);

	void warn(String id, String msg, Throwable t);
}

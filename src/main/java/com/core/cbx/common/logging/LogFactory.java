package com.core.cbx.common.logging;

/**
 * Hands out loggers; the platform's logger factory serves both logger types.
 */
public class LogFactory {

	public static CNTLogger getLogger(Class<?> clazz) {
		// The same-named factory of the platform's logging package, not this class.
		return com.core.cbx.logging.LogFactory.getLogger(clazz);
	}
}

package com.core.cbx.action.exception;

import com.core.cbx.action.ActionContext;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Turns any failure of an action into an ActionException carrying the id of the error.
 */
public class ActionExceptionHandler {

	private static final CNTLogger LOGGER = LogFactory.getLogger(ActionExceptionHandler.class);
	private static final ActionExceptionHandler INSTANCE = new ActionExceptionHandler();
	private static final String UNKNOWN_ERROR = "000001";

	public static ActionExceptionHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the exception itself when it is an ActionException; otherwise a new one with the id
	 *         of a platform exception (000001 for any other) and the exception as its cause
	 */
	public ActionException handle(Exception e, ActionContext context) {
		// Returned unchanged, so its id and cause are kept and it is never wrapped twice.
		if (e instanceof ActionException) {
			return (ActionException) e;
		}
		String id = e instanceof SystemException ? ((SystemException) e).getId() : null;
		// A SystemException whose id is null or empty also gets 000001.
		id = StringUtils.defaultIfEmpty(id, UNKNOWN_ERROR);
		LOGGER.debug("Action " + context.getClass().getSimpleName() + " failed with " + id + ": " + e);
		return new ActionException(id, e.getMessage(), e);
	}
}

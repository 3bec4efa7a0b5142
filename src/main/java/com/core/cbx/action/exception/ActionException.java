package com.core.cbx.action.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * A failure of an action, with the id of the error.
 */
public class ActionException extends SystemException {

	private static final long serialVersionUID = 1L;

	public ActionException(String id, String message) {
		// Same as the three-argument form with no cause.
		super(id, message, null);
	}

	public ActionException(String id, String message, Throwable cause) {
		super(id, message, cause);
	}
}

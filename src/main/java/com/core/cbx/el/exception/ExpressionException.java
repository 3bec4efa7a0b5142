package com.core.cbx.el.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * A checked failure with the id of the error.
 */
public class ExpressionException extends SystemException {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is the error code, for example 000001. No cause is kept.
	 */
	public ExpressionException(String id, String message) {
		super(id, message, null);
	}
}

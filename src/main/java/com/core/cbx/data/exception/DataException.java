/*
 * Exception for data failures; each constructor hands an id, a message and a cause to
 * SystemException, with null for an id or cause not given.
 */
package com.core.cbx.data.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * A failure in reading or writing data.
 */
public class DataException extends SystemException {

	private static final long serialVersionUID = 1L;

	public DataException(String message) {
		super(null, message, null);
	}

	public DataException(String id, String message) {
		super(id, message, null);
	}

	public DataException(String id, String message, Throwable cause) {
		super(id, message, cause);
	}

	public DataException(String id, Throwable cause) {
		// A null cause gives a null message instead of throwing.
		super(id, cause == null ? null : cause.getMessage(), cause);
	}
}

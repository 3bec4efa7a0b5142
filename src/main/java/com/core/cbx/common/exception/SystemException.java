package com.core.cbx.common.exception;

/**
 * Base of the platform's checked exceptions: a message with the id of the error.
 */
public class SystemException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String id;

	public SystemException(String id, String message, Throwable cause) {
		super(message, cause);
		// The id may be null; ActionExceptionHandler then reports 000001.
		this.id = id;
	}

	public String getId() {
		return id;
	}
}

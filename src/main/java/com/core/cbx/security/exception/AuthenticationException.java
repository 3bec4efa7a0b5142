/*
 * Three constructors pass an id, a message and a cause up to the parent, using a null cause when
 * none is given.
 */
package com.core.cbx.security.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * A checked failure with the id of the error.
 */
public class AuthenticationException extends SystemException {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String id) {
		// With no message given, the id itself is the message.
		super(id, id, null);
	}

	public AuthenticationException(String id, String message) {
		super(id, message, null);
	}

	public AuthenticationException(String id, String message, Throwable cause) {
		super(id, message, cause);
	}
}

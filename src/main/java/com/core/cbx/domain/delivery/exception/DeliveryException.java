package com.core.cbx.domain.delivery.exception;

import com.core.cbx.common.exception.SystemException;

/**
 * A checked failure with the id of the error.
 */
public class DeliveryException extends SystemException {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is kept so callers can rethrow under the same error code, as cloneCodelist does.
	 */
	public DeliveryException(String id, String message, Throwable cause) {
		super(id, message, cause);
	}
}

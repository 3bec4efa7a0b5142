package com.core.cbx.data.exception;

/**
 * The current user has no right to the data asked for.
 */
public class DataDenyException extends DataException {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries no id and no cause; the message alone describes the denial.
	 */
	public DataDenyException(String message) {
		super(message);
	}
}

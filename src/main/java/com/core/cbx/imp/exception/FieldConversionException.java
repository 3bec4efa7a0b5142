package com.core.cbx.imp.exception;

/**
 * A value of an import row that cannot be turned into its field.
 */
public class FieldConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	public FieldConversionException(String message) {
		super(message);
	}

	/**
	 * The conversion failure is kept as the cause, so its stack trace stays with this exception.
	 */
	public FieldConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}

package com.core.cbx.common.convert;

import java.math.BigDecimal;

/**
 * Turns a number or its text into a Long; null and blank text give null.
 */
public class LongConverter {

	/**
	 * @throws NumberFormatException when the value is not a whole number
	 */
	public Long doConvert(Object value) {
		BigDecimal number = new BigDecimalConverter().doConvert(value);
		// A fraction such as 1.5, or a value outside the long range, throws ArithmeticException.
		return number == null ? null : number.longValueExact();
	}
}

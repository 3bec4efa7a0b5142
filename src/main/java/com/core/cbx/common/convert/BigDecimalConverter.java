package com.core.cbx.common.convert;

import java.math.BigDecimal;

/**
 * Turns a number or its text into a BigDecimal; null and blank text give null.
 */
public class BigDecimalConverter {

	/**
	 * @throws NumberFormatException when the value is not a number
	 */
	public BigDecimal doConvert(Object value) {
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Double || value instanceof Float) {
			// valueOf uses the shortest decimal text, so 0.1d gives 0.1, not the exact binary
			// value.
			return BigDecimal.valueOf(((Number) value).doubleValue());
		}
		String text = value.toString().trim();
		return text.isEmpty() ? null : new BigDecimal(text);
	}
}

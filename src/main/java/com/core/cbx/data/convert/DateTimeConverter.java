package com.core.cbx.data.convert;

import com.core.cbx.common.type.DateTime;

import java.util.Date;

/**
 * Turns a java.util.Date, a DateTime or date text into a DateTime; null and blank text give null.
 */
public class DateTimeConverter {

	/**
	 * @throws IllegalArgumentException when the value is not a date
	 */
	public DateTime doConvert(Object value) {
		// A null value passes through the cast as null.
		if (value == null || value instanceof DateTime) {
			return (DateTime) value;
		}
		if (value instanceof Date) {
			return new DateTime(((Date) value).getTime());
		}
		String text = value.toString().trim();
		// Text that is not blank is parsed with no format given.
		return text.isEmpty() ? null : DateTime.parseToDateTime(text, null);
	}
}

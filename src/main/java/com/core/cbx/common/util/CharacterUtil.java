package com.core.cbx.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * String splitting and joining.
 */
public class CharacterUtil {

	/**
	 * @return the trimmed, non-empty parts of the text; an empty list for null text
	 */
	public static List<String> splitToArrayList(String text, String separator) {
		List<String> list = new ArrayList<String>();
		// Each character of the separator splits, and adjacent separators count as one, so "a,,b"
		// gives a and b.
		for (String part : StringUtils.split(StringUtils.defaultString(text), separator)) {
			if (StringUtils.isNotBlank(part)) {
				list.add(part.trim());
			}
		}
		return list;
	}

	public static String getStringArrayAsString(String[] values, String separator) {
		// A null array gives null.
		return StringUtils.join(values, separator);
	}
}

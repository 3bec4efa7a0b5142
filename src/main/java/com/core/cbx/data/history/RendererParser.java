package com.core.cbx.data.history;

import com.core.cbx.data.exception.DataException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Reads the parameters of a history renderer, written as "name=value" pairs separated by ';'.
 */
public class RendererParser {

	/**
	 * @return the parameters by name; a pair without '=' gives an empty value
	 */
	public static Map<String, String> parseParam(String param) throws DataException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Empty pairs from adjacent ';' are skipped.
		for (String pair : StringUtils.split(param, ';')) {
			// Splits at the first '=', so "a=b=c" gives "a" to "b=c". A repeated name keeps its
			// last value.
			params.put(StringUtils.substringBefore(pair, "=").trim(), StringUtils.substringAfter(pair, "=").trim());
		}
		return params;
	}
}

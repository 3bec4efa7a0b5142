package com.core.cbx.common.util;

import com.core.cbx.data.entity.DynamicEntity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;

/**
 * Fills the placeholders of a pattern, <code>$field</code> or <code>${field}</code>, with the
 * entity's field values; an empty field gives an empty text.
 */
public class MessageTranslator {

	/**
	 * The braced form allows dots in the name; the bare form stops at the first non-word
	 * character, so "$a.b" fills $a and keeps ".b".
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([\\w.]+)\\}|\\$(\\w+)");

	public String translate(String pattern, DynamicEntity entity) {
		if (pattern == null) {
			return null;
		}
		Matcher m = PLACEHOLDER.matcher(pattern);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String field = m.group(1) != null ? m.group(1) : m.group(2);
			// quoteReplacement keeps $ and \ in values literal; a missing field gives "" through
			// ObjectUtils.toString.
			m.appendReplacement(sb, Matcher.quoteReplacement(ObjectUtils.toString(entity.get(field))));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}

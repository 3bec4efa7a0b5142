package com.core.cbx.el;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.el.exception.ExpressionException;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a condition expression into a restriction on the entity's rows. Supported: $ANY, and
 * the comparison of an entity field (entity.x, or entity.?x when the field may not exist) with
 * null, a quoted text or a user field (user.y), either side first.
 */
public class ExpressionSQLConverter {

	private static final String OPERAND = "(entity\\.\\??\\w+|user\\.\\w+|'[^']*'|null)";
	private static final Pattern COMPARISON = Pattern.compile("\\s*" + OPERAND + "\\s*=\\s*" + OPERAND + "\\s*");
	private static final String ENTITY = "entity.";

	/**
	 * @throws ExpressionException 000001 for an unsupported expression or an unknown entity field
	 */
	public static Restriction toRestriction(String expression, ExpressionContext context) throws ExpressionException {
		// An AND with no members holds for every row, and NOT of it holds for none.
		Restriction always = Restriction.and(Collections.<Restriction>emptyList());
		if ("$ANY".equals(expression)) {
			return always;
		}
		// String.valueOf turns a null expression into "null". That text matches no comparison, so
		// it fails with 000001.
		Matcher m = COMPARISON.matcher(String.valueOf(expression));
		// Exactly one side must be an entity field, so entity.a = entity.b and 'x' = null are both
		// rejected.
		if (!m.matches() || m.group(1).startsWith(ENTITY) == m.group(2).startsWith(ENTITY)) {
			throw new ExpressionException("000001", "Unsupported condition expression: " + expression);
		}
		boolean fieldFirst = m.group(1).startsWith(ENTITY);
		// For entity.?x the field is "?x"; the mark is kept to tell whether the field is optional.
		String field = m.group(fieldFirst ? 1 : 2).substring(ENTITY.length());
		Object value = context.getValue(m.group(fieldFirst ? 2 : 1));
		String fieldId = field.replace("?", "");
		// A field the entity defines is compared on its rows, whether or not it was marked
		// optional.
		if (EntityDefManager.isFieldExists(context.getEntity().getEntityName(), fieldId)) {
			return Restriction.eq(fieldId, value);
		}
		if (!field.startsWith("?")) {
			throw new ExpressionException("000001", "No field " + fieldId + " in " + expression);
		}
		// an optional field the entity does not have is null
		return value == null ? always : Restriction.not(always);
	}
}

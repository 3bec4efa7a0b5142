package com.core.cbx.el;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.el.exception.ExpressionException;

import org.apache.commons.lang.ObjectUtils;

/**
 * The entity and the user a condition expression refers to as "entity" and "user".
 */
public class ExpressionContext {

	private final DynamicEntity entity;
	private DynamicEntity user;

	public ExpressionContext(DynamicEntity entity) {
		this.entity = entity;
	}

	public void setUser(DynamicEntity user) {
		this.user = user;
	}

	DynamicEntity getEntity() {
		return entity;
	}

	/**
	 * @return the value of an operand: null, a quoted text or user.field
	 */
	Object getValue(String operand) {
		// A quoted operand loses its first and last character: 'A' gives A, and '' gives the empty
		// text.
		if (operand.startsWith("'")) {
			return operand.substring(1, operand.length() - 1);
		}
		// Any other operand but null must be user.field, and setUser must have been called before
		// such an operand is read.
		return "null".equals(operand) ? null : user.get(operand.substring("user.".length()));
	}

	/**
	 * @return whether the entity meets the expression
	 */
	public boolean evaluate(String expression) throws ExpressionException {
		return matches(ExpressionSQLConverter.toRestriction(expression, this));
	}

	/**
	 * NOT uses only its first member. An AND of no members matches, so $ANY holds for every
	 * entity.
	 */
	private boolean matches(Restriction r) {
		if ("NOT".equals(r.getOperator())) {
			return !matches(r.getMembers().get(0));
		}
		if ("AND".equals(r.getOperator())) {
			for (Restriction member : r.getMembers()) {
				if (!matches(member)) {
					return false;
				}
			}
			return true;
		}
		// Equality is by equals, so a null field matches only the null operand.
		return ObjectUtils.equals(entity.get(r.getProperty()), r.getValue());
	}
}

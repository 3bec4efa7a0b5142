package com.core.cbx.security.condition;

/**
 * A condition of an access rule: an expression on the entity and the user, or $ANY.
 */
public class Condition {

	/**
	 * Matches every entity; ExpressionSQLConverter accepts this exact text.
	 */
	public static final String ANY = "$ANY";

	private final String expression;

	/**
	 * The expression is not checked here. It is parsed only when evaluated.
	 */
	public Condition(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}
}

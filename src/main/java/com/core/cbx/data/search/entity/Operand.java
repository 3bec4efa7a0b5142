package com.core.cbx.data.search.entity;

import java.io.Serializable;

/**
 * One side of an {@link Expression}: a field ({@link #FIELD}) or a static value ({@link #STATIC}).
 * Text form: {@code type:'value'}.
 */
public class Operand implements Serializable {

	public static final int FIELD = 0;
	public static final int STATIC = 40;

	private static final long serialVersionUID = 1L;

	private final int type;
	private final String value;

	/**
	 * A field operand.
	 */
	public Operand(String fieldId) {
		this(FIELD, fieldId);
	}

	public Operand(int type, String value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * Reads the text form written by {@link #toString()}.
	 */
	static Operand valueOf(String text) {
		// Splits at the first colon, so a value may itself hold colons. Text without a colon, or
		// with a non-integer type, throws.
		int colon = text.indexOf(':');
		String value = text.substring(colon + 1);
		// Strips the outer quotes and undoes the doubling. Example: 40:'a''b' gives type 40 and
		// value a'b.
		return new Operand(Integer.parseInt(text.substring(0, colon)),
				"null".equals(value) ? null : value.substring(1, value.length() - 1).replace("''", "'"));
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return type + ":" + NonTerminatingNode.quote(value);
	}
}

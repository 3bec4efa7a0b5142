package com.core.cbx.data.search.entity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

/**
 * Tests a left operand (a field) against one or more right operands. The type is the operator
 * (11 equal, 17 simple search, 19 and 20 between two values, 28 and 29 no right operand); the data
 * type is 1 number, 2 general or 3 date, with dates in the data format. Text form:
 * {@code EXP(type,dataType,'nodeId','dataFormat',left,right,...)}.
 */
public class Expression extends NonTerminatingNode {

	private static final long serialVersionUID = 1L;

	private Operand leftOperand;
	private LinkedList<Operand> rightOperands = new LinkedList<Operand>();
	private int dataType;
	private String dataFormat;

	/**
	 * @param fieldId the field of the left operand
	 * @param rightOperand the right operand in its text form, see {@link #toStaticOperandStr(String)}
	 */
	public Expression(String fieldId, String rightOperand, int type, int dataType) {
		this(type, dataType);
		this.leftOperand = new Operand(fieldId);
		// The text must be "type:'value'" or "type:null". Text without a colon or with a
		// non-numeric type throws.
		this.rightOperands.add(Operand.valueOf(rightOperand));
	}

	/**
	 * The node id, data format and left operand stay null, and the right operand list starts
	 * empty.
	 */
	public Expression(int type, int dataType) {
		setType(type);
		this.dataType = dataType;
	}

	/**
	 * @return the text form of a static operand holding the value
	 */
	public static String toStaticOperandStr(String value) {
		return new Operand(Operand.STATIC, value).toString();
	}

	/**
	 * Returns the live list, so adding to it changes this expression and its text form.
	 */
	public LinkedList<Operand> getRightOperands() {
		return rightOperands;
	}

	public Operand getLeftOperand() {
		return leftOperand;
	}

	/**
	 * @return the first right operand, or null when there is none
	 */
	public Operand getRightOperand() {
		return rightOperands.peekFirst();
	}

	public int getDataType() {
		return dataType;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public void setLeftOperand(Operand leftOperand) {
		this.leftOperand = leftOperand;
	}

	public void setRightOperand(Operand rightOperand) {
		// Replaces the list instead of clearing it, so a list taken earlier from getRightOperands
		// no longer belongs to this expression.
		this.rightOperands = new LinkedList<Operand>();
		this.rightOperands.add(rightOperand);
	}

	/**
	 * The list is kept as given, not copied. It must not be null, because toString and
	 * getRightOperand read it.
	 */
	public void setRightOperands(LinkedList<Operand> rightOperands) {
		this.rightOperands = rightOperands;
	}

	/**
	 * @return the left field with the value of the first right operand
	 */
	@Override
	public Map<String, Object> getFieldValues() {
		if (leftOperand == null) {
			return Collections.emptyMap();
		}
		Operand right = getRightOperand();
		// With no right operand the field maps to null. The map is immutable.
		return Collections.<String, Object>singletonMap(leftOperand.getValue(), right == null ? null : right.getValue());
	}

	@Override
	public String toString() {
		// Example: type 11, data type 2, node id n1, no format, field name against the static
		// value a'b gives EXP(11,2,'n1',null,0:'name',40:'a''b').
		StringBuilder sb = new StringBuilder("EXP(").append(getType()).append(',').append(dataType).append(',')
				.append(quote(getNodeId())).append(',').append(quote(dataFormat)).append(',').append(leftOperand);
		for (Operand operand : rightOperands) {
			sb.append(',').append(operand);
		}
		return sb.append(')').toString();
	}
}

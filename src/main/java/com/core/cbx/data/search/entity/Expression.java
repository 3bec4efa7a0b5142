package com.core.cbx.data.search.entity;

import java.util.LinkedList;

public class Expression extends NonTerminatingNode {

	public Expression(String arg0, String arg1, int arg2, int arg3) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public Expression(int arg0, int arg1) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public static String toStaticOperandStr(String arg0) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public LinkedList<Operand> getRightOperands() {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public Operand getLeftOperand() {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public Operand getRightOperand() {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public int getDataType() {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public void setDataFormat(String arg0) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public void setDataType(int arg0) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public void setLeftOperand(Operand arg0) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public void setRightOperand(Operand arg0) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public void setRightOperands(LinkedList<Operand> arg0) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}
}

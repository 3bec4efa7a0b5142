package com.core.cbx.data.search.entity;

import java.io.Serializable;

public class Operand implements Serializable {

	public Operand(String arg0) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public Operand(int arg0, String arg1) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public String getValue() {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}
}

package com.core.cbx.view.entity;

import java.io.Serializable;

public class AdvancedSearchField implements Serializable {

	public AdvancedSearchField(String arg0, int arg1) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public String getFieldId() {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public String getFromValue() {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public String getToValue() {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public String getValue() {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public int getOperator() {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public int getType() {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public void setFromValue(String arg0) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public void setOperator(int arg0) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public void setToValue(String arg0) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public void setValue(String arg0) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}
}

package com.core.cbx.data.search.entity;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Map;

public class NonTerminatingNode implements Serializable {

	public LinkedList getList() {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public Map<String,Object> getFieldValues() {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public String getNodeId() {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public int getType() {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public void setNodeId(String arg0) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public void setType(int arg0) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}
}

package com.core.cbx.data.search.entity;


public class RelationalOperator extends NonTerminatingNode {

	public RelationalOperator(String arg0, int arg1) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public void addChildNode(NonTerminatingNode arg0) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}
}

package com.core.cbx.data.search.entity;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Map;

/**
 * A node of a search criterion: a {@link RelationalOperator} joining child nodes or an
 * {@link Expression} testing one field. toString() gives the text that
 * {@link com.core.cbx.data.search.SearchCriterionParser} reads back.
 */
public abstract class NonTerminatingNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nodeId;
	private int type;

	/**
	 * @return the child nodes; an expression has none
	 */
	public LinkedList getList() {
		// A new empty list on every call, so adding to it changes nothing. RelationalOperator
		// returns its own list instead.
		return new LinkedList<NonTerminatingNode>();
	}

	/**
	 * @return the value each field of this node is tested against, by field id
	 */
	public abstract Map<String, Object> getFieldValues();

	public String getNodeId() {
		return nodeId;
	}

	public int getType() {
		return type;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the text as a quoted literal with quotes doubled, or null
	 */
	static String quote(String text) {
		// A null value is written as the bare word null, so it reads back apart from the text
		// 'null'. Example: it's becomes 'it''s'.
		return text == null ? "null" : "'" + text.replace("'", "''") + "'";
	}
}

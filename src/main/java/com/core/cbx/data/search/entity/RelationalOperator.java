/*
 * Holds an ordered list of child nodes under one node id and type. Its field values merge the
 * children's maps in list order, and its text form nests each child's own toString(), so a whole
 * tree prints recursively.
 */
package com.core.cbx.data.search.entity;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Joins its child nodes: type 1 needs all of them to hold (AND), type 2 any of them (OR).
 * Text form: {@code OP(type,'nodeId',child,...)}.
 */
public class RelationalOperator extends NonTerminatingNode {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept in insertion order; toString() and getFieldValues() both walk it front to back.
	 */
	private final LinkedList<NonTerminatingNode> list = new LinkedList<NonTerminatingNode>();

	public RelationalOperator(String nodeId, int type) {
		setNodeId(nodeId);
		setType(type);
	}

	public void addChildNode(NonTerminatingNode node) {
		list.add(node);
	}

	@Override
	public LinkedList getList() {
		return list;
	}

	@Override
	public Map<String, Object> getFieldValues() {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (NonTerminatingNode node : list) {
			// putAll overwrites, so a later child's value for the same field id replaces an
			// earlier one; children {a=1} then {a=2} give {a=2}.
			values.putAll(node.getFieldValues());
		}
		return values;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("OP(").append(getType()).append(',').append(quote(getNodeId()));
		for (NonTerminatingNode node : list) {
			sb.append(',').append(node);
		}
		return sb.append(')').toString();
	}
}

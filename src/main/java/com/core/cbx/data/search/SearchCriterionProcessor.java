package com.core.cbx.data.search;

import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.search.entity.RelationalOperator;

import java.util.List;

/**
 * Combines search expressions into one node.
 */
public class SearchCriterionProcessor {

	public SearchCriterionProcessor() {
	}

	/**
	 * @param matchType 1 when all expressions must hold (AND), 2 when any of them (OR)
	 * @return an operator of the match type over the expressions
	 */
	public NonTerminatingNode merge(List<Expression> expressions, int matchType) throws DataException {
		// Each call takes a new node id. The expressions become children in list order, and an
		// empty list gives an operator with no children. matchType is stored unchecked.
		RelationalOperator operator = new RelationalOperator(UUIDGenerator.getUUID(), matchType);
		for (Expression exp : expressions) {
			operator.addChildNode(exp);
		}
		return operator;
	}
}

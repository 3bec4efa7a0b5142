package com.core.cbx.data.search;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import java.util.List;

public class SearchCriterionProcessor {

	public SearchCriterionProcessor() {
	}

	public NonTerminatingNode merge(List<Expression> arg0, int arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}
}

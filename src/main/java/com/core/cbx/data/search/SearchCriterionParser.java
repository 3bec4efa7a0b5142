package com.core.cbx.data.search;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.entity.NonTerminatingNode;

public class SearchCriterionParser {

	public SearchCriterionParser() {
	}

	public NonTerminatingNode parse(String arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}
}

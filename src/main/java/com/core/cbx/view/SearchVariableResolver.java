package com.core.cbx.view;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.view.entity.ViewDefinition;

public class SearchVariableResolver {

	public SearchVariableResolver(ViewDefinition arg0) {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public NonTerminatingNode resolve() throws DataException {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}
}

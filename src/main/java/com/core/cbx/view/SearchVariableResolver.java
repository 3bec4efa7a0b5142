package com.core.cbx.view;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.SearchCriterionParser;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.view.entity.ViewDefinition;

/**
 * Gives the search criterion stored with a view as nodes, to restrict the view's query.
 */
public class SearchVariableResolver {

	private final ViewDefinition viewDef;

	public SearchVariableResolver(ViewDefinition viewDef) {
		this.viewDef = viewDef;
	}

	/**
	 * @return the view's search criterion, or null when it has none
	 */
	public NonTerminatingNode resolve() throws DataException {
		// Parses again on every call; nothing is cached.
		return new SearchCriterionParser().parse(viewDef.getSearchCriterion());
	}
}

package com.core.cbx.view;

import com.core.cbx.common.exception.SystemException;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.view.entity.ViewDefinition;

public class ViewModel {

	public static ViewDefinition getViewDefinitionById(String arg0) throws SystemException {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}

	public static ViewDefinition getViewDefinitionByName(String arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Views and search criteria");
	}
}

package com.core.cbx.el;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

public class ExpressionContext {

	public ExpressionContext(DynamicEntity arg0) {
		throw new UnsupportedOperationException("not yet: Data access control");
	}

	public void setUser(DynamicEntity arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Data access control");
	}
}

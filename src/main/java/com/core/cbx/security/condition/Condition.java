package com.core.cbx.security.condition;

import com.core.cbx.data.exception.DataException;

public class Condition {

	public String getExpression() throws DataException {
		throw new UnsupportedOperationException("not yet: Data access control");
	}
}

package com.core.cbx.el;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Restriction;

public class ExpressionSQLConverter {

	public static Restriction toRestriction(String arg0, ExpressionContext arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Data access control");
	}
}

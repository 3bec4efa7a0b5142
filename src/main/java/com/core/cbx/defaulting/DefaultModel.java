package com.core.cbx.defaulting;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

public class DefaultModel {

	public static void applyDefault(DynamicEntity arg0, DynamicEntity arg1, DynamicEntity arg2, String arg3) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}
}

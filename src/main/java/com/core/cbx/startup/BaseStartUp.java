package com.core.cbx.startup;

import com.core.cbx.data.exception.DataException;

public class BaseStartUp {

	public static void run() throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}
}

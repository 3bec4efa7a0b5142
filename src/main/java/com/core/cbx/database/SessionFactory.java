package com.core.cbx.database;

import com.core.cbx.data.exception.DataException;

public class SessionFactory {

	public static SessionFactory getInstance() throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public boolean hasQueryId(String arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}
}

package com.core.cbx.transaction;

import com.core.cbx.data.exception.DataException;
import javax.transaction.UserTransaction;

public class TransactionManager {

	public static UserTransaction getUserTransaction() throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public static void begin(UserTransaction arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public static void commit(UserTransaction arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public static void rollback(UserTransaction arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}
}

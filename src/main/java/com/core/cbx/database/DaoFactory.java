package com.core.cbx.database;

import com.core.cbx.data.exception.DataException;
import java.sql.Connection;
import org.apache.ibatis.session.SqlSession;

public class DaoFactory {

	public static DaoFactory getInstance() throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public static SqlSession getSession(Connection arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public static <T> T getMapper(Connection arg0, Class<T> arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public Connection getConnection() throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public int getMaxColumnNameLength() throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public void logConnInfo() throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public void logConnInfo(String arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}
}

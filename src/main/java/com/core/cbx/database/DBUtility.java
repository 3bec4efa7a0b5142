package com.core.cbx.database;

import com.core.cbx.data.exception.DataException;
import java.sql.Connection;
import org.apache.ibatis.session.SqlSession;

public class DBUtility {

	public static void close(Connection arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public static void close(SqlSession arg0, Connection arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}
}

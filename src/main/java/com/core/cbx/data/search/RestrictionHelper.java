package com.core.cbx.data.search;

import com.core.cbx.data.exception.DataException;
import com.core.cbx.view.entity.ViewDefinition;
import java.util.List;

public class RestrictionHelper {

	public static String toOrderBySql(ViewDefinition arg0, List<Order> arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public static String toRestrictionSql(ViewDefinition arg0, Restriction arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public static void processForViewSql(String arg0, Restriction arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}
}

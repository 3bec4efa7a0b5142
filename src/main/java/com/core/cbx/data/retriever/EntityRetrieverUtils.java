package com.core.cbx.data.retriever;

import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import java.sql.Connection;
import java.util.List;

public class EntityRetrieverUtils {

	public static List<DynamicEntity> retrieveEntitiesWithAclApplied(Connection arg0, Criterion arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}
}

package com.core.cbx.data.entity;

import com.core.cbx.data.exception.DataException;
import java.io.Serializable;

public class EntityCacheWrapper implements Serializable {

	public EntityCacheWrapper(DynamicEntity arg0) {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public DynamicEntity getEntityById(String arg0, String arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public DynamicEntity getEntityByReference(String arg0, String arg1) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}

	public DynamicEntity getMainEntity() {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}
}

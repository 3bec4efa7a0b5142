package com.core.cbx.data.saver;

import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.sql.Connection;
import java.util.Collection;

public class CollectionFieldSaver implements FieldSaver {

	public CollectionFieldSaver(Connection conn, EntityDefinition entityDef) {
	}

	public void save(Collection<? extends DynamicEntity> parentEntities) throws DataException {
		throw new UnsupportedOperationException("not yet: Entities, definitions, database, transactions and start-up");
	}
}

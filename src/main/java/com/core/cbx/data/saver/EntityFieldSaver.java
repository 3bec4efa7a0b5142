/*
 * For each entity-reference field and each parent, the referenced entity is saved on its own when
 * it qualifies. It qualifies when the field is managed or the entity is for reference, and the
 * entity reports itself fully modified.
 */
package com.core.cbx.data.saver;

import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.EntityFieldProxy;
import com.core.cbx.data.exception.DataException;

import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;

/**
 * Saves the changed entities that the parents hold in managed or for-reference reference fields,
 * before the parents, so the parents can store their ids.
 */
public class EntityFieldSaver implements FieldSaver {

	private final Connection conn;
	private final EntityDefinition entityDef;

	public EntityFieldSaver(Connection conn, EntityDefinition entityDef) {
		this.conn = conn;
		this.entityDef = entityDef;
	}

	public void save(Collection<? extends DynamicEntity> parentEntities) throws DataException {
		for (FieldDefinition fd : EntityDefModel.getEntityFieldDefinitions(entityDef)) {
			for (DynamicEntity parent : parentEntities) {
				Object value = parent.get(fd.getFieldId());
				// An EntityFieldProxy value is never saved here, nor is null or any non-entity
				// value.
				if (value instanceof DynamicEntity && !(value instanceof EntityFieldProxy)) {
					DynamicEntity ref = (DynamicEntity) value;
					// An unmanaged field saves its entity only when that entity isForReference;
					// either way an unmodified entity is left alone.
					if ((fd.getManaged() || ref.isForReference()) && ref.isFullEntityModified()) {
						EntitySaver.save(conn, Collections.singletonList(ref));
					}
				}
			}
		}
	}
}

package com.core.cbx.data.saver;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;

import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;

/**
 * Records which codelist each codelist field of the parents uses, as CodelistLinkInfo rows
 * (refId, refEntity, fieldId, codelistId), one per field.
 */
public class CodelistFieldSaver implements FieldSaver {

	private final Connection conn;
	private final EntityDefinition entityDef;

	public CodelistFieldSaver(Connection conn, EntityDefinition entityDef) {
		this.conn = conn;
		this.entityDef = entityDef;
	}

	public void save(Collection<? extends DynamicEntity> parentEntities) throws DataException {
		for (FieldDefinition fd : entityDef.getFieldDefinitions()) {
			if (!EntityDefModel.isCodelistDataType(fd.getDataType())) {
				continue;
			}
			for (DynamicEntity parent : parentEntities) {
				if (parent.isDeletedEntity() || !parent.getModifiedValueMap().containsKey(fd.getFieldId())
						&& !parent.isNewEntity()) {
					continue;
				}
				Object value = parent.get(fd.getFieldId());
				DynamicEntity link = DynamicEntityModel.createDynamicEntity("CodelistLinkInfo");
				link.put("refId", parent.getId());
				link.put("refEntity", parent.getEntityName());
				link.put("fieldId", fd.getFieldId());
				link.put("codelistId", value instanceof DynamicEntity ? ((DynamicEntity) value).getId() : value);
				link.put("domainId", parent.getDomainId());
				EntitySaver.save(conn, Collections.singletonList(link));
			}
		}
	}
}

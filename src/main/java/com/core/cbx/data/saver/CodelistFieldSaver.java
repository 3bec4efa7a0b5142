/*
 * For each codelist-typed field of the definition, only parents that changed that field are
 * visited. For each one, its existing link rows for that field are found and deleted, and a fresh
 * row is written unless the value is null. Every query, delete and save runs on the one connection
 * given to the constructor. Rows are saved one at a time through EntitySaver.
 */
package com.core.cbx.data.saver;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.EntityDaoHelper;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.retriever.EntityRetriever;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;

/**
 * Records which codelist each codelist field of the parents uses, as CodelistLinkInfo rows
 * (refId, refEntity, fieldId, codelistId), one per field; a changed field replaces its row, a
 * deleted parent loses its rows.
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
				// A parent is handled when it is deleted, new, or has this field among its
				// modified values. An existing parent whose field did not change keeps its row
				// untouched.
				if (!parent.isDeletedEntity() && !parent.getModifiedValueMap().containsKey(fd.getFieldId())
						&& !parent.isNewEntity()) {
					continue;
				}
				Criterion old = new Criterion("CodelistLinkInfo");
				old.addRestriction(Restriction.and(Restriction.eq("refId", parent.getId()),
						Restriction.eq("refEntity", parent.getEntityName()), Restriction.eq("fieldId", fd.getFieldId())));
				// Old rows go before the new one is written, so a cleared value or a deleted
				// parent leaves no row for the field.
				EntityDaoHelper.deleteEntities(conn, new EntityRetriever(conn, old).retrieveList());
				Object value = parent.get(fd.getFieldId());
				if (value == null || parent.isDeletedEntity()) {
					continue;
				}
				DynamicEntity link = DynamicEntityModel.createDynamicEntity("CodelistLinkInfo");
				link.put("refId", parent.getId());
				link.put("refEntity", parent.getEntityName());
				link.put("fieldId", fd.getFieldId());
				// A value held as an entity stores its id; any other value is stored as it is.
				link.put("codelistId", value instanceof DynamicEntity ? ((DynamicEntity) value).getId() : value);
				link.put("domainId", parent.getDomainId());
				EntitySaver.save(conn, Collections.singletonList(link));
			}
		}
	}
}

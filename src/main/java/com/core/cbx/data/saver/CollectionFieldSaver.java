/*
 * For each children field, the children of all parents are gathered into one list and saved with a
 * single EntitySaver call per field. A child of a deleted parent is marked deleted. Any other
 * child is stamped with its parent's id under the lookup key, with the field id for selection
 * fields, and with the domain when it has none.
 */
package com.core.cbx.data.saver;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Saves the children collections of the parents: each child gets its parent's id in the lookup
 * key and its domain, a sequence number when it has none; children of a deleted parent are
 * deleted.
 */
public class CollectionFieldSaver implements FieldSaver {

	private final Connection conn;
	private final EntityDefinition entityDef;

	public CollectionFieldSaver(Connection conn, EntityDefinition entityDef) {
		this.conn = conn;
		this.entityDef = entityDef;
	}

	public void save(Collection<? extends DynamicEntity> parentEntities) throws DataException {
		for (FieldDefinition fd : EntityDefModel.getChildrenFieldDefinitions(entityDef)) {
			List<DynamicEntity> children = new ArrayList<DynamicEntity>();
			for (DynamicEntity parent : parentEntities) {
				Collection<DynamicEntity> list = parent.getEntityCollection(fd.getFieldId());
				if (list == null && parent.isDeletedEntity()) {
					// the children of a deleted parent whose collection was not loaded
					Criterion c = new Criterion(fd.getEntityLookup());
					c.addRestriction(Restriction.eq(fd.getEntityLookupKey(), parent.getId()));
					list = DynamicEntityModel.findEntities(conn, c, false);
				}
				if (list == null) {
					continue;
				}
				// Numbering restarts for each parent from the highest internalSeqNo already in its
				// list, or 0 when none has one; children numbered 3 and 7 give the next unnumbered
				// child 8.
				long seq = 0;
				for (DynamicEntity child : list) {
					seq = Math.max(seq, child.getLong("internalSeqNo", 0L));
				}
				for (DynamicEntity child : list) {
					if (parent.isDeletedEntity()) {
						child.setDeletedEntity();
					} else {
						child.put(fd.getEntityLookupKey(), parent.getId());
						if (EntityDefModel.isSelectionFieldType(fd.getFieldType())) {
							child.put("fieldId", fd.getFieldId());
						}
						// Domain and hub domain are copied together, and only when the child has
						// no domainId, so a child's own domain is kept.
						if (child.get("domainId") == null) {
							child.put("domainId", parent.getDomainId());
							child.put("hubDomainId", parent.getHubDomainId());
						}
						// Only children carrying a revision key get a number, and ++seq gives each
						// a distinct value above the maximum.
						if (child.get("internalSeqNo") == null && child.containsKey("revision")) {
							child.put("internalSeqNo", ++seq);
						}
					}
					children.add(child);
				}
			}
			// Deleted and changed children go through the same save, once per field, after every
			// parent is walked.
			EntitySaver.save(conn, children);
		}
	}
}

package com.core.cbx.data.retriever;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.EntityDaoHelper;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicRefEntityProxy;
import com.core.cbx.data.entity.SnapshotRefEntityProxy;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.mapper.DynamicEntityMapper;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.acl.AuthorizationUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads the entities of a criterion: their rows, and as asked, their children, codelists and
 * referenced entities (as proxies that load on first use).
 */
public class EntityRetriever {

	private final Connection conn;
	private final Criterion criterion;
	private boolean fetchChild = true;
	private boolean fetchCodeListField = true;
	private boolean fetchLinkedField = true;
	private boolean fetchFullLinkedField = true;

	public EntityRetriever(Connection conn, Criterion criterion) {
		this.conn = conn;
		this.criterion = criterion;
	}

	public void setFetchChild(boolean fetchChild) {
		this.fetchChild = fetchChild;
	}

	public void setFetchCodeListField(boolean fetchCodeListField) {
		this.fetchCodeListField = fetchCodeListField;
	}

	public void setFetchLinkedField(boolean fetchLinkedField) {
		this.fetchLinkedField = fetchLinkedField;
	}

	public void setFetchFullLinkedField(boolean fetchFullLinkedField) {
		this.fetchFullLinkedField = fetchFullLinkedField;
	}

	/**
	 * @return the first entity of the criterion, or null
	 */
	public DynamicEntity retrieve() throws DataException {
		List<DynamicEntity> list = retrieveList();
		return list.isEmpty() ? null : list.get(0);
	}

	@SuppressWarnings("unchecked")
	public List<DynamicEntity> retrieveList() throws DataException {
		EntityDefinition ed = criterion.getEntityDef();
		List<DynamicEntity> result = new ArrayList<DynamicEntity>();
		// With no select fields every column is read; only then, and only with children fetched,
		// is the entity marked full at the end of the loop.
		boolean allFields = criterion.getSelectFields() == null || criterion.getSelectFields().isEmpty();
		Criterion c = criterion;
		if (EntityDefManager.isMainEntity(ed.getEntityName()) && !AuthorizationUtil.skipAuthorizationChecking()) {
			// a main entity's rows are those the user may read
			Restriction allowed = DynamicEntityModel.getACLRestriction(ed.getEntityName(), ed.getEntityVersion(),
					AccessRight.DATA_READONLY);
			// No readable-rights restriction means the user may read no row, so the result is
			// empty and no query runs.
			if (allowed == null) {
				return result;
			}
			// The copy gets its own restriction list, so the ACL restriction never lands in the
			// caller's criterion.
			c = criterion.copy();
			// Readable and not denied; not(null) renders as 1 = 1, so a missing deny rule removes
			// nothing.
			c.addRestriction(Restriction.and(allowed, Restriction.not(DynamicEntityModel.getACLRestriction(
					ed.getEntityName(), ed.getEntityVersion(), AccessRight.DATA_DENY))));
		}
		for (Object row : DaoFactory.getMapper(conn, DynamicEntityMapper.class).findEntitesByCriterion(c)) {
			DynamicEntity e = EntityDaoHelper.toEntity(ed, (Map<String, Object>) row);
			for (FieldDefinition fd : ed.getFieldDefinitions()) {
				Object value = e.get(fd.getFieldId());
				// A children field is replaced by the loaded collection of this row's children,
				// found by the row's id.
				if (EntityDefModel.isChildrenType(fd.getFieldType()) && fetchChild) {
					e.put(fd.getFieldId(), DynamicEntityModel.getChildren(fd.getEntityName(), fd.getFieldId(), e.getId(), null, true));
				} else if (value instanceof String && isLoadedReference(fd)) {
					e.put(fd.getFieldId(), toProxy(e, fd, (String) value));
				}
			}
			e.setFullEntity(allFields && fetchChild);
			// Runs after the puts above, so the loaded children and proxies do not count as
			// changes.
			e.clearModifiedFlag();
			result.add(e);
		}
		return result;
	}

	private boolean isLoadedReference(FieldDefinition fd) {
		// A codelist field follows fetchCodeListField alone, whatever its field type.
		if (EntityDefModel.isCodelistDataType(fd.getDataType())) {
			return fetchCodeListField;
		}
		// Either linked-field flag is enough to turn an entity field into a proxy.
		return EntityDefModel.isEntityType(fd.getFieldType()) && (fetchLinkedField || fetchFullLinkedField);
	}

	private DynamicEntity toProxy(DynamicEntity e, FieldDefinition fd, String id) {
		if ("entitySnapshot".equals(fd.getFieldType())) {
			return new SnapshotRefEntityProxy(fd.getEntityLookup(), id, null, null, null);
		}
		// A dynamic entity field keeps its target entity name in a sibling field, e.g. field
		// "item" reads "itemEntity".
		String lookup = EntityDefModel.isEntityDynamicFieldType(fd.getFieldType())
				? e.getString(fd.getFieldId() + "Entity") : fd.getEntityLookup();
		DynamicRefEntityProxy proxy = new DynamicRefEntityProxy(lookup, id);
		proxy.setParentFieldDef(fd);
		return proxy;
	}
}

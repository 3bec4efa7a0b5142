/*
 * Wraps a main entity and finds an entity of a given name anywhere in its tree, by id or by
 * reference, through one recursive depth-first search shared by both getters. The main entity is
 * checked first, then each DynamicEntity inside its collection-valued fields, in iteration order;
 * the first match is returned, and null when nothing matches.
 */
package com.core.cbx.data.entity;

import java.io.Serializable;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * A cached main entity; its children (entities in collection fields, at any depth) are found in it
 * by id or reference.
 */
public class EntityCacheWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DynamicEntity mainEntity;

	public EntityCacheWrapper(DynamicEntity mainEntity) {
		this.mainEntity = mainEntity;
	}

	public DynamicEntity getMainEntity() {
		return mainEntity;
	}

	public DynamicEntity getEntityById(String entityName, String id) {
		return find(mainEntity, entityName, id, true);
	}

	public DynamicEntity getEntityByReference(String entityName, String reference) {
		return find(mainEntity, entityName, reference, false);
	}

	private static DynamicEntity find(DynamicEntity entity, String entityName, String key, boolean byId) {
		if (StringUtils.equals(entity.getEntityName(), entityName)
				&& StringUtils.equals(byId ? entity.getId() : entity.getReference(), key)) {
			return entity;
		}
		for (Object value : entity.values()) {
			if (value instanceof Collection) {
				for (Object child : (Collection<?>) value) {
					// Only DynamicEntity members of collections are searched; other values,
					// including single entity fields that are not in a collection, are skipped.
					DynamicEntity found = child instanceof DynamicEntity ? find((DynamicEntity) child, entityName, key, byId) : null;
					if (found != null) {
						return found;
					}
				}
			}
		}
		return null;
	}
}

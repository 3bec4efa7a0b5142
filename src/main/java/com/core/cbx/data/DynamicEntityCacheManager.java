/*
 * Caches entities in two optional layers: an in-memory cache named by entity name and keyed by id,
 * and a serialized store. Each layer can be switched off by a system property. Reads try memory
 * first, then the serialized store, copying a hit there back into memory, and always return a
 * clone. A backend process that finds a cached entry is not the latest revision drops it and gets
 * null. Writes deep-clone the entity, swap references for proxies and clear modification state
 * before storing in both layers. Errors in get or put are logged and treated as a miss or a skip.
 */
package com.core.cbx.data;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicRefEntityProxy;
import com.core.cbx.data.entity.EntityCacheWrapper;
import com.core.cbx.data.entity.EntityFieldProxy;
import com.core.cbx.data.entity.SnapshotRefEntityProxy;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.security.acl.AuthorizationUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public final class DynamicEntityCacheManager {
	/**
	 * A value BooleanUtils reads as true, such as "true", "yes" or "on", turns a layer off; unset
	 * or anything else leaves it on. The property is read on every call, so it can change at
	 * runtime.
	 */
	public static final String SYS_PROP_DISABLE_ENTITY_CACHE = "system.disableEntityCache";
	public static final String SYS_PROP_DISABLE_SERIALIZATION = "system.disableSerialization";
	private static final CNTLogger LOGGER = LogFactory.getLogger(DynamicEntityCacheManager.class);

	private DynamicEntityCacheManager() {
		// hide consutractor
	}

	/**
	 * The cache name is the entity name itself, with null mapped to an empty string.
	 */
	public static String getCacheName(String entityName) throws DataException {
		return StringUtils.defaultString(entityName);
	}

	public static DynamicEntity get(String entityName, String id) {
		EntityCacheWrapper wrapper = getEntityCacheWrapper(entityName, id);
		if (wrapper != null) {
			return wrapper.getMainEntity();
		} else
			return null;
	}

	/**
	 * Returns null on a miss, on a stale revision or on any exception.
	 */
	public static EntityCacheWrapper getEntityCacheWrapper(String entityName, String id) {
		try {
			long t = DateTime.now().getMilliseconds(TimeZone.getDefault());
			EntityCacheWrapper wrapper = null;
			if (isEntityCacheEnabled()) {
				wrapper = (EntityCacheWrapper) GenericCacheManager.getInstance().get(getCacheName(entityName), id);
			}

			if (wrapper == null && isSerializationEnabled()) {
				wrapper = SerializationManager.getEntityCacheWrapper(entityName, id);
				if (wrapper != null && isEntityCacheEnabled()) {
					GenericCacheManager.getInstance().put(getCacheName(wrapper.getMainEntity().getEntityName()), wrapper.getMainEntity().getId(), wrapper);
				}
			}

			// The latest-revision check runs only for backend processes; a stale entry is removed
			// from both layers rather than returned.
			if (wrapper != null && wrapper.getMainEntity() != null && AuthorizationUtil.isBackendProcess()
					&& !DynamicEntityModel.isDocLatestRevision(wrapper.getMainEntity())) {
				LOGGER.info("Doc revision in cache DOESNOT equal to DB, remove it from cache. entity name: " 
						+ wrapper.getMainEntity().getEntityName() + ", ID: " + wrapper.getMainEntity().getId() 
						+ ", Ref: " + wrapper.getMainEntity().getReference() + ", Revision(cache): " + wrapper.getMainEntity().getRevision());
				remove(wrapper.getMainEntity());
				return null;
			}
			
			LOGGER.debug("getEntityCacheWrapper() used: " + (DateTime.now().getMilliseconds(TimeZone.getDefault()) - t)
					+ "ms");
			// Each reader gets its own copy, so its changes never reach the cached entry.
			wrapper = wrapper == null ? null : new EntityCacheWrapper(wrapper.getMainEntity().clone());
			return wrapper;
		} catch (Exception e) {
			LOGGER.warn("getEntityCacheWrapper()", "Failed to load entity wrapper", e);
			return null;
		}

	}

	public static void put(DynamicEntity entity) {
		if (entity == null)
			return;
		try {
			long t = DateTime.now().getMilliseconds(TimeZone.getDefault());
			// The cached copy is a deep clone made by serialization, so later edits to the
			// caller's entity never reach it.
			DynamicEntity forCache = DynamicEntityModel.deepCloneEntityBySerialization(entity);
			Map<MultiKey, DynamicEntity> context = new HashMap<MultiKey, DynamicEntity>();
			// The context maps a (lookup entity name, id) pair to the proxy already placed, so
			// repeated references to one target share a proxy.
			resetReferenceEntityProxyForCache(forCache, context);
			// Cleared after proxying, so the cached copy reports no pending changes.
			forCache.clearAllModifiedInfo();
			EntityCacheWrapper wrapper = new EntityCacheWrapper(forCache);
			if (isEntityCacheEnabled() && entity != null) {
				GenericCacheManager.getInstance().put(getCacheName(entity.getEntityName()), entity.getId(), wrapper);
			}

			if (isSerializationEnabled() && entity != null) {
				SerializationManager.putEntityCacheWrapper(wrapper);
			}

			LOGGER.debug("Put into cache used: " + (DateTime.now().getMilliseconds(TimeZone.getDefault()) - t) + "ms");
		} catch (Exception e) {
			LOGGER.error("put()", "Failed to put entity into cache", e);
		}

	}

	/**
	 * Walks the entity tree recursively. Reference fields, except internal references and lookups
	 * in the attachment module, get lightweight proxies. Children collections are descended with
	 * the same context. The entity's own key is recorded before its fields are visited.
	 */
	private static void resetReferenceEntityProxyForCache(DynamicEntity entity,
			Map<MultiKey, DynamicEntity> context) throws DataException {
		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(),
				entity.getEntityVersion());
		context.put(new MultiKey(entity.getEntityName(), entity.getId()), entity);
		for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
			if (EntityDefModel.isEntityType(fieldDef.getFieldType())
					&& !EntityDefManager.isInternalReferenceEntityField(fieldDef)) {
				if (StringUtils.isNotEmpty(fieldDef.getEntityLookup()) && StringUtils.equals(
						EntityDefManager.getModuleCodeByEntityName(fieldDef.getEntityLookup()), "attachment")) {
					LOGGER.debug("No need to reset reference for Attachment/Image");
					continue;
				}
				DynamicEntity headerEntity = entity.getEntity(fieldDef.getFieldId());
				// A proxy of the kind the field expects, snapshot for snapshot fields and dynamic
				// otherwise, is re-initialized in place instead of replaced.
				if (EntityDefManager.isSnapshotReferenceEntityField(fieldDef)
						&& headerEntity instanceof SnapshotRefEntityProxy) {
					((EntityFieldProxy) headerEntity).reInitializeProxy();
				} else if (!EntityDefManager.isSnapshotReferenceEntityField(fieldDef)
						&& headerEntity instanceof DynamicRefEntityProxy) {
					((EntityFieldProxy) headerEntity).reInitializeProxy();
				} else if (headerEntity != null) {
					// For example, two fields with lookup X that both hold id 7 share the key (X,
					// 7); the second finds the first one's proxy and reuses it.
					MultiKey objKey = new MultiKey(fieldDef.getEntityLookup(), headerEntity.getId());
					DynamicEntity proxy = context.get(objKey);
					String lookupEntityName = fieldDef.getEntityLookup();
					if (proxy == null) {
						if (EntityDefManager.isSnapshotReferenceEntityField(fieldDef)) {
							proxy = new SnapshotRefEntityProxy(fieldDef.getEntityLookup(), headerEntity.getId(),
									headerEntity.getReference(), headerEntity.getString("$mainReference"),
									headerEntity.getVersion());
						} else {
							// For dynamic entity fields the target entity name comes from a
							// sibling field named after the field id plus "Entity", so field "ref"
							// reads "refEntity". The context key still uses the lookup name.
							if (EntityDefModel.isEntityDynamicFieldType(fieldDef.getFieldType())) {
								lookupEntityName = entity.getString(fieldDef.getFieldId() + "Entity");
							}
							proxy = new DynamicRefEntityProxy(lookupEntityName, headerEntity.getId());
						}
						((EntityFieldProxy) proxy).setParentFieldDef(fieldDef);
					}
					entity.put(fieldDef.getFieldId(), proxy);
					context.put(objKey, proxy);
				}
			} else if (EntityDefModel.isChildrenType(fieldDef.getFieldType())) {
				Collection<DynamicEntity> children = entity.getEntityCollection(fieldDef.getFieldId());
				if (children != null) {
					for (DynamicEntity child : children) {
						resetReferenceEntityProxyForCache(child, context);
					}
				}
			}

		}
	}

	/**
	 * Removes from each enabled layer; a null entity is ignored.
	 */
	public static void remove(DynamicEntity entity) throws DataException {
		if (isEntityCacheEnabled() && entity != null) {
			GenericCacheManager.getInstance().remove(getCacheName(entity.getEntityName()), entity.getId());
		}
		if (isSerializationEnabled() && entity != null) {
			SerializationManager.remove(entity.getEntityName(), entity.getId());
		}
	}

	/**
	 * Unlike the entity overload, the name goes to the memory cache as given rather than through
	 * getCacheName, so null is not mapped to an empty string.
	 */
	public static void remove(String entityName, String id) throws DataException {
		if (isEntityCacheEnabled())
			GenericCacheManager.getInstance().remove(entityName, id);
		if (isSerializationEnabled())
			SerializationManager.remove(entityName, id);
	}

	private static boolean isEntityCacheEnabled() {
		return !BooleanUtils.toBoolean(System.getProperty(SYS_PROP_DISABLE_ENTITY_CACHE));
	}

	private static boolean isSerializationEnabled() {
		return !BooleanUtils.toBoolean(System.getProperty(SYS_PROP_DISABLE_SERIALIZATION));
	}

}

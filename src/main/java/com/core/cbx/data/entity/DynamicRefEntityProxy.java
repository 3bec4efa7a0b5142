/*
 * Lazily loads a single business entity by entity name and id, and hands it to the delegating
 * methods of EntityFieldProxy. The first delegated call runs initialize, which tries the
 * full-entity cache and then the entity header, queueing a cache build for main entities. If
 * neither finds the entity, it substitutes an empty entity carrying the requested id. A found
 * entity has its child fields removed. The id is kept in the proxy, so getId, toString and clone
 * answer without loading.
 */
package com.core.cbx.data.entity;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;

/**
 * This class is used for normal single exist business entity Only
 * For snapshot entities, must use SnapshotEntityRef Proxy(@See SnapshotRefEntityProxy)
 * 
 */
public class DynamicRefEntityProxy extends EntityFieldProxy {

    private final static CNTLogger LOGGER = LogFactory.getLogger(DynamicRefEntityProxy.class);
    private static final long serialVersionUID = 1L;

    /**
     * Requested id, fixed at construction. getId returns it without loading, even if the loaded or
     * placeholder entity later gets another id.
     */
    private final String id;

    public DynamicRefEntityProxy(String entityName, String id) {
        this.entityName = entityName;
        this.id = id;
        LOGGER.debug(System.identityHashCode(this) + "create entity proxy for: "
                + entityName + "," + id);
    }

    protected void initialize() {
        // Double-checked lock: the outer test skips locking once loaded, and the inner one stops a
        // thread that waited on the lock from loading a second time.
        if (!isProxyInitialized()) {
            synchronized (this) {
                if (!isProxyInitialized()) {
                    try {
                        LOGGER.debug(System.identityHashCode(this) + " Lazy load entity (Dynamic): "
                                + this.entityName + ", " + this.id + " for "
                                + this.parentEntityName + "." + this.parentFieldId);

                        this.object = DynamicEntityModel.loadFullEntityFromCache(this.entityName, this.id);
                        if (this.object == null) {
                            // get header
                            this.object = DynamicEntityModel.getEntityHeaderById(this.entityName, this.id);
                            // Only main entities get a background cache build, so a later reload
                            // of the same id can be served by loadFullEntityFromCache instead of
                            // the header query.
                            if (EntityDefManager.isMainEntity(this.entityName)) {
                                DynamicEntityModel.asyncBuildEntityCache(this.entityName, this.id);
                            }
                        }
                        // in case, entities are deleted from database, but user use stale instance with
                        // proxy, we can make it survive & let user handle this situation.
                        if (this.object == null) {
                            // create an empty one with same id, will have NullPointException for accessing
                            // others.
                            this.object = DynamicEntityModel.createDynamicEntity(this.entityName);
                            // The placeholder holds only its id, yet the proxy still counts as
                            // initialized. It is not fetched again until reInitializeProxy is
                            // called.
                            this.object.setId(id);
                        } else {
                            // if found, then will remove all child entity Collection fields.
                            EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(this.entityName);
                            // Each child field name from the latest definition is removed from the
                            // loaded map, so the keys seen through this proxy leave out child
                            // fields.
                            for (String childFieldId : EntityDefModel.getChildrenNames(entityDef)) {
                                this.object.remove(childFieldId);
                            }
                        }
                    } catch (Exception e) {
                        // The flag below is set only after a successful load, so after this
                        // exception the next delegated call tries to load again.
                        throw new RuntimeException("Error in loading entity", e);
                    }
                    this.isProxyInitialized = true;
                }
            }
        }
    }

    public String getId() {
        return this.id;
    }

    public String toString() {
        return new StringBuilder(getClass().getName()).append("@").append(
                Integer.toHexString(System.identityHashCode(this)))
                .append("[").append("entityName=").append(entityName).append(",")
                .append("id=").append(id).append(",")
                .append(
                        "isProxyInitialized=").append(isProxyInitialized).append(
                        "]").toString();
    }

    public DynamicEntity clone() {
        DynamicRefEntityProxy result = new DynamicRefEntityProxy(this.entityName, this.id);
        result.parentEntityName = this.parentEntityName;
        result.parentFieldId = this.parentFieldId;
        result.isProxyInitialized = this.isProxyInitialized;
        // The copy shares the same loaded entity instance, so changes made through either proxy
        // show in both, and the copy does not reload.
        result.object = this.object;
        return result;
    }
}

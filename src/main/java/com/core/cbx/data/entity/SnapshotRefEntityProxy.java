/*
 * Lazily loads a referenced entity in one of two ways. It loads an exact saved version, located by
 * refNo and version (plus the main entity's reference for child entities), or it loads the full
 * entity by id. initialize first reads the entity's isForReference flag by id; a flagged entity,
 * or a proxy built without a version, is loaded by id. refNo and version are fixed at construction
 * and answered without loading. reInitializeProxy keeps reference-only entities and non-latest
 * main entity versions instead of dropping them.
 */
package com.core.cbx.data.entity;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * Snapshot Proxy is used by referencing entity: it lazily loads the referenced entity
 * by refNo and version, or by id when no version is given or the entity is for reference only.
 *
 * Note:
 * mainEntityRef is a must for child entity
 */

public class SnapshotRefEntityProxy extends EntityFieldProxy {
    private final static CNTLogger LOGGER = LogFactory.getLogger(SnapshotRefEntityProxy.class);
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String refNo;
    private final String mainEntityRef;
    /**
     * Requested version, or -1 when the constructor got null. The value -1 selects loading by id,
     * so a null version and an explicit -1 behave alike.
     */
    private final long version;
    private final boolean isMainEntity;

    public SnapshotRefEntityProxy(String entityName, String id, String refNo, String mainDocRef, Long version) {
        this.entityName = entityName;
        this.id = id;
        this.refNo = refNo;
        this.mainEntityRef = mainDocRef;
        if (version != null) {
            this.version = version.longValue();
        } else {
            this.version = -1;
        }
        // Worked out once from the entity definitions. It selects the main or child lookup in
        // initialize and the keep rule in reInitializeProxy.
        this.isMainEntity = EntityDefManager.isMainEntity(entityName);
        LOGGER.debug(System.identityHashCode(this)+" create snapshot entity proxy for: " + entityName + ", " + refNo + "," + version);
    }

    public void reInitializeProxy() {
        // for snapshot version, old version main entity should not reload
        synchronized (this) {
            if (this.isProxyInitialized) {
                // A reference-only entity stays loaded and is never fetched again through this
                // method.
                if (this.object.isForReference()) {
                    LOGGER.debug("Not to reInitialize isForReference=TRUE entity");
                    return;
                }
                // A missing isLatest counts as TRUE, so only a main entity whose isLatest is false
                // is kept. Child entities and latest versions are dropped and reloaded on next
                // access.
                if (this.isMainEntity && !this.object.getBoolean("isLatest", Boolean.TRUE)) {
                    LOGGER.debug("Old version main entity, no need to reload");
                    return;
                }
                LOGGER.debug("reInitializeProxy() " + System.identityHashCode(this));
                this.object = null;
                this.isProxyInitialized = false;
            }
        }
    }

    protected void initialize() {
        if (!isProxyInitialized()) {
            synchronized (this) {
                if (!isProxyInitialized()) {
                    try {
                        LOGGER.debug(System.identityHashCode(this)+" Lazy load entity (Snapshot): " + this.entityName + ", " + this.id + "," + this.refNo + "," + this.version + " for "
                                + this.parentEntityName + "." + this.parentFieldId);
                        // This lookup runs on every load, before the version test, and uses the id
                        // even when the entity is then fetched by refNo. A null map or a missing
                        // flag counts as false.
                        Map<String,Object> isForRefMap = DynamicEntityModel.findUniqueSimpleFieldsBy(entityName, "id", id, Arrays.asList("isForReference"));
                        boolean isForRef = MapUtils.getBooleanValue(isForRefMap, "isForReference",Boolean.FALSE);
                        
                        // Example: version 3 on an entity not flagged for reference takes this
                        // branch and loads refNo at version 3. A null version (stored as -1), or
                        // isForReference true, goes to getFullEntity by id.
                        if (!isForRef && version != -1) {
                            // load the exact version by refNo
                            if (this.isMainEntity) {
                                this.object = DynamicEntityModel.getMainEntityByRefAndVersion(this.entityName, this.refNo, version);
                            } else {
                                // A child version is found through the main entity's reference
                                // together with its own refNo, which is why mainEntityRef is
                                // needed for child entities.
                                this.object = DynamicEntityModel.getChilEntityByRefAndVersion(this.entityName, this.mainEntityRef, version, this.refNo);
                            }
                        } else {
                        	// Do not need to filter isLatest, at here, must be exact same version entity.
                            this.object = DynamicEntityModel.getFullEntity(this.entityName, this.id);
                        }
                        if (this.object == null) {// in case, entities are deleted, but user use stale instance with proxy, we can make it
                                                  // survive & let user handle this situation.
                            // create an empty one with same id, will have NullPointException for accessing others.
                            LOGGER.warn("WARN",System.identityHashCode(this) + " Failed to lazy load entity (Snapshot): " + this.entityName + ", " + this.id + "," + this.refNo + "," + this.version + " for "
                                    + this.parentEntityName + "." + this.parentFieldId);
                            this.object = DynamicEntityModel.createDynamicEntity(this.entityName);
                            this.object.setId(this.id);
                            // set given refNo and version since create a dummy entity
                            this.object.put("refNo", this.refNo);
                            this.object.put("version", this.version);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException("Error in loading entity", e);
                    }
                    this.isProxyInitialized = true;
                }
            }
        }
    }

    @Override
    public String getId() {
        // Reads the field once so the null test and the call use the same value, even if
        // reInitializeProxy clears it meanwhile. This method never triggers a load.
        DynamicEntity loaded = this.object;
        if (loaded == null) {
            return this.id;
        } else {
            return loaded.getId();
        }
    }

    @Override
    public String getReference() {
        // Answers from the constructor argument without loading, so it stays as requested whatever
        // refNo the loaded entity holds.
        return refNo;
    }

    @Override
    public Long getVersion() {
        // Returns the stored version without loading, and returns -1 when the proxy was built
        // without one.
        return version;
    }

    public String toString() {
        // Prints mainEntityRef under the label refNo2, and does not load the entity.
        return new StringBuilder(getClass().getName()).append("@").append(
                Integer.toHexString(System.identityHashCode(this)))
                .append("[").append("entityName=").append(this.entityName).append(",")
                .append("id=").append(this.id).append(",")
                .append("refNo=").append(this.refNo).append(",")
                .append("refNo2=").append(this.mainEntityRef).append(",")
                .append("version=").append(this.version).append(",")
                .append("isProxyInitialized=").append(isProxyInitialized).append("]").toString();
    }

    public DynamicEntity clone() {
        // The long version is boxed back to Long, so a -1 stays -1, and the constructor recomputes
        // isMainEntity. The copy shares the loaded object.
        SnapshotRefEntityProxy result = new SnapshotRefEntityProxy(this.entityName, this.id, this.refNo, this.mainEntityRef, this.version);
        result.parentEntityName = this.parentEntityName;
        result.parentFieldId = this.parentFieldId;
        result.isProxyInitialized = this.isProxyInitialized;
        result.object = this.object;
        return result;
    }

}

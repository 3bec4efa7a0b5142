/*
 * Provides the shared lazy-delegation base for entity reference proxies. Almost every
 * DynamicEntity and Map method first calls the subclass's initialize and then forwards to the
 * loaded entity held in object. Subclasses decide how the entity is found; initialize must leave
 * object non-null and set isProxyInitialized, and reInitializeProxy clears both so the next call
 * loads afresh. isNewEntity, isModifiedEntity and isDeletedEntity answer false without loading
 * while nothing is loaded. getEntityName, hashCode and setParentFieldDef work only on the proxy's
 * own fields, while equals compares ids through getId.
 */
package com.core.cbx.data.entity;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.def.entity.FieldDefinition;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Entity Reference Proxy: lazily loads the entity referenced from an entity field
 * and delegates all calls to the loaded entity.
 */

public abstract class EntityFieldProxy implements Map<String, Object>, DynamicEntity, EntityConstants, Serializable {

    private final static CNTLogger LOGGER = LogFactory.getLogger(EntityFieldProxy.class);
    private static final long serialVersionUID = 1L;

    /**
     * Set by initialize after a load and cleared by reInitializeProxy. While it is false, object
     * must not be dereferenced.
     */
    protected boolean isProxyInitialized;
    protected String entityName;

    /**
     * Entity loaded by initialize. It is null before the first load and after reInitializeProxy,
     * so only code that has called initialize may use it.
     */
    protected DynamicEntity object;

    /**
     * Name and field of the entity that holds this reference, set through setParentFieldDef and
     * copied by clone. In the shown code they only appear in log messages.
     */
    protected String parentEntityName;
    protected String parentFieldId;

    public boolean isProxyInitialized() {
        return this.isProxyInitialized;
    }

    /**
     * Drops the loaded entity so that it is loaded again on next access.
     */
    public void reInitializeProxy() {
        // Locks on the proxy, the same monitor initialize uses, so a reset cannot interleave with
        // a load in progress.
        synchronized (this) {
            if (this.isProxyInitialized) {
                LOGGER.debug("reInitializeProxy() " + System.identityHashCode(this));
                this.object = null;
                this.isProxyInitialized = false;
            }
        }
    }

    /**
     * Set Parent's Field def, help to know who is binding.
     * 
     * @param fieldDef
     */
    public void setParentFieldDef(FieldDefinition fieldDef) {
        // A null definition leaves any earlier parent values in place.
        if (fieldDef != null) {
            this.parentEntityName = fieldDef.getEntityName();
            this.parentFieldId = fieldDef.getFieldId();
        }
    }

    /**
     * Must load the referenced entity into object and set isProxyInitialized. It runs at the start
     * of nearly every delegating method, so once loaded it should return after one flag check.
     */
    protected abstract void initialize();

    /**
     * Subclasses return a new proxy for the same reference; the ones shown share the loaded object
     * with the copy.
     */
    public abstract DynamicEntity clone();

    /**
     * Returns the proxy's own name without loading. setEntityName below changes only the loaded
     * entity, not this field.
     */
    public String getEntityName() {
        return this.entityName;
    }

    public String getId() {
        // The base version loads the entity to read its id; both subclasses shown override getId
        // so that it does not load.
        initialize();
        return this.object.getId();
    }

    public void setId(String id) {
        initialize();
        this.object.setId(id);
    }

    public Long getRevision() {
        initialize();
        return this.object.getRevision();
    }

    public void setRevision(Long revision) {
        initialize();
        this.object.setRevision(revision);
    }

    public void setVersion(Long version) {
        initialize();
        this.object.setVersion(version);
    }

    public Long getVersion() {
        initialize();
        return this.object.getVersion();
    }

    public void setEntityVersion(Integer entityVersion) {
        initialize();
        this.object.setEntityVersion(entityVersion);
    }

    public Integer getEntityVersion() {
        initialize();
        return this.object.getEntityVersion();
    }

    public void setEntityName(String entityName) {
        initialize();
        this.object.setEntityName(entityName);
    }

    public void setInitiated() {
        initialize();
        this.object.setInitiated();
    }

    public void setNewEnity() {
        initialize();
        this.object.setNewEnity();
    }

    public boolean isNewEntity() {
        // An unloaded proxy reports not new without loading, so checking references for changes
        // does not fetch every referenced entity. On the loaded branch, initialize returns at
        // once.
        if (!isProxyInitialized()) {
            return false;
        } else {
            initialize();
        }
        return this.object.isNewEntity();
    }

    public void setModifiedEntity() {
        initialize();
        this.object.setModifiedEntity();
    }

    public boolean isModifiedEntity() {
        // Same rule as isNewEntity. Any setter called through this proxy would have loaded the
        // entity first, so an unloaded proxy reports false.
        if (!isProxyInitialized()) {
            return false;
        } else {
            initialize();
        }
        return this.object.isModifiedEntity();
    }

    public void setDeletedEntity() {
        initialize();
        this.object.setDeletedEntity();
    }

    public void setUnDeleted() {
        initialize();
        this.object.setUnDeleted();
    }

    public boolean isDeletedEntity() {
    	// Same unloaded shortcut, applied to the deleted flag.
    	if (!isProxyInitialized()) {
        	return false;
        }else{
        	initialize();
        }
        return this.object.isDeletedEntity();
    }

    public Map<String, Object> getModifiedValueMap() {
        initialize();
        return this.object.getModifiedValueMap();
    }

    public Map<String, Object> getOriginalValueMap() {
        initialize();
        return this.object.getOriginalValueMap();
    }

    public DynamicEntity getModifiedEntity() {
        initialize();
        return this.object.getModifiedEntity();
    }

    public void clearAllModifiedInfo() {
        initialize();
        this.object.clearAllModifiedInfo();
    }

    public void clearModifiedFlag() {
        initialize();
        this.object.clearModifiedFlag();
    }

    /**
     * Writes load the entity before delegating, so setting one field through the proxy first
     * fetches the whole referenced entity.
     */
    public Object putValue(String field, Object value) {
        initialize();
        return this.object.putValue(field, value);
    }

    public String getReference() {
        initialize();
        return this.object.getReference();
    }

    /**
     * Returns the loaded entity's own copy, not another proxy; clone is the method that copies the
     * proxy itself.
     */
    public DynamicEntity copy() {
        initialize();
        return this.object.copy();
    }

    public String getString(String fieldId) {
        initialize();
        return this.object.getString(fieldId);
    }

    public String getString(String fieldId, String defaultValue) {
        initialize();
        return this.object.getString(fieldId, defaultValue);
    }

    public DateTime getDateTime(String fieldId) {
        initialize();
        return this.object.getDateTime(fieldId);
    }

    public DateTime getDateTime(String fieldId, DateTime defaultValue) {
        initialize();
        return this.object.getDateTime(fieldId, defaultValue);
    }

    public Long getLong(String fieldId) {
        initialize();
        return this.object.getLong(fieldId);
    }

    public Long getLong(String fieldId, Long defaultValue) {
        initialize();
        return this.object.getLong(fieldId, defaultValue);
    }

    public BigDecimal getBigDecimal(String fieldId) {
        initialize();
        return this.object.getBigDecimal(fieldId);
    }

    public BigDecimal getBigDecimal(String fieldId, BigDecimal defaultValue) {
        initialize();
        return this.object.getBigDecimal(fieldId, defaultValue);
    }

    public Boolean getBoolean(String fieldId) {
        initialize();
        return this.object.getBoolean(fieldId);
    }

    public Boolean getBoolean(String fieldId, Boolean defaultValue) {
        initialize();
        return this.object.getBoolean(fieldId, defaultValue);
    }

    public byte[] getByteArray(String fieldId) {
        initialize();
        return this.object.getByteArray(fieldId);
    }

    public byte[] getByteArray(String fieldId, byte[] defaultValue) {
        initialize();
        return this.object.getByteArray(fieldId, defaultValue);
    }

    public void setDate(String fieldId, String dateStr) {
        initialize();
        this.object.setDate(fieldId, dateStr);
    }

    public void setDate(String fieldId, String dateStr, String format) {
        initialize();
        this.object.setDate(fieldId, dateStr, format);
    }

    public void setDate(
            String fieldId, Integer aYear, Integer aMonth,
            Integer aDay) {
        initialize();
        this.object.setDate(fieldId, aYear, aMonth, aDay);
    }

    public void setDateTime(String fieldId, String dateStr) {
        initialize();
        this.object.setDateTime(fieldId, dateStr);
    }

    public void setDateTime(String fieldId, String dateStr, String format) {
        initialize();
        this.object.setDateTime(fieldId, dateStr, format);
    }

    public void setDateTime(
            String fieldId, Integer aYear, Integer aMonth, Integer aDay,
            Integer aHour, Integer aMin,
            Integer aSecond) {
        initialize();
        this.object.setDateTime(fieldId, aYear, aMonth, aDay, aHour, aMin, aSecond);
    }

    public DynamicEntity getEntity(String fieldId) {
        initialize();
        return this.object.getEntity(fieldId);
    }

    public Collection<DynamicEntity> getEntityCollection(String fieldId) {
        initialize();
        return this.object.getEntityCollection(fieldId);
    }

    public DynamicEntity getCurrentHeader() {
        initialize();
        return this.object.getCurrentHeader();
    }

    public DynamicEntity getOriginalHeader() {
        initialize();
        return this.object.getOriginalHeader();
    }

    public boolean isFullEntity() {
        initialize();
        return this.object.isFullEntity();
    }

    public void setFullEntity(boolean flag) {
        initialize();
        this.object.setFullEntity(flag);
    }

    @Override
    public DynamicEntity copyForArchive() {
        initialize();
        return this.object.copyForArchive();
    }

    @Override
    public boolean isFullEntityModified() {
        initialize();
        return this.object.isFullEntityModified();
    }

	public String getDomainId() {
		initialize();
		return object.getDomainId();
	}
	public void setDomainId(String domainId) {
		initialize();
		object.setDomainId(domainId);
	}

	public String getHubDomainId() {
		initialize();
		return object.getHubDomainId();
	}
	public void setHubDomainId(String hubDomainId) {
		initialize();
		object.setHubDomainId(hubDomainId);
	}

	public boolean isForReference() {
		initialize();
		return object.isForReference();
	}
	public void setForReferenced(boolean isForReference) {
		initialize();
		object.setForReferenced(isForReference);
	}

	/**
	 * The context map, field list and flag are passed unchanged to the loaded entity.
	 */
	public DynamicEntity copyByTransitiveFields(Map<Integer, Object> context, Collection<String> transitiveFields, boolean isForReference) {
		initialize();
		return object.copyByTransitiveFields(context, transitiveFields, isForReference);
	}
	
	public void resetMetaData() {
		initialize();
		object.resetMetaData();
	}

    /**
     * Map methods forward to the loaded entity, so views such as keySet and entrySet come from it
     * rather than from the proxy.
     */
    public Object get(Object key) {
        initialize();
        return this.object.get(key);
    }

    public Object put(String key, Object value) {
        initialize();
        return this.object.put(key, value);
    }

    public int size() {
        initialize();
        return this.object.size();
    }

    public boolean isEmpty() {
        initialize();
        return this.object.isEmpty();
    }

    public boolean containsKey(Object key) {
        initialize();
        return this.object.containsKey(key);
    }

    public boolean containsValue(Object value) {
        initialize();
        return this.object.containsValue(value);
    }

    public Object remove(Object key) {
        initialize();
        return this.object.remove(key);
    }

    public void putAll(Map<? extends String, ? extends Object> m) {
        initialize();
        this.object.putAll(m);
    }

    public void clear() {
        initialize();
        this.object.clear();
    }

    public Set<String> keySet() {
        initialize();
        return this.object.keySet();
    }

    public Collection<Object> values() {
        initialize();
        return this.object.values();
    }

    public Set<Entry<String, Object>> entrySet() {
        initialize();
        return this.object.entrySet();
    }

    public boolean isInitiated() {
        initialize();
        return this.object.isInitiated();
    }
    
    /**
     * The hash uses only entityName, so it needs no load and stays the same across reloads. Every
     * proxy for one entity name shares one hash value.
     */
    @Override
    public int hashCode() {
    	 return new HashCodeBuilder(17, 37).
         append(this.entityName).
         hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
    	if(this == o ) {
    		return true;
    	}
    	// Any DynamicEntity can match, proxy or not, and entity names are not compared.
    	if( o == null || !(o instanceof DynamicEntity) ) {
    		return false;
    	}
    	
    	DynamicEntity other = (DynamicEntity) o; 
    	// Both ids must match and this id must be non-empty; for example, two proxies whose ids
    	// are empty or null are unequal unless they are the same instance. Whether getId loads
    	// depends on the subclass.
    	return StringUtils.isNotEmpty(this.getId()) && StringUtils.equals(this.getId(), other.getId());
    	
    }
}

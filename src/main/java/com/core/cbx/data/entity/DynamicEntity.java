/*
 * Declares the entity contract: map access to field values, typed getters that convert what is
 * stored, setters for the system fields, and state flags for new, modified, deleted, initiated and
 * full entities. It also declares copies of several depths. DynamicEntityImp implements it with
 * change tracking in put, so code that updates an entity can later read which fields changed and
 * what they held before.
 */
package com.core.cbx.data.entity;

import com.core.cbx.common.type.DateTime;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * A document or record: a map of field values with its entity name, version, system fields and
 * modification tracking.
 */
public interface DynamicEntity extends Map<String, Object>, Serializable {

    String getEntityName();

    void setEntityName(String entityName);

    Integer getEntityVersion();

    void setEntityVersion(Integer entityVersion);

    String getId();

    void setId(String id);

    Long getRevision();

    void setRevision(Long revision);

    Long getVersion();

    void setVersion(Long version);

    String getDomainId();

    void setDomainId(String domainId);

    String getHubDomainId();

    void setHubDomainId(String hubDomainId);

    /**
     * Reads the refNo field.
     */
    String getReference();

    void setInitiated();

    boolean isInitiated();

    void setNewEnity();

    boolean isNewEntity();

    void setModifiedEntity();

    boolean isModifiedEntity();

    void setDeletedEntity();

    void setUnDeleted();

    boolean isDeletedEntity();

    boolean isFullEntity();

    void setFullEntity(boolean flag);

    boolean isFullEntityModified();

    boolean isForReference();

    void setForReferenced(boolean isForReference);

    Map<String, Object> getModifiedValueMap();

    Map<String, Object> getOriginalValueMap();

    DynamicEntity getModifiedEntity();

    DynamicEntity getCurrentHeader();

    DynamicEntity getOriginalHeader();

    void clearAllModifiedInfo();

    void clearModifiedFlag();

    /**
     * Same as put, returning the previous value.
     */
    Object putValue(String field, Object value);

    DynamicEntity copy();

    DynamicEntity clone();

    DynamicEntity copyForArchive();

    /**
     * context maps the source's identity hash code to its copy so a caller can find copies already
     * made; only system fields and the named fields are copied.
     */
    DynamicEntity copyByTransitiveFields(Map<Integer, Object> context, Collection<String> transitiveFields,
            boolean isForReference);

    /**
     * Turns the entity and its children into new ones without ids or revisions.
     */
    void resetMetaData();

    String getString(String fieldId);

    String getString(String fieldId, String defaultValue);

    DateTime getDateTime(String fieldId);

    DateTime getDateTime(String fieldId, DateTime defaultValue);

    Long getLong(String fieldId);

    Long getLong(String fieldId, Long defaultValue);

    BigDecimal getBigDecimal(String fieldId);

    BigDecimal getBigDecimal(String fieldId, BigDecimal defaultValue);

    Boolean getBoolean(String fieldId);

    Boolean getBoolean(String fieldId, Boolean defaultValue);

    byte[] getByteArray(String fieldId);

    byte[] getByteArray(String fieldId, byte[] defaultValue);

    void setDate(String fieldId, String dateStr);

    void setDate(String fieldId, String dateStr, String format);

    void setDate(String fieldId, Integer aYear, Integer aMonth, Integer aDay);

    void setDateTime(String fieldId, String dateStr);

    void setDateTime(String fieldId, String dateStr, String format);

    void setDateTime(String fieldId, Integer aYear, Integer aMonth, Integer aDay, Integer aHour, Integer aMin,
            Integer aSecond);

    DynamicEntity getEntity(String fieldId);

    Collection<DynamicEntity> getEntityCollection(String fieldId);
}

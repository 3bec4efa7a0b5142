/*
 * Stores an entity's field values in the HashMap itself, with entity name, version and state flags
 * as fields beside them. Once setInitiated has been called, each put that adds or changes a value
 * does three things: it records the value in modifiedValueMap, keeps the first earlier value in
 * originalValueMap, and raises the modified flag, so header copies can be built from these.
 * Collections of DynamicEntity values are children: the recursive modified check, clearing,
 * copying and resetting walk them through children(), while single entity values are only shared.
 * Typed getters convert whatever the map holds on each read.
 */
package com.core.cbx.data.entity;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.exception.DataException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * The dynamic entity: field values in a map, system fields under their field ids, and the state
 * flags and original/modified values that saving needs.
 */
public class DynamicEntityImp extends HashMap<String, Object> implements DynamicEntity, EntityConstants {

    private static final long serialVersionUID = 1L;

    private String entityName;
    private Integer entityVersion;
    /**
     * Only put and the setters change these flags; clearModifiedFlag resets isNew and isModified
     * but never isDeleted or isInitiated.
     */
    private boolean isNew;
    private boolean isModified;
    private boolean isDeleted;
    private boolean isInitiated;
    private boolean isFull;
    /**
     * Field to its latest changed value, in order of first change.
     */
    private final Map<String, Object> modifiedValueMap = new LinkedHashMap<String, Object>();
    /**
     * Field to its value before the first change since the last clear; null when the field did not
     * exist.
     */
    private final Map<String, Object> originalValueMap = new LinkedHashMap<String, Object>();

    /**
     * A new entity starts at revision 0, not for reference.
     */
    public DynamicEntityImp(String entityName, Integer entityVersion) {
        super();
        this.entityName = entityName;
        this.entityVersion = entityVersion;
        // super.put bypasses the tracking in put, so these seeds never count as changes.
        super.put("revision", 0L);
        super.put("isForReference", false);
    }

    /** For the mapper, which fills a row keyed by column names. */
    @SuppressWarnings("unused")
    private DynamicEntityImp() {
        // Leaves name, version and the seeded fields unset.
        super();
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Integer getEntityVersion() {
        return entityVersion;
    }

    public void setEntityVersion(Integer entityVersion) {
        this.entityVersion = entityVersion;
    }

    public String getId() {
        // Any stored type is returned through toString.
        return getString("id");
    }

    public void setId(String id) {
        // Goes through put, so like the other system setters it is tracked once the entity is
        // initiated.
        put("id", id);
    }

    public Long getRevision() {
        return getLong("revision");
    }

    public void setRevision(Long revision) {
        put("revision", revision);
    }

    public Long getVersion() {
        return getLong("version");
    }

    public void setVersion(Long version) {
        put("version", version);
    }

    public String getDomainId() {
        return getString("domainId");
    }

    public void setDomainId(String domainId) {
        put("domainId", domainId);
    }

    public String getHubDomainId() {
        return getString("hubDomainId");
    }

    public void setHubDomainId(String hubDomainId) {
        put("hubDomainId", hubDomainId);
    }

    public String getReference() {
        return getString("refNo");
    }

    public void setInitiated() {
        this.isInitiated = true;
    }

    public boolean isInitiated() {
        return isInitiated;
    }

    public void setNewEnity() {
        this.isNew = true;
    }

    public boolean isNewEntity() {
        return isNew;
    }

    public void setModifiedEntity() {
        this.isModified = true;
    }

    public boolean isModifiedEntity() {
        return isModified;
    }

    public void setDeletedEntity() {
        this.isDeleted = true;
    }

    public void setUnDeleted() {
        this.isDeleted = false;
    }

    public boolean isDeletedEntity() {
        return isDeleted;
    }

    public boolean isFullEntity() {
        return isFull;
    }

    public void setFullEntity(boolean flag) {
        this.isFull = flag;
    }

    /**
     * True when this entity or any child in its collections is new, modified or deleted.
     */
    public boolean isFullEntityModified() {
        // Own flags are checked first, then children; values that are not collections, including
        // single entity references, are not inspected.
        if (isNew || isModified || isDeleted) {
            return true;
        }
        for (Object value : values()) {
            for (DynamicEntity child : children(value)) {
                if (child.isFullEntityModified()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isForReference() {
        // Missing or null gives false; text 1 or true gives true through getBoolean.
        return Boolean.TRUE.equals(getBoolean("isForReference"));
    }

    public void setForReferenced(boolean isForReference) {
        put("isForReference", isForReference);
    }

    public Map<String, Object> getModifiedValueMap() {
        return modifiedValueMap;
    }

    public Map<String, Object> getOriginalValueMap() {
        return originalValueMap;
    }

    /**
     * A header copy holding the id and the modified fields only.
     */
    public DynamicEntity getModifiedEntity() {
        // The copy is never initiated, so filling it records nothing; revision and isForReference
        // stay at the constructor's 0 and false unless they were modified.
        DynamicEntityImp e = new DynamicEntityImp(entityName, entityVersion);
        e.put("id", getId());
        e.putAll(modifiedValueMap);
        return e;
    }

    public DynamicEntity getCurrentHeader() {
        // Collection values, the children lists, are left out; other values, single entities
        // included, are shared, not copied.
        DynamicEntityImp e = new DynamicEntityImp(entityName, entityVersion);
        for (Map.Entry<String, Object> entry : entrySet()) {
            if (!(entry.getValue() instanceof Collection)) {
                e.put(entry.getKey(), entry.getValue());
            }
        }
        return e;
    }

    public DynamicEntity getOriginalHeader() {
        // Original values replace current ones for changed fields, so a field added after
        // initiation appears with null; changed collections are skipped as in getCurrentHeader.
        DynamicEntityImp e = (DynamicEntityImp) getCurrentHeader();
        for (Map.Entry<String, Object> entry : originalValueMap.entrySet()) {
            if (!(entry.getValue() instanceof Collection)) {
                e.put(entry.getKey(), entry.getValue());
            }
        }
        return e;
    }

    /**
     * Clears the flags and value maps of this entity and its children, and drops deleted children.
     */
    public void clearAllModifiedInfo() {
        // Top-level isDeleted is left set; only children flagged deleted are removed.
        clearModifiedFlag();
        for (Object value : values()) {
            if (value instanceof Collection) {
                // children returns a separate list, so removing from the real collection during
                // this loop does not break the iteration.
                List<DynamicEntity> kids = children(value);
                for (DynamicEntity child : kids) {
                    // Collection.remove matches by equals, which for these map-based entities
                    // compares field values, so the first equal element is the one removed.
                    if (child.isDeletedEntity()) {
                        ((Collection<?>) value).remove(child);
                    } else {
                        child.clearAllModifiedInfo();
                    }
                }
            }
        }
    }

    public void clearModifiedFlag() {
        isNew = false;
        isModified = false;
        modifiedValueMap.clear();
        originalValueMap.clear();
    }

    public Object putValue(String field, Object value) {
        return put(field, value);
    }

    /**
     * Once the entity is initiated, a changed value is recorded as modified, with the value it
     * had before its first change. The new value's equals decides, so a reference proxy put in
     * place of an entity compares by id and is not loaded.
     */
    @Override
    public Object put(String key, Object value) {
        // Checked before the put, because a key newly added with null would otherwise look
        // unchanged.
        boolean had = containsKey(key);
        Object old = super.put(key, value);
        // Example after setInitiated: putting status A on an entity without status records
        // original null and modified A; putting B keeps original null and sets modified B; putting
        // A again still counts, since it differs from B.
        if (isInitiated && (!had || !ObjectUtils.equals(value, old))) {
            // Only the first change since the last clear keeps its old value.
            if (!originalValueMap.containsKey(key)) {
                originalValueMap.put(key, old);
            }
            modifiedValueMap.put(key, value);
            isModified = true;
        }
        return old;
    }

    public DynamicEntity copy() {
        // Filled before isInitiated is set, so the copy records no changes and its new, modified
        // and deleted flags start false.
        DynamicEntityImp e = new DynamicEntityImp(entityName, entityVersion);
        for (Map.Entry<String, Object> entry : entrySet()) {
            Object value = entry.getValue();
            // Child lists become new ArrayLists of recursive copies; non-entity elements of a
            // collection are dropped and the source's collection type is not kept.
            if (value instanceof Collection) {
                List<DynamicEntity> list = new ArrayList<DynamicEntity>();
                for (DynamicEntity child : children(value)) {
                    list.add(child.copy());
                }
                value = list;
            }
            e.put(entry.getKey(), value);
        }
        e.isFull = isFull;
        e.isInitiated = true;
        return e;
    }

    public DynamicEntity clone() {
        try {
            return DynamicEntityModel.deepCloneEntityBySerialization(this);
        } catch (DataException e) {
            // DataException is checked, so it is wrapped to fit clone, which declares no checked
            // exception.
            throw new IllegalStateException("Failed to clone entity " + getEntityName(), e);
        }
    }

    public DynamicEntity copyForArchive() {
        // The clone is cleared, so the archive copy keeps no change records and drops children
        // flagged deleted, while this entity stays as it was.
        DynamicEntity e = clone();
        e.clearAllModifiedInfo();
        return e;
    }

    public DynamicEntity copyByTransitiveFields(Map<Integer, Object> context, Collection<String> transitiveFields,
            boolean isForReference) {
        DynamicEntityImp e = new DynamicEntityImp(entityName, entityVersion);
        if (context != null) {
            // Registered before the fields are filled; keyed by the source's identity hash, so
            // entities with equal content get separate entries.
            context.put(System.identityHashCode(this), e);
        }
        for (String field : new String[] {"id", "refNo", "version", "revision", "domainId", "hubDomainId"}) {
            // A field the source lacks is stored as a key with null, and the source's revision
            // replaces the constructor's 0; values are shared, and children are not followed.
            e.put(field, get(field));
        }
        if (transitiveFields != null) {
            for (String field : transitiveFields) {
                e.put(field, get(field));
            }
        }
        e.setForReferenced(isForReference);
        // Set last, so neither the copied fields nor the isForReference flag count as changes.
        e.isInitiated = true;
        return e;
    }

    /**
     * Makes this entity and its children new ones: ids and revisions dropped, state cleared.
     */
    public void resetMetaData() {
        clearModifiedFlag();
        // After this, getId and getRevision return null; the constructor's revision seed is gone
        // too.
        super.remove("id");
        super.remove("revision");
        isDeleted = false;
        // isInitiated stays as it was, so later puts on an initiated entity are still tracked.
        isNew = true;
        for (Object value : values()) {
            for (DynamicEntity child : children(value)) {
                child.resetMetaData();
            }
        }
    }

    public String getString(String fieldId) {
        Object value = get(fieldId);
        return value == null ? null : value.toString();
    }

    public String getString(String fieldId, String defaultValue) {
        String value = getString(fieldId);
        return value == null ? defaultValue : value;
    }

    public DateTime getDateTime(String fieldId) {
        Object value = get(fieldId);
        // A Date becomes a DateTime of the same milliseconds; non-blank text is parsed with a null
        // format; any other value is cast as it stands.
        if (value instanceof java.util.Date) {
            return new DateTime(((java.util.Date) value).getTime());
        }
        if (value instanceof String && StringUtils.isNotBlank((String) value)) {
            return DateTime.parseToDateTime((String) value, null);
        }
        return (DateTime) value;
    }

    public DateTime getDateTime(String fieldId, DateTime defaultValue) {
        DateTime value = getDateTime(fieldId);
        return value == null ? defaultValue : value;
    }

    public Long getLong(String fieldId) {
        Object value = get(fieldId);
        // Other numbers are narrowed by longValue, so 3.9 gives 3; text is trimmed and parsed, and
        // text that is not a whole number throws NumberFormatException.
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return NumberUtils.createLong(value.toString().trim());
    }

    public Long getLong(String fieldId, Long defaultValue) {
        Long value = getLong(fieldId);
        return value == null ? defaultValue : value;
    }

    public BigDecimal getBigDecimal(String fieldId) {
        Object value = get(fieldId);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Goes through toString, so a Double 0.1 gives BigDecimal 0.1 rather than its binary
        // expansion; text that is not a number throws NumberFormatException.
        return new BigDecimal(value.toString().trim());
    }

    public BigDecimal getBigDecimal(String fieldId, BigDecimal defaultValue) {
        BigDecimal value = getBigDecimal(fieldId);
        return value == null ? defaultValue : value;
    }

    public Boolean getBoolean(String fieldId) {
        Object value = get(fieldId);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // intValue decides, so 0.5 gives false and 2 gives true.
            return ((Number) value).intValue() != 0;
        }
        String s = value.toString().trim();
        // Text 1, or true in any case, gives true; anything else, such as yes or 0, gives false.
        return "1".equals(s) || Boolean.valueOf(s);
    }

    public Boolean getBoolean(String fieldId, Boolean defaultValue) {
        Boolean value = getBoolean(fieldId);
        return value == null ? defaultValue : value;
    }

    public byte[] getByteArray(String fieldId) {
        // A value of another type throws ClassCastException.
        return (byte[]) get(fieldId);
    }

    public byte[] getByteArray(String fieldId, byte[] defaultValue) {
        byte[] value = getByteArray(fieldId);
        return value == null ? defaultValue : value;
    }

    public void setDate(String fieldId, String dateStr) {
        setDate(fieldId, dateStr, null);
    }

    public void setDate(String fieldId, String dateStr, String format) {
        // Null text stores null, which is tracked like any other change.
        put(fieldId, dateStr == null ? null : DateTime.parseToDateTime(dateStr, format));
    }

    public void setDate(String fieldId, Integer aYear, Integer aMonth, Integer aDay) {
        // The time of day is set to 00:00:00.
        setDateTime(fieldId, aYear, aMonth, aDay, 0, 0, 0);
    }

    public void setDateTime(String fieldId, String dateStr) {
        // Date and date-time text parse the same way, through setDate with the same format.
        setDate(fieldId, dateStr, null);
    }

    public void setDateTime(String fieldId, String dateStr, String format) {
        setDate(fieldId, dateStr, format);
    }

    public void setDateTime(String fieldId, Integer aYear, Integer aMonth, Integer aDay, Integer aHour,
            Integer aMin, Integer aSecond) {
        put(fieldId, new DateTime(aYear, aMonth, aDay, aHour, aMin, aSecond));
    }

    public DynamicEntity getEntity(String fieldId) {
        return (DynamicEntity) get(fieldId);
    }

    @SuppressWarnings("unchecked")
    public Collection<DynamicEntity> getEntityCollection(String fieldId) {
        return (Collection<DynamicEntity>) get(fieldId);
    }

    @Override
    public String toString() {
        // e.g. Item(2) followed by the map's own text.
        return entityName + "(" + entityVersion + ")" + super.toString();
    }

    @SuppressWarnings("unchecked")
    private static List<DynamicEntity> children(Object value) {
        List<DynamicEntity> list = new ArrayList<DynamicEntity>();
        if (value instanceof Collection) {
            for (Object o : (Collection<Object>) value) {
                if (o instanceof DynamicEntity) {
                    list.add((DynamicEntity) o);
                }
            }
        }
        return list;
    }
}

/*
 * Static helpers that turn spreadsheet import rows into dynamic entities. They decide from system
 * config whether a canceled main document should be reactivated, and they resolve a child row to
 * an entity inside its parent's child collection. findChildEntity reads the row action stored on
 * the entity and attaches the parent. It then either appends the entity to the parent's
 * collection, which is created if absent, or, for update and delete, matches an existing child
 * through the row's _Key column. On a match it repoints proxy field references to that child,
 * records it in refEntityMap and, for updates, copies the row's values onto it.
 */
package com.core.cbx.imp.excel;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.imp.ImportConstants;
import com.core.cbx.imp.exception.FieldConversionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public final class FieldConverterUtils {
    private static final CNTLogger LOGGER = LogFactory
            .getLogger(FieldConverterUtils.class);

    private FieldConverterUtils() { }

    /**
     * True when the column id is listed in ImportConstants.SYS_FIELDS; such fields are skipped
     * when modified values are copied onto a matched child.
     */
    public static boolean isSystemField(String colId) {
        return ImportConstants.SYS_FIELDS.contains(colId);
    }

    /**
     * Check whether entity should be replaced cancel entity
     */
    public static boolean needReplaceCancelEntity(DynamicEntity dbEntity) {
        // Only main entities whose docStatus is exactly "canceled" can qualify, and any
        // DataException raised by the definition lookups makes the answer false.
        try {
            String entityName = dbEntity.getEntityName();
            if (!EntityDefManager.isMainEntity(entityName)) {
                return false;
            }

            if (!StringUtils.equals(dbEntity.getString("docStatus"),
                    "canceled")) {
                return false;
            }

            String module = EntityDefManager.getModuleCodeByEntityName(entityName);
            SystemConfigManager sysConfig = SystemConfigManager.getInstance();
            // First for the specified module
            String moduleSetting = sysConfig.getConfigValue(String.format(
                    "import.%1$s.reactivateCanceledDoc", module));
            // A module value that is present wins even when it reads as false, so the global key
            // is read only when the module key is absent; BooleanUtils.toBoolean reads values such
            // as "true", "on" or "yes" as true and anything else, including null, as false.
            if (moduleSetting != null) {
                return BooleanUtils.toBoolean(moduleSetting);
            }

            // Then for global setting
            String globalSetting = sysConfig
                    .getConfigValue("import.reactivateCanceledDoc");
            return BooleanUtils.toBoolean(globalSetting);
        } catch (DataException e) {
            return false;
        }
    }

    /**
     * Find the corresponding child entity Rules: If an entity is inside a
     * collection of parent entity, just find an entity inside parent collection
     * If cannot find the corresponding child entity in parent, return new child
     * entity
     */
    public static DynamicEntity findChildEntity(DynamicEntity parentEntity,
            DynamicEntity entity, List<ExcelFieldInfo> proxyEntityFields,
            Map<String, DynamicEntity> refEntityMap, ExcelRow excelRow)
                    throws FieldConversionException {

        // Not to modify entity
        if (parentEntity.get("_$import.noModifyEntity") != null) {
            // The marker passes from parent to child so the whole subtree is left unchanged, and
            // no row action check or collection lookup happens for it.
            entity.put("_$import.noModifyEntity", Boolean.TRUE);
            return entity;
        }
        // Judge entity status
        Integer entityRowAction = getRowAction(entity);
        // The row action is unboxed for these comparisons, so the entity must carry
        // _$import.rowAction before this method is called.
        if (entityRowAction == ImportConstants.ROW_ACTION_UNKNOWN) {
            throw new FieldConversionException("Child entity row should have mode = A / U / D");
        }
        if (entityRowAction == ImportConstants.ROW_ACTION_ADD_WITH_LOOKUP) {
            throw new FieldConversionException("Child entity row cannot have mode = AL");
        }

        // Add parent
        entity.put("_$import.parent", parentEntity);

        // The collection is created and stored on the parent when missing, so the add branch below
        // always has a target.
        Collection<DynamicEntity> children = getCorrespondingChildrenCollection(
                parentEntity, entity);
        // Update
        if (entityRowAction == ImportConstants.ROW_ACTION_UPDATE) {
            DynamicEntity foundChildEntity = findMatchedEntityFromChildrenCollection(
                    children, entity, proxyEntityFields, refEntityMap,
                    excelRow);
            // An update with no matching child falls back to the row's own entity, which is not
            // added to the parent collection.
            if (foundChildEntity == null) {
                return entity;
            }
            // Row values are copied onto the existing child, so it keeps its identity inside the
            // parent collection and the caller goes on with that instance.
            copyModifiedAndImportUsedFields(entity, foundChildEntity);
            return foundChildEntity;

        }

        // Delete
        if (entityRowAction == ImportConstants.ROW_ACTION_DELETE) {
            DynamicEntity foundChildEntity = findMatchedEntityFromChildrenCollection(
                    children, entity, proxyEntityFields, refEntityMap,
                    excelRow);
            if (foundChildEntity == null) {
                // If no entity to delete is found, return the new entity
                return entity;
            }
            // The matched child stays in the collection and is only flagged for deletion.
            foundChildEntity.setDeletedEntity();
            return foundChildEntity;
        }

        // Add a new entity
        children.add(entity);
        return entity;
    }

    /**
     * Returns null without touching proxy fields when the collection is empty. The caller's
     * proxyEntityFields list is modified, so it must be mutable.
     */
    private static DynamicEntity findMatchedEntityFromChildrenCollection(
            Collection<DynamicEntity> children, DynamicEntity entity,
            List<ExcelFieldInfo> proxyEntityFields,
            Map<String, DynamicEntity> refEntityMap, ExcelRow excelRow)
                    throws FieldConversionException {
        if (CollectionUtils.isEmpty(children)) {
            LOGGER.debug("Corresponding parent collection is empty, cannot find the matched child entity");
            return null;
        }

        DynamicEntity matchedChildEntity = findMatchedChildEntity(children, entity,
                refEntityMap, excelRow);
        List<ExcelFieldInfo> processedProxyEntityFields = new ArrayList<ExcelFieldInfo>();
        for (ExcelFieldInfo proxyEntityField : proxyEntityFields) {
            DynamicEntity targetEntity = proxyEntityField.getEntity();
            String proxyFieldId = proxyEntityField.getFieldId();
            DynamicEntity proxyEntity = targetEntity
                    .getEntity(proxyFieldId);
            if (proxyEntity == null) {
                LOGGER.debug("ProxyEntityField.targetEntity is null.");
                continue;
            }
            // An identity check: only proxy fields that still point at this exact row entity are
            // repointed, possibly to null when nothing matched.
            if (proxyEntity == entity) {
                processedProxyEntityFields.add(proxyEntityField);
                targetEntity.put(proxyFieldId, matchedChildEntity);
            }
        }
        // Handled fields are removed after the loop rather than inside it, which avoids modifying
        // the list while iterating over it, and keeps them from being processed again.
        proxyEntityFields.removeAll(processedProxyEntityFields);
        return matchedChildEntity;
    }

    private static DynamicEntity findMatchedChildEntity(Collection<DynamicEntity> children,
            DynamicEntity entity, Map<String, DynamicEntity> refEntityMap,
            ExcelRow excelRow) throws FieldConversionException {
        String keyField = null;
        String keyFieldValue = null;
        // Only the first field id starting with "_Key" is used, and it decides which matching
        // pattern applies.
        for (String fieldId : excelRow.getFieldIds()) {
            if (fieldId.startsWith("_Key")) {
                keyField = fieldId;
                keyFieldValue = excelRow.getStringValue(fieldId);
                break;
            }
        }
        if (keyField == null) {
            throw new FieldConversionException("Cannot find the corresponding _Key field");
        }
        // Consider all possible patterns
        DynamicEntity matchedChildEntity = null;
        // Example: "_Key_itemNo_color" splits into ["Key", "itemNo", "color"], since
        // StringUtils.split drops the empty leading token, so itemNo and color are compared. A
        // plain "_Key" gives ["Key"] and uses the key cell value directly.
        String[] lookupFields = StringUtils.split(keyField, '_');
        // if contains _ signature
        if (lookupFields.length > 1) {
            final String[] lookupFieldIds = Arrays.copyOfRange(
                    lookupFields, 1, lookupFields.length);
            // Find all lookup values
            String[] lookupFieldValues = findCorrespondingLookupFieldValues(
                    entity.getEntityName(), excelRow, lookupFieldIds);
            for (DynamicEntity childEntity : children) {
                boolean matched = true;
                for (int i = 0; i < lookupFieldIds.length; i++) {
                    String lookupFieldId = lookupFieldIds[i];
                    String childFieldValue = getFieldStringValue(childEntity, lookupFieldId);
                    String rowFieldValue = lookupFieldValues[i];
                    // A child whose value is blank never matches, even if the row value is blank
                    // too. Every lookup field must be equal as a string, and the first such child
                    // in iteration order wins.
                    if (StringUtils.isBlank(childFieldValue)
                            || !StringUtils.equals(childFieldValue, rowFieldValue)) {
                        matched = false;
                        break;
                    }
                }
                if (matched) {
                    matchedChildEntity = childEntity;
                    break;
                }
            }
        } else {
            // If _Key is blank, then cannot find the corresponding child entity 
            if (StringUtils.isBlank(keyFieldValue)) {
                LOGGER.debug("Value of _Key is blank, cannot find the corresponding child entity in parent entity");
                return null;
            }
            // Example: a key of "3" matches a child whose internalSeqNo is 3 even when its id and
            // reference differ. When the cell is not numeric, the Long is null and only id and
            // reference are compared.
            Long keyFieldValueInt = CellValueUtils.getLongValue(excelRow
                    .getValue(keyField));
            for (DynamicEntity childEntity : children) {
                if (StringUtils.equals(keyFieldValue, childEntity.getId())
                        || StringUtils.equals(keyFieldValue,
                                childEntity.getReference())
                        || (keyFieldValueInt != null && keyFieldValueInt.equals(childEntity
                                .getLong("internalSeqNo")))) {
                    matchedChildEntity = childEntity;
                    break;
                }
            }
        }

        // If cannot find the corresponding child entity, return null
        if (matchedChildEntity == null) {
            LOGGER.debug("Cannot find corresponding child entity in parent entity");
            return null;
        }

        // Add into refEntityMap
        if (!StringUtils.isBlank(keyFieldValue)) {
            refEntityMap.put(keyFieldValue, matchedChildEntity);
        }
        return matchedChildEntity;
    }

    /**
     * Process the field modified in new entity, copy into found entity Do not copy the
     * system field
     */
    private static void copyModifiedAndImportUsedFields(DynamicEntity fromEntity,
            DynamicEntity toEntity) {
        // Only values recorded as modified on the row entity are copied, so fields the row never
        // set do not overwrite the existing child.
        for (Map.Entry<String, Object> modifiedEntry : fromEntity.getModifiedValueMap()
                .entrySet()) {
            String currentFieldId = modifiedEntry.getKey();
            if (isSystemField(currentFieldId)) {
                continue;
            }
            toEntity.put(currentFieldId, modifiedEntry.getValue());
        }

        // Copy some import used values
        for (String impField : ImportConstants.IMPORT_USED_FIELDS) {
            // Copied only when non-null, so a value missing on the row does not clear one already
            // on the target.
            Object value = fromEntity.get(impField);
            if (value != null) {
                toEntity.put(impField, value);
            }
        }
        // Every "_$import." entry is copied, including nulls, which carries the row action, parent
        // link and other import markers onto the matched child.
        for (Map.Entry<String, Object> entry : fromEntity.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("_$import.")) {
                toEntity.put(key, entry.getValue());
            }
        }
    }

    /**
     * Find all lookup field values into String format Considering lookup value for base type
     */
    private static String[] findCorrespondingLookupFieldValues(String entityName,
            ExcelRow row, String[] lookupFieldIds) {
        // Values keep the order of lookupFieldIds, so index i pairs with the same index in the
        // matching loop.
        String[] returnValues = new String[lookupFieldIds.length];
        for (int i = 0; i < lookupFieldIds.length; i++) {
            String lookupFieldId = lookupFieldIds[i];
            returnValues[i] = row.getStringValueWithType(lookupFieldId);
        }
        return returnValues;
    }

    private static Integer getRowAction(DynamicEntity entity) {
        return (Integer) entity.get("_$import.rowAction");
    }

    private static String getFieldStringValue(DynamicEntity entity, String lookupFieldId) {
        return entity.getString(lookupFieldId);
    }

    /**
     * Get corresponding child collection in parent entity, creating it if absent
     */
    private static Collection<DynamicEntity> getCorrespondingChildrenCollection(
            DynamicEntity parentEntity, DynamicEntity entity)
                    throws FieldConversionException {

        String currentCollectionfieldId = getCorrespondingChildCollectionFieldIdFromParentEntity(
                parentEntity.getEntityName(), entity.getEntityName());
        // The child collection field is resolved from the parent's latest definition.
        Collection<DynamicEntity> children = parentEntity
                .getEntityCollection(currentCollectionfieldId);
        if (children == null) {
            children = new ArrayList<DynamicEntity>();
            // Stored on the parent so later rows for the same collection receive the same list
            // instance.
            parentEntity.putValue(currentCollectionfieldId, children);
        }
        return children;
    }

    /**
     * Returns the first child-collection field whose entity lookup equals the child entity name,
     * in definition order. If none matches, or the parent definition cannot be loaded, a
     * FieldConversionException is thrown.
     */
    private static String getCorrespondingChildCollectionFieldIdFromParentEntity(
            String parentEntityName, String entityName) throws FieldConversionException {
        EntityDefinition parentEntityDef = null;
        try {
            parentEntityDef = EntityDefManager
                    .getLatestEntityDefinition(parentEntityName);
        } catch (DataException e) {
            throw new FieldConversionException(String.format(
                    "Error in getting entity definition for parent entity: %1$s",
                    parentEntityName), e);
        }

        List<FieldDefinition> fieldDefs = EntityDefModel
                .getChildrenFieldDefinitions(parentEntityDef);
        for (FieldDefinition fieldDef : fieldDefs) {
            if (StringUtils.equals(fieldDef.getEntityLookup(), entityName)) {
                return fieldDef.getFieldId();
            }
        }
        throw new FieldConversionException(String.format(
                "Cannot find corresponding child collection field id for entity: %1$s in parent entity: %2$s",
                entityName, parentEntityName));

    }
}

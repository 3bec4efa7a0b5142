/*
 * Saves a collection of entities that share one entity name, using the first entity's name and the
 * latest definition for the whole collection. save first drops changes to fields the user may not
 * write, then runs the entity-field saver, writes the header rows, runs the codelist saver, clears
 * modified flags and finally runs the collection (child) saver. Before each header insert or
 * update, saveParentEntities fills derived columns (display values, codelist names, referenced
 * entity refs). It also fills system values: generated fields, audit user and time, formulas, the
 * refNo pattern and a revision bump. Generators are created by reflection from a
 * class-name-with-arguments string in the field definition.
 */
package com.core.cbx.data.saver;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.MessageTranslator;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.EntityDaoHelper;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.generator.Generator;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.security.DataSecurityUtil;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AuthorizationUtil;
import com.core.cbx.security.user.CntUser;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.set.ListOrderedSet;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * This class provides capabilities to save entit(ies).
 */
public final class EntitySaver {
    private static final CNTLogger LOGGER = LogFactory.getLogger(EntitySaver.class);

    /**
     * Suffixes appended to a field ID to name its cached columns; the field ID part is cut so the
     * whole name fits the database's maximum column name length.
     */
    private static final String CONST_VALUE = "Value";
    private static final String CONST_NAME = "Name";
    private static final String CONST_FULL_LINEAGE = "FullLineage";
    
    private EntitySaver() {
    }

    /**
     * This method saves a collection of entities into database.
     * 
     * @param conn DB connection which is used to save data
     * @param parentEntities a collection of entities
     * @throws DataException
     */
    public static void save(Connection conn, Collection<? extends DynamicEntity> parentEntities) throws DataException {
        // A null or empty collection returns before any definition lookup or database work.
        if (CollectionUtils.isEmpty(parentEntities)) {
            return;
        }

        // Only the first entity decides the name and definition, so every entity in the collection
        // is handled with that one definition.
        DynamicEntity first = parentEntities.iterator().next();
        String entityName = first.getEntityName();
        EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
        if (entityDef == null) {
            LOGGER.warn("000001", "Not find entity definition: " + entityName);
            return;
        }
        
        LOGGER.debug("Saving entities " + entityName);

        // Denied fields are only stripped when authorization checking is not skipped for the
        // current context.
        if (!AuthorizationUtil.skipAuthorizationChecking()) {
            List<String> deniedFields = DataSecurityUtil.getDeniedFields(entityDef.getEntityName(),
                    entityDef.getEntityVersion());
            if (CollectionUtils.isNotEmpty(deniedFields)) {
                // Roll back the modification on the denied fields.
                removeFieldChanges(parentEntities, deniedFields);
            }
        }

        LOGGER.debug("Saving header entities " + entityName);
        // The entity-field saver runs before the header rows are written, and the codelist and
        // collection savers run after them.
        FieldSaver saver = new EntityFieldSaver(conn, entityDef);
        saver.save(parentEntities);

        LOGGER.debug("Saving main fields " + entityName);
        saveParentEntities(conn, entityName, parentEntities);

        LOGGER.debug("Saving codelist fields " + entityName);
        saver = new CodelistFieldSaver(conn, entityDef);
        saver.save(parentEntities);
        
        // Reset the modified flag before saving the collection field saver.
        for (DynamicEntity e : parentEntities) {
            // Deleted entities keep their flags; every other entity, unchanged ones included, is
            // marked unmodified before the child saver runs.
            if (!e.isDeletedEntity()) {
                e.clearModifiedFlag();
            }
        }
        
        LOGGER.debug("Saving child fields " + entityName);
        saver = new CollectionFieldSaver(conn, entityDef);
        saver.save(parentEntities);
    }

    /**
     * Drops each changed denied field from the entity and from the modified map, so no saver writes
     * it and its stored value stays.
     */
    private static void removeFieldChanges(Collection<? extends DynamicEntity> parentEntities, List<String> deniedFields)
            throws DataException {
        for (DynamicEntity e : parentEntities) {
            if (e.isDeletedEntity()) {
                continue;
            }
            
            Map<String, Object> modifiedValueMap = e.getModifiedValueMap();

            for (String deniedField : deniedFields) {
                if (modifiedValueMap.containsKey(deniedField)) {
                    e.remove(deniedField);
                    modifiedValueMap.remove(deniedField);
                }
            }
        }
    }

    private static void saveParentEntities(Connection conn, String entityName,
            Collection<? extends DynamicEntity> parentEntities) throws DataException {
        // ListOrderedSet keeps the input order and drops entries that are equal to one already
        // added, so an entity listed twice is written once.
        Set<DynamicEntity> deletedEntities = new ListOrderedSet();
        Set<DynamicEntity> updatedEntities = new ListOrderedSet();
        Set<DynamicEntity> addedEntities = new ListOrderedSet();

        boolean isMainEntity = EntityDefManager.isMainEntity(entityName);
        
        // Deleted entities only go to the delete list. Others get cached values filled, then new
        // ones are inserted and marked full, modified ones are updated, and unchanged ones are not
        // written.
        for (DynamicEntity e : parentEntities) {
            if (e.isDeletedEntity()) {
                deletedEntities.add(e);
            } else {
        		// Only main entities store their reference as $mainReference; setCachedFieldValues
        		// copies it into the Ref2 column of entities that point to this one.
        		if (isMainEntity) {
        			e.putValue("$mainReference", e.getReference());
        		}

                setCachedFieldValues(e);
                
                if (e.isNewEntity()) {
                    setSystemValuesForInsertOrUpdate(e);
                    e.setFullEntity(true);
                    addedEntities.add(e);
                } else if (e.isModifiedEntity()) {
                    setSystemValuesForInsertOrUpdate(e);

                    updatedEntities.add(e);
                }
            }
        }

        // Realtime update the DB.
        if (!CollectionUtils.isEmpty(deletedEntities)) {
            // Delete the entity.
            EntityDaoHelper.deleteEntities(conn, deletedEntities);
        }

        // Writes run in the order delete, update, insert, all on the caller's connection.
        if (!CollectionUtils.isEmpty(updatedEntities)) {
            EntityDaoHelper.updateEntities(conn, entityName, updatedEntities);
        }

        if (!CollectionUtils.isEmpty(addedEntities)) {
            EntityDaoHelper.insertNewEntities(conn, entityName, addedEntities);
        }
    }

    /**
     * Sets values on the entity for inserts or updates.
     * 
     * @param entity whose system values need to be set
     * @throws DataException
     */
    private static void setSystemValuesForInsertOrUpdate(DynamicEntity entity) throws DataException {
        // This uses the entity's own definition version, while save itself resolved the latest
        // version.
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(),
                entity.getEntityVersion());

        // Generators run before formulas, so a formula that copies a generated field such as refNo
        // sees the new value.
        setValueByGenerator(entity, entityDef);

        updateSystemInfo(entity);

        // Entities marked for reference skip formulas and the refNo pattern; for them
        // setValueByGenerator only fills the id field.
        if (!entity.isForReference()) {
        
            setValueByFormula(entity, entityDef);
    
            // The pattern is translated against the entity only when the definition has a pattern
            // and the entity has no reference yet.
            if (StringUtils.isNotEmpty(entityDef.getRefPattern()) && StringUtils.isEmpty(entity.getReference())) {
                MessageTranslator messageTranslator = new MessageTranslator();
                String refNo = messageTranslator.translate(entityDef.getRefPattern(), entity);
                LOGGER.debug("Set entity refNo: " + refNo);
                entity.putValue("refNo", refNo);
            }
        }
        
        // A null revision counts as 0, so a first save gets revision 1 and revision 4 becomes 5.
        long revision = entity.getRevision() == null ? 0 : entity.getRevision();
        LOGGER.debug("Ugrade revision from " + revision + " to " + (revision + 1));
        entity.setRevision(revision + 1);
        
        // Only new main entities get default version 0 and isLatest true, and only when those
        // values are still null.
        if (entity.isNewEntity() && EntityDefModel.isMainEntity(entityDef.getType())) {
            if (entity.getVersion() == null) {
                entity.setVersion(0L);
                LOGGER.debug("Set default version to " + entity.getVersion());
            }

            if (entity.get("isLatest") == null) {
                entity.put("isLatest", true);
            }
        }
    }

    /**
     * Updates the system information on the input entity.
     * 
     * @param entity the input entity
     */
    private static void updateSystemInfo(DynamicEntity entity) {
        CntUser user = AuthenticationUtil.getUser();

        // Both timestamps are only set when empty, so an update keeps an existing updatedOn value.
        if (StringUtils.isEmpty(ObjectUtils.toString(entity.get("createdOn")))) {
            entity.putValue("createdOn", DateTime.now());
        }
        if (StringUtils.isEmpty(ObjectUtils.toString(entity.get("updatedOn")))) {
            entity.putValue("updatedOn", DateTime.now());
        }

        // Without a logged-in user, the user names and the domain IDs are left as they are.
        if (user != null) {
            if (StringUtils.isEmpty((String) entity.get("createUser"))) {
                entity.putValue("createUser", user.getUsername());
            }
            if (StringUtils.isEmpty((String) entity.get("createUserName"))) {
                entity.putValue("createUserName", user.getDisplayUsername());
            }
            if (StringUtils.isEmpty((String) entity.get("updateUser"))) {
                entity.putValue("updateUser", user.getUsername());
            }
            if (StringUtils.isEmpty((String) entity.get("updateUserName"))) {
                entity.putValue("updateUserName", user.getDisplayUsername());
            }
            
            if (StringUtils.isEmpty(entity.getString("domainId"))) {
                if (StringUtils.equalsIgnoreCase(entity.getEntityName(), "Domain")) {
                    // For the Domain entity, the domainId would be its ID.
                    entity.put("domainId", entity.getId());
                } else {
                    // Otherwise the user's current domainId is used.
                    entity.put("domainId", AuthenticationUtil.getUserCurrentDomainId());
                }
            }
            // hubDomainId comes from the user's working domain, while domainId comes from the
            // current domain.
            if (StringUtils.isEmpty(entity.getString("hubDomainId"))) {
                entity.put("hubDomainId", AuthenticationUtil.getUserWorkingDomainId());
            }

        }

    }

    private static void setValueByGenerator(DynamicEntity entity, EntityDefinition entityDef) throws DataException {
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            // For reference entities, only the id field's generator runs; other generated fields
            // are left untouched.
            if (entity.isForReference() && !StringUtils.equalsIgnoreCase(fieldDef.getFieldId(), "id")) {
                continue;
            }
            
            String generator = fieldDef.getGenerator();
            try {
                // getGenerator returns null when the field has no generator or already holds a
                // non-blank value (refNo on new entities excepted), and then the field keeps its
                // value.
                Generator gen = getGenerator(fieldDef, entity, generator);
                if (gen == null) {
                    continue;
                } else {
                    Object fieldValue = gen.getValue();
                    entity.put(fieldDef.getFieldId(), fieldValue);
                }
            } catch (Exception e) {
                // Any failure while building or running the generator, including reflection
                // errors, becomes a DataException naming the generator string.
                throw new DataException("020010", "Failed to generate value: " + generator, e);
            }
        }
    }

    private static void setCachedFieldValues(DynamicEntity entity) throws DataException {
    	// Reference entities get no cached columns, matching how they skip formulas.
    	if (entity == null || entity.isForReference()) {
    		return;
    	}
    	
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(),
                entity.getEntityVersion());

        // maxLength is the database's column name limit, used to shorten field IDs before a suffix
        // is added.
        int maxLength = DaoFactory.getInstance().getMaxColumnNameLength();
        
        for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
            String fieldId = fieldDef.getFieldId();
            
            // Selection fields store the display values of non-deleted, non-blank selections,
            // joined with ",", in <fieldId>Value. For example, selections A, blank and C (not
            // deleted) give "A,C"; with nothing left the column is set to null.
            if (EntityDefModel.isSelectionFieldType(fieldDef.getFieldType())) {
                Collection<DynamicEntity> selectionEntities = entity.getEntityCollection(fieldId);
                if (CollectionUtils.isEmpty(selectionEntities)) {
                    entity.put(fieldDef.getFieldId() + EntitySaver.CONST_VALUE, null);
                    continue;
                }
                
                List<String> displayValues = new ArrayList<String>();
                for (DynamicEntity selectionEntity : selectionEntities) {
                    String displayValue = selectionEntity.getString("displayValue");
                    
                    if (!StringUtils.isBlank(displayValue) && !selectionEntity.isDeletedEntity()) {
                        displayValues.add(displayValue);
                    }
                }
                
                if (CollectionUtils.isNotEmpty(displayValues)) {
                	String concateValue = CharacterUtil.getStringArrayAsString(
                			displayValues.toArray(new String[displayValues.size()]), ",");
                    entity.put(fieldDef.getFieldId() + EntitySaver.CONST_VALUE, concateValue); 
                } else {
                    entity.put(fieldDef.getFieldId() + EntitySaver.CONST_VALUE, null);
                }
                
            } else if (EntityDefModel.isCodelistDataType(fieldDef.getDataType())) {
                DynamicEntity codelist = entity.getEntity(fieldId);
                if (codelist == null) {
                	continue;
                }
                
                String name = codelist.getString("name");
                // For example, with maxLength 30, a 28-character field ID is cut to 26 characters
                // before "Name" is added, giving 30; shorter IDs stay whole.
                entity.put(StringUtils.substring(fieldId, 0, maxLength - EntitySaver.CONST_NAME.length()) 
                		+ EntitySaver.CONST_NAME, name);
            } else if (EntityDefModel.isEntityType(fieldDef.getFieldType())) {
                DynamicEntity headerEntity = entity.getEntity(fieldId);
                if (headerEntity == null) {
                    continue;
                }

                // Ref falls back to the header's internalSeqNo when its reference is empty; Ver
                // and Ref2 copy its version and $mainReference.
                entity.putValue(EntityDefModel.constructFieldIdByPostfix(fieldDef.getFieldId(), "Ref"),
                        StringUtils.defaultIfEmpty(headerEntity.getReference(), headerEntity.getString("internalSeqNo")));
                entity.putValue(EntityDefModel.constructFieldIdByPostfix(fieldDef.getFieldId(), "Ver"),
                        headerEntity.getVersion());
                entity.putValue(EntityDefModel.constructFieldIdByPostfix(fieldDef.getFieldId(), "Ref2"),
                		headerEntity.getString("$mainReference"));
                
                if (StringUtils.equals(fieldDef.getEntityLookup(), "HclNode")) {
                    DynamicEntity hclNode = entity.getEntity(fieldId);
                    if (hclNode == null) {
                        continue;
                    }
                    String fullLineage = hclNode.getString("fullLineage");
                    // The lineage column is named like the Name column, but cut to leave room for
                    // the 11-character suffix.
                    entity.put(StringUtils.substring(fieldId, 0, maxLength - EntitySaver.CONST_FULL_LINEAGE.length()) 
                    		+ EntitySaver.CONST_FULL_LINEAGE, fullLineage);
                }
            }
        }
    }

    private static void setValueByFormula(DynamicEntity entity, EntityDefinition entityDef) throws DataException {
        List<FieldDefinition> fieldDefs = entityDef.getFieldDefinitions();
        for (FieldDefinition fd : fieldDefs) {
            // A formula only fills a field that is null or blank; an existing value is never
            // recomputed.
            if (StringUtils.isNotEmpty(fd.getFormula())) {
                Object fieldObj = entity.get(fd.getFieldId());
                if (fieldObj != null && !StringUtils.isBlank(ObjectUtils.toString(fieldObj))) {
                    continue;
                }
                
                String formula = fd.getFormula();
                Object fieldValue = null;
                // A formula with "$" is a template translated against the entity; otherwise the
                // formula is taken as another field ID and that field's value is copied.
                if (StringUtils.contains(formula, "$")) {
                    MessageTranslator messageTranslator = new MessageTranslator();
                    fieldValue = messageTranslator.translate(formula, entity);
                } else {
                    fieldValue = entity.get(formula);
                    
                    // When copying refNo, the value is regenerated until no latest, non-reference
                    // entity in the same domain already holds it in this field.
                    if (StringUtils.equalsIgnoreCase("refNo", formula)) {
                        while (isFieldValueDuplicated(entity.getEntityName(), 
                                                      entity.getDomainId(), 
                                                      fd.getFieldId(), fieldValue)) {
                            // Note: need to generate new value for field.
                            fieldValue = regenFieldValue(entity, entityDef, fd, formula);
                        }
                    }
                }

                entity.put(fd.getFieldId(), fieldValue);
            }
        }
    }
    
    private static Generator getGenerator(FieldDefinition fieldDef, DynamicEntity entity, String generator)
            throws Exception {
        Generator gen = null;
        if (StringUtils.isNotEmpty(generator)) {
            Object fieldObj = entity.get(fieldDef.getFieldId());

            // For new entities, the refNo field's existing value is not used
            // and a new one is generated.
            if ((entity.isNewEntity() && StringUtils.equals(fieldDef.getFieldId(), "refNo"))
                    || (fieldObj == null || StringUtils.isBlank(ObjectUtils.toString(fieldObj)))) {
                // For a generator string like pkg.SeqGen("REF","5"), the name is pkg.SeqGen and
                // the args are REF and 5. Without parentheses args stays null, and an argument
                // without quotes becomes null.
                String generatorName = StringUtils.substringBefore(generator, "(").trim();
                String parameters = StringUtils.substringBetween(generator, "(", ")");
                String[] args = null;
                
                if (parameters != null) {
                    args = parameters.split(",");
                    for (int i = 0; i < args.length; i++) {
                        args[i] = StringUtils.substringBetween(args[i], "\"", "\"");
                    }
                }
                
                // The class must have a public constructor taking String[]. The array is wrapped
                // in Object[] so it is passed as that one argument rather than spread as varargs.
                Constructor<?> c = Class.forName(generatorName).getConstructor(String[].class);
                gen = (Generator) c.newInstance(new Object[] { args });
                // The generator gets the entity before getValue is called, so it can read other
                // fields.
                gen.setParameters(entity);
            }
        }

        return gen;
    }

    private static boolean isFieldValueDuplicated(String entityName, String domainId, 
                                                  String fieldId, Object fieldValue) throws DataException {
        // Only ids are selected, because the caller needs to know whether any match exists, not
        // the matching data.
        Criterion c = new Criterion(entityName);
        
        List<String> selectedFields = new ArrayList<String>();
        selectedFields.add("id");
        c.setSelectFields(selectedFields);
        
        // An entity without a domainId is checked against the user's current domain.
        domainId = StringUtils.defaultIfEmpty(domainId, AuthenticationUtil.getUserCurrentDomainId());
        c.addRestriction(Restriction.eq("domainId", domainId));
        c.addRestriction(Restriction.eq(fieldId, fieldValue));
        c.addRestriction(Restriction.eq("isForReference", Boolean.FALSE));
        c.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));

        List<DynamicEntity> matched = DynamicEntityModel.findEntities(c, false);
        return !matched.isEmpty();
    }
    
    private static Object regenFieldValue(DynamicEntity entity, 
                                          EntityDefinition entityDef, 
                                          FieldDefinition fd,
                                          String formula) throws DataException {
        // The formula names the source field (refNo here), and that field's generator makes the
        // new value, not the formula field's own generator.
        FieldDefinition fieldDef = entityDef.getFieldDefinition(formula);
        String generator = fieldDef.getGenerator();
        Object fieldValue = null;
        try {
            // Sets the field value to null so that the generator produces a new value.
            entity.put(fieldDef.getFieldId(), null);
            // The field was just set to null, so getGenerator takes its generate branch even for
            // entities that are not new.
            Generator gen = getGenerator(fieldDef, entity, generator);
            if (gen == null) {
                return null;
            } else {
                fieldValue = gen.getValue();
                // The source field is updated too, so it and the formula field that the caller
                // sets end up with the same value.
                entity.put(fieldDef.getFieldId(), fieldValue);
                return fieldValue;
            }
        } catch (Exception e) {
            throw new DataException("020010", "Failed to generate value: " + generator, e);
        }
    }
}

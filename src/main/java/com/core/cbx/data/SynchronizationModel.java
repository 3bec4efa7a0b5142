/*
 * Copies a business document and its nested entities into a target domain, choosing for each
 * entity whether to rebuild it as new, merge it onto the latest stored copy there, or keep that
 * stored copy. synchronizeDocument works on a copy of the caller's parameters and syncs the header
 * with the mode under $docHeader. It then walks the child fields recursively, taking each field's
 * mode from the parameters under the field definition's id. Codelist values and selection
 * references are re-pointed to their target-domain equivalents unless the delivery counts as
 * external. Entities changed through unmanaged fields are collected and handed back in the
 * caller's map, while synchronizeDocumentStatus separately copies one status field onto the stored
 * recipient copy and saves it.
 */
package com.core.cbx.data;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.codelist.service.CodelistManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.security.AuthenticationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 数据同步机制实现
 * <p>主要目的在于: 数据在不同domain下的传递<p>
 * 
 *
 */
public final class SynchronizationModel {
    /**业务单证头内容的同步模式参数 */
    public static final String KEY_DOC_HEADER = "$docHeader";
    /**同步模式参数Key, 参见名称为 MODE_ 的常量 */
    public static final String SYNC_MODE = "synchronizeMode";
    /**同步模式: 跳过同步操作, 将该条重建为新实体 */
    public static final int MODE_SKIP_SYNC_CREATE_NEW = 0;
    /**同步模式: 将该条更新为最新版本 */
    public static final int MODE_UPDATE_TO_LATEST = 1;
    /**同步模式: 保留原有版本 */
    public static final int MODE_RETAIN_EXIST = 2;
    
    /**
     * 参数Key, 用来标识传送的类型
     */
    public static final String DELIVERY_TYPE = "$deliveryType";
    /**
     * 结果中, 非托管但需要保留的需要同步的实体对象列表. 
     */
    public static final String RESULT_UNMANAGED_MODIFIED_ENTITIES = "$unmanagedModifiedEntities";
    
    /**
     * 外部传送 
     */
    public static final int TYPE_EXTERNAL_DOMAIN_DELIVERY = 0;
    
    /**
     * 跨域传送 
     */
    public static final int TYPE_CROSS_DOMAIN_DELIVERY = 1;
    
    /**
     * Shared by every static method below for debug tracing of each sync decision.
     */
    private static final CNTLogger LOGGER = LogFactory.getLogger(SynchronizationModel.class);
    /**
     * Internal key, used only in the working copy of the parameters, for the set of entity ids
     * already added to the unmanaged-modified result list, so the same entity is never listed
     * twice.
     */
    private static final String PARAM_UNMANAGED_MODIFIED_ENTITY_IDS = "unmanagedModifiedEntityIds";
    
    /**
     * All members are static, so the class is never instantiated.
     */
    private SynchronizationModel() {
        // do nothing
    }

    /**
     * 同步业务单证相关内容
     * 
     * @param srcDocument 源实体
     * @param targetDomainId 目标域
     * @param params 同步参数
     * @return 同步后的业务单证对象
     * @throws DataException
     */
    public static DynamicEntity synchronizeDocument(DynamicEntity srcDocument, String targetDomainId,
            Map<String, Object> params) throws DataException {
        // A null or empty parameter map returns the source as is: no codelist mapping is done,
        // nothing is looked up, and no result key is written back.
        if (MapUtils.isEmpty(params)) {
            return srcDocument;
        }
        
        // The working copy lets the method add its accumulators and later drop the header mode
        // without changing the caller's map, which only receives the result list at the end.
        Map<String, Object> pParams = new HashMap<String, Object>();
        pParams.putAll(params);
        pParams.put(RESULT_UNMANAGED_MODIFIED_ENTITIES, new ArrayList<DynamicEntity>());
        pParams.put(PARAM_UNMANAGED_MODIFIED_ENTITY_IDS, new HashSet<String>());
        
        // The value must be an Integer or null; when null, each entity's own domain and hub domain
        // decide whether the delivery is external.
        Integer deliveryType = (Integer) pParams.get(DELIVERY_TYPE);
        
        // 同步文档头
        DynamicEntity syncDocument = synchronizeDocHeader(srcDocument, targetDomainId, deliveryType, pParams);
        // After the header is done, only per-field modes are meant to be looked up in the working
        // map.
        pParams.remove(KEY_DOC_HEADER);
        
        // 同步子实体
        synchronizeDocSubEntities(syncDocument, targetDomainId, deliveryType, pParams);
        
        // The caller's map must accept writes; it receives the same list object that the recursive
        // walk filled.
        params.put(RESULT_UNMANAGED_MODIFIED_ENTITIES, pParams.get(RESULT_UNMANAGED_MODIFIED_ENTITIES));
        
        return syncDocument;
    }

    /**
     * 同步业务单证状态 
     * 
     * @param refDocument
     * @param targetDomainId
     * @param statusFieldID
     * @throws DataException
     */
    public static void synchronizeDocumentStatus(DynamicEntity refDocument, String targetDomainId, String statusFieldID)
            throws DataException {
        // A document without a recipient copy in the target domain has no status to update.
        DynamicEntity dbEntity = getLatestRecipientDocByRefNo(refDocument.getEntityName(), targetDomainId,
                refDocument.getReference(), Boolean.TRUE);
        // Without a recipient copy there is nothing to update, so the method only logs and nothing
        // is saved.
        if (dbEntity == null) {
            LOGGER.debug("synchronize document status fail: cannot find recipient document [refNo: "
                    + refDocument.getReference() + ", target domain: " + targetDomainId + "]");
            return;
        }
        
        Long docVersion = dbEntity.getVersion();
        // A stored version of 4 becomes 5; a missing version starts at 0.
        Long upgradeDocVersion = (docVersion == null) ? 0 : docVersion + 1;
        // Only this one field is copied, read as a string from the reference document; all other
        // stored values stay as they were.
        dbEntity.putValue(statusFieldID, refDocument.getString(statusFieldID));
        dbEntity.setVersion(upgradeDocVersion);
        DynamicEntityModel.saveEntity(dbEntity);
        
        LOGGER.debug("Synchronize document status: [status field ID: " + statusFieldID + ", " 
                + "updated documnet: " + dbEntity.getId() + ", " 
                + "reference documnet: " + refDocument.getId() + "]"); 
    }

    /**
     * 提取接收单证的最新引用单证
     * @param entityName 单证实体名称
     * @param recipientDomainId 获取到的最新单证所属的域ID
     * @param refNo 单证号码
     * @param loadChild 是否载入子实体
     * @return
     * @throws DataException
     */
    private static DynamicEntity getLatestRecipientDocByRefNo(String entityName, String recipientDomainId,
            String refNo, boolean loadChild)
            throws DataException {
        // Matches the copy delivered into the recipient domain from the current user's working
        // domain (the hub), restricted to the row flagged as latest for this reference number.
        Criterion criterion = new Criterion(entityName);
        criterion.addRestriction(Restriction.eq("domainId", recipientDomainId)); // 获取到的最新单证所属的域ID
        criterion.addRestriction(Restriction.eq("hubDomainId", AuthenticationUtil.getUserWorkingDomainId()));
        criterion.addRestriction(Restriction.eq("refNo", refNo));
        criterion.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));
        
        return DynamicEntityModel.findUniqueBy(criterion, loadChild);
    }
    
    /**
     * 提取跨域的最新引用单证
     * @param entityName 单证实体名称
     * @param targetDomainId 获取到的最新单证所属的域ID
     * @param refNo 单证号码
     * @param loadChild 是否载入子实体
     * @return
     * @throws DataException
     */
    private static DynamicEntity getLatestCrossDomainEntityByRefNo(String entityName, String targetDomainId,
            String refNo, boolean loadChild)
            throws DataException {
        // Unlike the recipient lookup, both domain and hub domain equal the target, so this finds
        // entities owned by the target domain itself rather than copies delivered from elsewhere.
        Criterion criterion = new Criterion(entityName);
        criterion.addRestriction(Restriction.eq("domainId", targetDomainId));
        criterion.addRestriction(Restriction.eq("hubDomainId", targetDomainId));
        criterion.addRestriction(Restriction.eq("refNo", refNo));
        criterion.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));
        
        return DynamicEntityModel.findUniqueBy(criterion, loadChild);
    }
    
    /**
     * 同步业务单证头内容
     * 
     * @param document
     * @param targetDomainId
     * @param deliveryType 传送方式：外部传送；跨域传送
     * @param params
     * @return
     * @throws DataException
     */
    private static DynamicEntity synchronizeDocHeader(DynamicEntity document,
            String targetDomainId, Integer deliveryType, Map<String, Object> params) throws DataException {
        // The header mode is required, unlike child fields, where a missing mode means only
        // codelist mapping is applied.
        Integer docHeaderSyncMode = (Integer) params.get(KEY_DOC_HEADER);
        if (docHeaderSyncMode == null) {
            // Thrown before any codelist mapping or lookup takes place.
            throw new DataException("Synchronization mode for documnet header should not be null");
        }
        
        return synchronizeEntity(document, targetDomainId, deliveryType, docHeaderSyncMode);
    }

    /**
     * 同步业务单证子实体内容
     * 
     * @param entity
     * @param targetDomainId
     * @param deliveryType 传送方式：外部传送；跨域传送
     * @param params
     * @throws DataException
     */
    private static void synchronizeDocSubEntities(DynamicEntity entity, String targetDomainId, Integer deliveryType,
            Map<String, Object> params) throws DataException {
        // The visited set is keyed by identity hash, so two distinct objects with equal content
        // are each walked, while a cycle or shared child is walked once.
        Set<Integer> processedEntityList = new HashSet<Integer>();
        synchronizeDocSubEntities(entity, targetDomainId, deliveryType, params, processedEntityList);
    }

    /**
     * Walks every field of the parent's definition, syncs child entities, recurses into the result
     * and writes it back into the parent field.
     */
    private static void synchronizeDocSubEntities(DynamicEntity parentEntity, String targetDomainId, Integer deliveryType,
            Map<String, Object> params, Set<Integer> processedEntityList) throws DataException {
        if (processedEntityList.contains(System.identityHashCode(parentEntity))) {
            return;
        }
        processedEntityList.add(System.identityHashCode(parentEntity));
        
        String entityName = parentEntity.getEntityName();
        // The definition is taken for the entity's own name and version, so fields not in that
        // version are never visited.
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, parentEntity.getEntityVersion());
        List<FieldDefinition> fieldDefinitions = entityDef.getFieldDefinitions();
        for (FieldDefinition fieldDef : fieldDefinitions) {
            String fieldId = fieldDef.getFieldId();
            String fieldType = fieldDef.getFieldType();
            
            Object fieldObj = parentEntity.get(fieldId);
            
            // Null fields are left untouched.
            if (fieldObj == null) {
                continue;
            }
            
            // A collection field is rebuilt into a new list in the original order, because a sync
            // may return a different object (the stored copy) that must replace the child.
            if (fieldObj instanceof Collection) {
                if (CollectionUtils.isNotEmpty((Collection<DynamicEntity>) fieldObj)) {
                    LOGGER.debug("synchronize collection: [fieldId: " + fieldId + "]" + "[fieldType: " + fieldType + "]");
                }
                
                // Selection children are updated in place through their ref, so for them the
                // original collection is kept and the rebuilt list is discarded.
                boolean isSelection = EntityDefModel.isSelectionFieldType(fieldType);
                List<DynamicEntity> entities = new ArrayList<DynamicEntity>();
                
                Collection<DynamicEntity> childEntities = (Collection<DynamicEntity>) fieldObj;
                for (DynamicEntity childEntity : childEntities) {
                    // Deleted children are neither synced nor recursed into; outside selection
                    // fields they are carried over unchanged so the deletion still reaches the
                    // parent.
                    if (childEntity.isDeletedEntity()) {
                        LOGGER.debug(childEntity.getEntityName() + ": " + childEntity.getId() + " is Deleted entity. Skip synchronize this entity in collection.");
                        if (!isSelection) {
                            entities.add(childEntity);
                        }
                        continue;
                    }
                    
                    if (isSelection) {
                        synchronizeSelectionField(childEntity, targetDomainId, deliveryType);
                        continue;
                    }
                    
                    // The mode is keyed by the field definition's id, not its field id; a null
                    // mode still applies codelist mapping but leaves the child otherwise as it
                    // was.
                    Integer syncMode = (Integer) params.get(fieldDef.getId());
                    
                    DynamicEntity syncEntity = synchronizeEntity(childEntity, targetDomainId, deliveryType, syncMode);
                    addToUnmanagedModifiedEntityList(syncEntity, fieldDef, params);
                    
                    // Recursion runs on the sync result, so after an update-to-latest merge the
                    // children of the stored copy are walked, not those of the source.
                    synchronizeDocSubEntities(syncEntity, targetDomainId, deliveryType, params, processedEntityList);
                    
                    entities.add(syncEntity);
                }
                
                if (!isSelection) {
                    parentEntity.put(fieldId, entities);
                }
                
                continue;
            }
            
            // Single-valued children are handled only when the definition says entity type and the
            // value really is an entity.
            if (EntityDefModel.isEntityType(fieldType) && fieldObj instanceof DynamicEntity) {
                DynamicEntity entity = (DynamicEntity) fieldObj;
                // A deleted single child keeps its place in the parent unchanged.
                if (entity.isDeletedEntity()) {
                    LOGGER.debug(entityName + ": " + entity.getId() + " is Deleted entity. Skip synchronize this entity.");
                    continue;
                }
                
                Integer syncMode = (Integer) params.get(fieldDef.getId());
                
                DynamicEntity syncEntity = synchronizeEntity(entity, targetDomainId, deliveryType, syncMode);
                addToUnmanagedModifiedEntityList(syncEntity, fieldDef, params);
                synchronizeDocSubEntities(syncEntity, targetDomainId, deliveryType, params, processedEntityList);
                // Written back because update mode may return the stored copy instead of the
                // source child.
                parentEntity.put(fieldId, syncEntity);
            }
        }
    }

    /**
     * Collects children synced in update-to-latest mode that ended up modified and sit in fields
     * not marked managed, so the caller can receive them through the result list.
     */
    private static void addToUnmanagedModifiedEntityList(DynamicEntity syncEntity, FieldDefinition fieldDef,
            Map<String, Object> params) throws DataException {
        Integer syncMode = (Integer) params.get(fieldDef.getId());
        List<DynamicEntity> unmanagedModifiedEntities = (List<DynamicEntity>) params.get(RESULT_UNMANAGED_MODIFIED_ENTITIES);
        Set<String> processedIds = (HashSet<String>) params.get(PARAM_UNMANAGED_MODIFIED_ENTITY_IDS);
        
        // Fields without a mode never contribute to the result list.
        if (syncMode == null) {
            return;
        } 
        // The id check keeps one entry per id; an entity reached through two fields is listed
        // once.
        if (syncMode == MODE_UPDATE_TO_LATEST && syncEntity.isModifiedEntity() && !fieldDef.getManaged() && !processedIds.contains(syncEntity.getId())) {
            LOGGER.debug("Add entity into RESULT_UNMANAGED_MODIFIED_ENTITIES: [" + syncEntity.getEntityName() + ": " + syncEntity.getId() + "]");
            unmanagedModifiedEntities.add(syncEntity);
            processedIds.add(syncEntity.getId());
        }
    }

    /**
     * Codelist fields are remapped first, whatever the mode, so even a child with no mode gets
     * target-domain codelist values.
     */
    private static DynamicEntity synchronizeEntity(DynamicEntity entity, String targetDomainId,
            Integer deliveryType, Integer syncMode) throws DataException {
        synchronizeCodelistFields(entity, targetDomainId, deliveryType);
        
        // With no mode, the entity keeps its own identity and flags.
        if (syncMode == null) {
            return entity;
        }
        
        LOGGER.debug("synchronize entity<" + entity.getEntityName() + ">: " + entity.getId() + " using mode: " + syncMode);
        // Mode 0 never queries the target domain.
        if (syncMode == MODE_SKIP_SYNC_CREATE_NEW) { // 跳过同步操作, 将该条重建为新实体
            markAsNewEntity(entity);
            return entity;
        }
        
        // 查询同步的目标域是否已经存在该实体的信息
        DynamicEntity dbEntity = getLatestRecipientDocByRefNo(entity.getEntityName(), targetDomainId, entity.getReference(), Boolean.TRUE);
        // Modes 1 and 2 both fall back to creating a new entity when the target domain has no
        // latest copy.
        if (dbEntity == null) { // 目标域不存在该实体, 将该实体设定为新的实体
            LOGGER.debug("Database entity<" + entity.getEntityName() + ">: " + entity.getReference() 
                    + "in domain: " + targetDomainId + " not found. Mark as new entity.");
            markAsNewEntity(entity);
        } else {
            LOGGER.debug("synchronize with database entity<" + dbEntity.getEntityName() + ">: " 
                    + dbEntity.getId() + " in domain: " + targetDomainId);
            if (syncMode == MODE_UPDATE_TO_LATEST) { // 更新为最新版本
                // updateToLatestEntity gives the source the stored id, the next version and the
                // stored revision, and flags it as modified.
                updateToLatestEntity(entity, dbEntity);
                if (entity.isModifiedEntity()) {
                    // The stored copy takes over the source content and is returned in its place,
                    // so the caller's parent field ends up holding the stored object.
                    DynamicEntityModel.replaceEntityContent(dbEntity, entity);
                    
                    // The three status fields are set explicitly after the content replacement, as
                    // strings from the source.
                    dbEntity.put("status", entity.getString("status"));
                    dbEntity.put("docStatus", entity.getString("docStatus"));
                    dbEntity.put("editingStatus", entity.getString("editingStatus"));
                    
                    // Version and revision come from the values set just before: a stored version
                    // 7 and revision 2 give a returned copy with version 8 and revision 2.
                    dbEntity.setVersion(entity.getVersion());
                    dbEntity.setRevision(entity.getRevision());
                    return dbEntity;
                }
            } else if (syncMode == MODE_RETAIN_EXIST) { // 保留原有版本
                // Any other mode value with a stored copy present leaves the entity as it is apart
                // from codelist mapping.
                retainExistingEntity(entity, dbEntity);
            }
        }
        return entity;
    }


    /**
     * Prepares the entity to be saved as a fresh latest record in the target domain: no revision,
     * no timestamps, latest flag set.
     */
    private static void markAsNewEntity(DynamicEntity entity) {
        entity.setRevision(null);
        entity.put("isLatest", Boolean.TRUE);
        entity.remove("createdOn");
        entity.remove("updatedOn");
        // The modified flag is cleared before the entity is flagged as new.
        entity.clearModifiedFlag();
        entity.setNewEnity();
    }

    /**
     * Turns the source into the next version of the stored record by taking over its id, so a
     * later save writes onto that record.
     */
    private static void updateToLatestEntity(DynamicEntity entity, DynamicEntity dbEntity) throws DataException {
        entity.clearModifiedFlag();
        entity.setModifiedEntity();
        
        // Example: a stored version of 3 makes the source version 4.
        entity.setVersion(dbEntity.getVersion() + 1);
        entity.setRevision(dbEntity.getRevision());
        entity.put("isLatest", Boolean.TRUE);
        entity.setId(dbEntity.getId());
        
        LOGGER.debug(String.format("entity: %s, revision: %d, version: %d", 
                entity.getEntityName(), entity.getRevision(), entity.getVersion()));
    }

    /**
     * The entity object stays where the parent holds it but its content becomes the stored copy,
     * including the id; clearing the modified flag leaves it flagged as unchanged.
     */
    private static void retainExistingEntity(DynamicEntity entity, DynamicEntity dbEntity) throws DataException {
        entity.clear();
        entity.putAll(dbEntity);
        entity.clearModifiedFlag();
    }

    /**
     * Only the modified flag is cleared; the selection keeps its original ref.
     */
    private static void markAsUnusedEntity(DynamicEntity entity) {
        entity.clearModifiedFlag();
    }

    /**
     * Replaces each codelist-typed value with the item of the same code from the same book in the
     * target domain.
     */
    private static void synchronizeCodelistFields(DynamicEntity entity, String targetDomainId, Integer deliveryType) throws DataException {
        // External deliveries keep the source codelist values.
        if (isExternalDomainDelivery(entity, deliveryType)) {
            return;
        }
        
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(), entity.getEntityVersion());
        
        LOGGER.debug("Synchronize codelist fields for " + entityDef.getEntityName());
        List<FieldDefinition> codelistFieldDefs = EntityDefManager.getDataTypeFieldDefinitions(
                entityDef.getEntityName(),
                entityDef.getEntityVersion(),
                "codelist"
        );
        if (CollectionUtils.isEmpty(codelistFieldDefs)) {
            LOGGER.debug("No codelist fields defined. skip synchronize codelist");
            return;
        }
        
        for (FieldDefinition fieldDef : codelistFieldDefs) {
            String fieldId = fieldDef.getFieldId();
            Object fieldObj = entity.get(fieldId);
            // Only values that are entities are remapped; plain values are left alone.
            if (!(fieldObj instanceof DynamicEntity)) {
                continue;
            }
            
            DynamicEntity targetCodelist = getTargetDomainCodelist((DynamicEntity) fieldObj, targetDomainId);
            // When no match exists, the lookup returns null and the field is set to null.
            entity.put(fieldId, targetCodelist);
        }
    }

    /**
     * The item's parentId names its codelist book; the target item is then found by the book's
     * name, the target domain, the book's version and the item's code, or null when either lookup
     * fails.
     */
    private static DynamicEntity getTargetDomainCodelist(DynamicEntity codelist, String targetDomainId) throws DataException {
        DynamicEntity targetCodelist = null;
        
        String codelistBookId = codelist.getString("parentId");
        DynamicEntity codelistBook = CodelistManager.loadCodelistById(codelistBookId);
        if (codelistBook == null) {
            LOGGER.debug("synchronize codelist fail: cannot find target codelistbook. [id: "
                    + codelistBookId + ", codelist name: " + codelist.getString("name")
                    + ", codelist code: " + codelist.getString("code") + "]");
            return null;
        }
        
        targetCodelist = CodelistManager.loadCodelistItem(
                codelistBook.getString("name"), targetDomainId, codelistBook.getVersion().intValue(),
                codelist.getString("code"));
       
        if (targetCodelist == null) {
            LOGGER.debug("synchronize codelist fail: cannot find target codelist");
        }
        
        return targetCodelist;
    }
    
    /**
     * Only entities named SelectionField with a non-null ref are processed; the ref's type chooses
     * one of three strategies.
     */
    private static void synchronizeSelectionField(DynamicEntity selection, String targetDomainId, Integer deliveryType) throws DataException {
        if (!StringUtils.equals(selection.getEntityName(), "SelectionField")) {
            return;
        }
        
        DynamicEntity refEntity = selection.getEntity("ref");
        if (refEntity == null) {
            return;
        }
        String refEntityName = refEntity.getEntityName();
        
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(refEntityName, refEntity.getEntityVersion());
        
        // In an external delivery a ref whose type is flagged for external use is sent as it is.
        if (isExternalDomainDelivery(selection, deliveryType) && entityDef.isForExternal()) {
            return;
        }
        
        LOGGER.debug("synchronize SelectionField: [src id: " + selection.getId() + ","
                + " Ref entity: " + refEntityName + ", refId: " + refEntity.getId() + "]"
                + " with " + " target domain: " + targetDomainId);
        
        if (StringUtils.equals(refEntityName, "Codelist")) {
            synchronizeCodelistTypeSelection(selection, targetDomainId, refEntity);
        } else if (StringUtils.equals(refEntityName, "FreeText")) {
            synchronizeFreeTextTypeSelection(selection, targetDomainId, refEntity);
        } else {
            synchronizeEntityTypeSelection(selection, targetDomainId, deliveryType, refEntity);
        }
    }

    /**
     * On failure the old ref stays and the selection is only flagged as unmodified.
     */
    private static void synchronizeCodelistTypeSelection(DynamicEntity selection, String targetDomainId,
            DynamicEntity refEntity) throws DataException {
        DynamicEntity targetCodelist = getTargetDomainCodelist(refEntity, targetDomainId);
        if (targetCodelist == null) {
            LOGGER.debug("synchronize codelist type selection fail: cannot find target codelist");
            markAsUnusedEntity(selection);
            return;
        }
        
        selection.put("ref", targetCodelist);
    }
    
    /**
     * Reuses a free text in the target domain with exactly the same content, or else saves a copy
     * there at once, before the document itself is saved.
     */
    private static void synchronizeFreeTextTypeSelection(DynamicEntity selection, String targetDomainId, DynamicEntity freeText) throws DataException {
        
        String content = freeText.getString("content");
        
        Criterion criterion = new Criterion("FreeText");
        criterion.addRestriction(Restriction.eq("domainId", targetDomainId));
        criterion.addRestriction(Restriction.eq("content", content));
        
        DynamicEntity targetFreeText = DynamicEntityModel.findUniqueBy(criterion, false);
        if (targetFreeText == null) {
            LOGGER.debug("Create new FreeText entity [content: " + content + "]");
            targetFreeText = freeText.copy();
            // Metadata is reset before the domain and hub are set to the target, so the copy is
            // stored as a new entity owned by that domain.
            targetFreeText.resetMetaData();
            targetFreeText.setDomainId(targetDomainId);
            targetFreeText.setHubDomainId(targetDomainId);
            DynamicEntityModel.saveEntity(targetFreeText);
        }
        
        selection.put("ref", targetFreeText);
    }
    
    /**
     * Re-points the ref at the latest copy of the same reference in the target domain; a null
     * reference marks the selection unused.
     */
    private static void synchronizeEntityTypeSelection(DynamicEntity selection, String targetDomainId, Integer deliveryType, DynamicEntity refEntity) throws DataException {
        if (refEntity.getReference() == null) {
            LOGGER.debug("synchronize entity type selection fail: null refNo in refEntity");
            markAsUnusedEntity(selection);
            return;
        }
        
        DynamicEntity targetEntity = null;
        String refEntityName = refEntity.getEntityName();
        EntityDefinition entityDef = EntityDefManager.getEntityDefinition(refEntityName, refEntity.getEntityVersion());
        
        // The external-and-for-external case has already returned in synchronizeSelectionField, so
        // these two branches cover every ref that arrives here.
        if (isExternalDomainDelivery(selection, deliveryType) && !entityDef.isForExternal()) { // External
            targetEntity = getLatestRecipientDocByRefNo(refEntityName, targetDomainId, refEntity.getReference(), Boolean.TRUE);
        } else if (!isExternalDomainDelivery(selection, deliveryType)) { // cross domain
            targetEntity = getLatestCrossDomainEntityByRefNo(refEntityName, targetDomainId, refEntity.getReference(), Boolean.TRUE);
        }
        
        if (targetEntity == null) {
            LOGGER.debug("synchronize entity type selection fail: cannot find target entity");
            markAsUnusedEntity(selection);
            return;
        }
        
        selection.put("ref", targetEntity);
    }

    /**
     * 判断是否为外部传送. 
     * @param entity
     * @param deliveryType
     * @return true 外部传送
     */
    private static boolean isExternalDomainDelivery(DynamicEntity entity, Integer deliveryType) {
        // Delivery type 0 is always external; otherwise, including null or 1, an entity whose
        // domain differs from its hub domain is still treated as external.
        if (deliveryType != null && deliveryType == TYPE_EXTERNAL_DOMAIN_DELIVERY) { // 外部传送
            return true;
        }
        
        // StringUtils.equals treats two nulls as equal, so an entity with neither id set counts as
        // not external.
        if (!StringUtils.equals(entity.getDomainId(), entity.getHubDomainId())) { // 外部传送
            return true;
        }
        
        return false;
    }
}

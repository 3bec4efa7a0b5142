package com.core.cbx.data.history.builder;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.history.HistoryUtil;
import com.core.cbx.data.history.RendererParser;
import com.core.cbx.data.history.renderer.Renderer;
import com.core.cbx.logging.CNTLogger;
import com.core.cbx.logging.LogFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Defines a abstract builder to get document history for entity.
 * <p>
 * Child classes must implement {@link #buildHistory(DynamicEntity, Map)}.
 * </p>
 *
 */
public abstract class HistoryBuilder {
	/**
	 * Default Renderer package path
	 */
	public static final String RENDERER_DEFAULT_PKG = "com.core.cbx.data.history.renderer";

	/**
	 * Attribute of {@link DynamicEntity} (HistoryDefItem).<br>
	 * It is HistoryDefItem's entity that is related with current history.
	 */
	public static final String ATTR_HISTORY_DEF_ITEM = "historyDefItem";
	
	/**
	 * The form's id.
	 */
	public static final String FIELD_FORM_ID = "formId";
	
	/**
	 * The field's id.
	 */
	public static final String FIELD_FIELD_ID = "fieldId";

    /**
     * The parent document entity id.
     */
    public static final String FIELD_PARENT_ID = "parentId";

	/**
	 * The domain id for document.
	 */
	public static final String FIELD_DOMAIN_ID = "domainId";
	
	/**
	 * The current entity version.
	 */
	public static final String FIELD_DOC_VERSION = "docVersion";
	
	/**
	 * The current entity revision.
	 */
	public static final String FIELD_DOC_REVISION = "docRevision";

	/**
	 * The id of the item which is current entity related.
	 */
	public static final String FIELD_ITEM_ID = "itemId";
	
	/**
	 * The revision of the item which is current entity related.
	 */
	public static final String FIELD_ITEM_REVISION = "itemRevision";
	
	/**
	 * The name of the item's entity which is related to current entity.
	 */
	public static final String FIELD_ITEM_ENTITY_NAME = "itemEntityName";

	/**
	 * The operation of current entity.
	 */
	public static final String FIELD_ITEM_OPERATION = "operation";

    /**
     * The type of current history detail.
     */
	public static final String FIELD_TYPE = "type";
	
	/**
	 * The reference value.<br>
	 * 
	 * In current implementation means the full key.<br>
	 * When entity is master it is null.
	 */
	public static final String FIELD_REF_VALUE = "refValue";
	
	/**
	 * The field's label value of before current operation.
	 */
	public static final String FIELD_VALUE_BEFORE = "valueBefore";

	/**
	 * The field's label value of after current operation.
	 */
	public static final String FIELD_VALUE_AFTER = "valueAfter";

	/**
	 * The creator of current history.
	 */
	public static final String FIELD_CREATE_USER = "createUser";
	
	/**
	 * The creator user name.
	 */
	public static final String FIELD_CREATE_USER_NAME = "createUserName";

	/**
	 * The document last update user of current history.
	 */
	public static final String FIELD_UPDATE_USER = "updateUser";

	/**
	 * The document last update user name.
	 */
	public static final String FIELD_UPDATE_USER_NAME = "updateUserName";

	/**
	 * The current history creation time.
	 */
	public static final String FIELD_CREATED_ON = "createdOn";
	
	/**
	 * The current history tracking level.
	 */
	public static final String FIELD_TRACKING_LEVEL = "trackingLevel";

	/**
	 * The operation type for adding.  Should not be changed !
	 */
	public static final String OPERATION_TYPE_ADD = "add";
	
	/**
	 * The operation type for deleting.
	 * Should not be changed !
	 */
	public static final String OPERATION_TYPE_DELETE = "delete";

	/**
	 * The operation type for changing.
	 * Should not be changed !
	 */
	public static final String OPERATION_TYPE_CHANGE = "change";

	/**
	 * The current history creation time.
	 */
	public static final String ATTR_HISTORY_CREATED_ON = "historyCreatedOn";

	/**
	 * Attribute of {@link DynamicEntity}. For set the raw data value before.
	 */
	public static final String ATTR_RAW_VALUE_BEFORE = "rawValueBefore";

	/**
	 * Attribute of {@link DynamicEntity}. For set the raw data value after.
	 */
	public static final String ATTR_RAW_VALUE_AFTER = "rawValueAfter";

	/**
	 * Attribute of {@link DynamicEntity}. For the field Id.
	 */
	public static final String ATTR_FIELD_ID = "fieldId";

	/**
	 * Attribute of {@link DynamicEntity}. For set the field type.
	 */
	public static final String ATTR_FIELD_TYPE = "fieldType";

	/**
	 * Attribute of {@link DynamicEntity}. For the current entity.
	 */
	public static final String ATTR_CURRENT_ENTITY = "currentEntity";

	/**
	 * Attribute of {@link DynamicEntity}. For the parent entity.
	 */
	public static final String ATTR_PARENT_ENTITY = "parentEntity";

	/**
	 * Attribute of {@link DynamicEntity}. For the main entity object.
	 */
	public static final String ATTR_MAIN_ENTITY_OBJECT = "mainEntity";

	/**
	 * Attribute of {@link EntityDefinition}. For the main entity definition.
	 */
	public static final String ATTR_MAIN_ENTITY_DEFINITION = "mainEntityDef";

	/**
	 * Attribute of {@link DynamicEntity}. For the origin id.
	 */
	public static final String ATTR_ORIGIN_ID = "originId";

	private final CNTLogger logger = LogFactory.getLogger(HistoryBuilder.class);

	/**
	 * An abstract method to build the document's history recursively.
	 * 
	 * @param entity
	 *          The entity to get history info.
	 * @param context 
	 *          The context cache map. Keys include:<br>
	 *          <ol>
	 *          <li>{@link #ATTR_MAIN_ENTITY_OBJECT}</li>
	 *          <li>{@link #ATTR_MAIN_ENTITY_DEFINITION}</li>
	 *          <li>{@link #ATTR_FIELD_ID}</li>
	 *          <li>{@link #ATTR_HISTORY_CREATED_ON}</li>
	 *          </ol>
	 * @return The target Doc History.
	 * @throws DataException
	 *           Thrown when the base is invoked.
	 */
	protected abstract Collection<DynamicEntity> buildHistory(final DynamicEntity entity,
	    Map<String, Object> context) throws DataException;

	/**
	 * 
	 * Basic method to get the changes history for the entity.<br>
	 * 
	 * This method uses pattern: Template Method
	 * 
	 * @param entity
	 *          The entity to generate document history to track.
	 * @param context
	 *          The context cache map.
	 * @return A collection of entities that implements DocHistory, holding all changes
	 *         history infomrations.
	 */
	public Collection<DynamicEntity> getHistory(final DynamicEntity entity,
	    Map<String, Object> context) {
		Collection<DynamicEntity> historys = new ArrayList<DynamicEntity>();
		try {
			// These context entries are read by buildHistory, constructHistory and the populate
			// steps, so they must be set before buildHistory runs.
			context.put(HistoryBuilder.ATTR_MAIN_ENTITY_OBJECT, entity);
			EntityDefinition mainEntityDef = EntityDefManager.getLatestEntityDefinition(entity
					.getEntityName());
			context.put(HistoryBuilder.ATTR_MAIN_ENTITY_DEFINITION, mainEntityDef);
			context.put(HistoryBuilder.FIELD_FORM_ID, entity.get(HistoryBuilder.FIELD_FORM_ID));
			// The operation starts empty for each run.
			context.put(HistoryBuilder.FIELD_ITEM_OPERATION, "");
			// One timestamp is taken per run, so every history record built here shares the same
			// createdOn.
			context.put(HistoryBuilder.ATTR_HISTORY_CREATED_ON, DateTime.now());
			
			// build the history entities
			historys = buildHistory(entity, context);
			// the method to populate fields like path and detail.
			populate(historys, context);
		}
		catch (DataException e) {
			// Errors are only logged; the caller then receives whatever collection was assigned
			// before the failure, possibly empty and unpopulated.
			logger.error(e.getId(), e.getMessage());
		}
		catch (ClassNotFoundException e) {
			logger.error("ERROR", e.getMessage());
		}
		catch (InstantiationException e) {
			logger.error("ERROR", e.getMessage());
		}
		catch (IllegalAccessException e) {
			logger.error("ERROR", e.getMessage());
		}

		// Never null unless buildHistory itself returns null.
		return historys;
	}

	/**
	 * 
	 * Recursive method to build Document Item History.<br>
	 * 
	 * @param toEntity
	 *          To entity.
	 * @param toMainEntity
	 *          To main entity.
	 * @param fromEntity
	 *          From entity.
	 * @param fromMainEntity
	 *          From main entity.
	 * @param context 
	 *          The context cache map. Keys include:<br>
	 *          <ol>
	 *          <li>{@link #ATTR_MAIN_ENTITY_OBJECT}</li>
	 *          <li>{@link #ATTR_MAIN_ENTITY_DEFINITION}</li>
	 *          <li>{@link #ATTR_FIELD_ID}</li>
	 *          <li>{@link #ATTR_HISTORY_CREATED_ON}</li>
	 *          </ol>
	 * @param docHistories
	 *          The collection that used to contain changes.
	 * @param historyType
	 *          The history type.
	 * @throws DataException
	 *           Thrown when the invoker did not handle.
	 */
	protected void buildHistoryRec(DynamicEntity toEntity, DynamicEntity toMainEntity,
	    DynamicEntity fromEntity, DynamicEntity fromMainEntity, Map<String, Object> context,
	    List<DynamicEntity> docHistories, long historyType) throws DataException {
		// Get the history definition
		DynamicEntity htyDef = HistoryUtil.getHistoryDef(toEntity, context);
		// Entities without a history definition produce no records, and their children are not
		// walked.
		if (htyDef == null) {
			return;
		}

		// Field changes of this entity are recorded before its collections and selections are
		// visited.
		constructHistory(docHistories, htyDef, HistoryBuilder.OPERATION_TYPE_CHANGE, "",
		    toMainEntity, toEntity, fromEntity, context, historyType);

		EntityDefinition ed = EntityDefManager.getEntityDefinition(toEntity.getEntityName(), toEntity
		    .getEntityVersion());
		EntityDefinition mainEntityDef = (EntityDefinition) context.get(HistoryBuilder.ATTR_MAIN_ENTITY_DEFINITION);
		// loop fields to judge which field is entity field.
		List<FieldDefinition> fds = ed.getFieldDefinitions();
		for (FieldDefinition fd : fds) {
			String fieldType = fd.getFieldType();
			String fieldId = fd.getFieldId();
			String lookupEntity = fd.getEntityLookup();
			if (EntityDefModel.isCollectionFieldType(fieldType)) {
				EntityDefinition lookupEntityDef = EntityDefManager
				    .getLatestEntityDefinition(lookupEntity);
				// If crossed module, just ignore it...
				if (lookupEntityDef != null
				    && !StringUtils.equals(lookupEntityDef.getModule(), mainEntityDef.getModule())) {
					continue;
				}
				// Set before reading the children so the history definition lookup during
				// recursion sees the current collection field id.
				context.put(HistoryBuilder.ATTR_FIELD_ID, fd.getFieldId());
				Collection<DynamicEntity> toChildren = toEntity.getEntityCollection(fd.getFieldId());
				Collection<DynamicEntity> fromChildren = fromEntity.getEntityCollection(fd
				    .getFieldId());
				// Missing collections are treated as empty, so every child on the other side
				// counts as added or deleted.
				if (fromChildren == null) {
					fromChildren = new ArrayList<DynamicEntity>();
				}
				if (toChildren == null) {
					toChildren = new ArrayList<DynamicEntity>();
				}
				// Get tracking collection, which contains "no deleted" children only. 
				Collection<DynamicEntity> trackToCollection = new ArrayList<DynamicEntity>();
				for (DynamicEntity child : toChildren) {
					if (!child.isDeletedEntity()) {
						trackToCollection.add(child);
					}
				}
				// use internalSeqNo to assign another id, only Collection entities need to do this.
				HistoryUtil.assignInternalSeqNoAsId(toChildren);
				HistoryUtil.assignInternalSeqNoAsId(fromChildren);
				// join all sets.
				Collection<DynamicEntity> unionChildren = CollectionUtils.union(toChildren,
				    fromChildren);
				// Judge the internal sequence no, if it is the same, which means in the before data,
				// this record exists too. So we can recursive to check old fields value.
				Collection<DynamicEntity> intersectChildren = CollectionUtils.intersection(
				    toChildren, fromChildren);
				// for the new children, which do not in fromChildren set, the subtraction of 2
				// set is the new ones.
				Collection<DynamicEntity> newChildren = CollectionUtils.subtract(unionChildren,
						fromChildren);
				// The deleted ones are those not in the tracked (not deleted) to-collection.
				Collection<DynamicEntity> delChildren = CollectionUtils.subtract(unionChildren,
				    trackToCollection);

				// now go to loop to node the difference..
				for (DynamicEntity intersectChild : intersectChildren) {
					// Intersection elements may come from either side, so the matching from and to
					// children are looked up again by internalSeqNo before recursing.
					Long intersectSeqNo = intersectChild.getLong("internalSeqNo");
					DynamicEntity matchFromChild = HistoryUtil.getMatchInternalSeqNoEntity(
					    intersectSeqNo, fromChildren);
					DynamicEntity matchToChild = HistoryUtil.getMatchInternalSeqNoEntity(
					    intersectSeqNo, toChildren);
					// recursive to check values fields..
					buildHistoryRec(matchToChild, toMainEntity, matchFromChild, fromMainEntity,
					    context, docHistories, historyType);
				}
				for (DynamicEntity newChild : newChildren) {
					// New and deleted children are recorded against the collection field, not
					// their own fields, and pass the child as both to and from entity.
					constructHistory(docHistories, htyDef, HistoryBuilder.OPERATION_TYPE_ADD, fieldId, toMainEntity,
					    newChild, newChild, context, historyType);
				}
				for (DynamicEntity delChild : delChildren) {
					constructHistory(docHistories, htyDef, HistoryBuilder.OPERATION_TYPE_DELETE, fieldId, toMainEntity,
					    delChild, delChild, context, historyType);
				}
			}
			else if (EntityDefModel.isSelectionFieldType(fieldType)) {
				// constructSelectionHistory reads the field id from the context, not from a
				// parameter, so this put must come first.
				context.put(HistoryBuilder.ATTR_FIELD_ID, fd.getFieldId());
				constructSelectionHistory(toMainEntity, toEntity, fromEntity, context, historyType, htyDef,
				    docHistories);
			}
		}
	}

	/**
	 * Populate path, operation, detail.
	 * 
	 * @param docHistorys
	 *          The collection of doc history.
	 * @param context 
	 *          The context cache map. Keys include:<br>
	 *          <ol>
	 *          <li>{@link #ATTR_MAIN_ENTITY_OBJECT}</li>
	 *          <li>{@link #ATTR_MAIN_ENTITY_DEFINITION}</li>
	 *          <li>{@link #ATTR_FIELD_ID}</li>
	 *          <li>{@link #ATTR_HISTORY_CREATED_ON}</li>
	 *          </ol>
	 * @throws DataException
	 *          A DataException being thrown.
	 * @throws InstantiationException
	 *          Base.
	 * @throws IllegalAccessException
	 *          Base.
	 * @throws ClassNotFoundException
	 *          Base.
	 */
	private void populate(Collection<DynamicEntity> docHistorys, Map<String, Object> context)
	    throws DataException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		for (DynamicEntity history : docHistorys) {			
			String entityName = (String) history.get(HistoryBuilder.FIELD_ITEM_ENTITY_NAME);
			String fieldId = (String) history.get(HistoryBuilder.FIELD_FIELD_ID);
			
			// Relies on a context entry keyed "HistoryDef_" plus the item entity name; a null here
			// yields a null definition item and the default path handling.
			DynamicEntity htyDef = (DynamicEntity) context.get("HistoryDef_" + entityName);
			
			//get HistoryDefItem entity.
			DynamicEntity htyDefItem = HistoryUtil.getHistoryDefItem(htyDef, fieldId);
			context.put(HistoryBuilder.ATTR_HISTORY_DEF_ITEM, htyDefItem);

			// Path must run before populateOperation, because populatePath tests the raw "add" or
			// "delete" value, which populateOperation then replaces with a label key.
			populatePath(history, context);
			populateOperation(history, context);
			populateDetail(history, context);
		}
	}

	/**
	 * Populate path field for each history entity.
	 * 
	 * @param docHistory
	 *          A doc history entity.
	 * @param context 
	 *          The context cache map. Keys include:<br>
	 *          <ol>
	 *          <li>{@link #ATTR_MAIN_ENTITY_OBJECT}</li>
	 *          <li>{@link #ATTR_MAIN_ENTITY_DEFINITION}</li>
	 *          <li>{@link #ATTR_FIELD_ID}</li>
	 *          <li>{@link #ATTR_HISTORY_CREATED_ON}</li>
	 *          </ol>
	 * @throws DataException
	 *          A DataException being thrown.
	 * @throws InstantiationException
	 *          Base.
	 * @throws IllegalAccessException
	 *          Base.
	 * @throws ClassNotFoundException
	 *          Base.
	 */
	private void populatePath(DynamicEntity docHistory, Map<String, Object> context)
	    throws DataException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		String keyFieldValue = docHistory.getString(FIELD_REF_VALUE);
		DynamicEntity htyDefItem = (DynamicEntity) context.get(HistoryBuilder.ATTR_HISTORY_DEF_ITEM);
		String formId = (String) context.get(FIELD_FORM_ID);
		DynamicEntity curEntity = docHistory
		    .getEntity(HistoryBuilder.ATTR_CURRENT_ENTITY);
		// if contains class path renderer, like: com.xxx...PathRenderer, if not, use default
		// which is PathRenderer in the default renderer package.
		String pathRender = "";
		String params = "";
		if (htyDefItem != null) {
			// With no configured class the default PathRenderer is used; params stay null unless
			// configured, and then setParams is not called.
			pathRender = htyDefItem.getString("pathRendererClass") == null ? 
					"PathRenderer" : htyDefItem.getString("pathRendererClass");
			params = htyDefItem.getString("pathRendererParam");
			// A name without a dot is treated as a simple class name in the default renderer
			// package.
			if (!StringUtils.contains(pathRender, ".")) {
				pathRender = (HistoryBuilder.RENDERER_DEFAULT_PKG + "." + pathRender);
			}
			Class<Renderer> rendererClass = (Class<Renderer>) ClassUtils.getClass(pathRender);
			Renderer renderer = rendererClass.newInstance();
			if (params != null) {
				renderer.setParams(RendererParser.parseParam(params));
			}
			renderer.renderer(docHistory, context);
		}
		else {
			// Without a definition item, only add and delete records get a path; change records
			// are left without one.
			if (StringUtils.startsWithAny(docHistory.getString(HistoryBuilder.FIELD_ITEM_OPERATION),
			    new String[] { HistoryBuilder.OPERATION_TYPE_ADD,
			    		HistoryBuilder.OPERATION_TYPE_DELETE	})) {
				String path = "";
				String fieldId = docHistory.getString(HistoryBuilder.FIELD_FIELD_ID);
				DynamicEntity fieldPathEntity = HistoryUtil.findFieldPathEntity(formId, docHistory
				    .getString(HistoryBuilder.FIELD_ITEM_ENTITY_NAME), fieldId);
				if (fieldPathEntity == null) {
					// For status value, it's not add into HistoryDef.
					// So get pathEntity failed, just use header + xxx instead.
					if (StringUtils.startsWithAny(fieldId, new String[] { "status", "docStatus" })) {
						fieldId = ("header" + fieldId);
						fieldPathEntity = HistoryUtil.findFieldPathEntity(formId, docHistory
						    .getString(HistoryBuilder.FIELD_ITEM_ENTITY_NAME), fieldId);
						if (fieldPathEntity != null) {
							docHistory.put(HistoryBuilder.FIELD_FIELD_ID, fieldId);
						}
					}
				}
				if (fieldPathEntity != null) {
					String labelKey = fieldPathEntity.getString("labelKey");
					path = HistoryUtil.convertLabelToPath(labelKey);
					if (StringUtils.isNotEmpty(keyFieldValue)) {
						path = HistoryUtil.appendKeyFieldForAddOrDelete(path, keyFieldValue);
					}
				}
				else {
					// Last fallback takes the path from the field definition of the current
					// entity; if none is found the path stays empty.
					if (curEntity != null) {
						FieldDefinition fieldDefinition = EntityDefManager.getFieldDefinition(curEntity
						    .getEntityName(), curEntity.getEntityVersion(), fieldId);
						if (fieldDefinition != null) {
							path = fieldDefinition.getFieldPath();
						}
					}
				}
				docHistory.put("path", path);
			}
		}
	}

	/**
	 * Populate operation field for each history entity.
	 * 
	 * @param docHistory
	 *          A doc history entity.
	 * @param context
	 *          The temporary context to put values.
	 */
	private void populateOperation(DynamicEntity docHistory, Map<String, Object> context)
	{
		String operation = docHistory.getString(FIELD_ITEM_OPERATION);
		if (operation != null) {
			docHistory.put(HistoryBuilder.FIELD_ITEM_OPERATION, HistoryUtil.appendBraces(
			    "lbl.changeHistory.operation." + operation));
		}
	}

	/**
	 * Populate detail field for each history entity.
	 * 
	 * @param docHistory
	 *          A doc history entity.
	 * @param context
	 *          To put temporary data.
	 * @throws DataException
	 *          Base.
	 * @throws InstantiationException
	 *          Base.
	 * @throws IllegalAccessException
	 *          Base.
	 * @throws ClassNotFoundException
	 *          Base.
	 */
	private void populateDetail(DynamicEntity docHistory, Map<String, Object> context) 
		throws DataException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		DynamicEntity htyDefItem = (DynamicEntity) context.get(HistoryBuilder.ATTR_HISTORY_DEF_ITEM);
		if (htyDefItem != null) {
			// if contains class path renderer, like: com.xxx...DetailRenderer, if not, use default
			// which is DetailRender in the default renderer package.
			String detailRender = 
					htyDefItem.get("detailRendererClass") == null ? 
							"DetailRender" : (String) htyDefItem.get("detailRendererClass");
			if (!StringUtils.contains(detailRender, ".")) {
				detailRender = (HistoryBuilder.RENDERER_DEFAULT_PKG + "." + detailRender);
			}
			Class<Renderer> rendererClass = (Class<Renderer>) ClassUtils.getClass(detailRender);
			Renderer renderer = rendererClass.newInstance();
			String params = htyDefItem.getString("detailRendererParam");
			if (params != null) {
				renderer.setParams(RendererParser.parseParam(params));
			}
			renderer.renderer(docHistory, context);
		}
	}

	/**
	 * Create History BO and set to the history collection.<br>
	 * Content includes: itemId, itemRevision, refValue, createdOn, operation.
	 * 
	 * @param docHistories
	 *          A collection that contain changed info.
	 * @param htyDef
	 * 					DynamicEntity's entity HistoryDefEntity.
	 * @param operationType
	 *          {@value HistoryBuilder#OPERATION_TYPE_ADD} or
	 *          {@value HistoryBuilder#OPERATION_TYPE_DELETE}, or 
	 *          {@value HistoryBuilder#OPERATION_TYPE_CHANGE}.
	 * @param collectionFieldId
	 *          The collection field ID from the main entity.
	 * @param mainEntity
	 *          The main entity.
	 * @param toEntity
	 *          The to entity.
	 * @param fromEntity
	 *          The former entity to compare to get changes.
	 * @param context
	 *          Cached temporary contents with key and values.
	 * @param historyType 
	 *          The history type.
	 * @throws DataException
	 *           A DataException.
	 */
	protected void constructHistory(Collection<DynamicEntity> docHistories, DynamicEntity htyDef,
	    final String operationType, final String collectionFieldId,
	    final DynamicEntity mainEntity, DynamicEntity toEntity, DynamicEntity fromEntity,
	    Map<String, Object> context, Long historyType) throws DataException {
		EntityDefinition ed = (EntityDefinition) context.get(ATTR_MAIN_ENTITY_DEFINITION);
		String htyEntityName = ed.getHistoryEntityName();
		String module = ed.getModule();
		if (StringUtils.equalsIgnoreCase(operationType, HistoryBuilder.OPERATION_TYPE_ADD)
		    || StringUtils.equalsIgnoreCase(operationType, HistoryBuilder.OPERATION_TYPE_DELETE)) {
			DynamicEntity htyDefItem = HistoryUtil.getHistoryDefItem(htyDef, collectionFieldId);
			logger.debug("++++++++++++++++++++++ add/delete htyDefItem: " + htyDefItem);
			// Add and delete are tracked only when the collection field has a definition item with
			// a tracking level above zero.
			if (htyDefItem == null
			    || htyDefItem.getLong(HistoryBuilder.FIELD_TRACKING_LEVEL) == null
			    || htyDefItem.getLong(HistoryBuilder.FIELD_TRACKING_LEVEL).intValue() <= 0) {
				return;
			}
			DynamicEntity history = DynamicEntityModel.createDynamicEntity(htyEntityName);
			history.setEntityVersion(1);
			history.setRevision(1l); 
			// Parent, domain, version and revision always come from the main entity, while item
			// fields describe the child.
			history.put(HistoryBuilder.FIELD_PARENT_ID, mainEntity.getId());
			history.put(HistoryBuilder.FIELD_DOMAIN_ID, mainEntity.getString("domainId"));
			history.put("hubDomainId", mainEntity.get("hubDomainId"));
			history.put(HistoryBuilder.FIELD_DOC_VERSION, mainEntity.getVersion());
			history.put(HistoryBuilder.FIELD_DOC_REVISION, mainEntity.getRevision());
			// For add and delete the item id is the entity id; change records use originId
			// instead.
			history.put(HistoryBuilder.FIELD_ITEM_ID, toEntity.getId());
			history.put(HistoryBuilder.FIELD_ITEM_REVISION, toEntity.getRevision());
			history.put(HistoryBuilder.FIELD_ITEM_ENTITY_NAME, toEntity.getEntityName());
			history.put(HistoryBuilder.FIELD_ITEM_OPERATION, operationType);
			history.put(HistoryBuilder.FIELD_TYPE, historyType);
			history.put(HistoryBuilder.FIELD_FIELD_ID, collectionFieldId);
			history.put(HistoryBuilder.FIELD_REF_VALUE, HistoryUtil.constructReferenceValue(toEntity));
			// for createUser, we use last update user. 
			history.put(HistoryBuilder.FIELD_CREATE_USER, mainEntity.getString("updateUser"));
			history.put(HistoryBuilder.FIELD_CREATE_USER_NAME, mainEntity.getString("updateUserName"));
			history.put(HistoryBuilder.FIELD_CREATED_ON, context.get(ATTR_HISTORY_CREATED_ON));
			history.put(HistoryBuilder.ATTR_CURRENT_ENTITY, toEntity);
			// Set the Tracking level into temporary field.
			history.put(HistoryBuilder.FIELD_TRACKING_LEVEL, htyDefItem.getLong(HistoryBuilder.FIELD_TRACKING_LEVEL));
			docHistories.add(history);
		}
		else if (StringUtils.equalsIgnoreCase(operationType, HistoryBuilder.OPERATION_TYPE_CHANGE)) {
			// loop fields to get changed values..
			EntityDefinition curEd = EntityDefManager.getEntityDefinition(toEntity.getEntityName(), 
					toEntity.getEntityVersion());
			List<FieldDefinition> fds = curEd.getFieldDefinitions();
			for (FieldDefinition fd : fds) {
				String fieldId = fd.getFieldId();
				// Skip collection lookup fields.
				if (EntityDefManager.isCollectionLookupField(module, toEntity.getEntityName(), fieldId)) {
					continue;
				}
				// Matches by prefix, so any field id starting with "id" or "isLatest" is skipped.
				if (StringUtils.startsWithAny(fieldId, new String[] { "id", "isLatest" })) {
					continue;
				}
				// For reference type, skip "revision" field.
				if ((toEntity != mainEntity) 
						&& (StringUtils.startsWithAny(fieldId, new String[] { "revision" }))) {
					continue;
				}
				if (EntityDefModel.isChildrenType(fd.getFieldType())) {
					continue;
				}
				DynamicEntity htyDefItem = HistoryUtil.getHistoryDefItem(htyDef, fieldId);
				logger.debug("++++++++++++++++++++++ change htyDefItem: " + htyDefItem);
				if (htyDefItem == null
				    || htyDefItem.getLong(HistoryBuilder.FIELD_TRACKING_LEVEL) == null
				    || htyDefItem.getLong(HistoryBuilder.FIELD_TRACKING_LEVEL).intValue() <= 0) {
					continue;
				}

				// A record is made only when isValueChanged reports a difference between the
				// before and after values.
				Object originValue = fromEntity.get(fieldId);
				Object modValue = toEntity.get(fieldId);
				if (!HistoryUtil.isValueChanged(originValue, modValue)) {
					continue;
				}
				
				DynamicEntity history = DynamicEntityModel.createDynamicEntity(htyEntityName);
				history.setEntityVersion(1);
				history.setRevision(1l); 
				history.put(HistoryBuilder.FIELD_PARENT_ID, mainEntity.getId());
				history.put(HistoryBuilder.FIELD_DOMAIN_ID, mainEntity.getString("domainId"));
				history.put("hubDomainId", mainEntity.get("hubDomainId"));
				// Main entity's version and revision. 
				history.put(HistoryBuilder.FIELD_DOC_VERSION, mainEntity.getVersion());
				history.put(HistoryBuilder.FIELD_DOC_REVISION, mainEntity.getRevision());
				// Itself's id and revision.
				history.put(HistoryBuilder.FIELD_ITEM_ID, toEntity.getString("originId"));
				history.put(HistoryBuilder.FIELD_ITEM_REVISION, toEntity.getRevision());
				history.put(HistoryBuilder.FIELD_ITEM_ENTITY_NAME, toEntity.getEntityName());
				history.put(HistoryBuilder.FIELD_ITEM_OPERATION, operationType);
				// constant type.
				history.put(HistoryBuilder.FIELD_TYPE, historyType);
				// the detail field info..
				history.put(HistoryBuilder.FIELD_FIELD_ID, fieldId);
				// reference value only for entities other than the main entity.
				if (!toEntity.equals(mainEntity)) {
					history.put(HistoryBuilder.FIELD_REF_VALUE, HistoryUtil.constructReferenceValue(toEntity));
				}
				// put raw value to the field for temporary use...
				// next step will convert these value that has label a replacement
				// for history.
				history.put(HistoryBuilder.ATTR_RAW_VALUE_BEFORE, originValue);
				history.put(HistoryBuilder.ATTR_RAW_VALUE_AFTER, modValue);
				
				// current entity..
				history.put(HistoryBuilder.ATTR_CURRENT_ENTITY, toEntity);
				history.put(HistoryBuilder.FIELD_CREATE_USER, mainEntity.getString("updateUser"));
				history.put(HistoryBuilder.FIELD_CREATE_USER_NAME, mainEntity.getString("updateUserName"));
				history.put(HistoryBuilder.FIELD_CREATED_ON, context.get(ATTR_HISTORY_CREATED_ON));
				// Set the Tracking level into temporary field.
				history.put(HistoryBuilder.FIELD_TRACKING_LEVEL, htyDefItem.getLong(HistoryBuilder.FIELD_TRACKING_LEVEL));
				docHistories.add(history);
			}
		}		
	}

	/**
	 * Construct a document's change for "singular selection and multiple selection" type. 
	 * If no change, do not create.
	 * @param mainEntity
	 *            Main entity.
	 * @param toEntity
	 *            To entity.
	 * @param fromEntity
	 *            From entity.
	 * @param context
	 *            Context key/value pairs.
	 * @param historyType 
	 *          The history type.
	 * @param htyDef 
	 *  					The HistoryDefEntity.
	 * @param docHistories 
	 *          The collection to hold updated history.
	 * @throws DataException
	 *             A DataException being thrown.
	 */
	protected void constructSelectionHistory(final DynamicEntity mainEntity, DynamicEntity toEntity,
	    DynamicEntity fromEntity, Map<String, Object> context, Long historyType, DynamicEntity htyDef, 
	    Collection<DynamicEntity> docHistories) throws DataException {
		// A missing field id becomes empty rather than null.
		String fieldId = (String) (context.get(HistoryBuilder.ATTR_FIELD_ID) != null ? 
				context.get(HistoryBuilder.ATTR_FIELD_ID) : "");

		// Unchanged selections are left out before any definition lookup.
		if (!HistoryUtil.isSelectionFieldChanged(toEntity, fromEntity, fieldId)) {
		  return;
		}

		EntityDefinition ed = (EntityDefinition) context.get(ATTR_MAIN_ENTITY_DEFINITION);
		String htyEntityName = ed.getHistoryEntityName();
		DynamicEntity htyDefItem = HistoryUtil.getHistoryDefItem(htyDef, fieldId);
		logger.debug("++++++++++++++++++++++ constructSelectionHistory htyDefItem: " + htyDefItem);
		// Same tracking rule as constructHistory: a definition item with a level above zero is
		// required.
		if (htyDefItem == null
		    || htyDefItem.getLong(HistoryBuilder.FIELD_TRACKING_LEVEL) == null
		    || htyDefItem.getLong(HistoryBuilder.FIELD_TRACKING_LEVEL).intValue() <= 0) {
			return;
		}
	
		DynamicEntity history = DynamicEntityModel.createDynamicEntity(htyEntityName);
		history.setEntityVersion(1);
		history.setRevision(1l); 
		history.put(HistoryBuilder.FIELD_PARENT_ID, mainEntity.getId());
		history.put(HistoryBuilder.FIELD_DOMAIN_ID, mainEntity.getString("domainId"));
		history.put("hubDomainId", mainEntity.get("hubDomainId"));
		// Main entity's version and revision. 
		history.put(HistoryBuilder.FIELD_DOC_VERSION, mainEntity.getVersion());
		history.put(HistoryBuilder.FIELD_DOC_REVISION, mainEntity.getRevision());
		// Itself's id and revision.
		history.put(HistoryBuilder.FIELD_ITEM_ID, toEntity.getId());
		history.put(HistoryBuilder.FIELD_ITEM_REVISION, toEntity.getRevision());
		history.put(HistoryBuilder.FIELD_ITEM_ENTITY_NAME, toEntity.getEntityName());
		history.put(HistoryBuilder.FIELD_ITEM_OPERATION, HistoryBuilder.OPERATION_TYPE_CHANGE);
		// constant type.
		history.put(HistoryBuilder.FIELD_TYPE, historyType);
		// the detail field info..
		history.put(HistoryBuilder.FIELD_FIELD_ID, fieldId);
		if (!toEntity.equals(mainEntity)) {
			history.put(HistoryBuilder.FIELD_REF_VALUE, HistoryUtil.constructReferenceValue(toEntity));
		}
		// for selections, the raw value is the selected entity collection;
		// it is rendered for display later.
		history.put(HistoryBuilder.ATTR_RAW_VALUE_BEFORE, fromEntity.getEntityCollection(fieldId));
		history.put(HistoryBuilder.ATTR_RAW_VALUE_AFTER, toEntity.getEntityCollection(fieldId));
		
		// current entity..
		history.put(HistoryBuilder.ATTR_CURRENT_ENTITY, toEntity);

		history.put(HistoryBuilder.FIELD_CREATE_USER, mainEntity.getString("updateUser"));
		history.put(HistoryBuilder.FIELD_CREATE_USER_NAME, mainEntity.getString("updateUserName"));
		history.put(HistoryBuilder.FIELD_CREATED_ON, context.get(ATTR_HISTORY_CREATED_ON));
		// Set the Tracking level into temporary field.
		history.put(HistoryBuilder.FIELD_TRACKING_LEVEL, htyDefItem.getLong(HistoryBuilder.FIELD_TRACKING_LEVEL));
		docHistories.add(history);
	}
}

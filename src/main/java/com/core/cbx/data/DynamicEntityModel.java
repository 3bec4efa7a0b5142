/*
 * Static entry point for creating, saving, deleting, loading, searching and converting dynamic
 * entities, whose shape comes from entity definitions looked up by name and version. Each public
 * method borrows a connection from DaoFactory and closes it in a finally block. The private
 * overloads take that connection as a parameter, so a recursive delete or a child query runs on a
 * single connection. Main entities are cached through DynamicEntityCacheManager, and a child
 * entity is resolved through the cached copy of its main entity. Access control works at three
 * points: checkEntityACL before writes and cached reads, maskDeniedFields after loads, and
 * getACLRestriction as SQL for view queries. Saves can also archive the previous document version,
 * build version history and record revisions.
 */
package com.core.cbx.data;

import com.core.cbx.command.entity.Command;
import com.core.cbx.command.handler.DocVersionAndHistoryHandler;
import com.core.cbx.common.exception.SystemException;
import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.common.util.CharacterUtil;
import com.core.cbx.common.util.IOUtil;
import com.core.cbx.common.util.SAXErrorHandler;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.common.util.XmlUtil;
import com.core.cbx.conf.service.SystemConfigManager;
import com.core.cbx.data.cache.GenericCacheManager;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.entity.EntityCacheWrapper;
import com.core.cbx.data.exception.DataDenyException;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.mapper.DynamicEntityMapper;
import com.core.cbx.data.retriever.EntityRetriever;
import com.core.cbx.data.retriever.EntityRetrieverUtils;
import com.core.cbx.data.revision.DocRevisionModel;
import com.core.cbx.data.saver.EntitySaver;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Order;
import com.core.cbx.data.search.Restriction;
import com.core.cbx.data.search.RestrictionHelper;
import com.core.cbx.data.search.SearchCriterionParser;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.security.DataSecurityUtil;
import com.core.cbx.data.serializer.SerializationManager;
import com.core.cbx.data.version.DocVersionHelper;
import com.core.cbx.database.DBUtility;
import com.core.cbx.database.DaoFactory;
import com.core.cbx.database.SessionFactory;
import com.core.cbx.defaulting.DefaultModel;
import com.core.cbx.el.ExpressionContext;
import com.core.cbx.el.ExpressionSQLConverter;
import com.core.cbx.el.exception.ExpressionException;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.security.acl.AccessRight;
import com.core.cbx.security.acl.AuthorizationUtil;
import com.core.cbx.security.condition.Condition;
import com.core.cbx.security.user.CntUser;
import com.core.cbx.util.DocHistoryHelper;
import com.core.cbx.view.SearchVariableResolver;
import com.core.cbx.view.ViewModel;
import com.core.cbx.view.entity.ViewColumn;
import com.core.cbx.view.entity.ViewDefinition;
import com.core.cbx.view.entity.ViewOption;
import com.core.cbx.xstream.DynamicEntityMarshallingStrategy;
import com.core.cbx.xstream.converters.DynamicEntityConverter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.keyvalue.MultiKey;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.xml.sax.InputSource;

/**
 * Every member is static and the constructor is private, so the class is used only through its
 * static methods.
 */
public final class DynamicEntityModel {

	/** The Constant ENTITY_TYPE. */
	public static final String ENTITY_TYPE = "main";

	/**
	 * Classpath-relative folder for entity schemas; getEntitySchema and validateEntityXml build
	 * the path as folder + module + "_" + version + ".xsd", so module "item" at version 2 gives
	 * "schema/item_2.xsd".
	 */
	private static final String FILE_SRC = "schema/";

	/**
	 * Compared case-insensitively against an entity definition's versionTracking or
	 * revisionTracking option; this value turns tracking on for every version.
	 */
	private static final String OPTION_ALL = "all";

	/**
	 * A versionTracking value that, when matched case-insensitively, stops the recursive delete
	 * from removing DocUnit and snapshot rows.
	 */
	private static final String OPTION_NONE = "NONE";

	/**
	 * Cache region holding XSD text, keyed by module + "_" + version, so entities that share a
	 * module and version share one cached schema.
	 */
	private static final String KEY_ENTITY_SCHEMA_CACHE = "entitySchemaCache";

	/**
	 * Base configuration key; isVersionTrackingEnabled first reads this key with ".<entityName>"
	 * appended and falls back to the bare key only when that value is blank.
	 */
	private static final String KEY_VERSION_TRACKING = "system.document.versionTracking";

	/**
	 * Same two-step lookup as the version-tracking key, used by isRevisionCheckingEnabled.
	 */
	private static final String KEY_REVISION_TRACKING = "system.document.revisionTracking";

	private static final String SUFFIX_XSD = ".xsd";

	/**
	 * Where-clause used when no restriction SQL was produced, so the query always has a valid
	 * condition.
	 */
	private static final String EXP_ONE_EQ_ONE = "1 = 1";

	/**
	 * Matches custom field IDs passed to view queries as "customFields"; for example
	 * "CF_12_custText3" and "CF_12_custText3Name" match, while "CF_12_text3" does not because
	 * "_cust" is required.
	 */
	private static final String CUSTOM_FIELD_ID_PATTERN = "^CF_[0-9]*_cust[a-zA-Z]*[0-9]*(Name)?$";

	/**
	 * Configuration value holding a comma-separated list of view names that findByViewQuery still
	 * runs when the view's module has no main entity.
	 */
	private static final String KEY_NON_SYS_RESTRICTED_VIEWS = "system.view.nonSysRestrictedViews";

	/**
	 * Cache region that maps a generated key built from the child entity name and ID to the ID of
	 * its main entity, filled by getMainEntityId.
	 */
	private static final String KEY_CHILD_2_MAIN_ENTITY_ID_MAPPING_CACHE = "child2MainEntityIdMapping";

	/**
	 * Shared monitor for every background cache-build thread, so only one build runs at a time and
	 * each thread re-checks the cache after it gets the lock.
	 */
	private static final Object CACHE_LOCK_OBJECT = new Object();

	/** The Constant COUNT_SUFFIX. */
	private static final String COUNT_SUFFIX = "_COUNT";

	/** The Constant LOGGER. */
	private static final CNTLogger LOGGER = LogFactory.getLogger(DynamicEntityModel.class);

	/**
	 * Default constructor.
	 */
	private DynamicEntityModel() {
	}

	/**
	 * Creates a new instance of dynamic entity with the latest entity version.
	 *
	 * @param entityName entity name
	 * @return dynamic entity
	 * @throws DataException data exceptions.
	 */
	public static DynamicEntity createDynamicEntity(String entityName) throws DataException {
		// A null latest version means no definition exists under this name, which is reported as
		// error 010001 before any entity is built.
		Integer entityVer = EntityDefManager.getLatestEntityVersion(entityName);
		if (entityVer == null) {
			throw new DataException("010001",
					"Can not find the latest Entity Definition by Entity Name:" + entityName);
		}
		return createDynamicEntity(entityName, entityVer);
	}

	/**
	 * Creates a new instance of dynamic entity with the specified entity version.
	 *
	 * @param entityName entity name
	 * @param entityVer  entity version
	 * @return dynamic entity
	 * @throws DataException data exceptions.
	 */
	public static DynamicEntity createDynamicEntity(String entityName, Integer entityVer) throws DataException {
		// Entities created through this overload are always flagged both new and initiated.
		return createDynamicEntity(entityName, entityVer, true, true);
	}

	/**
	 * Creates a new instance of dynamic entity with the specified parameters.
	 *
	 * @param entityName  entity name
	 * @param entityVer   entity version
	 * @param isNew       mark the entity as new
	 * @param isInitated  mark the entity as initiated
	 * @return dynamic entity
	 * @throws DataException data exceptions.
	 */
	public static DynamicEntity createDynamicEntity(String entityName, Integer entityVer, boolean isNew,
			boolean isInitated) throws DataException {
		// The definition is checked before construction, so an unknown name or version fails here
		// rather than later when fields are resolved.
		if (EntityDefManager.getEntityDefinition(entityName, entityVer) == null) {
			throw new DataException("010001", "Can not find the Entity Definition by Entity Name: " + entityName
					+ " and the entity version: " + entityVer);
		}
		DynamicEntity entity = new DynamicEntityImp(entityName, entityVer);
		if (isNew) {
			// The new flag matters downstream: saveEntity treats a new entity as needing a save,
			// and deleteEntity skips new entities.
			entity.setNewEnity();
		}
		if (isInitated) {
			entity.setInitiated();
		}
		return entity;
	}

	/**
	 * Save entity to database.
	 *
	 * @param conn   the connection obj
	 * @param entity the dynamic entity
	 * @throws DataException data exceptions.
	 */
	private static void saveEntity(Connection conn, DynamicEntity entity) throws DataException {
		// EntitySaver works on a collection, so the single entity is wrapped in a one-element
		// list.
		Collection<DynamicEntity> parentEntities = new ArrayList<DynamicEntity>();
		parentEntities.add(entity);
		EntitySaver.save(conn, parentEntities);
	}

	/**
	 * Saves the dynamic entity instance.
	 *
	 * @param entity dynamic entity
	 * @throws DataException data exceptions.
	 */
	public static void saveEntity(DynamicEntity entity) throws DataException {
		// By default both the document-version archive and the version-history build run
		// asynchronously.
		saveEntity(entity, true, true);
	}

	/**
	 * Saves the dynamic entity instance.
	 *
	 * @param entity dynamic entity
	 * @param asyncArchiveDocVersion archive doc version asynchronously?
	 * @param asyncBuildVersionHistory build version history asynchronously?
	 * @throws DataException data exceptions.
	 */
	public static void saveEntity(DynamicEntity entity, boolean asyncArchiveDocVersion,
			boolean asyncBuildVersionHistory) throws DataException {
		// A null entity is a silent no-op.
		if (entity == null) {
			return;
		}
		// These flags are read before saving because clearAllModifiedInfo, called after the save,
		// wipes the modified-value map that isEntityVersionConfirmed inspects.
		boolean isVerConfirmed = isEntityVersionConfirmed(entity);
		boolean isFullModified = entity.isFullEntityModified();
		boolean isDeleted = entity.isDeletedEntity();
		// An entity that is loaded but untouched is not fully modified, not deleted and not new,
		// so it returns here before any ACL check or connection.
		if (!isFullModified && !isDeleted && !entity.isNewEntity()) {
			LOGGER.info("The entity is not modified or deleted or new entity");
			return;
		}

		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entity.getEntityName(),
				entity.getEntityVersion());
		// Non-system entities that are not main entities are normally saved through their main
		// entity, so a direct save only logs a warning and then continues.
		if (!entityDef.isSystemEntity() && !EntityDefManager.isMainEntity(entity.getEntityName())) {
			LOGGER.warn("000001", 
					"Saving a child biz entity: " + entity.getEntityName() + 
					"[id: "+entity.getId()+", ref: "+entity.getReference()+"]");
		}
		// Deleting requires the delete right, and any other save requires the edit right; a
		// DataDenyException is thrown before a connection is opened.
		if(entity.isDeletedEntity()) {
			// require data delete right when deleting the entity
			checkEntityACL(entity, AccessRight.DATA_DELETABLE);
		}else {
			checkEntityACL(entity, AccessRight.DATA_EDITABLE);
		}
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();

			Command archiveDocVerCmd = null;
			// Archiving runs only when "version" is among the modified fields and tracking is
			// enabled, and it must happen before the save, because archiveDocVersion reads the
			// stored copy that the save would overwrite.
			if(entity.getModifiedValueMap().containsKey("version")
					&& isVersionTrackingEnabled(entity.getEntityName())) {
				LOGGER.debug("archive doc version for [" + entity.getEntityName() + "] asynchronously? " 
						+ asyncArchiveDocVersion);
				// In asynchronous mode the command is sent immediately and null comes back; in
				// synchronous mode the command is returned and run below, after the save.
				archiveDocVerCmd = archiveDocVersion(conn, entity, asyncArchiveDocVersion);
			}
			
			// A fully modified entity is also flagged as modified before it reaches EntitySaver.
			if (isFullModified && !entity.isModifiedEntity()) {
				entity.setModifiedEntity();
			}
			saveEntity(conn, entity);

			// This runs the archive command in-process, and only after the new state is persisted.
			if(archiveDocVerCmd != null) {
				// to archive doc version in-place
				new DocVersionAndHistoryHandler().processMessage(archiveDocVerCmd, new HashMap<String, Object>());
			}
			if(isVerConfirmed) {
				LOGGER.debug("build version history for [" + entity.getEntityName() + "] asynchronously? " 
						+ asyncBuildVersionHistory);
				// History is built asynchronously when either flag asks for asynchronous work.
				DocHistoryHelper.saveVersionHistory(entity, asyncArchiveDocVersion || asyncBuildVersionHistory);
			}
			// Modification tracking is reset only after everything that reads it has run, so the
			// cache and revision steps see a clean entity.
			entity.clearAllModifiedInfo();
			
			// Since && binds tighter than ||, the entity is evicted when it is not a full entity,
			// when it is deleted, or when authorization is enforced and the user has denied
			// fields; otherwise it is cached.
			if(EntityDefManager.isMainEntity(entity.getEntityName())) {
				// an entity saved without the user's denied fields is not cached for other readers
				if (!entity.isFullEntity() || isDeleted || !AuthorizationUtil.skipAuthorizationChecking()
						&& CollectionUtils.isNotEmpty(DataSecurityUtil.getDeniedFields(entity.getEntityName(), entity.getEntityVersion()))) {
					DynamicEntityCacheManager.remove(entity);
				}
				else {
					DynamicEntityCacheManager.put(entity);
				}
				// Revision records are kept only for main entities that still exist after the
				// save.
				if (!isDeleted) {
					DocRevisionModel.saveDocRevision(entity);
					DocRevisionModel.asyncSaveDocRevisionHistory(entity);
				}
			}
		}
		catch (Exception e) {
			// Any failure after the ACL check, including one from the archive handler or the
			// revision step, is wrapped as error 020001.
			throw new DataException("020001",
					"Failed to save dynamic entity", e);
		}
		finally {
			// The connection is closed on both success and failure.
			DBUtility.close(conn);
		}
	}

	/**
	 * Removes the current user's denied fields in place, then recurses into every children
	 * collection. The entity name and version come from the first element, so the list is expected
	 * to hold one entity type. The method returns early, leaving everything visible, when
	 * authorization checking is skipped, the list is empty, the definition is unknown or no field
	 * is denied.
	 */
	private static void maskDeniedFields(List<DynamicEntity> entities) throws DataException {
		if (AuthorizationUtil.skipAuthorizationChecking()) {
			return;
		}

		if (CollectionUtils.isEmpty(entities)) {
			return;
		}

		String entityName = entities.get(0).getEntityName();
		Integer entityVer = entities.get(0).getEntityVersion();

		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entityVer);
		if (entityDef == null) {
			return;
		}
		List<String> deniedFields = DataSecurityUtil.getDeniedFields(entityName, entityVer);
		if (CollectionUtils.isEmpty(deniedFields)) {
			return;
		}
		for (String fieldId : deniedFields) {
			for (DynamicEntity e : entities) {
				e.remove(fieldId);
			}
		}

		// For each children field, the children of all parents are gathered into one list, so each
		// child type is masked by one recursive call. An empty gathered list ends the recursion.
		for (FieldDefinition fieldDef : EntityDefModel.getChildrenFieldDefinitions(entityDef)) {
			List<DynamicEntity> allChildren = new ArrayList<DynamicEntity>();
			for (DynamicEntity e : entities) {
				Collection<DynamicEntity> children = e.getEntityCollection(fieldDef.getFieldId());
				if (CollectionUtils.isNotEmpty(children)) {
					allChildren.addAll(children);
				}
			}
			maskDeniedFields(allChildren);
		}
	}

	/**
	 * Deletes the specified dynamic entity instance.
	 *
	 * @param entity dynamic entity
	 * @throws DataException data exceptions.
	 */
	public static void deleteEntity(DynamicEntity entity) throws DataException {
		// Null entities and entities never persisted need no delete and return at once.
		if (entity == null || entity.isNewEntity()) {
			return;
		}

		// The ACL check runs against the caller's object before the database is touched; the
		// delete itself then works on a freshly loaded header.
		checkEntityACL(entity, AccessRight.DATA_DELETABLE);

		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			// load header entity only
			deleteEntity(conn, getEntityHeaderById(conn, entity.getEntityName(),
				entity.getEntityVersion().intValue(), entity.getId()));
		}
		catch (Exception e) {
			throw new DataException("020002",
					"Failed to delete dynamic entity", e);
		}
		finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Deletes the specified dynamic entity instance using entity name and ID.
	 *
	 * @param entityName entity name
	 * @param id         entity ID
	 * @throws DataException data exceptions.
	 */
	public static void deleteEntity(String entityName, String id) throws DataException {
		// The latest entity version is used. If the name has no definition the version is null,
		// and the failure from intValue is wrapped as error 020002.
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			Integer entityVersion = EntityDefManager.getLatestEntityVersion(entityName);
			DynamicEntity entity = getEntityHeaderById(conn, entityName, entityVersion.intValue(),
				id);
			// A missing row is a silent no-op, and the ACL check only happens once the row is
			// found.
			if(entity != null) {
				checkEntityACL(entity, AccessRight.DATA_DELETABLE);
				deleteEntity(conn, entity);
			}
		}
		catch (Exception e) {
			throw new DataException("020002",
					"Failed to delete dynamic entity", e);
		}
		finally {
			DBUtility.close(conn);
		}
	}
	/**
	 * Recursive delete that shares the caller's connection. The order is: evict the main entity
	 * from the cache, delete children depth first, remove the DocUnit and snapshot rows for
	 * version-tracked main types, delete this entity's own rows, then delete linked entities.
	 * Access rights are not checked here; the public overloads check them before calling in.
	 */
	static void deleteEntity(Connection conn, DynamicEntity entity) throws DataException {
		if (entity == null || entity.isNewEntity()) {
			return;
		}

		if(EntityDefManager.isMainEntity(entity.getEntityName())) {
			DynamicEntityCacheManager.remove(entity);
		}
		Integer entityVersion = entity.getEntityVersion();
		String entityName = entity.getEntityName();
		String parentId = entity.getId();

		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entityVersion);
		// Children are loaded without their own children, and each child's recursive call fetches
		// its own collections, so grandchildren are reached by recursion.
		List<String> collectionNames = EntityDefModel.getChildrenNames(entityDef);
		for (String collectionName : collectionNames) {
			List<DynamicEntity> childEntities = getChildren(conn, entityName, collectionName, parentId,
				null, false);
			for (DynamicEntity childEntity : childEntities) {
				deleteEntity(conn, childEntity);
			}
		}
		// Cleanup applies only when versionTracking is set and not "NONE" and the definition type
		// is "main".
		if(!StringUtils.isEmpty(entityDef.getVersionTracking()) 
				&& !StringUtils.equalsIgnoreCase(entityDef.getVersionTracking(), OPTION_NONE)
				&& StringUtils.equals(entityDef.getType(), ENTITY_TYPE)) {
			// Missing values default to version 0 and isLatest false; those defaults pick the
			// non-latest branch in deleteExpireAndDocUnitEntity.
			Long version = entity.getLong("version", Long.valueOf(0));
			Boolean isLatest = entity.getBoolean("isLatest", Boolean.FALSE);
			deleteExpireAndDocUnitEntity(entity.getEntityName(), entity.getId(), version, isLatest, conn);
		}
		doDeleteEntity(conn, entity);
		List<FieldDefinition> entityFieldDefinitions = EntityDefModel.getEntityFieldDefinitions(entityDef);
		// also delete the linked entities that are for reference or managed
		for(FieldDefinition fieldDef : entityFieldDefinitions){
			Object fieldObj = entity.get(fieldDef.getFieldId());
			// A linked entity is deleted when it is flagged for reference or its field is managed;
			// the field's original value is deleted too, so an entity that was replaced in memory
			// is also removed.
			if((fieldObj instanceof DynamicEntity) && (((DynamicEntity)fieldObj).isForReference() || fieldDef.getManaged())){
				deleteEntity(conn, (DynamicEntity)fieldObj);
				Object originalObj = entity.getOriginalValueMap().get(fieldDef.getFieldId());
				if(originalObj instanceof DynamicEntity){
					deleteEntity(conn, (DynamicEntity)originalObj);
				}
			}
		}
	}

	/**
	 * Deletes an entity's rows without recursing: product-table rows first, custom-table rows
	 * second, each only when the definition names that table, then its CodelistLinkInfo rows.
	 */
	private static void doDeleteEntity(Connection conn, DynamicEntity entity) throws DataException {
		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(
			entity.getEntityName(), entity.getEntityVersion());
		boolean hasCustomTable = StringUtils.isNotEmpty(entityDef.getCustomTableName());
		boolean hasProductTable = StringUtils.isNotEmpty(entityDef.getProductTableName());

		DynamicEntityMapper dynamicEntityMapper = getDynamicEntityMapper(conn);

		if (hasProductTable) {
			dynamicEntityMapper.deleteProductFields(entity);
		}

		if (hasCustomTable) {
			dynamicEntityMapper.deleteCustomFields(entity);
		}

		deleteLinkInfo(conn, entity);
	}

	/**
	 * Finds CodelistLinkInfo entities whose refId and refEntity point at this entity and deletes
	 * them. Skipping entities that are themselves CodelistLinkInfo ends the recursion, because
	 * doDeleteEntity calls back into this method for each link.
	 */
	private static void deleteLinkInfo(Connection conn, DynamicEntity entity)
			throws DataException {
		if (StringUtils.equals(entity.getEntityName(), "CodelistLinkInfo")) {
			return;
		}
		// Check for link info.
		Criterion criterion = new Criterion("CodelistLinkInfo");
		criterion.addRestriction(Restriction.and(Restriction.eq("refId", entity.get("id")),
				Restriction.eq("refEntity", entity.getEntityName())));
		List<DynamicEntity> linkEntities = findEntities(conn, criterion, false);
		for (DynamicEntity linkEntity : linkEntities) {
			doDeleteEntity(conn, linkEntity);
		}
	}

	/**
	 * The mapper is bound to the given connection, so its statements run on the same connection as
	 * the rest of the operation.
	 */
	static DynamicEntityMapper getDynamicEntityMapper(Connection conn) throws DataException {
		return DaoFactory.getMapper(conn, DynamicEntityMapper.class);
	}

	/**
	 * Loads and returns the header of dynamic entity using specified ID field.
	 *
	 * @param entityName    entity name
	 * @param entityVersion entity version
	 * @param id            entity ID
	 * @return dynamic entity
	 * @throws DataException data exceptions.
	 */
	@Deprecated
	public static DynamicEntity getEntityHeaderById(String entityName, int entityVersion, String id)
			throws DataException {
		// Loads only the header, without children. When nothing comes back for a non-empty id, an
		// ID-only existence check tells a missing row apart from one the user may not see. A
		// missing row returns null, while a hidden row throws DataDenyException after the
		// connection is closed.
		DynamicEntity entity = null;
		boolean accessDenied = false;
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			entity = getEntityHeaderById(conn, entityName, entityVersion, id);
			if (entity == null) {
				if (StringUtils.isNotEmpty(id)) {
					accessDenied = isEntityExists(conn, entityName, entityVersion, id);
				}
			}
		}
		catch (Exception e) {
			throw new DataException("020003",
					"Failed to load dynamic entity", e);
		}
		finally {
			DBUtility.close(conn);
		}
		if (accessDenied) {
			CntUser user = AuthenticationUtil.getUser();
			throw new DataDenyException("User [" + (user != null ? user.getUsername() : "")
							+ "] does not have right to load " + entityName + "[id: " + id + "]");
		}
		// Denied fields are removed from the returned header before it reaches the caller.
		if (entity != null) {
			List<DynamicEntity> entities = new ArrayList<DynamicEntity>();
			entities.add(entity);
			maskDeniedFields(entities);
		}
		return entity;
	}

	/**
	 * Header load on the caller's connection: children are skipped, while code-list, linked and
	 * fully loaded linked fields are fetched. No denied-field masking happens here.
	 */
	private static DynamicEntity getEntityHeaderById(Connection conn, String entityName,
			int entityVersion, String id) throws DataException {
		Criterion criterion = new Criterion(entityName, entityVersion);
		criterion.addRestriction(Restriction.eq("id", id));
		EntityRetriever entityRetriever = new EntityRetriever(conn, criterion);
		entityRetriever.setFetchChild(false);
		entityRetriever.setFetchCodeListField(true);
		entityRetriever.setFetchLinkedField(true);
		entityRetriever.setFetchFullLinkedField(true);

		return entityRetriever.retrieve();
	}

	/**
	 * Loads and returns all children dynamic entities based on the specified params.
	 *
	 * @param entityName   entity name
	 * @param fieldId      field ID to be retrieved
	 * @param id           field ID to be equaled
	 * @param selectFields array of selected fields; it can be null, means return all fields
	 * @param loadChild    whether fetch children entities of entity
	 * @return a list of dynamic entities
	 * @throws DataException data exceptions.
	 */
	public static List<DynamicEntity> getChildren(String entityName, String fieldId, String id,
			List<String> selectFields, boolean loadChild) throws DataException {
		// A failure is wrapped as error 020003, and the connection is released in every case.
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			return getChildren(conn, entityName, fieldId, id, selectFields, loadChild);
		}
		catch (Exception e) {
			throw new DataException("020003",
					"Failed to load child entities", e);
		}
		finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Resolves fieldId against the latest definition of entityName, whatever version the parent
	 * has. A field that is missing or not of a children type gives an empty list.
	 */
	private static List<DynamicEntity> getChildren(Connection conn, String entityName,
			String fieldId, String id, List<String> selectFields, boolean loadChild)
			throws DataException {
		List<DynamicEntity> result = new ArrayList<DynamicEntity>();
		EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
		if (entityDef != null) {
			Map<MultiKey, DynamicEntity> context = new HashMap<MultiKey, DynamicEntity>();
			FieldDefinition fieldDef = entityDef.getFieldDefinition(fieldId);
			if (fieldDef != null && EntityDefModel.isChildrenType(fieldDef.getFieldType())) {
				result = getChildren(conn, fieldDef, id, selectFields, loadChild, context);
			}

			context = null;
		}
		return result;
	}

	/**
	 * Finds and returns a list of dynamic entities based on specified criterion.
	 *
	 * @param criterion criterion
	 * @return a list of dynamic entities
	 * @throws DataException data exceptions.
	 */
	public static List<DynamicEntity> findEntities(Criterion criterion, boolean loadChild) throws DataException {
		// Any failure from the connection-level search is wrapped as error 020003.
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			return findEntities(conn, criterion, loadChild);
		}
		catch (Exception e) {
			throw new DataException("020003",
					"Failed to find entity by criterion", e);
		} finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Finds and returns a list of dynamic entities based on specified criterion.
	 *
	 * @param conn    connection obj
	 * @param criterion criterion
	 * @return a list of dynamic entities
	 * @throws DataException data exceptions.
	 */
	public static List<DynamicEntity> findEntities(Connection conn, Criterion criterion, boolean loadChild)
			throws DataException {
		// Code-list, fully loaded linked and linked fields are all fetched by this overload.
		return findEntities(conn, criterion, loadChild, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE);
	}

	/**
	 * Unlike findEntities, a DataException here propagates unwrapped; only the connection is
	 * released.
	 */
	public static DynamicEntity findUniqueBy(Criterion criterion, boolean loadChild) throws DataException {
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			return findUniqueBy(conn, criterion, loadChild);
		} finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Adds isLatest = true when the entity has that field and the criterion restricts neither
	 * isLatest nor id; a lookup by refNo therefore returns the latest version, while a lookup by
	 * ID can still reach an older one. The criterion object is changed in place. Only the first
	 * row is returned and any others are ignored.
	 */
	public static DynamicEntity findUniqueBy(Connection conn, Criterion criterion, boolean loadChild) throws DataException {
		DynamicEntity e = null;
		if (criterion != null) {
			if (EntityDefManager.isFieldExists(criterion.getEntityName(), "isLatest")) {
				if (!criterion.containsPropertyRestriction("isLatest")
						&& !criterion.containsPropertyRestriction("id")) {
					criterion.addRestriction(Restriction.eq("isLatest", true));
				}
			}
			List<DynamicEntity> results = findEntities(conn, criterion, loadChild);
			if (results.size() > 0) {
				e = results.get(0);
			}
		}
		return e;
	}

	public static DynamicEntity findUniqueEntityBy(String entityName, String propertyName, Object value,
			boolean loadChild) throws DataException {
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			return findUniqueEntityBy(conn, entityName, propertyName, value, loadChild);
		} finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Unlike findUniqueBy, no isLatest restriction is added, so the first row of any version can
	 * come back; findEntities still adds its isForReference default.
	 */
	public static DynamicEntity findUniqueEntityBy(Connection conn, String entityName, String propertyName,
			Object value, boolean loadChild) throws DataException {
		Criterion c = new Criterion(entityName);
		c.addRestriction(Restriction.eq(propertyName, value));
		List<DynamicEntity> results = findEntities(conn, c, loadChild);
		DynamicEntity e = null;
		if (results.size() > 0) {
			e = results.get(0);
		}
		return e;
	}

	/**
	 * Load the entity from cache if possible
	 */
	public static DynamicEntity loadFullEntityFromCache(String entityName, String id) throws DataException {
		// Returns the requested entity out of the cached copy of its main entity, or null so the
		// caller falls back to the database. A child entity maps to the main entity of its module,
		// and its main ID comes from getMainEntityId. When a child's main entity is not cached, a
		// background build is started and null is returned for this call.
		EntityCacheWrapper wrapper = null;
		String mainEntityId = null;
		String mainEntityName = null;
		boolean isMainEntity = EntityDefManager.isMainEntity(entityName);
		if(isMainEntity) {
			mainEntityName = entityName;
			mainEntityId = id;
		}
		else {
			mainEntityName = EntityDefManager.getMainEntityNameInModule(
					EntityDefManager.getModuleCodeByEntityName(entityName));
			mainEntityId = getMainEntityId(entityName, id);
			LOGGER.debug("Main Entity Name: " + mainEntityName + ", ID: " + mainEntityId);
		}
		if(StringUtils.isNotEmpty(mainEntityId)) {
			wrapper = DynamicEntityCacheManager.getEntityCacheWrapper(mainEntityName, mainEntityId);
			if(wrapper == null && !isMainEntity) {
				// only sync cache for the mainEntity which is associated to the child entity
				asyncBuildEntityCache(mainEntityName, mainEntityId);
			}
		}
		// On a hit, read access is checked and denied fields are removed on the main entity before
		// the requested main or child entity is taken from the wrapper by ID.
		if(wrapper != null) {
			DynamicEntity entity = wrapper.getMainEntity();
			LOGGER.debug("Found entity from cache: " + entityName + "[id: " + id + "]");
			// check ACL before returning cached data
			checkEntityACL(entity, AccessRight.DATA_READONLY);
			List<DynamicEntity> entities = new ArrayList<DynamicEntity>();
			entities.add(entity);
			maskDeniedFields(entities);
			
			return wrapper.getEntityById(entityName, id);
		}
		return null;
	}

	/**
	 * Resolves the main entity's ID in this order: the mapping cache, then the definition. A main
	 * entity maps to itself, and a module without a main entity gives null. Otherwise the mapper
	 * is queried using the id field's path, and only non-blank results are cached, so a miss
	 * queries again next time.
	 */
	public static String getMainEntityId(String entityName, String id) throws DataException {
		String cacheKey = GenericCacheManager.getInstance().generateCacheKey(entityName, id);
		String mainEntityId = (String)GenericCacheManager.getInstance()
				.get(KEY_CHILD_2_MAIN_ENTITY_ID_MAPPING_CACHE, cacheKey);
		if(StringUtils.isNotBlank(mainEntityId)) {
			LOGGER.debug("Found main entity ID from cache for "+entityName+":"+id);
			return mainEntityId;
		}
		EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
		if(entityDef == null) {
			LOGGER.debug("Not found entity definition: " + entityName);
			return null;
		}
		if(EntityDefManager.isMainEntity(entityName)) {
			return id;
		}
		if(StringUtils.isBlank(EntityDefManager.getMainEntityNameInModule(entityDef.getModule()))) {
			LOGGER.debug("No main entity in module: " + entityDef.getModule());
			return null;
		}
		// The path before the last dot must itself contain a dot: "a.b.id" gives "a.b" and queries
		// the database, while "a.id" gives "a" and returns null.
		String path = StringUtils.substringBeforeLast(entityDef.getFieldDefinition("id").getFieldPath(), ".");
		if(!StringUtils.isEmpty(path) && StringUtils.indexOf(path, ".") >= 0) {
			Connection conn = null;
			try {
				conn = DaoFactory.getInstance().getConnection();
				mainEntityId = getDynamicEntityMapper(conn).getMainEntityId(entityName, id);
			}
			finally {
				DBUtility.close(conn);
			}
			if(StringUtils.isNotBlank(mainEntityId)) {
				GenericCacheManager.getInstance().put(KEY_CHILD_2_MAIN_ENTITY_ID_MAPPING_CACHE, cacheKey, mainEntityId);
			}
			return mainEntityId;
		}
		LOGGER.debug("Entity path is empty: " + entityName);
		return null;
	}

	/**
	 * Full load including children. The cache is tried first, then EntityRetriever on a new
	 * connection. An empty id returns null. When no row comes back, the same existence check as
	 * the header load turns a hidden row into DataDenyException. A null entityVersion fails when
	 * intValue is called.
	 */
	@Deprecated
	public static DynamicEntity getFullEntity(String entityName, Integer entityVersion, String id) throws DataException {
		if (StringUtils.isEmpty(id)) {
			return null;
		}

		DynamicEntity entity = loadFullEntityFromCache(entityName, id);

		if (entity != null) {
			return entity;
		}

		boolean accessDenied = false;

		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();

			Criterion criterion = new Criterion(entityName, entityVersion.intValue());

			criterion.addRestriction(Restriction.eq("id", id));
			EntityRetriever entityRetriever = new EntityRetriever(conn, criterion);

			entity = entityRetriever.retrieve();
			if (entity == null && StringUtils.isNotEmpty(id)) {
				accessDenied = isEntityExists(conn, entityName, entityVersion, id);
			}
		}
		catch (Exception e) {
			throw new DataException("020003",
					"Failed to load full entity", e);
		}
		finally {
			DBUtility.close(conn);
		}

		if (accessDenied) {
			CntUser user = AuthenticationUtil.getUser();
			throw new DataDenyException("User [" + (user != null ? user.getUsername() : "")
							+ "] does not have right to load " + entityName + "[id: " + id + "]");
		}
		// Main entities are cleared of modification info and cached before masking, so the put
		// call sees the entity with every field; masking then applies to the object that is
		// returned.
		if (entity != null && EntityDefManager.isMainEntity(entityName)) {
			entity.clearAllModifiedInfo();
			DynamicEntityCacheManager.put(entity);
		}
		if (entity != null) {
			maskDeniedFields(Collections.singletonList(entity));
		}
		return entity;
	}

	/**
	 * Uses the latest version; an unknown entity name gives a null version.
	 */
	public static boolean isEntityExist(String entityName, String id) throws DataException {
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			return isEntityExists(conn, entityName,
					EntityDefManager.getLatestEntityVersion(entityName), id);
		}
		finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Queries the mapper directly, selecting only id and entityVersion. The header and full
	 * loaders call this after the retriever returned nothing, to tell a missing row from one the
	 * user may not see.
	 */
	private static boolean isEntityExists(Connection conn, String entityName, Integer entityVersion,
			String id) throws DataException {
		Criterion c = new Criterion(entityName, entityVersion.intValue());
		c.addRestriction(Restriction.eq("id", id));

		List<String> selectFields = new ArrayList<String>();
		selectFields.add("id");
		selectFields.add("entityVersion");
		c.setSelectFields(selectFields);
		List<DynamicEntity> entities = getDynamicEntityMapper(conn).findEntitesByCriterion(c);
		return CollectionUtils.isNotEmpty(entities);
	}

	private static List<DynamicEntity> findEntities(Connection conn, Criterion criterion, boolean loadChild,
			boolean fetchCodelistField, boolean fetchFullLinkedField, boolean fetchLinkedField) throws DataException {
		// The select list is copied before id and entityVersion are added, so the caller's list is
		// not modified. An empty or null list means all fields and is left as it is.
		List<String> selectFields = criterion.getSelectFields();
		if (CollectionUtils.isNotEmpty(selectFields)) {
			selectFields = new ArrayList<String>(selectFields);
			if (!selectFields.contains("id")) {
				selectFields.add("id");
			}
			if (!selectFields.contains("entityVersion")) {
				selectFields.add("entityVersion");
			}
			criterion.setSelectFields(selectFields);
		}

		// Rows flagged for reference are excluded by default when the entity has that field,
		// unless the caller already restricts isForReference or id.
		if (EntityDefManager.isFieldExists(criterion.getEntityName(), "isForReference")) {
			if (!criterion.containsPropertyRestriction("isForReference")
					&& !criterion.containsPropertyRestriction("id")) {
				criterion.addRestriction(Restriction.eq("isForReference", Boolean.FALSE));
			}
		}
		// With children requested, the rows allowed by the ACL are found first and each one is
		// then loaded whole through getFullEntity, served from cache or database. The three fetch
		// flags are ignored on this path.
		if(loadChild) {
			List<DynamicEntity> entities = EntityRetrieverUtils.retrieveEntitiesWithAclApplied(
				conn, criterion);

			List<DynamicEntity> l = new ArrayList<DynamicEntity>();
			for (DynamicEntity e : entities) {
				DynamicEntity cachedEntity = getFullEntity(e.getEntityName(),
					e.getEntityVersion(), e.getId());
				l.add(cachedEntity);
			}
			maskDeniedFields(l);
			return l;
		}
		else {
			// Without children, a single retriever call returns the rows using the requested fetch
			// flags, and denied fields are masked afterwards.
			EntityRetriever entityRetriever = new EntityRetriever(conn, criterion);
			entityRetriever.setFetchChild(loadChild);
			entityRetriever.setFetchCodeListField(fetchCodelistField);
			entityRetriever.setFetchFullLinkedField(fetchFullLinkedField);
			entityRetriever.setFetchLinkedField(fetchLinkedField);

			List<DynamicEntity> entities = entityRetriever.retrieveList();
			maskDeniedFields(entities);
			return entities;
		}
	}

	/**
	 * Loads one parent's children for a children-type field. The parent's isForReference value is
	 * read first on its own connection, and a missing parent gives an empty list. Children must
	 * share the parent's isForReference value. They are ordered by the field's orderBy and then by
	 * internalSeqNo when that field exists.
	 */
	private static List<DynamicEntity> getChildren(Connection conn, FieldDefinition fieldDef,
			String parentId, List<String> selectFields, boolean loadChild, Map<MultiKey, 
				DynamicEntity> context) throws DataException {
		List<DynamicEntity> results = new ArrayList<DynamicEntity>();
		Map<String, Object> parent = findUniqueSimpleFieldsBy(fieldDef.getEntityName(), "id", parentId, Arrays.asList(new String[] {"isForReference"}));
		if(parent.size() == 0){
			return results;
		}
		// A field without a join table is one-to-many: children hold the parent ID in the lookup
		// key. A field with a join table is many-to-many, and child IDs come from that table.
		boolean isOne2Many = StringUtils.isEmpty(fieldDef.getReferTable());
		Criterion c = new Criterion(fieldDef.getEntityLookup());
		c.setSelectFields(selectFields);

		if(EntityDefManager.isFieldExists(fieldDef.getEntityName(),"isForReference")){
			c.addRestriction(Restriction.eq("isForReference", parent.get("isForReference")));
		}

		if (isOne2Many) {
			c.addRestriction(Restriction.eq(fieldDef.getEntityLookupKey(), parentId));
			// Selection-type fields also filter on fieldId, so several selection fields can share
			// one child table.
			if(EntityDefModel.isSelectionFieldType(fieldDef.getFieldType()))
				c.addRestriction(Restriction.eq("fieldId", fieldDef.getFieldId()));
		}
		else {
			// many to many
			List<String> childrenIds = getMany2ManyChildrenIds(conn, fieldDef.getReferTable(),
				fieldDef.getKeyColumn(), fieldDef.getLookupColumn(), parentId);
			c.addRestriction(Restriction.in(fieldDef.getEntityLookupKey(), childrenIds.toArray()));
		}
		if (StringUtils.isNotEmpty(fieldDef.getOrderBy())){
			c.addOrder(Order.asc(fieldDef.getOrderBy()));
		}

		FieldDefinition fieldDefinition = c.getEntityDef().getFieldDefinition("internalSeqNo");
		if(fieldDefinition != null) {
			c.addOrder(Order.asc("internalSeqNo"));
		}
		// Children are loaded only for one-to-many fields; for many-to-many fields the loadChild
		// argument is ignored.
		results = findEntities(conn, c, loadChild && isOne2Many, true, true, true);

		return results;
	}

	/**
	 * Reads the child IDs linked to parentId through the join table, using the key and lookup
	 * column names from the field definition.
	 */
	private static List<String> getMany2ManyChildrenIds(Connection conn, String referTable,
			String keyColumn, String lookupColumn, String parentId) throws DataException {
		return DaoFactory.getMapper(conn, DynamicEntityMapper.class)
				.getMany2ManyChildrenIds(referTable, keyColumn, lookupColumn, parentId);
	}

	/**
	 * Changes the caller's list in place, adding id, entityName, entityVersion and refNo once
	 * each. A null or empty list means select all fields and is left untouched.
	 */
	private static void addDefaultSelectedFields(List<String> selectFields) {
		if (CollectionUtils.isNotEmpty(selectFields)) {
			if (!selectFields.contains("id")) {
				selectFields.add("id");
			}
			if (!selectFields.contains("entityName")) {
				selectFields.add("entityName");
			}
			if (!selectFields.contains("entityVersion")) {
				selectFields.add("entityVersion");
			}
			if (!selectFields.contains("refNo")) {
				selectFields.add("refNo");
			}
		}
	}

	/**
	 * Turns keyed restrictions and orders into SQL parameters. Keys are sorted, so "" comes first.
	 * The ACL restriction is ANDed into the first entry, or placed under "" when there is none.
	 * Each entry becomes "restriction$<key>", and the first also becomes "restriction" with
	 * IS_LATEST and IS_FOR_REFERENCE filters appended. For example, with {"": R1, "b": R2} and ACL
	 * A, "restriction$" holds the SQL of A AND R1, "restriction$b" holds R2, and "restriction"
	 * holds the first SQL plus the extra filters.
	 */
	private static void prepareRestrictionAndOrders(Map<String, Object> params,
			Restriction aclRestriction, ViewDefinition viewDef, Map<String, Restriction> restrictions,
			Map<String, List<Order>> orders, String entityName) throws DataException {
		Map<String, Restriction> sortedResMap = new TreeMap<String, Restriction>(restrictions);
		if (aclRestriction != null) {
			if(sortedResMap.isEmpty()) {
				sortedResMap.put("", aclRestriction);
			}
			else {
				Map.Entry<String, Restriction> firstEntry = ((TreeMap<String, Restriction>) sortedResMap).firstEntry();
				Restriction firstRes = firstEntry.getValue();
				sortedResMap.put(firstEntry.getKey(), Restriction.and(aclRestriction, firstRes));
			}
		}

		String firstResSql = null;
		for (Map.Entry<String, Restriction> entry : sortedResMap.entrySet()) {
			String key = "restriction$" + entry.getKey();
			String resSql = RestrictionHelper.toRestrictionSql(viewDef, entry.getValue());
			if(firstResSql == null) {
				firstResSql = resSql;
			}
			params.put(key, resSql);
		}
		if(StringUtils.isNotBlank(entityName)) {
			EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);
			String tableName = entityDef.getProductTableName();
			if (isVersionTrackingEnabled(entityName) && 
					isShowLatestVersionData(viewDef)) {
				if (!StringUtils.isBlank(firstResSql)) {
					firstResSql += " AND ";
				}
				// The table name is wrapped in braces rather than inserted as plain SQL, giving
				// for example "{TBL}.IS_LATEST = 1" after any earlier condition and " AND ".
				firstResSql = StringUtils.defaultString(firstResSql) + "{" + tableName + "}.IS_LATEST = 1";
			}
			if (EntityDefManager.isFieldExists(entityName, "isForReference")) {
				if (!StringUtils.isBlank(firstResSql)) {
					firstResSql += " AND ";
				}
				firstResSql = StringUtils.defaultString(firstResSql) + "{" + tableName + "}.IS_FOR_REFERENCE = 0";
			}
		}
		// With no restriction, no ACL and neither extra filter, the condition falls back to "1 =
		// 1".
		if(StringUtils.isEmpty(firstResSql)) {
			firstResSql = EXP_ONE_EQ_ONE;
		}
		params.put("restriction", firstResSql);
		// Orders are handled like restrictions: each key gives "orderBy$<key>", and the first in
		// sorted order also becomes "orderBy".
		Map<String, List<Order>> sortedOrderMap = new TreeMap<String, List<Order>>(orders);
		String firstOrderSql = null;
		if (orders != null && orders.size() > 0) {
			for (Map.Entry<String, List<Order>> entry : sortedOrderMap.entrySet()) {
				String key = "orderBy$" + entry.getKey();
				String orderSql = RestrictionHelper.toOrderBySql(viewDef, entry.getValue());

				LOGGER.debug("=====>>>>>> 1# "+orderSql);
				if (StringUtils.isBlank(orderSql)) {
					LOGGER.debug("=====>>>>>> 2# orderSql is blank: "+key);
				}

				if(firstOrderSql == null) {
					firstOrderSql = orderSql;
				}
				params.put(key, orderSql);
			}
			params.put("orderBy", firstOrderSql);
		}
		// The combined clause is the first condition plus " ORDER BY " and the first order SQL
		// when there is one; for example "1 = 1 ORDER BY x" or just "1 = 1".
		String whereClause = firstResSql
				+ (StringUtils.isEmpty(firstOrderSql) ? "" : " ORDER BY " + firstOrderSql);
		params.put("whereClause", whereClause);
		LOGGER.debug("=====>>>>>> 3# "+whereClause);
	}

	/**
	 * Runs a view's statement and returns either a List or, when showCountOnly is set, a Long
	 * count. A null view or an empty queryId returns null. When the module has no main entity,
	 * only views named in the configuration list run, and any other view gets an empty result or
	 * 0. When authorization applies, the ACL restriction is the system default AND the allowed
	 * conditions AND NOT the denied ones.
	 */
	private static Object findByViewQuery(ViewDefinition viewDef, String queryId,
			Map<String, Restriction> restrictions, Map<String, List<Order>> orders,
			List<String> selectFields, int rowLimit, Map<String, Object> params, boolean showCountOnly) throws DataException {
		if(viewDef == null || StringUtils.isEmpty(queryId)) {
			return null;
		}
		LOGGER.debug("Listing view: " + viewDef.getName());
		LOGGER.debug("queryId: " + queryId);
		String moduleId = viewDef.getModuleId();
		String entityName = EntityDefManager.getMainEntityNameInModule(moduleId);
		LOGGER.debug("module: "+moduleId);
		LOGGER.debug("Related entity: "+entityName);
		List<String> viewList = new ArrayList<String>();
		
		String views = SystemConfigManager.getInstance()
				.getConfigValue(KEY_NON_SYS_RESTRICTED_VIEWS, "/");
		viewList = CharacterUtil.splitToArrayList(views, ",");
		Restriction accessRestriction = null;
		List<String> deniedFields = null;
		// This branch returns an empty list or 0 for views that are neither whitelisted nor tied
		// to a main entity; a whitelisted view without a main entity skips the ACL branch and runs
		// without an access restriction.
		if(!viewList.contains(viewDef.getName()) && StringUtils.isEmpty(entityName)) {
			LOGGER.error("findByViewQuery()", "Module:[" + moduleId 
					+ "] is invalid for view[" + viewDef.getName() + "], return empty list.");
			if(showCountOnly){
				return Long.valueOf(0);
			}
			else{
			return Collections.emptyList();
			}
		}
		else if(!AuthorizationUtil.skipAuthorizationChecking() && StringUtils.isNotEmpty(entityName)) {
			int entityVer = EntityDefManager.getLatestEntityVersion(entityName);
			Restriction allowRestiction = getACLRestriction(entityName, entityVer, AccessRight.DATA_READONLY);
			// A null allowed restriction means the user has no readable condition, so the query is
			// not run at all.
			if(allowRestiction == null) {
				LOGGER.debug("No any readable conditions defined, return empty list.");
				if(showCountOnly){
					return Long.valueOf(0);
				}
				else{
					return Collections.emptyList();
				}
			}
			Restriction deniedRestriction = getACLRestriction(entityName, entityVer, AccessRight.DATA_DENY);
			Restriction systemRes = DataSecurityUtil.getSystemDefaultRestriction(entityName);
			accessRestriction = Restriction.and(systemRes, allowRestiction, Restriction.not(deniedRestriction));
			RestrictionHelper.processForViewSql(entityName, accessRestriction);

			// Denied field IDs go into the query parameters as "deniedFields".
			deniedFields = DataSecurityUtil.getDeniedFields(entityName,
					EntityDefManager.getLatestEntityVersion(entityName));
		}

		Connection conn = null;
		SqlSession session = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			session = DaoFactory.getSession(conn);
			// The caller's select list is extended in place; the params map is copied so the
			// caller's map is not changed.
			addDefaultSelectedFields(selectFields);
			Map<String, Object> searchParams = new HashMap<String, Object>(params);
			searchParams.put("viewId", viewDef.getId());
			searchParams.put("entityName", entityName);
			if(AuthenticationUtil.getUser() != null){
				searchParams.put("user",AuthenticationUtil.getUser().getUserEntity());
			}
			searchParams.put("selectFields", selectFields);
			searchParams.put("deniedFields", deniedFields);
			searchParams.put("userId",AuthenticationUtil.getUser() == null ? null : AuthenticationUtil.getUser().getId());
			searchParams.put("domainId", AuthenticationUtil.getUserCurrentDomainId());
			searchParams.put("workingDomainId", AuthenticationUtil.getUserWorkingDomainId());
			searchParams.put("customFields", getCustomFieldColumns(viewDef));
			prepareRestrictionAndOrders(searchParams, accessRestriction, viewDef, restrictions, orders, entityName);
			LOGGER.debug("Search parameters: " + searchParams);
			if(!showCountOnly) {
				// A positive row limit returns only the first rowLimit rows through RowBounds
				// starting at offset 0; zero or a negative value returns every row.
				if (rowLimit > 0) {
					return session.selectList(queryId, searchParams, new RowBounds(0, rowLimit));
				}
				else {
					return session.selectList(queryId, searchParams);
				}
			} else {
				// if there is a -_COUNT query, use that query. otherwise user selectCountOnly mode to reexecute the original query to 
				// count records
				String countQueryId = queryId + COUNT_SUFFIX;
				// If a statement named queryId + "_COUNT" is registered, its single number is
				// returned as a Long, or null when it is null. Otherwise the original statement
				// runs again with selectCountOnly set, and the count is read from its
				// metaDataCount field, defaulting to 0.
				if(SessionFactory.getInstance().hasQueryId(countQueryId)) {
					Number result = session.selectOne(countQueryId, searchParams);
					return result == null ? null : Long.valueOf(result.longValue());
				} else {
					searchParams.put("selectCountOnly", true);
					DynamicEntity result = session.selectOne(queryId, searchParams);
					return result.getLong("metaDataCount", Long.valueOf(0));
				}
			}
		}
		catch (Exception e) {
			throw new DataException("020003",
					"Failed to find entity by query: " + queryId, e);
		}
		finally {
			// The session and the connection are both closed, on success and on failure.
			DBUtility.close(session, conn);
		}
	}

	/**
	 * Collects the view columns whose field ID matches the custom-field pattern. A null field ID
	 * is treated as an empty string and never matches.
	 */
	private static List<ViewColumn> getCustomFieldColumns(ViewDefinition viewDef) {
		List<ViewColumn> customFieldColumns = new ArrayList<ViewColumn>();
		for(ViewColumn column : viewDef.getColumns()) {
			String fieldId = StringUtils.defaultString(column.getFieldId());
			if(!fieldId.matches(CUSTOM_FIELD_ID_PATTERN)) {
				continue;
			}
			LOGGER.debug("Adding custom field: " + fieldId);
			customFieldColumns.add(column);
		}
		return customFieldColumns;
	}

	/**
	 * Finds and returns a list of dynamic entities based on specified view.
	 *
	 * @param viewDef
	 *            view definition
	 * @param queryId
	 *            query ID
	 * @param restrictions
	 *            a map of search restrictions
	 * @param orders
	 *            a map of sort information
	 * @param selectFields
	 *            selected fields; if it is not specified, return all fields
	 * @param rowLimit
	 *            return row limit
	 * @return a list of dynamic entities
	 * @throws DataException data exceptions.
	 */
	public static List<DynamicEntity> findByViewQuery(ViewDefinition viewDef, String queryId, Map<String, Restriction> restrictions,
			Map<String, List<Order>> orders, List<String> selectFields, int rowLimit, Map<String, Object> params) throws DataException {
		// With showCountOnly false the shared method returns a list, or null for a missing view or
		// query ID, so the cast holds.
		return (List<DynamicEntity>)findByViewQuery(viewDef, queryId, restrictions, orders, selectFields, rowLimit, params, false);
	}

	/**
	 * Finds and returns number of records of dynamic entities based on specified viewName.
	 *
	 * @param viewName name related the view definition
	 * @return the count of dynamic entities
	 * @throws DataException exception for find view query count.
	 */
	public static Long findViewQueryCount(String viewName) throws DataException {
		// Counts the rows a view would show. Its restriction combines the view's resolved search
		// variables with its BASE_CRITERION option: both are ANDed with the base first, either one
		// is used alone, and with neither no restriction entry is added. The query runs with no
		// orders, an empty select list and no row limit. A SystemException from the view lookup is
		// wrapped.
		ViewDefinition viewDefinition = null;
		try {
			viewDefinition = ViewModel.getViewDefinitionByName(viewName);
			Map<String, Restriction> restrictionMap = new HashMap<String, Restriction>();
			Map<String, List<Order>> ordersMap = new HashMap<String, List<Order>>();
			SearchVariableResolver searchVariableResolver = new SearchVariableResolver(viewDefinition);
			NonTerminatingNode node = searchVariableResolver.resolve();
			Restriction restriction = null;
			if (node != null) {
				restriction = new Restriction(node);
			}
			Restriction baseRestriction = getBaseRestriction(viewDefinition);
			if(restriction != null && baseRestriction != null) {
				restriction = Restriction.and(baseRestriction, restriction);
			} else if(restriction == null && baseRestriction != null) {
				restriction = baseRestriction;
			}
			if (restriction != null ) {
				restrictionMap.put("", restriction);
			}
			return (Long) findByViewQuery(viewDefinition, viewDefinition.getQueryId(), restrictionMap, ordersMap,
					new ArrayList<String>(), -1, new HashMap<String, Object>(), true);
		} catch (SystemException e) {
			throw new DataException("findViewQueryCount()", e);
		}
	}

	/**
	 * Only the first option named exactly "BASE_CRITERION" counts; blank text gives null, and
	 * other text is parsed into a restriction tree.
	 */
	private static Restriction getBaseRestriction(ViewDefinition viewDefinition) throws DataException {
		List<ViewOption> options = viewDefinition.getOptions();
		if(options.size() < 0) {
			return null;
		}
		for(ViewOption option : options) {
			if(option.getOptionName().equals("BASE_CRITERION")) {
				String baseCriterion = option.getOptionText();
				if(StringUtils.isNotBlank(baseCriterion)) {
					SearchCriterionParser searchCriterionParser = new SearchCriterionParser();
					NonTerminatingNode baseCriterionNode = searchCriterionParser.parse(baseCriterion);
					return new Restriction(baseCriterionNode);
				} else {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Wraps the single restriction and order list under the "" key, so they become the main
	 * "restriction" and "orderBy" parameters.
	 */
	public static List<DynamicEntity> findByQuery(String viewId, String queryId,
			List<String> selectFields, Restriction restriction, List<Order> orders, int rowLimit)
			throws DataException {
		ViewDefinition viewDef = null;
		try {
			viewDef = ViewModel.getViewDefinitionById(viewId);
		} catch (SystemException e) {
			throw new DataException("findByQuery()", e);
		}
		Map<String, Restriction> restrictions = new HashMap<String, Restriction>();
		restrictions.put("", restriction);
		Map<String, List<Order>> orderMap = new HashMap<String, List<Order>>();
		orderMap.put("", orders);
		Map<String, Object> params = new HashMap<String, Object>();

		return findByViewQuery(viewDef, queryId, restrictions, orderMap, selectFields, rowLimit, params);
	}

	/**
	 * Finds and returns a list of dynamic entities based on specified query.
	 *
	 * @param queryId queryID
	 * @param params  parameter of dynamic entity
	 * @return a list of dynamic entities
	 * @throws DataException exception for find query by name.
	 */
	public static List<DynamicEntity> findByQuery(String queryId, Map<String, Object> params)
			throws DataException {
		// Runs the named statement as given: this method adds no ACL restriction, no default
		// filters and no denied-field masking.
		Connection conn = null;
		SqlSession session = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			session = DaoFactory.getSession(conn);
			return session.selectList(queryId, params);
		}
		catch (Exception e) {
			throw new DataException("020003",
					"Failed to find entity by query: " + queryId, e);
		}
		finally {

			DBUtility.close(session, conn);
		}
	}

	/**
	 * Executes the specified insert sql.
	 *
	 * @param sql sql statement
	 * @throws DataException data exceptions.
	 */
	public static void execInsert(String sql) throws DataException {
		// The SQL text is handed to the mapper under the "sql" key. A connection is opened and
		// closed even when the text is empty, but no statement is run.
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			if (StringUtils.isNotEmpty(sql)) {
				Map params = new HashMap();
				params.put("sql", sql);
				getDynamicEntityMapper(conn).execInsert(params);
			}
		}
		finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Executes the specified delete sql.
	 *
	 * @param sql sql statement
	 * @throws DataException data exceptions.
	 */
	public static void execDelete(String sql) throws DataException {
		// Same pattern as execInsert, but through the mapper's delete statement.
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			if (StringUtils.isNotEmpty(sql)) {
				Map params = new HashMap();
				params.put("sql", sql);
				getDynamicEntityMapper(conn).execDelete(params);
			}
		}
		finally {
			DBUtility.close(conn);
		}
	}

	/**
	 * Executes the query to insert an entity.
	 *
	 * @param queryId queryID
	 * @param params  parameter of dynamic entity
	 * @throws DataException data exceptions.
	 */
	public static void execInsertQuery(String queryId, Map<String, Object> params)
			throws DataException {
		// Nothing is opened when queryId is empty; otherwise the named insert runs on a new
		// session.
		Connection conn = null;
		SqlSession session = null;
		try {
			if (StringUtils.isNotEmpty(queryId)) {
				conn = DaoFactory.getInstance().getConnection();
				session = DaoFactory.getSession(conn);
				session.insert(queryId, params);
			}
		}
		finally {
			DBUtility.close(session, conn);
		}
	}

	/**
	 * Executes the query to update an entity.
	 *
	 * @param queryId queryID
	 * @param params  parameter of dynamic entity
	 * @throws DataException data exceptions.
	 */
	public static void execUpdateQuery(String queryId, Map<String, Object> params)
			throws DataException {
		// Nothing is opened when queryId is empty.
		Connection conn = null;
		SqlSession session = null;
		try {
			if (StringUtils.isNotEmpty(queryId)) {
				conn = DaoFactory.getInstance().getConnection();
				session = DaoFactory.getSession(conn);
				session.update(queryId, params);
			}
		}
		finally {
			DBUtility.close(session, conn);
		}
	}

	/**
	 * Executes the query to delete an entity.
	 *
	 * @param queryId queryID
	 * @param params  parameter of dynamic entity.
	 * @throws DataException data exceptions
	 */
	public static void execDeleteQuery(String queryId, Map<String, Object> params)
			throws DataException {
		Connection conn = null;
		SqlSession session = null;
		try {
			if (StringUtils.isNotEmpty(queryId)) {
				conn = DaoFactory.getInstance().getConnection();
				session = DaoFactory.getSession(conn);
				session.update(queryId, params);
			}
		}
		finally {
			DBUtility.close(session, conn);
		}
	}

	/**
	 * Gets the business entity schema as XML.
	 *
	 * @param entityName    entity name
	 * @param entityVersion entity version
	 * @return the entity schema
	 * @throws DataException data exceptions.
	 */
	public static String getEntitySchema(String entityName, int entityVersion) throws DataException {
		// Returns the XSD text for the definition's module and version, read from the classpath
		// once and then served from the schema cache. An unknown definition returns null, and a
		// read failure becomes error 000012.
		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entityVersion);

		String cache = null;

		if (null != entityDef) {
			String module = entityDef.getModule();
			GenericCacheManager cacheManager = GenericCacheManager.getInstance();
			cache = (String) cacheManager.get(KEY_ENTITY_SCHEMA_CACHE, module + "_" + entityVersion);

			if (cache == null) {
				try {
					cache = IOUtil.readFile(FILE_SRC + module + "_" + entityVersion + SUFFIX_XSD);
				}
				catch (Exception e) {
					throw new DataException("000012",
							"Failed to open the file by path : " + module + "_" + entityVersion
									+ SUFFIX_XSD);
				}

				cacheManager.put(KEY_ENTITY_SCHEMA_CACHE, module + "_" + entityVersion, cache);
			}
		}

		return cache;
	}

	/**
	 * Validates entity xml.
	 *
	 * @param entityName    entity name
	 * @param entityVersion entity version
	 * @param xml           entity xml
	 * @return true, if validation is successful
	 * @throws DataException data exceptions.
	 */
	public static boolean validateEntityXml(String entityName, int entityVersion, String xml)
			throws DataException {
		// Validates the XML while parsing it into a DOM against the module's XSD on the classpath.
		// Errors are gathered by the SAX handler, and any error makes the result false, with the
		// messages joined and logged at debug level. A SystemException from parsing becomes error
		// 030003.
		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityName, entityVersion);

		String xsdPath = FILE_SRC + entityDef.getModule() + "_" + entityVersion + SUFFIX_XSD;
		URL url = DynamicEntityModel.class.getClassLoader().getResource(xsdPath);

		boolean canPassValidate = true;

		SAXErrorHandler defaultHandler = new SAXErrorHandler();
		try {
			XmlUtil.toDOM(new InputSource(new ByteArrayInputStream(xml.getBytes())), url.getPath(),
					defaultHandler);

			if (defaultHandler.getAllErrors().size() > 0) {
				String errorMsg = "The xml can\'t pass the validation of xsd.\n";
				for (Object o : defaultHandler.getAllErrors()) {
					errorMsg += (String) o;
				}
				LOGGER.debug(errorMsg);
				canPassValidate = false;
			}
		}
		catch (SystemException e) {
			throw new DataException("030003",
					"Exception occurs when validating xml of entity.");
		}

		return canPassValidate;
	}

	@Deprecated
	public static String getEntityAsXml(String entityName, int entityVersion, String id)
			throws DataException {
		// Loads the full entity (cache, ACL and masking included) and serializes it; a null entity
		// gives an empty string.
		DynamicEntity entity = getFullEntity(entityName, Integer.valueOf(entityVersion), id);
		return getEntityAsXml(entity);
	}

	/**
	 * Converts xml string into dynamic entity instance.
	 *
	 * @param entityName    entity name
	 * @param entityVersion entity version
	 * @param entityXml     entity xml
	 * @return dynamic entity
	 * @throws DataException data exceptions.
	 */
	public static DynamicEntity toDynamicEntity(String entityName, int entityVersion,
			String entityXml) throws DataException {
		// Validation against the XSD comes first, and a failure throws 030004 before any parsing.
		// The XStream instance uses the dynamic-entity converter and marshalling strategy.
		DynamicEntity entity = null;
		if (validateEntityXml(entityName, entityVersion, entityXml)) {
			XStream xstream = new XStream(new DomDriver());
			xstream.registerConverter(new DynamicEntityConverter());
			xstream.setMarshallingStrategy(new DynamicEntityMarshallingStrategy());

			entity = (DynamicEntity) xstream.fromXML(entityXml);
			
			// Only entities parsed as modified are merged with the stored header; all others are
			// returned exactly as parsed.
			if (entity.isModifiedEntity()){
				entity = mergeWithDBEntity(entity);
			}

		}
		else {
			throw new DataException("030004",
					"Failed to be validated by xsd.");
		}

		return entity;
	}

	/**
	 * Fill up the modified entity's missing meta data fields from database 
	 * to complete the entire modified entity
	 *
	 * @param entity entity
	 * @return dynamic entity
	 * @throws DataException data exceptions.
	 */
	private static DynamicEntity mergeWithDBEntity(DynamicEntity entity) throws DataException {
		// New and deleted entities are returned unchanged. Otherwise the stored header is loaded
		// (with ACL check and masking), and every defined field present in the parsed entity is
		// copied over it. Nested entities and collections are merged recursively when they are
		// modified. Fields absent from the parsed entity keep their stored values, and the stored
		// header object is what gets returned.
		if (entity.isNewEntity() || entity.isDeletedEntity()){
			return entity;
		}
		DynamicEntity headerEntity = getEntityHeaderById(entity.getEntityName(),
				entity.getEntityVersion().intValue(), entity.getId());
		EntityDefinition entitydef = EntityDefModel.getEntityDefinition(entity.getEntityName(),
				entity.getEntityVersion().intValue());
		for (FieldDefinition field : entitydef.getFieldDefinitions()) {
			if (entity.get(field.getFieldId()) instanceof DynamicEntity) {
				DynamicEntity childEntity = (DynamicEntity) entity.get(field.getFieldId());
				if(childEntity.isModifiedEntity()){
					childEntity = mergeWithDBEntity(childEntity);
				}
				headerEntity.put(field.getFieldId(), childEntity);
			}
			else if (entity.get(field.getFieldId()) instanceof Collection) {
				List<DynamicEntity> children = new ArrayList<DynamicEntity>();
				for (DynamicEntity childEntity : entity.getEntityCollection(field.getFieldId())) {
					if(childEntity.isModifiedEntity()){
						childEntity = mergeWithDBEntity(childEntity);
					}
					children.add(childEntity);
				}
				headerEntity.put(field.getFieldId(), children);
			}
			else if (entity.containsKey(field.getFieldId())) {
				headerEntity.put(field.getFieldId(), entity.get(field.getFieldId()));
			}
		}
		return headerEntity;
	}

	/**
	 * Returns every DocUnit of the document with docVersion at most the given version; for version
	 * 3 that is the units of versions 1, 2 and 3.
	 */
	private static List<DynamicEntity> getDocUnitsByVersion(Connection conn, String entityName, String docId, long version, boolean isLatest)
			throws DataException {
		List<DynamicEntity> entities = new ArrayList<DynamicEntity>();
		Criterion criterion = new Criterion("DocUnit");
		criterion.addRestriction(Restriction.eq("docId", docId));
		criterion.addRestriction(Restriction.le("docVersion", version));
		List<DynamicEntity> deleteEntities = findEntities(conn, criterion, false);
		if(deleteEntities != null){
			entities.addAll(deleteEntities);
		}
		return entities;
	}

	/**
	 * Finds the DocUnit whose unitId equals the given ID; findUniqueBy adds an isLatest filter if
	 * DocUnit defines that field.
	 */
	private static DynamicEntity getCurrentDocUnitByVersion(Connection conn, String entityName, String docId)
			throws DataException{
		Criterion criterion = new Criterion("DocUnit");
		criterion.addRestriction(Restriction.eq("unitId", docId));
		return findUniqueBy(conn, criterion, false);
	}

	/**
	 * Loads, for each DocUnit, the entity whose id equals the unit's unitId; units without a
	 * matching row are skipped. Restricting by id keeps findUniqueBy from adding isLatest.
	 */
	private static List<DynamicEntity> getExpiredEntity(Connection conn, String entityName, boolean isLatest,
			List<DynamicEntity> docUnits) throws DataException{
		List<DynamicEntity> entities = new ArrayList<DynamicEntity>();
		for(DynamicEntity docUnit : docUnits) {
			Criterion criterion = new Criterion(entityName);
			criterion.addRestriction(Restriction.eq("id", docUnit.get("unitId")));
			DynamicEntity entity = findUniqueBy(conn, criterion, false);
			if (entity != null) {
				entities.add(entity);
			}
		}
		return entities;
	}
	
	/**
	 * For the latest version of a document, all DocUnits up to that version and their snapshot
	 * entities are deleted. For an older version, only its own DocUnit and the entity it points to
	 * are deleted. Deletion goes through doDeleteEntity, so these rows lose their own table and
	 * link rows but their children are not walked and the cache is not touched.
	 */
	private static void deleteExpireAndDocUnitEntity(String entityName, String docId, long version, boolean isLatest,
			Connection conn)
			throws DataException {
		List<DynamicEntity> deleteEntities = new ArrayList<DynamicEntity>();
		List<DynamicEntity> docUnits = new ArrayList<DynamicEntity>();
		if (isLatest) {
			docUnits.addAll(getDocUnitsByVersion(conn, entityName, docId, version, isLatest));
		} else {
			DynamicEntity docEntity = getCurrentDocUnitByVersion(conn, entityName, docId);
			if(docEntity != null) {
				docUnits.add(docEntity);
			}
		}
		deleteEntities.addAll(docUnits);
		List<DynamicEntity> expiredEntities = getExpiredEntity(conn, entityName, isLatest, docUnits);
		deleteEntities.addAll(expiredEntities);
		for(DynamicEntity deleteEntity : deleteEntities){
			doDeleteEntity(conn, deleteEntity);
		}
	}
	
	/**
	 * Either returns true or throws DataDenyException, so a false result never reaches the caller.
	 * The check is skipped entirely when authorization checking is off.
	 */
	private static boolean checkEntityACL(DynamicEntity entity, AccessRight ar) throws DataException {
		if(AuthorizationUtil.skipAuthorizationChecking()) {
			return true;
		}
		CntUser user = AuthenticationUtil.getUser();
		boolean hasAccess = DataSecurityUtil.hasAccess(user, entity, ar);
		if (!hasAccess) {
			throw new DataDenyException("User [" + (user != null ? user.getUsername() : "")
						+ "] does not have " + ar + " on " + entity.getEntityName()
						+ "[id: " + entity.getId() + ", revision: " + entity.getRevision()
						+ ", ref: " + entity.getReference());
		}
		return true;
	}

	/**
	 * Builds the SQL restriction for an access right. A null result means no condition grants the
	 * right, and findByViewQuery then returns nothing. Expressions are evaluated against a blank
	 * entity of the latest version, with the user when there is one. Default expressions are
	 * removed from the user list so that none appears twice. The result is OR(user) AND
	 * OR(default); for example, user [A, B] and default [B] give (A) AND (B).
	 */
	public static Restriction getACLRestriction(String entityName, int entityVer, AccessRight ar)
			throws DataException {
		CntUser user = AuthenticationUtil.getUser();
		try {
			DynamicEntity dummyEntity = createDynamicEntity(entityName);
			ExpressionContext context = new ExpressionContext(dummyEntity);
			if(user != null) {
				context.setUser(user.getUserEntity());
			}
			List<Condition> allowedUserConditions = DataSecurityUtil.getUserAccessConditions(user,
					entityName, entityVer, ar);
			List<String> allowedUserConditionExpressions = getConditionExpressions(allowedUserConditions);
			if(allowedUserConditionExpressions.size() == 0) {
				return null;
			}
			List<Condition> allowedDefaultConditions = DataSecurityUtil
					.getDefaultAccessConditions(user, entityName, entityVer, ar);
			List<String> allowedDefaultConditionExpressions = getConditionExpressions(allowedDefaultConditions);
			if(allowedDefaultConditionExpressions.size() == 0) {
				return null;
			}
			allowedUserConditionExpressions.removeAll(allowedDefaultConditionExpressions);
			List<Restriction> combinedRestrictions = new ArrayList<Restriction>();
			// first process the user conditions
			convertConditionRestriction(context, allowedUserConditionExpressions, combinedRestrictions);
			// then process the default conditions
			convertConditionRestriction(context, allowedDefaultConditionExpressions, combinedRestrictions);
			// If the removal empties the user list, for example when both lists are just "$ANY",
			// only the default OR group remains.
			return Restriction.and(combinedRestrictions);
		} catch (ExpressionException e) {
			throw new DataException("000001", 
					"getACLRestriction()", e);
		}
	}
	
	/**
	 * Each expression becomes a restriction, and they are joined with OR into one group appended
	 * to the result; an empty list adds no group.
	 */
	private static void convertConditionRestriction(ExpressionContext context, List<String> conditionExpressions,
			List<Restriction> resultRestrictions) throws ExpressionException, DataException {
		if(conditionExpressions.size() == 0) {
			return;
		}
		List<Restriction> userRestrictions = new ArrayList<Restriction>();
		for (String expression : conditionExpressions) {
			userRestrictions.add(ExpressionSQLConverter.toRestriction(expression, context));
		}
		resultRestrictions.add(Restriction.or(userRestrictions));
	}
	
	/**
	 * Extracts the expression strings. As soon as "$ANY" is seen the list becomes exactly
	 * ["$ANY"], dropping the expressions before it and leaving later ones unread; for example [X,
	 * $ANY, Y] gives ["$ANY"]. Null or empty input gives an empty list.
	 */
	private static List<String> getConditionExpressions(List<Condition> conditions)
			throws ExpressionException, DataException {
		List<String> restrictionExpressions = new ArrayList<String>();
		if (CollectionUtils.isEmpty(conditions)) {
			//empty, no any bypass restrictions
			return restrictionExpressions;
		}
		for (Condition c : conditions) {
			if (StringUtils.equals(c.getExpression(), "$ANY")) {
				// we have to break here because there
				// already is a $ANY Condition, means it is ok and no need to check other expressions
				restrictionExpressions.clear();
				restrictionExpressions.add("$ANY");
				LOGGER.debug("Condition = $ANY, clear the restriction");
				break;
			}
			LOGGER.debug("Add Restriction: "+c.getExpression());
			restrictionExpressions.add(c.getExpression());
		}
		return restrictionExpressions;
	}

	/**
	 * Converts dynamic entity instance into xml string.
	 *
	 * @param entity dynamic entity
	 * @return entity xml
	 * @throws DataException data exceptions.
	 */
	@Deprecated
	public static String getEntityAsXml(DynamicEntity entity) throws DataException {
		// Compact XML from the core dynamic-entity converter, with no XML declaration; a null
		// entity gives an empty string.
		StringWriter sw = null;
		try {
			sw = new StringWriter();
			if (entity != null) {
				XStream xstream = new XStream(new DomDriver());
				xstream.registerConverter(new DynamicEntityConverter());
				xstream.setMarshallingStrategy(new DynamicEntityMarshallingStrategy());
				xstream.marshal(entity, new CompactWriter(sw));
			}

			return sw.toString();
		}
		finally {
			IOUtils.closeQuietly(sw);
		}
	}

	/**
	 * Converts dynamic entity instance into xml string with full xml format.
	 *
	 * @param entity dynamic entity
	 * @return entity xml
	 * @throws DataException data exceptions.
	 */
	public static String toFullXml(DynamicEntity entity) throws DataException {
		return toXml(entity, Boolean.TRUE);
	}

	/**
	 * Converts dynamic entity instance into xml string with light xml format.
	 *
	 * @param entity dynamic entity
	 * @return entity xml
	 * @throws DataException data exceptions.
	 */
	public static String toLightXml(DynamicEntity entity) throws DataException {
		return toXml(entity, Boolean.FALSE);
	}

	/**
	 * Writes a UTF-8 declaration and then the entity through the integration converter, which is
	 * told whether to produce full or light output, and decodes the bytes as UTF-8. A null entity
	 * returns null, and failures are wrapped as 000001.
	 */
	private static String toXml(DynamicEntity entity, boolean fullXml) throws DataException {
		Writer writer = null;
		try {
			String xml = null;
			if (entity != null) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				writer = new OutputStreamWriter(outputStream, "UTF-8");
				writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
				XStream xstream = new XStream(new DomDriver());

				xstream.registerConverter(new com.core.cbx.integration.xml.DynamicEntityConverter(fullXml));
				xstream.setMarshallingStrategy(new DynamicEntityMarshallingStrategy());
				xstream.marshal(entity, new CompactWriter(writer));
				xml = outputStream.toString("UTF-8");
			}

			return xml;
		}
		catch (Exception e) {
			throw new DataException("000001", "toXml()", e);
		}
		finally {
			IOUtils.closeQuietly(writer);
		}
	}

	/**
	 * Finds the DocUnit for this document, version and domain, then loads the snapshot entity it
	 * points to with children. The entity's own domain is used, falling back to the user's current
	 * domain. Restricting the snapshot by id keeps both the isLatest and the isForReference
	 * defaults from being added, so older versions stay reachable.
	 */
	public static DynamicEntity getVersionEntity(DynamicEntity currentEntity, Long version)
			throws DataException {
		DynamicEntity versionEntity = null;
		String domainId = currentEntity.getDomainId();
		if(StringUtils.isEmpty(domainId)) {
			domainId = AuthenticationUtil.getUserCurrentDomainId();
		}
		String name = currentEntity.getEntityName();
		// get docUnit by entity name, doc version, domain and doc ID
		Criterion criterion = new Criterion("DocUnit");
		Restriction resEntityName = Restriction.eq("refEntityName", name);
		Restriction resEntityVer = Restriction.eq("docVersion", version);
		Restriction resDomain = Restriction.eq("domainId", domainId);
		Restriction resDocId = Restriction.eq("docId", currentEntity.getId());
		criterion.addRestriction(Restriction.and(resEntityName, resEntityVer, resDomain, resDocId));
		DynamicEntity docUnit = findUniqueBy(criterion, false);
		if (docUnit != null) {
			String id = (String) docUnit.get("unitId");
			Criterion cri = new Criterion(name);
			Restriction resId = Restriction.eq("id", id);
			cri.addRestriction(resId);
			versionEntity = findUniqueBy(cri, true);
		}
		return versionEntity;
	}

	/**
	 * The clone gets fresh identities throughout its tree, so saving it creates new rows instead
	 * of overwriting the source.
	 */
	public static DynamicEntity copyForHistory(DynamicEntity entity) throws DataException {
		DynamicEntity copy = entity.clone();
		resetIdForHistoryClonedEntity(copy);

		return copy;
	}

	/**
	 * Recursively marks the clone and its owned entities as new and gives each a new UUID. For
	 * managed entity-type fields (type starting with "entity", ignoring case) and for children
	 * collections, the field named by the lookup key is cleared on each child before recursing.
	 */
	private static void resetIdForHistoryClonedEntity(DynamicEntity entityClone)
			throws DataException {
		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(entityClone.getEntityName(),
					entityClone.getEntityVersion());
		entityClone.setNewEnity();
		entityClone.setId(UUIDGenerator.getUUID());
		for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
			if(StringUtils.startsWithIgnoreCase(fieldDef.getFieldType(), "entity")
					&& fieldDef.getManaged()) {
				DynamicEntity childEntity = (DynamicEntity)entityClone.get(fieldDef.getFieldId());
				if(childEntity != null) {
					childEntity.put(fieldDef.getEntityLookupKey(), null);
					resetIdForHistoryClonedEntity(childEntity);
				}
				// A managed entity field is fully handled here, so the children check below is
				// skipped for it.
				continue;
			}
			if (EntityDefModel.isChildrenType(fieldDef.getFieldType())) {
				Collection<DynamicEntity> childEntities = (Collection<DynamicEntity>) entityClone
						.get(fieldDef.getFieldId());
				if (childEntities == null){
					continue;
				}
				for (DynamicEntity childEntity : childEntities) {
					childEntity.put(fieldDef.getEntityLookupKey(), null);
					resetIdForHistoryClonedEntity(childEntity);
				}
			}
		}
	}

	/**
	 * Converts xml string into dynamic entity instance without validation.
	 *
	 * @param entityName    entity name
	 * @param entityVersion entity version
	 * @param entityXml     entity xml
	 * @return dynamic entity
	 * @throws DataException data exceptions.
	 */
	public static DynamicEntity toDynamicEntityWithoutValidation(String entityName,
			int entityVersion, String entityXml) throws DataException {
		// Same conversion as toDynamicEntity, but the XSD check is skipped; modified entities are
		// still merged with the stored header.
		DynamicEntity entity = null;

		XStream xstream = new XStream(new DomDriver());
		xstream.registerConverter(new DynamicEntityConverter());
		xstream.setMarshallingStrategy(new DynamicEntityMarshallingStrategy());

		entity = (DynamicEntity) xstream.fromXML(entityXml);
		
		if (entity.isModifiedEntity()){
			entity = mergeWithDBEntity(entity);
		}

		return entity;
	}

	/**
	 * A new entity counts as latest. Otherwise the stored revision is read and compared with
	 * Long.equals, so a missing row (empty map) or a mismatch gives false. A lookup failure is
	 * logged and also gives false.
	 */
	public static boolean isDocLatestRevision(DynamicEntity doc) {
		if(doc == null) {
			return false;
		}
		if(doc.isNewEntity()) {
			return true;
		}
		try {
			List<String> selectFields = new ArrayList<String>();
			selectFields.add("revision");
			Map<String, Object> dbEntity = findUniqueSimpleFieldsBy(doc.getEntityName(),
				"id", doc.getId(), selectFields);
			Long revision = (Long)dbEntity.get("revision");
			return revision != null && revision.equals(doc.getRevision());
		}
		catch (DataException e) {
			LOGGER.warn("WARN", "Cannot check the doc latest revision", e);
			return false;
		}
	}

	/**
	 * Uses the latest definition version; an unknown entity name returns null rather than
	 * throwing.
	 */
	public static DynamicEntity getFullEntity(String entityName, String id) throws DataException {
		DynamicEntity entity = null;
		Integer latestVersion = EntityDefManager.getLatestEntityVersion(entityName);
		if(latestVersion == null){
			return entity;
		}
		entity = getFullEntity(entityName, latestVersion, id);
		return entity;
	}

	/**
	 * Latest-version shortcut for the header load; an unknown entity name returns null.
	 */
	public static DynamicEntity getEntityHeaderById(String entityName, String id) throws DataException {
		DynamicEntity entity = null;
		Integer latestVersion = EntityDefManager.getLatestEntityVersion(entityName);
		if(latestVersion == null){
			return entity;
		}
		entity = getEntityHeaderById(entityName, latestVersion.intValue(), id);
		return entity;
	}

	/**
	 * Requires a refNo field at the latest version and returns null when it is absent. The
	 * isLatest filter is added explicitly so only the current version matches.
	 */
	public static DynamicEntity getLatestEntityByRefNo(String entityName, String refNo, boolean loadChild) throws DataException{
		Integer entityVer = EntityDefManager.getLatestEntityVersion(entityName);
		if (!isFieldExists(entityName, entityVer, "refNo")) {
			LOGGER.warn("getLatestEntityByRefNo", "refNo is not defined for the entity " + entityName);
			return null;
		}
		Criterion criterion = new Criterion(entityName);
		criterion.addRestriction(Restriction.eq("refNo", refNo));
		//There may be different versions of this entity exist,but only the latest version is needed.
		if (isFieldExists(entityName, entityVer, "isLatest")) {
			criterion.addRestriction(Restriction.eq("isLatest", true));
		}
		return findUniqueBy(criterion, loadChild);
	}

	/**
	 * Checks the field at one specific definition version, unlike EntityDefManager.isFieldExists,
	 * which takes no version.
	 */
	private static boolean isFieldExists(String entityName, Integer entityVer, String fieldId) throws DataException{
		return EntityDefManager.getFieldDefinition(entityName, entityVer, fieldId) != null;
	}

	/**
	 * Applies defaulting rules to a new entity; with no main entity given, the new entity stands
	 * in as its own main entity.
	 */
	public static DynamicEntity createDefaultEntity(String entityName, DynamicEntity parentEntity, DynamicEntity mainEntity, String sectionId) throws DataException{
		DynamicEntity entity = createDynamicEntity(entityName);
		if (mainEntity == null) {
			DefaultModel.applyDefault(entity, parentEntity, entity, sectionId);
		} else {
			DefaultModel.applyDefault(entity, parentEntity, mainEntity, sectionId);
		}
		return entity;
	}

	/**
	 * A main entity defaults against itself. A child defaults against a blank main entity of its
	 * module, with the section taken from the second-to-last segment of the id field path. For
	 * example, "a.b.id" gives "b", while a path of two or fewer segments gives "".
	 */
	public static DynamicEntity createDefaultEntity(String entityName) throws DataException{
		DynamicEntity entity = createDynamicEntity(entityName);
		if(EntityDefManager.isMainEntity(entityName)){
			DefaultModel.applyDefault(entity, null, entity, null);
		} else{
			String module = EntityDefManager.getModuleCodeByEntityName(entityName);
			String mainEntityName = EntityDefManager.getMainEntityNameInModule(module);
			DynamicEntity mainEntity = createDynamicEntity(mainEntityName);
			EntityDefinition entityDefinition = EntityDefManager.getLatestEntityDefinition(entityName);
			FieldDefinition fieldDefinition = entityDefinition.getFieldDefinition("id");
			String fieldPath = fieldDefinition.getFieldPath();
			String[] fieldPathMessage = StringUtils.split(fieldPath,".");
			String sectionId = "";
			if (fieldPathMessage.length > 2){
				sectionId = fieldPathMessage[fieldPathMessage.length-2];
			}
			DefaultModel.applyDefault(entity, null, mainEntity, sectionId);
		}
		return entity;
	}

	/**
	 * Archives the copy stored before this save, taken from the cache or loaded in full, but only
	 * when its version is lower than the entity's new version; for example, stored 2 and new 3
	 * archives version 2. The payload is the Base64 text of the serialized stored copy. In
	 * asynchronous mode the command is sent and null is returned; otherwise the command is
	 * returned for saveEntity to run after the save.
	 */
	private static Command archiveDocVersion(Connection conn, DynamicEntity entity, boolean asyncArchiveDocVersion) throws DataException {
		Command command = null;
		String entityName = entity.getEntityName();
		Long version = entity.getVersion();
		String entityId = entity.getId();
		DynamicEntity copyEntity = DynamicEntityCacheManager.get(entityName, entityId);
		if (copyEntity == null) {
			copyEntity = getFullEntity(entityName, entityId);
		}
		// archive only when the stored version is older than the modified entity version
		if(copyEntity != null && copyEntity.getVersion() != null && copyEntity.getVersion() < version) {
			command = new Command();
			command.setId(UUIDGenerator.getUUID());
			command.setCommandType("VersionAndHistory");
			command.setDomainId(AuthenticationUtil.getUserCurrentDomainId());
			command.setLoginId(AuthenticationUtil.getUser().getUsername());
			command.setReference(entity.getId());
			command.setReference1("Version");
			List<String> payloads = new ArrayList<String>();
			payloads.add(Base64.encodeBase64String(SerializationManager.serialize(copyEntity)));
			command.setPayloads(payloads);
			if(asyncArchiveDocVersion) {
				DocVersionHelper.sendVersionHistoryCommand(command);
				return null;
			} else {
				return command;
			}
		}
		return command;
	}

	/**
	 * Finds the DocUnit for the document and version, then loads the full entity named by its
	 * unitId; findUniqueBy may add an isLatest filter to the DocUnit query.
	 */
	public static DynamicEntity getFullEntityByDocVersion(String entityName, String docId, int docVersion)
			throws DataException {
		DynamicEntity fullEntity = null;
		Criterion criterion = new Criterion("DocUnit");
		criterion.addRestriction(Restriction.eq("docId", docId));
		criterion.addRestriction(Restriction.eq("docVersion", docVersion));
		DynamicEntity docUnit = findUniqueBy(criterion, true);

		if (docUnit != null) {
			String unitId = docUnit.getString("unitId");
			fullEntity = getFullEntity(entityName, unitId);
		}
		return fullEntity;
	}

	/**
	 * Same DocUnit lookup as getFullEntityByDocVersion, but only the header of the referenced
	 * entity is loaded.
	 */
	public static DynamicEntity getEntityHeaderByDocVersion(String entityName, String docId, int docVersion)
			throws DataException {
		DynamicEntity entity = null;
		Criterion criterion = new Criterion("DocUnit");
		criterion.addRestriction(Restriction.eq("docId", docId));
		criterion.addRestriction(Restriction.eq("docVersion", docVersion));
		DynamicEntity docUnit = findUniqueBy(criterion, true);

		if (docUnit != null) {
			String unitId = docUnit.getString("unitId");
			entity = getEntityHeaderById(entityName, unitId);
		}
		return entity;
	}

	/**
	 * Requires the definition option to be "all" or a positive number, where non-numeric text
	 * counts as -1. The entity-specific setting for the user's current domain is read first, then
	 * the general one, and if both are blank tracking is on. Otherwise BooleanUtils.toBoolean
	 * decides. For example, option "5" with no setting gives true, option "0" gives false, and
	 * option "all" with setting "false" gives false.
	 */
	public static boolean isVersionTrackingEnabled(String entityName) throws DataException {
		boolean result = false;
		if (StringUtils.isEmpty(entityName)) {
			return result;
		}

		EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);

		if (entityDef == null) {
			return result;
		}

		String versionTracking = entityDef.getVersionTracking();
		// only when the 'versionTracking' option is 'all' or a positive number
		if (StringUtils.equalsIgnoreCase(versionTracking, OPTION_ALL)
				|| NumberUtils.toLong(versionTracking, -1) > 0) {
			String verTracking = SystemConfigManager.getInstance()
					.getConfigValue(KEY_VERSION_TRACKING + "." + entityName,
							AuthenticationUtil.getUserCurrentDomainId());
			if (StringUtils.isBlank(verTracking)) {
				verTracking = SystemConfigManager.getInstance()
					.getConfigValue(KEY_VERSION_TRACKING, AuthenticationUtil.getUserCurrentDomainId());
			}

			//is empty, means need to show the default value.
			if (StringUtils.isBlank(verTracking)) {
				return true;
			}

			result = BooleanUtils.toBoolean(verTracking);
		}

		return result;
	}

	/**
	 * Views show only the latest version unless their first LATEST_VERSION option with non-empty
	 * text converts to false.
	 */
	private static boolean isShowLatestVersionData(ViewDefinition viewDef){
		boolean isLatest = true;
		List<ViewOption> options = viewDef.getOptions();
		if(CollectionUtils.isNotEmpty(options)){
			for (ViewOption option : options) {
				String optionText = option.getOptionText();
				if(StringUtils.equals(option.getOptionName(), "LATEST_VERSION")
						&& StringUtils.isNotEmpty(optionText)){
					isLatest = BooleanUtils.toBoolean(optionText);
					break;
				}
			}
		}
		return isLatest;
	}

	public static DynamicEntity getEntityByDocRevision(String entityName, String id, int revision) throws DataException {
		return DocRevisionModel.loadEntityByRevision(entityName, id, revision);
	}

	/**
	 * Same configuration lookup as isVersionTrackingEnabled, except that a blank revisionTracking
	 * option also qualifies; for example, a blank option with no setting gives true.
	 */
	public static boolean isRevisionCheckingEnabled(String entityName) throws DataException {
		boolean result = false;
		if (StringUtils.isEmpty(entityName)) {
			return result;
		}

		EntityDefinition entityDef = EntityDefManager.getLatestEntityDefinition(entityName);

		if (entityDef == null) {
			return result;
		}

		String revisionTracking = entityDef.getRevisionTracking();
		// only when the 'revisionTracking' option is blank, 'all' or a positive number
		if (StringUtils.isBlank(revisionTracking)
				|| StringUtils.equalsIgnoreCase(revisionTracking, OPTION_ALL)
				|| NumberUtils.toLong(revisionTracking, -1) > 0) {
			String revisionTrack = SystemConfigManager.getInstance()
					.getConfigValue(KEY_REVISION_TRACKING + "." + entityName,
							AuthenticationUtil.getUserCurrentDomainId());
			if (StringUtils.isBlank(revisionTrack)) {
				revisionTrack = SystemConfigManager.getInstance()
					.getConfigValue(KEY_REVISION_TRACKING, AuthenticationUtil.getUserCurrentDomainId());
			}

			//is empty, means need to show the default value.
			if (StringUtils.isBlank(revisionTrack)) {
				return true;
			}

			result = BooleanUtils.toBoolean(revisionTrack);
		}

		return result;
	}

	/**
	 * A null entity is returned as null. The context map, keyed by identity hash code, lets shared
	 * or circular references reuse one copy.
	 */
	public static DynamicEntity copyForDelivery(DynamicEntity e, List<String> unRefFieldDefIds) throws DataException {
		if (e == null) {
			return e;
		}

		Map<Integer, Object> context = new HashMap<Integer, Object>();
		return copyForDelivery(e, context, unRefFieldDefIds);
	}

	/**
	 * The copy is registered in the context before any field is visited, so a reference back to
	 * this entity reuses it instead of recursing forever.
	 */
	private static DynamicEntity copyForDelivery(DynamicEntity e, Map<Integer, Object> context, List<String> unRefFieldDefIds) throws DataException {
		String entityName = e.getEntityName();
		Integer entityVer = e.getEntityVersion();

		DynamicEntityImp dei = new DynamicEntityImp(entityName, entityVer);
		context.put(System.identityHashCode(e), dei);

		EntityDefinition entityDef = EntityDefManager.getEntityDefinition(e.getEntityName(), e.getEntityVersion());
		String curModule = EntityDefManager.getModuleCodeByEntityName(e.getEntityName());

		for (FieldDefinition fieldDef : entityDef.getFieldDefinitions()) {
			String fieldId = fieldDef.getFieldId();
			Object value = e.get(fieldId);

			// Collection elements are always copied, whatever module they belong to, reusing
			// earlier copies from the context.
			if (value instanceof Collection) {
				List<DynamicEntity> children = new ArrayList<DynamicEntity>();

				for (DynamicEntity de : (Collection<DynamicEntity>) value) {
					DynamicEntity eClone = (DynamicEntity) context.get(System.identityHashCode(de));

					if (eClone == null) {
						eClone = copyForDelivery(de, context, unRefFieldDefIds);
					}

					children.add(eClone);
				}

				dei.put(fieldId, children);
			}
			else if (EntityDefModel.isEntityType(fieldDef.getFieldType()) && value instanceof DynamicEntity) {
				String module = EntityDefManager.getModuleCodeByEntityName(((DynamicEntity)value).getEntityName());
				DynamicEntity de = (DynamicEntity) value;
				DynamicEntity eClone = (DynamicEntity) context.get(System.identityHashCode(de));

				if (eClone == null) {
					// An entity in the same module is copied deeply. An entity from another module
					// copies only its transitive fields, marked for reference unless this field
					// definition's ID appears in unRefFieldDefIds.
					if (StringUtils.equals(module, curModule)) {
						eClone = copyForDelivery(de, context, unRefFieldDefIds);
					}
					else {
						List<String> transitiveFields = fieldDef.getTransitiveFieldLists();

						boolean isForReference = CollectionUtils.isEmpty(unRefFieldDefIds) || !unRefFieldDefIds.contains(fieldDef.getId());
						eClone = de.copyByTransitiveFields(context, transitiveFields, isForReference);
					}
				}

				dei.put(fieldId, eClone);
			}
			else if (StringUtils.startsWith(fieldDef.getFieldType(), "id") ||
					EntityDefModel.isEntityLinkFieldType(fieldDef.getFieldType())) {
				// do not copy IDs & Link fields
				dei.put(fieldId, null);
			}
			else {
				// Any other value is placed into the copy by reference, not cloned.
				dei.put(fieldId, value);
			}
		}

		// The result has no ID, is new and initiated, and belongs to the user's working domain as
		// its hub domain.
		dei.setId(null);
		dei.setNewEnity();
		dei.setInitiated();
		dei.setHubDomainId(AuthenticationUtil.getUserWorkingDomainId());

		return dei;
	}

	/**
	 * Replaces everything except the system fields in two passes. First the original is cleared:
	 * children in collection fields are marked deleted but kept, and every other value is set to
	 * null. Then the update's values are copied in, with its children reset and appended after the
	 * deleted ones. The update's child objects themselves are moved and modified.
	 */
	public static void replaceEntityContent(DynamicEntity original, DynamicEntity update) throws DataException {
		if (original == null || update == null) {
			return;
		}
		Set<String> systemFields = new HashSet<String>(Arrays.asList("id", "revision",
				"domainId", "entityVersion", "version", "status",
				"docStatus", "editingStatus", "isLatest"));
		for(Map.Entry<String, Object> entry: original.entrySet()) {
			String fieldId = entry.getKey();
			if(systemFields.contains(fieldId)) {
				continue;
			}
			if(entry.getValue() instanceof Collection) {
				FieldDefinition fd = EntityDefManager.getFieldDefinition(original.getEntityName(), original.getEntityVersion(), fieldId);
				if (EntityDefModel.isCollectionFieldType(fd.getFieldType())) {
					Collection<DynamicEntity> childrens = original.getEntityCollection(fieldId);
					if (CollectionUtils.isEmpty(childrens)) {
						continue;
					}
					for (DynamicEntity child : childrens) {
						child.setDeletedEntity();
					}
				} else {
					original.put(fieldId, null);
				}
			}
			else {
				original.put(fieldId, null);
			}
		}
		for (Map.Entry<String, Object> entry : update.entrySet()) {
			String fieldId = entry.getKey();
			if (systemFields.contains(fieldId)) {
				continue;
			}
			Object value = entry.getValue();
			if (value instanceof Collection) {
				FieldDefinition fd = EntityDefManager.getFieldDefinition(original.getEntityName(), original.getEntityVersion(), fieldId);
				if (EntityDefModel.isCollectionFieldType(fd.getFieldType())) {
					Collection<DynamicEntity> childrens = update.getEntityCollection(fieldId);
					if (CollectionUtils.isEmpty(childrens)) {
						continue;
					}
					Collection<DynamicEntity> coll = original.getEntityCollection(fieldId);
					if (coll == null) {
						coll = new ArrayList<DynamicEntity>();
						original.put(fieldId, coll);
					}
					for (DynamicEntity child : childrens) {
						child.resetMetaData();
						coll.add(child);
					}
				} else {
					original.put(fieldId, value);
				}
			}
			else {
				original.put(fieldId, value);
			}
		}
	}

	/**
	 * Merges the update into the original instead of clearing it. Non-collection values are copied
	 * first. Then, per collection field, new children are appended and existing children matched
	 * by ID are either marked deleted or merged recursively. Original children that are absent
	 * from the update, and children whose ID has no match, stay as they are.
	 */
	public static void deepReplaceEntityContent(DynamicEntity original, DynamicEntity update)
			throws DataException {
		if (original == null || update == null) {
			return;
		}
		Set<String> systemFields = new HashSet<String>(Arrays.asList("id", "revision", "domainId",
				"entityVersion", "version", "status", "docStatus", "editingStatus",
				"isLatest"));
		for (Map.Entry<String, Object> entry : update.entrySet()) {
			String fieldId = entry.getKey();
			if (systemFields.contains(fieldId)) {
				continue;
			}
			Object value = entry.getValue();
			if (!(value instanceof Collection)) {
				original.put(fieldId, value);
			}
		}
		for (Map.Entry<String, Object> entry : update.entrySet()) {
			String fieldId = entry.getKey();
			if (systemFields.contains(fieldId)) {
				continue;
			}
			FieldDefinition fd = EntityDefManager.getFieldDefinition(original.getEntityName(), original.getEntityVersion(), fieldId);
			if (fd != null && EntityDefModel.isCollectionFieldType(fd.getFieldType())) {
				Collection<DynamicEntity> updatedChildren = update.getEntityCollection(fieldId);
				if (CollectionUtils.isEmpty(updatedChildren)) {
					continue;
				}
				Collection<DynamicEntity> originalChildren = original.getEntityCollection(fieldId);
				if (originalChildren == null) {
					originalChildren = new ArrayList<DynamicEntity>();
					original.put(fieldId, originalChildren);
				}
				// loop through updated children, find the matched original child by id, and do the replacement
				for (DynamicEntity updatedChild : updatedChildren) {
					if (updatedChild.isNewEntity()) {
						originalChildren.add(updatedChild);
					} else {
						DynamicEntity originalChild = findMatchedIdEntity(originalChildren, updatedChild.getId());
						if (originalChild == null) {
							LOGGER.debug(String.format("Cannot find the matched originalChild. Entity: %1$s[%2$s], collection: %3$s, id=%4$s",
									original.getEntityName(), original.getId(), fieldId, updatedChild.getId()));
							continue;
						}
						if (updatedChild.isDeletedEntity()) {
							originalChild.setDeletedEntity();
						} else {
							deepReplaceEntityContent(originalChild, updatedChild);
						}
					}
				}
			}
		}
	}

	/**
	 * Linear search by ID; StringUtils.equals treats two null IDs as equal, so a null id matches
	 * the first child without an ID.
	 */
	private static DynamicEntity findMatchedIdEntity (Collection < DynamicEntity > children, String id){
		for (DynamicEntity child : children) {
			if (StringUtils.equals(child.getId(), id)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Every fetch flag is off, so only the entity's own columns are loaded, without code-list or
	 * linked fields. isLatest = true is added unless the lookup is by id (ignoring case). A null
	 * select list means all columns. A DataException is wrapped again as 020001.
	 */
	public static List<Map<String, Object>> findEntitySimpleFieldsBy(String entityName, String propertyName, Object propertyValue, List<String> selectFields)
			throws DataException {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Connection conn = null;
		try {
			conn = DaoFactory.getInstance().getConnection();
			Criterion criterion = new Criterion(entityName);
			criterion.setSelectFields(selectFields);
			criterion.addRestriction(Restriction.eq(propertyName, propertyValue));
			if(!StringUtils.equalsIgnoreCase(propertyName, "id") && EntityDefManager.isFieldExists(entityName, "isLatest")) {
				criterion.addRestriction(Restriction.eq("isLatest", Boolean.TRUE));
			}
			List<DynamicEntity> entities = findEntities(conn, criterion, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
			if (CollectionUtils.isNotEmpty(entities)) {
				result.addAll(entities);
			}
		} catch(DataException e) {
			throw new DataException("020001",
				"Failed to find entities", e);
		}
		finally {
			DBUtility.close(conn);
		}
		return result;
	}

	public static List<Map<String, Object>> findEntitySimpleFieldsBy(String entityName, String propertyName, Object propertyValue)
			throws DataException {
		return findEntitySimpleFieldsBy(entityName, propertyName, propertyValue, null);
	}

	/**
	 * Returns the first matching row, or an empty map when none match, never null; callers test
	 * size() to detect absence.
	 */
	public static Map<String, Object> findUniqueSimpleFieldsBy(String entityName, String propertyName, Object propertyValue, List<String> selectFields)
			throws DataException {
		Map<String, Object> result = new HashMap<String, Object>();
		List<Map<String, Object>> entities = findEntitySimpleFieldsBy(entityName, propertyName, propertyValue, selectFields);
		if (CollectionUtils.isNotEmpty(entities)) {
			result = entities.get(0);
		}
		return result;
	}

	public static Map<String, Object> findUniqueSimpleFieldsBy(String entityName, String propertyName, Object propertyValue)
			throws DataException {
		return findUniqueSimpleFieldsBy(entityName, propertyName, propertyValue, null);
	}

	public static Map<String, Object> getEntitySimpleFieldsById(String entityName, String id) throws DataException {
		return findUniqueSimpleFieldsBy(entityName, "id", id);
	}

	/**
	 * True only when editingStatus is "confirmed" and this change touched editingStatus or
	 * version. A document that is already confirmed and has only other fields edited gives false.
	 */
	private static boolean isEntityVersionConfirmed(DynamicEntity entity) {
		boolean result = Boolean.FALSE;
		if(entity == null) {
			return result;
		}

		if (StringUtils.equals(entity.getString("editingStatus"),
				"confirmed")
				&& (entity.getModifiedValueMap().containsKey("editingStatus")
						|| entity.getModifiedValueMap().containsKey("version"))) {
			result = Boolean.TRUE;
		}
		return result;
	}

	/**
	 * Deep copy through in-memory Java serialization, so every object reachable from the entity
	 * must be Serializable; any failure is wrapped as a DataException.
	 */
	public static DynamicEntity deepCloneEntityBySerialization (DynamicEntity e) throws DataException{
		if (e == null) {
			return e;
		}

		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(e);

			bais = new ByteArrayInputStream(baos.toByteArray());
			ois = new ObjectInputStream(bais);
			return (DynamicEntity) ois.readObject();
		} catch (Exception ex) {
			throw new DataException("deepCloneDynamicEntity()", "Failed to clone entity for cache", ex);
		}
		finally {
			IOUtils.closeQuietly(baos);
			IOUtils.closeQuietly(oos);
			IOUtils.closeQuietly(bais);
			IOUtils.closeQuietly(ois);
		}
	}

	/**
	 * Builds the cache entry for a main entity in a new background thread; other entity names are
	 * ignored. The cache is checked again while holding the shared lock, so queued requests for
	 * the same entity skip once the first one has loaded it. Failures are only logged.
	 */
	public static void asyncBuildEntityCache(final String entityName, final String id) {
		if(!EntityDefManager.isMainEntity(entityName)) {
			return;
		}
		LOGGER.debug("Try to async build cache for: " + entityName + ", id: " + id);
		new Thread() {
			@Override
			public void run() {
				synchronized(CACHE_LOCK_OBJECT) {
					try {
						if (DynamicEntityCacheManager
								.getEntityCacheWrapper(entityName, id) == null) {
							LOGGER.debug("Async build cache for: " + entityName 
									+ ", id: " + id);
							getFullEntity(entityName, id);
						}
					} catch (Exception e) {
						// don't blow up any exceptions here
						LOGGER.warn("WARN",
							"There is an Exception occured when processing save audit messages", e);
					}
				}
			}
		}.start();
	}

	/**
	 * Requires a refNo field. The ID is resolved by reference and version first, then the full
	 * entity is loaded; no match gives null.
	 */
	public static DynamicEntity getMainEntityByRefAndVersion(String entityName, String refNo, long version) throws DataException {
		if (!EntityDefManager.isFieldExists(entityName, "refNo")) {
			LOGGER.warn("getLatestEntityByRefNo",
					"refNo is not defined for the entity " + entityName);
			return null;
		}
		String id = getMainEntityIdByRefAndVersion(entityName, refNo, version);
		if(StringUtils.isNotEmpty(id)) {
			return getFullEntity(entityName, id);
		} else {
			return null;
		}
	}

	/**
	 * Only main entities are accepted. Rows match on refNo and version, only id is selected, and
	 * rows are ordered by status when that field exists, so the first row has the lowest status.
	 * findEntities still excludes rows flagged for reference.
	 */
	public static String getMainEntityIdByRefAndVersion(String entityName, String refNo, long version) throws DataException {
		if (!EntityDefManager.isMainEntity(entityName)) {
			LOGGER.warn("getMainEntityIdByRefAndVersion", "Not a main entity " + entityName);
			return null;
		}
		String id = null;
		if (StringUtils.isEmpty(id)) {
			Criterion criterion = new Criterion(entityName);
			criterion.addRestriction(Restriction.eq("refNo", refNo));
			criterion.addRestriction(Restriction.eq("version", version));
			if(EntityDefManager.isFieldExists(entityName, "status")) {
				criterion.addOrder(Order.asc("status"));
			}
			criterion.setSelectFields(Arrays.asList(new String[] {"id"}));
			List<DynamicEntity> results = findEntities(criterion, Boolean.FALSE);

			if (results.size() > 0) {
				id = results.get(0).getId();
			}
		}

		return id;
	}

	/**
	 * A main entity name is looked up directly by refNo, and mainRefNo is ignored. Otherwise the
	 * main entity is found by mainRefNo and version, taken from the cache or loaded in full and
	 * wrapped locally, and the child is picked out of that wrapper by its own refNo. A missing
	 * main entity name or main ID gives null.
	 */
	public static DynamicEntity getChilEntityByRefAndVersion(String childEntityName, String mainRefNo,
			long version, String refNo) throws DataException {

		if(EntityDefManager.isMainEntity(childEntityName)) {
			return getMainEntityByRefAndVersion(childEntityName, refNo, version);
		}
		String mainEntityName = EntityDefManager.getMainEntityName(childEntityName);
		if (StringUtils.isBlank(mainEntityName)) {
			LOGGER.warn("getChilEntityByRefAndVersion",
					"Failed to find main entity name by " + childEntityName);
			return null;
		}
		DynamicEntity result = null;
		String mainId = getMainEntityIdByRefAndVersion(mainEntityName, mainRefNo, version);
		if (StringUtils.isNotBlank(mainId)) {
			EntityCacheWrapper wrapper = DynamicEntityCacheManager.getEntityCacheWrapper(mainEntityName,
					mainId);
			if (wrapper == null) {
				DynamicEntity mainEntity = getFullEntity(mainEntityName, mainId);
				if (mainEntity != null) {
					wrapper = new EntityCacheWrapper(mainEntity);
				}
			}
			if (wrapper != null) {
				result = wrapper.getEntityByReference(childEntityName, refNo);
			}
		}
		return result;
	}
}

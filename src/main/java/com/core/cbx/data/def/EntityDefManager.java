/*
 * Parses entity-definitions.xml from the classpath once, when the class initializes, into a map
 * from entity name to a TreeMap of that entity's definitions by version, which the lookups below
 * only read. load builds each EntityDefinition from the entity element's attributes. It then adds
 * the implicit system fields for the entity's type through addField, then the declared field
 * elements, and finally rewrites the field paths of entities reached through children fields.
 * Lookups without a version take the highest version, and module-wide searches look only at the
 * latest version of each entity, in the order entities first appear in the file.
 */
package com.core.cbx.data.def;

import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The entity definitions, read once from entity-definitions.xml. Every entity gets the fields id,
 * domainId and hubDomainId; a main entity also gets the document system fields, a child entity
 * internalSeqNo, revision and isForReference.
 */
public class EntityDefManager {

	/**
	 * Pairs of field id and field type that every entity gets; load gives id the UUID generator.
	 */
	private static final String[][] COMMON_FIELDS = {{"id", "id"}, {"domainId", "text"}, {"hubDomainId", "text"}};
	/**
	 * Added after the common fields only when the entity type is main, so a main entity starts
	 * with 17 implicit fields.
	 */
	private static final String[][] MAIN_FIELDS = {{"refNo", "text"}, {"version", "number"}, {"revision", "number"},
			{"isLatest", "boolean"}, {"isForReference", "boolean"}, {"status", "text"}, {"docStatus", "text"},
			{"editingStatus", "text"}, {"createUser", "text"}, {"createUserName", "text"}, {"createdOn", "datetime"},
			{"updateUser", "text"}, {"updateUserName", "text"}, {"updatedOn", "datetime"}};
	/**
	 * Added only for the type child, giving 6 implicit fields; an entity of any other type gets
	 * just the 3 common ones.
	 */
	private static final String[][] CHILD_FIELDS = {{"internalSeqNo", "number"}, {"revision", "number"},
			{"isForReference", "boolean"}};

	/** Entity name to its definitions by version. */
	private static final Map<String, TreeMap<Integer, EntityDefinition>> DEFS = load();

	private static Map<String, TreeMap<Integer, EntityDefinition>> load() {
		Map<String, TreeMap<Integer, EntityDefinition>> defs = new LinkedHashMap<String, TreeMap<Integer, EntityDefinition>>();
		// getAttribute returns an empty string for a missing attribute, which is why values pass
		// through trimToNull or defaultIfEmpty where null or a default is wanted.
		try (InputStream in = EntityDefManager.class.getClassLoader().getResourceAsStream("entity-definitions.xml")) {
			NodeList entities = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("entity");
			for (int i = 0; i < entities.getLength(); i++) {
				Element e = (Element) entities.item(i);
				EntityDefinition ed = new EntityDefinition();
				ed.setEntityName(e.getAttribute("name"));
				// A missing or empty version counts as 1; text that is not an integer throws
				// NumberFormatException, which the catch below turns into IllegalStateException.
				ed.setEntityVersion(Integer.valueOf(StringUtils.defaultIfEmpty(e.getAttribute("version"), "1")));
				ed.setModule(e.getAttribute("module"));
				ed.setType(e.getAttribute("type"));
				ed.setProductTableName(e.getAttribute("table"));
				ed.setCustomTableName(StringUtils.trimToNull(e.getAttribute("customTable")));
				ed.setHistoryEntityName(StringUtils.trimToNull(e.getAttribute("historyEntity")));
				ed.setVersionTracking(e.getAttribute("versionTracking"));
				ed.setRevisionTracking(e.getAttribute("revisionTracking"));
				ed.setRefPattern(StringUtils.trimToNull(e.getAttribute("refPattern")));
				// BooleanUtils.toBoolean gives true for true, on or yes in any case, and false for
				// a missing attribute.
				ed.setSystemEntity(BooleanUtils.toBoolean(e.getAttribute("system")));
				ed.setForExternal(BooleanUtils.toBoolean(e.getAttribute("forExternal")));
				// A fresh ArrayList is needed because Arrays.asList gives a fixed-size view that
				// addAll could not grow.
				List<String[]> implicit = new ArrayList<String[]>(Arrays.asList(COMMON_FIELDS));
				if (EntityDefModel.isMainEntity(ed.getType())) {
					implicit.addAll(Arrays.asList(MAIN_FIELDS));
				} else if ("child".equals(ed.getType())) {
					implicit.addAll(Arrays.asList(CHILD_FIELDS));
				}
				// Implicit fields go in first, so they lead the field list in array order; a
				// declared field with the same id later reuses and overrides that definition.
				for (String[] f : implicit) {
					addField(ed, f[0], f[1], null);
				}
				// The lookup cannot return null because id was just added; a declared field with
				// id id would reset this generator from its own attribute, to null when that
				// attribute is missing.
				ed.getFieldDefinition("id").setGenerator("com.core.cbx.common.util.UUIDGenerator");
				// Searches all descendants of the entity element, in document order.
				NodeList fields = e.getElementsByTagName("field");
				for (int j = 0; j < fields.getLength(); j++) {
					Element f = (Element) fields.item(j);
					// addField resets type, data type and path, so the attribute steps below must
					// come after it.
					FieldDefinition fd = addField(ed, f.getAttribute("id"), f.getAttribute("type"), f);
					// Data type falls back to the field type, e.g. a field of type number with no
					// dataType keeps data type number.
					fd.setDataType(StringUtils.defaultIfEmpty(f.getAttribute("dataType"), fd.getDataType()));
					fd.setEntityLookup(StringUtils.trimToNull(f.getAttribute("lookup")));
					fd.setEntityLookupKey(StringUtils.trimToNull(f.getAttribute("lookupKey")));
					fd.setOrderBy(StringUtils.trimToNull(f.getAttribute("orderBy")));
					fd.setManaged(BooleanUtils.toBoolean(f.getAttribute("managed")));
					fd.setGenerator(StringUtils.trimToNull(f.getAttribute("generator")));
					fd.setFormula(StringUtils.trimToNull(f.getAttribute("formula")));
					fd.setReferTable(StringUtils.trimToNull(f.getAttribute("referTable")));
					fd.setKeyColumn(StringUtils.trimToNull(f.getAttribute("keyColumn")));
					fd.setLookupColumn(StringUtils.trimToNull(f.getAttribute("lookupColumn")));
					// An explicit fieldPath replaces the default entity.field path, though the
					// pass after parsing may overwrite it again for child entities.
					if (StringUtils.isNotEmpty(f.getAttribute("fieldPath"))) {
						fd.setFieldPath(f.getAttribute("fieldPath"));
					}
					if (StringUtils.isNotEmpty(f.getAttribute("transitiveFields"))) {
						// StringUtils.split drops empty tokens but does not trim, so a,,b gives
						// two entries and a, b keeps the leading space of its second.
						fd.getTransitiveFieldLists().addAll(Arrays.asList(StringUtils.split(f.getAttribute("transitiveFields"), ",")));
					}
				}
				// Versions of one entity may be spread across the file and collect under its name;
				// a repeated name and version replaces the earlier one.
				TreeMap<Integer, EntityDefinition> versions = defs.get(ed.getEntityName());
				if (versions == null) {
					versions = new TreeMap<Integer, EntityDefinition>();
					defs.put(ed.getEntityName(), versions);
				}
				versions.put(ed.getEntityVersion(), ed);
			}
		} catch (Exception e) {
			// Any failure, including a missing resource or bad XML, aborts class initialization,
			// so every later use of the class fails as well.
			throw new IllegalStateException("Cannot read entity-definitions.xml", e);
		}
		// Runs only once every entity is parsed, because a children field may point to an entity
		// declared later in the file.
		for (TreeMap<Integer, EntityDefinition> versions : defs.values()) {
			for (EntityDefinition ed : versions.values()) {
				for (FieldDefinition collection : ed.getFieldDefinitions()) {
					TreeMap<Integer, EntityDefinition> children = defs.get(collection.getEntityLookup());
					// Children fields whose lookup names no defined entity are skipped, and fields
					// of other types are ignored even when their lookup resolves.
					if (EntityDefModel.isChildrenType(collection.getFieldType()) && children != null) {
						for (EntityDefinition child : children.values()) {
							for (FieldDefinition fd : child.getFieldDefinitions()) {
								// Every version of the child gets parent.collection.field, e.g.
								// A.lines.qty; when several parents hold the same child, the one
								// visited last wins, and this also overrides an explicit
								// fieldPath.
								fd.setFieldPath(ed.getEntityName() + "." + collection.getFieldId() + "." + fd.getFieldId());
							}
						}
					}
				}
			}
		}
		return defs;
	}

	/**
	 * Finds or creates the field by id, so two calls for one id leave a single definition whose
	 * type, data type and path come from the last call; an empty type becomes text.
	 */
	private static FieldDefinition addField(EntityDefinition ed, String fieldId, String fieldType, Element source) {
		FieldDefinition fd = ed.getFieldDefinition(fieldId);
		if (fd == null) {
			fd = new FieldDefinition();
			ed.getFieldDefinitions().add(fd);
		}
		fd.setEntityName(ed.getEntityName());
		fd.setFieldId(fieldId);
		fd.setFieldType(StringUtils.defaultIfEmpty(fieldType, "text"));
		fd.setDataType(fd.getFieldType());
		fd.setFieldPath(ed.getEntityName() + "." + fieldId);
		return fd;
	}

	/**
	 * @return the definition of that version, the latest when the version is null, or null
	 */
	public static EntityDefinition getEntityDefinition(String entityName, Integer entityVersion) {
		TreeMap<Integer, EntityDefinition> versions = DEFS.get(entityName);
		if (versions == null) {
			return null;
		}
		// lastEntry is the highest version number, e.g. with versions 1, 2 and 5 a null version
		// gives 5; a version that is not stored gives null, not the latest.
		return entityVersion == null ? versions.lastEntry().getValue() : versions.get(entityVersion);
	}

	/**
	 * @throws DataException when no entity of that name is defined
	 */
	public static EntityDefinition getLatestEntityDefinition(String entityName) throws DataException {
		EntityDefinition ed = getEntityDefinition(entityName, null);
		if (ed == null) {
			throw new DataException("010001", "Can not find the Entity Definition by Entity Name: " + entityName);
		}
		return ed;
	}

	/**
	 * Gives null for an unknown entity rather than throwing, unlike getLatestEntityDefinition.
	 */
	public static Integer getLatestEntityVersion(String entityName) {
		EntityDefinition ed = getEntityDefinition(entityName, null);
		return ed == null ? null : ed.getEntityVersion();
	}

	public static FieldDefinition getFieldDefinition(String entityName, Integer entityVersion, String fieldId) {
		EntityDefinition ed = getEntityDefinition(entityName, entityVersion);
		return ed == null ? null : ed.getFieldDefinition(fieldId);
	}

	/**
	 * Data types compare exactly; the list is new on each call but holds the shared definitions.
	 */
	public static List<FieldDefinition> getDataTypeFieldDefinitions(String entityName, Integer entityVersion,
			String dataType) {
		List<FieldDefinition> list = new ArrayList<FieldDefinition>();
		for (FieldDefinition fd : getEntityDefinition(entityName, entityVersion).getFieldDefinitions()) {
			if (StringUtils.equals(fd.getDataType(), dataType)) {
				list.add(fd);
			}
		}
		return list;
	}

	/**
	 * @return the main entity of the module the entity belongs to
	 */
	public static String getMainEntityName(String entityName) {
		EntityDefinition ed = getEntityDefinition(entityName, null);
		return ed == null ? null : getMainEntityNameInModule(ed.getModule());
	}

	/**
	 * Returns the first entity, in file order of first appearance, whose latest version is main
	 * and belongs to the module; null if there is none.
	 */
	public static String getMainEntityNameInModule(String module) {
		for (TreeMap<Integer, EntityDefinition> versions : DEFS.values()) {
			EntityDefinition ed = versions.lastEntry().getValue();
			if (StringUtils.equals(ed.getModule(), module) && EntityDefModel.isMainEntity(ed.getType())) {
				return ed.getEntityName();
			}
		}
		return null;
	}

	public static String getModuleCodeByEntityName(String entityName) {
		EntityDefinition ed = getEntityDefinition(entityName, null);
		return ed == null ? null : ed.getModule();
	}

	/**
	 * @return whether the field of the module's entity is the lookup key that ties it to its parent
	 */
	public static boolean isCollectionLookupField(String module, String entityName, String fieldId) {
		// Searches only the latest version of each entity in the module; true when one of its
		// children fields looks up the given entity by the given key field.
		for (TreeMap<Integer, EntityDefinition> versions : DEFS.values()) {
			EntityDefinition ed = versions.lastEntry().getValue();
			if (!StringUtils.equals(ed.getModule(), module)) {
				continue;
			}
			for (FieldDefinition fd : ed.getFieldDefinitions()) {
				if (EntityDefModel.isChildrenType(fd.getFieldType()) && StringUtils.equals(fd.getEntityLookup(), entityName)
						&& StringUtils.equals(fd.getEntityLookupKey(), fieldId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks the latest version only.
	 */
	public static boolean isFieldExists(String entityName, String fieldId) {
		return getFieldDefinition(entityName, null, fieldId) != null;
	}

	/**
	 * @return whether the field refers to a child entity of its own module
	 */
	public static boolean isInternalReferenceEntityField(FieldDefinition fieldDef) {
		// An undefined lookup counts as not main and has a null module, which StringUtils.equals
		// matches only against another null module.
		String lookup = fieldDef.getEntityLookup();
		return lookup != null && !isMainEntity(lookup)
				&& StringUtils.equals(getModuleCodeByEntityName(lookup), getModuleCodeByEntityName(fieldDef.getEntityName()));
	}

	public static boolean isMainEntity(String entityName) {
		EntityDefinition ed = getEntityDefinition(entityName, null);
		return ed != null && EntityDefModel.isMainEntity(ed.getType());
	}

	/**
	 * Decided by field type alone, whereas isEntityType in EntityDefModel also covers entity and
	 * entityDynamic.
	 */
	public static boolean isSnapshotReferenceEntityField(FieldDefinition fieldDef) {
		return "entitySnapshot".equals(fieldDef.getFieldType());
	}
}

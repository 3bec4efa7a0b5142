/*
 * Holds one version of an entity as EntityDefManager fills it while loading: its name, version,
 * module, type, tables, tracking settings, two flags, and an ordered list of field definitions
 * with the implicit fields first.
 */
package com.core.cbx.data.def.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The definition of one version of an entity, read from entity-definitions.xml.
 */
public class EntityDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	private String entityName;
	/**
	 * 1 when the XML gives no version; the versions of one name are kept apart by this number.
	 */
	private Integer entityVersion;
	private String module;
	/**
	 * Compared against main and child when implicit fields are added; other values get only the
	 * common fields.
	 */
	private String type;
	/**
	 * Empty, not null, when the table attribute is missing, whereas customTableName,
	 * historyEntityName and refPattern are null then.
	 */
	private String productTableName;
	private String customTableName;
	private String historyEntityName;
	/**
	 * Raw attribute text, empty when missing; nothing in this class interprets it or
	 * revisionTracking.
	 */
	private String versionTracking;
	private String revisionTracking;
	private String refPattern;
	private boolean systemEntity;
	private boolean forExternal;
	/**
	 * The live list is handed out by getFieldDefinitions, and load adds to it in place, so a
	 * change by any caller changes the definition itself.
	 */
	private final List<FieldDefinition> fieldDefinitions = new ArrayList<FieldDefinition>();

	/**
	 * Linear scan returning the first definition with that id; null when none matches, also for a
	 * null id.
	 */
	public FieldDefinition getFieldDefinition(String fieldId) {
		for (FieldDefinition fd : fieldDefinitions) {
			if (fd.getFieldId().equals(fieldId)) {
				return fd;
			}
		}
		return null;
	}

	public List<FieldDefinition> getFieldDefinitions() {
		return fieldDefinitions;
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

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProductTableName() {
		return productTableName;
	}

	public void setProductTableName(String productTableName) {
		this.productTableName = productTableName;
	}

	public String getCustomTableName() {
		return customTableName;
	}

	public void setCustomTableName(String customTableName) {
		this.customTableName = customTableName;
	}

	public String getHistoryEntityName() {
		return historyEntityName;
	}

	public void setHistoryEntityName(String historyEntityName) {
		this.historyEntityName = historyEntityName;
	}

	public String getVersionTracking() {
		return versionTracking;
	}

	public void setVersionTracking(String versionTracking) {
		this.versionTracking = versionTracking;
	}

	public String getRevisionTracking() {
		return revisionTracking;
	}

	public void setRevisionTracking(String revisionTracking) {
		this.revisionTracking = revisionTracking;
	}

	public String getRefPattern() {
		return refPattern;
	}

	public void setRefPattern(String refPattern) {
		this.refPattern = refPattern;
	}

	public boolean isSystemEntity() {
		return systemEntity;
	}

	public void setSystemEntity(boolean systemEntity) {
		this.systemEntity = systemEntity;
	}

	public boolean isForExternal() {
		return forExternal;
	}

	public void setForExternal(boolean forExternal) {
		this.forExternal = forExternal;
	}
}

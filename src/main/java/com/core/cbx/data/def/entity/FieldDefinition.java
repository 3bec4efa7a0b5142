/*
 * Holds one field of an entity definition, filled by EntityDefManager when definitions load: its
 * ids, field and data type, lookup target and key, generator and formula settings, path, table
 * mapping, and transitive field names.
 */
package com.core.cbx.data.def.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The definition of one field of an entity, read from entity-definitions.xml.
 */
public class FieldDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set from the owning entity's name, also for implicit fields.
	 */
	private String entityName;
	private String fieldId;
	private String fieldType;
	/**
	 * Defaults to the field type; the data type codelist marks a codelist field.
	 */
	private String dataType;
	/**
	 * Target entity name for reference and children fields; entityLookupKey names the field that
	 * ties the target back to its parent.
	 */
	private String entityLookup;
	private String entityLookupKey;
	private String orderBy;
	private boolean managed;
	private String generator;
	private String formula;
	/**
	 * entity.field by default, parent.children.field for entities reached through a children
	 * field.
	 */
	private String fieldPath;
	private String referTable;
	private String keyColumn;
	private String lookupColumn;
	/**
	 * Filled from the comma-separated transitiveFields attribute; getTransitiveFieldLists returns
	 * this live list, so callers add to it in place.
	 */
	private List<String> transitiveFieldLists = new ArrayList<String>();

	/**
	 * @return the definition id: entity name and field id
	 */
	public String getId() {
		// e.g. entity Item and field refNo give Item.refNo; a null part prints as null.
		return entityName + "." + fieldId;
	}

	/**
	 * @return the column of the field: its id in upper snake case
	 */
	public String getColumnName() {
		// An underscore goes before each capital that follows a lower-case letter or digit:
		// createdOn gives CREATED_ON, hubDomainId gives HUB_DOMAIN_ID, and docID gives DOC_ID,
		// since its second capital follows a capital.
		return fieldId.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getEntityLookup() {
		return entityLookup;
	}

	public void setEntityLookup(String entityLookup) {
		this.entityLookup = entityLookup;
	}

	public String getEntityLookupKey() {
		return entityLookupKey;
	}

	public void setEntityLookupKey(String entityLookupKey) {
		this.entityLookupKey = entityLookupKey;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public boolean getManaged() {
		return managed;
	}

	public void setManaged(boolean managed) {
		this.managed = managed;
	}

	public String getGenerator() {
		return generator;
	}

	public void setGenerator(String generator) {
		this.generator = generator;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getFieldPath() {
		return fieldPath;
	}

	public void setFieldPath(String fieldPath) {
		this.fieldPath = fieldPath;
	}

	public String getReferTable() {
		return referTable;
	}

	public void setReferTable(String referTable) {
		this.referTable = referTable;
	}

	public String getKeyColumn() {
		return keyColumn;
	}

	public void setKeyColumn(String keyColumn) {
		this.keyColumn = keyColumn;
	}

	public String getLookupColumn() {
		return lookupColumn;
	}

	public void setLookupColumn(String lookupColumn) {
		this.lookupColumn = lookupColumn;
	}

	public List<String> getTransitiveFieldLists() {
		return transitiveFieldLists;
	}
}

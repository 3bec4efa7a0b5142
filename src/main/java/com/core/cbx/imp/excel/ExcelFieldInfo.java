package com.core.cbx.imp.excel;

import com.core.cbx.data.entity.DynamicEntity;

/**
 * A field of an entity that an import sheet fills: the entity holding it and the field id.
 */
public class ExcelFieldInfo {

	private final DynamicEntity entity;
	private final String fieldId;

	/**
	 * Neither argument is checked, so a null entity or field id is kept as given.
	 */
	public ExcelFieldInfo(DynamicEntity entity, String fieldId) {
		this.entity = entity;
		this.fieldId = fieldId;
	}

	public DynamicEntity getEntity() {
		return entity;
	}

	public String getFieldId() {
		return fieldId;
	}
}

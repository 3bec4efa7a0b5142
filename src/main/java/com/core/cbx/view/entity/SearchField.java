/*
 * Wraps a DynamicEntity for one search field, mapping each property to a named entity field.
 * Setters write into the wrapped entity, so getEntity() shows every change. String getters return
 * an empty string for unset fields, via ObjectUtils.toString.
 */
package com.core.cbx.view.entity;

import com.core.cbx.data.entity.DynamicEntity;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

public class SearchField implements Serializable
{
	private static final long serialVersionUID = -4384033758597717924L;
	
	/**
	 * Held by reference; the wrapper keeps no copy of the data.
	 */
	private final DynamicEntity searchField;
	
	public SearchField(DynamicEntity entity)
	{
		this.searchField = entity;
	}
	
	public String getId()
	{
		return searchField.getId();
	}
	
	public void setId(String id)
	{
		searchField.setId(id);
	}
	
	public String getFieldId()
	{
		return ObjectUtils.toString(searchField.get("fieldId"));
	}
	
	public void setFieldId(String fieldId)
	{
		searchField.putValue("fieldId", fieldId);
	}
	
	public String getFieldType()
	{
		return ObjectUtils.toString(searchField.get("fieldType"));
	}
	
	public void setFieldType(String fieldType)
	{
		searchField.putValue("fieldType", fieldType);
	}
	
	public String getFormat()
	{
		return ObjectUtils.toString(searchField.get("format"));
	}
	
	public void setFormat(String format)
	{
		searchField.putValue("format", format);
	}
	
	public String getMappedField()
	{
		return ObjectUtils.toString(searchField.get("mappedField"));
	}
	
	public void setMappedField(String mappedField)
	{
		searchField.putValue("mappedField", mappedField);
	}
	
	public String getValueParser()
	{
		return ObjectUtils.toString(searchField.get("valueParser"));
	}
	
	public void setValueParser(String valueParser)
	{
		searchField.putValue("valueParser", valueParser);
	}
	
	/**
	 * An unset fieldSeq reads as 0. A stored value must be a Long for the cast to succeed.
	 */
	public Long getFieldSeq()
	{
		return null == searchField.get("fieldSeq") ? 0L : (Long) searchField.get("fieldSeq");
	}
	
	public void setFieldSeq(Long fieldSeq)
	{
		searchField.putValue("fieldSeq", fieldSeq);
	}
	
	public String getLabel()
	{
		return ObjectUtils.toString(searchField.get("label"));
	}
	
	public void setLabel(String label)
	{
		searchField.putValue("label", label);
	}
	
	public String getSourceType()
	{
		return ObjectUtils.toString(searchField.get("sourceType"));
	}
	
	public void setSourceType(String sourceType)
	{
		searchField.putValue("sourceType", sourceType);
	}
	
	public String getSourceExpression()
	{
		return ObjectUtils.toString(searchField.get("sourceExpression"));
	}
	
	public void setSourceExpression(String sourceExpression)
	{
		searchField.putValue("sourceExpression", sourceExpression);
	}
	
	/**
	 * The advanced search id is kept under the entity's viewId field, not an advancedSearchId
	 * field. Code that reads the entity directly must use viewId.
	 */
	public String getAdvancedSearchId()
	{
		return ObjectUtils.toString(searchField.get("viewId"));
	}
	
	public void setAdvancedSearchId(String advancedSearchId)
	{
		searchField.putValue("viewId", advancedSearchId);
	}
	
	/**
	 * Returns the same instance the setters write to.
	 */
	public DynamicEntity getEntity()
	{
		return searchField;
	}
}

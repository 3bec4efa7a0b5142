/*
 * Wraps a DynamicEntity for one column of an advanced search, mapping each property to a named
 * entity field. Getters and setters read and write the wrapped entity directly, so changes show
 * through getEntity() and in any list that holds that entity. String getters use
 * ObjectUtils.toString, which returns an empty string for an unset field instead of null.
 */
package com.core.cbx.view.entity;

import com.core.cbx.data.entity.DynamicEntity;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

public class AdvancedSearchColumn implements Serializable
{
	private static final long serialVersionUID = 3413774370827875322L;
	
	/**
	 * Held by reference, not copied; the wrapper keeps no state of its own.
	 */
	private final DynamicEntity advancedSearchColumn;
	
	public AdvancedSearchColumn(DynamicEntity advancedSearchColumn)
	{
		this.advancedSearchColumn = advancedSearchColumn;
	}
	
	public DynamicEntity getEntity()
	{
		return advancedSearchColumn;
	}
	
	public String getId()
	{
		return advancedSearchColumn.getId();
	}
	
	/**
	 * Goes through the entity's own setId rather than a named field, matching getId.
	 */
	public void setId(String id)
	{
		advancedSearchColumn.setId(id);
	}
	
	public String getAdvancedSearchId()
	{
		return ObjectUtils.toString(advancedSearchColumn.get("advancedSearchId"));
	}
	
	public void setAdvancedSearchId(String advancedSearchId)
	{
		advancedSearchColumn.putValue("advancedSearchId", advancedSearchId);
	}
	
	public String getFieldId()
	{
		return ObjectUtils.toString(advancedSearchColumn.get("fieldId"));
	}
	
	public void setFieldId(String fieldId)
	{
		advancedSearchColumn.putValue("fieldId", fieldId);
	}
	
	public String getFieldType()
	{
		return ObjectUtils.toString(advancedSearchColumn.get("fieldType"));
	}
	
	public void setFieldType(String fieldType)
	{
		advancedSearchColumn.putValue("fieldType", fieldType);
	}
	
	public String getFormat()
	{
		return ObjectUtils.toString(advancedSearchColumn.get("format"));
	}
	
	public void setFormat(String format)
	{
		advancedSearchColumn.putValue("format", format);
	}
	
	public String getSourceType()
	{
		return ObjectUtils.toString(advancedSearchColumn.get("sourceType"));
	}
	
	public void setSourceType(String sourceType)
	{
		advancedSearchColumn.putValue("sourceType", sourceType);
	}
	
	public String getSourceExpression()
	{
		return ObjectUtils.toString(advancedSearchColumn.get("sourceExpression"));
	}
	
	/**
	 * The parameter name differs, but the value is stored under sourceExpression, the key
	 * getSourceExpression reads.
	 */
	public void setSourceExpression(String expression)
	{
		advancedSearchColumn.putValue("sourceExpression", expression);
	}
	
	public String getMappedField()
	{
		return ObjectUtils.toString(advancedSearchColumn.get("mappedField"));
	}
	
	public void setMappedField(String mappedField)
	{
		advancedSearchColumn.putValue("mappedField", mappedField);
	}
	
	public String getValueParser()
	{
		return ObjectUtils.toString(advancedSearchColumn.get("valueParser"));
	}
	
	public void setValueParser(String valueParser)
	{
		advancedSearchColumn.putValue("valueParser", valueParser);
	}
	
	/**
	 * An unset fieldSeq reads as 0, so callers that sort or compare on it need no null check. A
	 * stored value must be a Long or the cast fails.
	 */
	public Long getFieldSeq()
	{
		return null == advancedSearchColumn.get("fieldSeq") ? 0L : (Long) advancedSearchColumn.get("fieldSeq");
	}
	
	public void setFieldSeq(Long fieldSeq)
	{
		advancedSearchColumn.putValue("fieldSeq", fieldSeq);
	}
	
	public String getLabel()
	{
		return ObjectUtils.toString(advancedSearchColumn.get("label"));
	}
	
	public void setLabel(String label)
	{
		advancedSearchColumn.putValue("label", label);
	}
}

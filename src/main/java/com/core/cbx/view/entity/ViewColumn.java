/*
 * Wraps a DynamicEntity for one column of a view, exposing its display, search and layout fields
 * and ordering columns by columnSeq through compareTo. Each setter writes straight into the
 * wrapped entity, so getEntity() reflects every change. Getters fill in defaults for unset fields:
 * an empty string for text, false for the Boolean flags and 0 for the sequence.
 */
package com.core.cbx.view.entity;

import com.core.cbx.data.entity.DynamicEntity;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

public class ViewColumn implements Comparable<ViewColumn>, Serializable
{
	/**
	 * The case is mixed: TYPE_TEXT is lower case while the rest are capitalised, so equals checks
	 * against these constants must keep that exact case.
	 */
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_IMAGE = "Image";
	public static final String TYPE_HYPERLINK = "Hyperlink"; 
	public static final String TYPE_BUTTON = "Button";
	public static final String TYPE_DATE = "Date";
	public static final String TYPE_NUMBER = "Number"; 
	public static final String TYPE_THUMBNAIL = "Thumbnail";
	public static final String TYPE_TIMEZONE = "TimeZone";
	public static final String TYPE_REFNO = "RefNo";
	public static final String TYPE_DECIMAL = "Decimal";
	
	private static final long serialVersionUID = -266762180825385210L;
	
	/**
	 * Held by reference and shared with getEntity(); the wrapper keeps no state of its own.
	 */
	private final DynamicEntity viewColumn;
	
	public ViewColumn(DynamicEntity entity)
	{
		this.viewColumn = entity;
	}
	
	public String getId()
	{
		return viewColumn.getId();
	}
	
	/**
	 * Stores the id under a plain "id" field with putValue, while getId reads through the entity's
	 * getId.
	 */
	public void setId(String id)
	{
		viewColumn.putValue("id", id);
	}
	
	public String getViewId()
	{
		return ObjectUtils.toString(viewColumn.get("viewId"));
	}
	
	public void setViewId(String viewId)
	{
		viewColumn.putValue("viewId", viewId);
	}
	
	public String getFieldId()
	{
		return ObjectUtils.toString(viewColumn.get("fieldId"));
	}
	
	public void setFieldId(String fieldId)
	{
		viewColumn.putValue("fieldId", fieldId);
	}
	
	public String getDataFormat()
	{
		return ObjectUtils.toString(viewColumn.get("dataFormat"));
	}
	
	public void setDataFormat(String dataFormat)
	{
		viewColumn.putValue("dataFormat", dataFormat);
	}
	
	public String getColumnType()
	{
		return ObjectUtils.toString(viewColumn.get("columnType"));
	}
	
	public void setColumnType(String columnType)
	{
		viewColumn.putValue("columnType", columnType);
	}
	
	public String getActionParams()
	{
		return ObjectUtils.toString(viewColumn.get("actionParams"));
	}
	
	public void setActionParams(String actionParams)
	{
		viewColumn.putValue("actionParams", actionParams);
	}
	
	public String getAlignment()
	{
		return ObjectUtils.toString(viewColumn.get("alignment"));
	}
	
	public void setAlignment(String alignment)
	{
		viewColumn.putValue("alignment", alignment);
	}
	
	/**
	 * An unset flag reads as false, unlike the flags of AdvancedSearchDefinition, which return
	 * null. A stored value must be a Boolean.
	 */
	public Boolean isSortable()
	{
		return null == viewColumn.get("sortable") ? false : (Boolean) viewColumn.get("sortable");
	}
	
	public void setSortable(Boolean sortable)
	{
		viewColumn.putValue("sortable", sortable);
	}
	
	/**
	 * An unset columnSeq reads as 0, which gives compareTo a non-null value on both sides.
	 */
	public Long getColumnSeq()
	{
		return null == viewColumn.get("columnSeq") ? 0L : (Long) viewColumn.get("columnSeq");
	}
	
	public void setColumnSeq(Long columnSeq)
	{
		viewColumn.putValue("columnSeq", columnSeq);
	}
	
	public Boolean isAllowSimpleSearch()
	{
		return null == viewColumn.get("allowSimpleSearch") ? false : (Boolean) viewColumn.get("allowSimpleSearch");
	}
	
	public void setAllowSimpleSearch(Boolean allowSimpleSearch)
	{
		viewColumn.putValue("allowSimpleSearch", allowSimpleSearch);
	}
	
	public String getLabel()
	{
		return ObjectUtils.toString(viewColumn.get("label"));
	}
	
	public void setLabel(String label)
	{
		viewColumn.putValue("label", label);
	}
	
	public String getAction()
	{
		return ObjectUtils.toString(viewColumn.get("action"));
	}
	
	public void setAction(String action)
	{
		viewColumn.putValue("action", action);
	}
	
	/**
	 * Column width is kept as text, not a number, and comes back empty when unset.
	 */
	public String getColumnWidth()
	{
		return ObjectUtils.toString(viewColumn.get("columnWidth"));
	}
	
	public void setColumnWidth(String columnWidth)
	{
		viewColumn.putValue("columnWidth", columnWidth);
	}
	
	public String getMappedField()
	{
		return ObjectUtils.toString(viewColumn.get("mappedField"));
	}
	
	public void setMappedField(String mappedField)
	{
		viewColumn.putValue("mappedField", mappedField);
	}
	
	/**
	 * A column whose entity has no visible field reads as not visible.
	 */
	public Boolean isVisible()
	{
		return null == viewColumn.get("visible") ? false : (Boolean) viewColumn.get("visible");
	}
	
	public void setVisible(Boolean visible)
	{
		viewColumn.putValue("visible", visible);
	}
	
	public DynamicEntity getEntity()
	{
		return viewColumn;
	}
	
	public String getBlockDisplayType()
	{
		return ObjectUtils.toString(viewColumn.get("blockDisplayType"));
	}
	
	public void setBlockDisplayType(String type)
	{
		viewColumn.putValue("blockDisplayType", type);
	}
	
	public String getBlockDisplayLabel()
	{
		return ObjectUtils.toString(viewColumn.get("blockDisplayLabel"));
	}
	
	public void setBlockDisplayLabel(String label)
	{
		viewColumn.putValue("blockDisplayLabel", label);
	}
	
	/**
	 * Compares only columnSeq, so two columns with the same sequence compare as 0. With sequences
	 * 2 and 5 the result is negative, and the column with 2 sorts first.
	 */
	public int compareTo(ViewColumn column)
	{
		return getColumnSeq().compareTo(column.getColumnSeq());
	}
}

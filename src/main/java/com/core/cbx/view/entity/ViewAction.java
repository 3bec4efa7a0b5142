/*
 * Wraps a DynamicEntity for one action of a view, exposing its fields and ordering actions by
 * actionSeq through compareTo, so a list of them can be sorted with Collections.sort.
 */
package com.core.cbx.view.entity;

import com.core.cbx.data.entity.DynamicEntity;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

public class ViewAction implements Comparable<ViewAction>, Serializable
{
	public static final String TYPE_BUTTON = "button";
	public static final String TYPE_SYSTEM = "menu";
	public static final String TYPE_ROWCLICK = "rowClick";
	public static final String TYPE_CONTEXTMENU = "contextMenu";
	
	private static final long serialVersionUID = 3868742895168319601L;
	
	private final DynamicEntity viewAction;
	
	public ViewAction(DynamicEntity entity)
	{
		this.viewAction = entity;
	}
	
	public String getId()
	{
		return viewAction.getId();
	}
	
	/**
	 * Writes the id as a plain "id" field via putValue, while getId reads through the entity's
	 * getId.
	 */
	public void setId(String id)
	{
		viewAction.putValue("id", id);
	}
	
	public String getViewId()
	{
		return ObjectUtils.toString(viewAction.get("viewId"));
	}
	
	public void setViewId(String viewId)
	{
		viewAction.putValue("viewId", viewId);
	}
	
	/**
	 * An unset actionSeq reads as 0, so compareTo never meets a null and actions with no sequence
	 * sort together at 0.
	 */
	public Long getActionSeq()
	{
		return null == viewAction.get("actionSeq") ? 0L : (Long) viewAction.get("actionSeq");
	}
	
	public void setActionSeq(Long actionSeq)
	{
		viewAction.putValue("actionSeq", actionSeq);
	}
	
	public String getLabel()
	{
		return ObjectUtils.toString(viewAction.get("label"));
	}
	
	public void setLabel(String label)
	{
		viewAction.putValue("label", label);
	}
	
	public String getActionName()
	{
		return ObjectUtils.toString(viewAction.get("actionName"));
	}
	
	public void setActionName(String actionName)
	{
		viewAction.putValue("actionName", actionName);
	}
	
	public String getActionType()
	{
		return ObjectUtils.toString(viewAction.get("actionType"));
	}
	
	public void setActionType(String actionType)
	{
		viewAction.putValue("actionType", actionType);
	}
	
	public String getActionParams()
	{
		return ObjectUtils.toString(viewAction.get("actionParams"));
	}
	
	public void setActionParams(String actionParams)
	{
		viewAction.putValue("actionParams", actionParams);
	}
	
	public DynamicEntity getEntity()
	{
		return viewAction;
	}

	/**
	 * Compares only actionSeq, so actions with equal sequence numbers compare as 0 even when their
	 * other fields differ. For example, sequences 3 and 1 give a positive result, so an ascending
	 * sort puts the action with 1 first.
	 */
	@Override
	public int compareTo(ViewAction action)
	{
		return getActionSeq().compareTo(action.getActionSeq());
	}
	
	public String getButtonGroupId()
	{
		return ObjectUtils.toString(viewAction.get("buttonGroupId"));
	}
}

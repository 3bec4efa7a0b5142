/*
 * Wraps the DynamicEntity of an advanced search definition, exposing its fields and its list of
 * column child entities. The first getConfigColumns call builds column wrappers from the entity's
 * AdvancedSearchColumn list and caches them. addColumn and removeColumn then change the cached
 * wrappers and the entity list together, so both hold the same columns.
 */
package com.core.cbx.view.entity;

import com.core.cbx.data.entity.DynamicEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class AdvancedSearchDefinition implements Serializable
{
	private static final long serialVersionUID = 779372417617468136L;
	
	private final DynamicEntity advancedSearch;
	/**
	 * Null until getConfigColumns first runs. After that it changes only through addColumn and
	 * removeColumn, so edits made straight to the entity's child list do not show here.
	 */
	private List<AdvancedSearchColumn> columns;
	
	public AdvancedSearchDefinition(DynamicEntity entity)
	{
		this.advancedSearch = entity;
	}
	
	public String getId()
	{
		return advancedSearch.getId();
	}
	
	public void setId(String id)
	{
		advancedSearch.setId(id);
	}
	
	public String getDescription()
	{
		return ObjectUtils.toString(advancedSearch.get("description"));
	}
	
	public void setDescription(String description)
	{
		advancedSearch.putValue("description", description);
	}
	
	public String getColumnRatio()
	{
		return ObjectUtils.toString(advancedSearch.get("columnRatio"));
	}
	
	public void setColumnRatio(String columnRatio)
	{
		advancedSearch.putValue("columnRatio", columnRatio);
	}
	
	/**
	 * Unlike the String getters, the Boolean getters return the stored value as is, so an unset
	 * flag comes back as null.
	 */
	public Boolean isRequireCpm()
	{
		return (Boolean) advancedSearch.get("requireCpm");
	}
	
	public void setRequireCpm(Boolean requireCpm)
	{
		advancedSearch.putValue("requireCpm", requireCpm);
	}
	
	public Boolean isRequireOptions()
	{
		return (Boolean) advancedSearch.get("requireOptions");
	}
	
	public void setRequireOptions(Boolean requireOptions)
	{
		advancedSearch.putValue("requireOptions", requireOptions);
	}
	
	public Boolean isRequireColumns()
	{
		return (Boolean) advancedSearch.get("requireColumns");
	}
	
	public void setRequireColumns(Boolean requireColumns)
	{
		advancedSearch.putValue("requireColumns", requireColumns);
	}
	
	public Boolean isRequireSortings()
	{
		return (Boolean) advancedSearch.get("requireSortings");
	}
	
	public void setRequireSortings(Boolean requireSortings)
	{
		advancedSearch.putValue("requireSortings", requireSortings);
	}
	
	public String getTitle()
	{
		return ObjectUtils.toString(advancedSearch.get("title"));
	}
	
	public void setTitle(String title)
	{
		advancedSearch.putValue("title", title);
	}
	
	/**
	 * When the entity has no AdvancedSearchColumn list, this caches an empty wrapper list. Later
	 * calls return that same list object even if the child list has been set since.
	 */
	@SuppressWarnings("unchecked")
	public List<AdvancedSearchColumn> getConfigColumns()
	{
		if(null != columns)
		{
			return columns;
		}
		
		columns = new ArrayList<AdvancedSearchColumn>();
		
		if(null != advancedSearch.get("AdvancedSearchColumn"))
		{
			for (DynamicEntity column : (List<DynamicEntity>) advancedSearch.get("AdvancedSearchColumn"))
			{
				columns.add(new AdvancedSearchColumn(column));
			}
		}
		
		return columns;
	}
	
	/**
	 * Adds to both the wrapper list and the entity's child list to keep them in step. It needs the
	 * child list to exist.
	 */
	@SuppressWarnings("unchecked")
	public void addColumn(AdvancedSearchColumn advancedSearchColumn)
	{
		getConfigColumns().add(advancedSearchColumn);
		
		List<DynamicEntity> columns = (List<DynamicEntity>) advancedSearch.get("AdvancedSearchColumn");
		columns.add(advancedSearchColumn.getEntity());
	}
	
	@SuppressWarnings("unchecked")
	public void removeColumn(String fieldId)
	{
		// An empty or null fieldId removes nothing.
		if(StringUtils.isEmpty(fieldId))
		{
			return;
		}
		
		// Each list loses only the first column whose fieldId matches, and the break after each
		// removal leaves the loop before its next iteration step. For example, with fieldIds a, b,
		// b, removing b drops the second entry from both lists, leaving a, b.
		for (AdvancedSearchColumn column : getConfigColumns())
		{
			if(fieldId.equals(column.getFieldId()))
			{
				columns.remove(column);
				break;
			}
		}
			
		for (DynamicEntity column : (List<DynamicEntity>) advancedSearch.get("AdvancedSearchColumn"))
		{
			if(fieldId.equals(ObjectUtils.toString(column.get("fieldId"))))
			{
				((List<DynamicEntity>) advancedSearch.get("AdvancedSearchColumn")).remove(column);
				break;
			}
		}
	}
	
	public String getName()
	{
		return ObjectUtils.toString(advancedSearch.get("name"));
	}
	
	public void setName(String name)
	{
		advancedSearch.putValue("name", name);
	}
	
	public DynamicEntity getEntity()
	{
		return advancedSearch;
	}
}

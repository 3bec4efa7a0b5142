/*
 * Wraps a view's DynamicEntity and exposes its stored values through typed getters and setters,
 * most of which read or write one named key on that entity. The options, columns, actions and
 * sortings keys hold lists of child entities. Each list is wrapped on demand into a cached list of
 * ViewOption, ViewColumn, ViewAction or ViewSorting objects, and the add and remove methods change
 * the cached list and the entity list together so both stay in step. The constructor parses the
 * stored search criterion string once into a ViewSearching, which is kept as a separate object
 * afterwards and is not re-read from the entity.
 */
package com.core.cbx.view.entity;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.SearchCriterionParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A wrapper class for {@link DynamicEntity} that stores view details.
 */
public class ViewDefinition implements Serializable {

    private static final long serialVersionUID = 3879040220610593810L;
    // the actual storage object
    private final DynamicEntity view;
    // implementations for each group of information
    private List<ViewOption> options;
    /**
     * Caches built by the matching getter and null until then. The options cache stays as built,
     * while actions, sortings and columns are rebuilt from the entity whenever the cached list is
     * empty.
     */
    private List<ViewAction> actions;
    private List<ViewSorting> sortings;
    private List<ViewColumn> columns;
    // contains information from searchCriterion field
    private ViewSearching viewSearching;

    /**
     * Parses the stored searchCriterion string, which is empty rather than null when the key is
     * unset because ObjectUtils.toString maps null to an empty string. A DataException from the
     * parser is rethrown as ActionException code 010014, so no ViewDefinition is created for that
     * entity.
     */
    public ViewDefinition(DynamicEntity view) throws ActionException {
        this.view = view;
        // parse searchCriterionString to searchCriterionNode
        SearchCriterionParser searchCriterionParser = new SearchCriterionParser();
        try {
            this.viewSearching = new ViewSearching(searchCriterionParser.parse(getSearchCriterion()));
        }
        catch (DataException e) {
            throw new ActionException("010014", "Failed to get searchCriterionNode", e);
        }

    }

    public String getId() {
        return this.view.getId();
    }

    public void setId(String id) {
        this.view.putValue("id", id);
    }

    public String getModuleId() {
        // ObjectUtils.toString turns a missing value into an empty string, so this getter and the
        // other ObjectUtils-based string getters here never return null.
        return ObjectUtils.toString(this.view.get("moduleId"));
    }

    public void setModuleId(String moduleId) {
        this.view.putValue("moduleId", moduleId);
    }

    public String getDescription() {
        return ObjectUtils.toString(this.view.get("description"));
    }

    public void setDescription(String description) {
        this.view.putValue("description", description);
    }

    public String getQueryId() {
        return ObjectUtils.toString(this.view.get("queryId"));
    }

    public void setQueryId(String queryId) {
        this.view.putValue("queryId", queryId);
    }

    public String getViewType() {
        return view.getString("viewType");
    }

    public void setViewType(String viewType) {
        view.putValue("viewType", viewType);
    }

    public AdvancedSearchDefinition getAdvancedSearchDefinition() {
        // The advancedSearchId key holds the linked entity itself, not an id. A new wrapper is
        // created on each call, and null is returned when nothing is linked.
        DynamicEntity entity = (DynamicEntity)this.view.get("advancedSearchId");
        if (entity != null) {
            return new AdvancedSearchDefinition(entity);
        }
        return null;
    }

    public void setAdvancedSearchDefinition(AdvancedSearchDefinition advancedSearchDefinition) {
        // Passing null clears the link by storing null under advancedSearchId.
        DynamicEntity entity = null;
        if (advancedSearchDefinition != null) {
            entity = advancedSearchDefinition.getEntity();
        }
        this.view.putValue("advancedSearchId", entity);
    }

    public DateTime getCreatedOn() {
        // The stored value is cast directly, so a value under createdOn that is not a DateTime
        // throws ClassCastException here.
        return (DateTime)this.view.get("createdOn");
    }

    public void setCreatedOn(DateTime createdOn) {
        this.view.putValue("createdOn", createdOn);
    }

    public DateTime getUpdatedOn() {
        return (DateTime)this.view.get("updatedOn");
    }

    public void setUpdatedOn(DateTime updatedOn) {
        this.view.putValue("updatedOn", updatedOn);
    }

    public String getName() {
        return ObjectUtils.toString(this.view.get("name"));
    }

    public void setName(String name) {
        this.view.putValue("name", name);
    }

    public String getTitle() {
        return ObjectUtils.toString(this.view.get("title"));
    }

    public void setTitle(String title) {
        this.view.putValue("title", title);
    }

    public String getCreateUser() {
        return ObjectUtils.toString(this.view.get("createUser"));
    }

    public void setCreateUser(String createUser) {
        this.view.putValue("createUser", createUser);
    }

    public String getUpdateUser() {
        return ObjectUtils.toString(this.view.get("updateUser"));
    }

    public void setUpdateUser(String updateUser) {
        this.view.putValue("updateUser", updateUser);
    }

    public void addOption(ViewOption viewOption) {
        // getOptions runs before the entity is appended. If the entity were appended first, a
        // first-time load would wrap it and the wrapper added here would make it appear twice.
        this.getOptions().add(viewOption);
        @SuppressWarnings("unchecked")
        List<DynamicEntity> viewOptions = (List<DynamicEntity>)view.get("options");
        // The wrapper's own entity goes into the view's options list, so the cached wrapper and
        // the stored entry share one object.
        viewOptions.add(viewOption.getEntity());
    }

    public void removeOption(String optionName) {
        // A null or empty name changes nothing.
        if (StringUtils.isEmpty(optionName)) {
            return;
        }
        // Only the first match is removed from the cache. The break right after remove stops
        // iterating a list that has just changed, which would otherwise throw
        // ConcurrentModificationException.
        for (ViewOption viewOption : this.getOptions()) {
            if (optionName.equals(viewOption.getOptionName())) {
                this.getOptions().remove(viewOption);
                break;
            }
        }
        // The entity list is searched separately by its optionName value and also stops at the
        // first match, so with duplicate names exactly one entry leaves each list.
        for (DynamicEntity viewOption : (List<DynamicEntity>)view.get("options")) {
            if (optionName.equals(ObjectUtils.toString(viewOption.get("optionName")))) {
                ((List<DynamicEntity>)view.get("options")).remove(viewOption);
                break;
            }
        }
    }

    /**
     * The list is built once. Later calls return the same list object without reloading from the
     * entity, so changes made to the entity's options list elsewhere are not seen. A missing
     * options key gives an empty list, and unlike the other child lists this one is not sorted.
     */
    public List<ViewOption> getOptions() {
        if (null != options) {
            return options;
        }
        this.options = new ArrayList<ViewOption>();
        if (null != this.view.get("options")) {
            for (DynamicEntity option : (List<DynamicEntity>)view.get("options")) {
                this.options.add(new ViewOption(option));
            }
        }
        return this.options;
    }

    public void addColumn(ViewColumn viewColumn) {
        // The columns are loaded and sorted before the entity is appended, for the same reason as
        // in addOption: the new column must not be wrapped twice.
        this.getColumns().add(viewColumn);
        @SuppressWarnings("unchecked")
        List<DynamicEntity> viewColumns = (List<DynamicEntity>)view.get("columns");
        viewColumns.add(viewColumn.getEntity());
    }

    public void removeColumn(String fieldId) {
        if (StringUtils.isEmpty(fieldId)) {
            return;
        }
        // Matches on ViewColumn.getFieldId and removes only the first match; the break avoids
        // further iteration over the changed list.
        for (ViewColumn viewColumn : this.getColumns()) {
            if (fieldId.equals(viewColumn.getFieldId())) {
                this.getColumns().remove(viewColumn);
                break;
            }
        }
        // The stored columns list is matched on its fieldId value, independently of the cache.
        for (DynamicEntity viewColumn : (List<DynamicEntity>)view.get("columns")) {
            if (fieldId.equals(ObjectUtils.toString(viewColumn.get("fieldId")))) {
                ((List<DynamicEntity>)view.get("columns")).remove(viewColumn);
                break;
            }
        }
    }

    public List<ViewColumn> getColumns() {
        // An empty cache counts as unbuilt. After every column has been removed, the next call
        // reloads from the entity list, which by then is also empty.
        if (CollectionUtils.isEmpty(columns)) {
            columns = new ArrayList<ViewColumn>();
            if (null != this.view.get("columns")) {
                for (DynamicEntity column : (List<DynamicEntity>)view.get("columns")) {
                    this.columns.add(new ViewColumn(column));
                }
            }
        }
        
        // Sorts the cached list in place on every call by ViewColumn's natural order, so columns
        // added since the last call are moved into position. The entity's columns list keeps its
        // insertion order.
        Collections.sort(columns);
        return this.columns;
    }

    /**
     * Find ViewColumn in this ViewDefinition by fieldId.
     * 
     * @param fieldId the field ID to find the ViewColumn with
     * 
     * @return found viewColumn. null if not found
     */
    public ViewColumn getColumn(String fieldId) {
        // Searches the sorted list, so with duplicate fieldIds the first one in sort order wins.
        // StringUtils.equals lets a null fieldId be compared without throwing.
        for (ViewColumn c : this.getColumns()) {
            if (StringUtils.equals(fieldId, c.getFieldId())) {
                return c;
            }
        }
        return null;
    }

    public void addAction(ViewAction viewAction) {
        this.getActions().add(viewAction);
        @SuppressWarnings("unchecked")
        List<DynamicEntity> viewActions = (List<DynamicEntity>)view.get("actions");
        viewActions.add(viewAction.getEntity());
    }

    public void removeAction(String actionName) {
        // Also returns early when the entity has no actions list, in which case the cache is left
        // untouched as well.
        if (StringUtils.isEmpty(actionName) || (null == view.get("actions"))) {
            return;
        }
        for (ViewAction viewAction : this.getActions()) {
            if (actionName.equals(viewAction.getActionName())) {
                this.getActions().remove(viewAction);
                break;
            }
        }
        for (DynamicEntity viewAction : (List<DynamicEntity>)view.get("actions")) {
            if (actionName.equals(ObjectUtils.toString(viewAction.get("actionName")))) {
                ((List<DynamicEntity>)view.get("actions")).remove(viewAction);
                break;
            }
        }
    }

    public List<ViewAction> getActions() {
        // Follows the same reload-on-empty rule as getColumns.
        if (CollectionUtils.isEmpty(actions)) {
            actions = new ArrayList<ViewAction>();
            if (null != view.get("actions")) {
                for (DynamicEntity action : (List<DynamicEntity>)this.view.get("actions")) {
                    this.actions.add(new ViewAction(action));
                }
            }
        }
        
        // re-sort the actions before returning them
        Collections.sort(actions);
        
        return this.actions;
    }

    public void addSorting(ViewSorting viewSorting) {
        this.getSortings().add(viewSorting);
        @SuppressWarnings("unchecked")
        List<DynamicEntity> viewSortings = (List<DynamicEntity>)view.get("sortings");
        viewSortings.add(viewSorting.getEntity());
    }

    public void removeSorting(String fieldId) {
        if (StringUtils.isEmpty(fieldId)) {
            return;
        }
        // Removes the first cached sorting with this fieldId; the entity list is handled
        // separately below.
        for (ViewSorting viewSorting : this.getSortings()) {
            if (fieldId.equals(viewSorting.getFieldId())) {
                this.getSortings().remove(viewSorting);
                break;
            }
        }
        for (DynamicEntity viewSorting : (List<DynamicEntity>)view.get("sortings")) {
            if (fieldId.equals(ObjectUtils.toString(viewSorting.get("fieldId")))) {
                ((List<DynamicEntity>)view.get("sortings")).remove(viewSorting);
                break;
            }
        }
    }

    /**
     * Ordered by sortingSeq through ViewSorting.compareTo. Entries with no sequence count as 0 and
     * therefore sort before those with a positive sequence. Because the sort is stable, entries
     * with equal sequences keep their stored order.
     */
    public List<ViewSorting> getSortings() {
        if (CollectionUtils.isEmpty(sortings)) {
            sortings = new ArrayList<ViewSorting>();
            if (null != view.get("sortings")) {
                for (DynamicEntity sorting : (List<DynamicEntity>)this.view.get("sortings")) {
                    this.sortings.add(new ViewSorting(sorting));
                }
            }
        }
        
        Collections.sort(sortings);
        return this.sortings;
    }

    public DynamicEntity getEntity() {
        return this.view;
    }

    public String getSearchCriterion() {
        return ObjectUtils.toString(this.view.get("searchCriterion"));
    }

    public void setSearchCriterion(String searchCriterion) {
        // Writes only the raw string. The ViewSearching built by the constructor is not reparsed,
        // so getViewSearching still reflects the earlier criterion until setViewSearching is
        // called.
        this.view.putValue("searchCriterion", searchCriterion);
    }

    public void setSearchCriterion(ViewSearching viewSearching)throws ActionException {
        // Serialises the given object through toNode, and a merge failure there surfaces as
        // ActionException. The argument is not stored as this view's ViewSearching.
        this.view.putValue("searchCriterion", viewSearching.toNode().toString());
    }

    public String getBaseViewId() {
        return ObjectUtils.toString(this.view.get("baseViewId"));
    }

    public void setBaseViewId(String baseViewId) {
        this.view.putValue("baseViewId", baseViewId);
    }

    public ViewSearching getViewSearching() {
        return this.viewSearching;
    }

    public void setViewSearching(ViewSearching viewSearching) {
        // Replaces only the in-memory object. The searchCriterion key stays as it was until
        // setSearchCriterion(ViewSearching) is called.
        this.viewSearching = viewSearching;
    }

}

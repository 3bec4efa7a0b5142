/*
 * Wraps one option entry of a view's DynamicEntity, reading and writing its id, viewId, optionName
 * and optionText values.
 */
package com.core.cbx.view.entity;

import com.core.cbx.data.entity.DynamicEntity;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

public class ViewOption implements Serializable {
    private static final long serialVersionUID = -4274441211599863000L;
    private final DynamicEntity viewOption;

    public ViewOption(DynamicEntity entity) {
        this.viewOption = entity;
    }

    public String getId() {
        return this.viewOption.getId();
    }

    public void setId(String id) {
        this.viewOption.put("id", id);
    }

    public String getViewId() {
        return ObjectUtils.toString(this.viewOption.get("viewId"));
    }

    public void setViewId(String viewId) {
        this.viewOption.putValue("viewId", viewId);
    }

    /**
     * A missing name comes back as an empty string. ViewDefinition.removeOption matches on this
     * value.
     */
    public String getOptionName() {
        return ObjectUtils.toString(this.viewOption.get("optionName"));
    }

    public void setOptionName(String optionName) {
        this.viewOption.put("optionName", optionName);
    }

    public String getOptionText() {
        return ObjectUtils.toString(this.viewOption.get("optionText"));
    }

    public void setOptionText(String optionText) {
        this.viewOption.put("optionText", optionText);
    }

    /**
     * Returns the wrapped entity itself, which ViewDefinition.addOption stores in the view's
     * options list, so later setter calls change that stored entry.
     */
    public DynamicEntity getEntity() {
        return this.viewOption;
    }
}

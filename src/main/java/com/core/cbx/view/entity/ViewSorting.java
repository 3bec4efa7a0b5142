/*
 * Wraps one sorting entry of a view's DynamicEntity, exposes its stored values and orders sortings
 * by sequence number. ViewDefinition.getSortings sorts these wrappers with compareTo, so the value
 * stored under sortingSeq decides the order in which sortings are listed.
 */
package com.core.cbx.view.entity;

import com.core.cbx.data.entity.DynamicEntity;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A class containing Sortings of a view.
 * 
 * An embedded field for a {@link ViewDefinition}.
 */
public class ViewSorting implements Comparable<ViewSorting>, Serializable {
    private static final long serialVersionUID = 8047753850931022226L;

    /**
     * Values intended for sortingType. The setter stores any string without checking it against
     * them.
     */
    public static final String TYPE_ASC = "asc";
    public static final String TYPE_DESC = "desc";

    private final DynamicEntity viewSorting;

    public ViewSorting(DynamicEntity entity) {
        this.viewSorting = entity;
    }

    public String getFieldId() {
        return ObjectUtils.toString(this.viewSorting.get("fieldId"));
    }

    public void setFieldId(String fieldId) {
        this.viewSorting.put("fieldId", fieldId);
    }

    public Long getSortingSeq() {
    	// Reads the stored value as text, so both a Long and a numeric string work. For example,
    	// "3" gives 3 and a missing value gives 0, while non-numeric text makes Long.valueOf throw
    	// NumberFormatException.
    	String seqValue = ObjectUtils.toString(this.viewSorting.get("sortingSeq"));
    	Long seq = StringUtils.isEmpty(seqValue) ? null : Long.valueOf(seqValue);
        return seq ==  null ? 0  : seq; // default value is 0 and not null
    }

    public void setSortingSeq(Long sortingSeq) {
        this.viewSorting.put("sortingSeq", sortingSeq);
    }

    public String getSortingType() {
    	return ObjectUtils.toString(this.viewSorting.get("sortingType"));
    }

    public void setSortingType(String sortingType) {
        this.viewSorting.putValue("sortingType", sortingType);
    }

    public String getSortingOption() {
        return ObjectUtils.toString(this.viewSorting.get("sortingOption"));
    }

    public void setSortingOption(String sortingOption) {
        this.viewSorting.putValue("sortingOption", sortingOption);
    }

    public String getId() {
        return this.viewSorting.getId();
    }

    public void setId(String id) {
        this.viewSorting.setId(id);
    }

    public DynamicEntity getEntity() {
        return this.viewSorting;
    }

    public String getViewId() {
        return ObjectUtils.toString(this.viewSorting.get("viewId"));
    }

    public void setViewId(String viewId) {
        this.viewSorting.putValue("viewId", viewId);
    }

    @Override
    public int compareTo(ViewSorting sorting) {
        // Ascending by sequence. Equal sequences compare as 0, and Collections.sort keeps such
        // entries in their previous order.
        return this.getSortingSeq().compareTo(sorting.getSortingSeq());
    }
}

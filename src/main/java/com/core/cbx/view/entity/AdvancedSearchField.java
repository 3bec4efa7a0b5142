/*
 * Holds one advanced-search condition as a serializable value. The field id and data type are
 * fixed at construction, while the operator and either a single value or a from/to pair are set
 * afterwards.
 */
package com.core.cbx.view.entity;

import java.io.Serializable;

/**
 * One field of an advanced search: its data type (1 number, 2 general, 3 date), operator and
 * value, or from and to values for a range.
 */
public class AdvancedSearchField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fieldId;
    private final int type;
    /**
     * Stays 0 until setOperator is called; its codes are not interpreted in this class.
     */
    private int operator;
    private String value;
    /**
     * For a range, fromValue and toValue take the place of value; nothing here checks that only
     * one form is filled.
     */
    private String fromValue;
    private String toValue;

    public AdvancedSearchField(String fieldId, int type) {
        this.fieldId = fieldId;
        this.type = type;
    }

    public String getFieldId() {
        return this.fieldId;
    }

    public String getFromValue() {
        return this.fromValue;
    }

    public String getToValue() {
        return this.toValue;
    }

    public String getValue() {
        return this.value;
    }

    public int getOperator() {
        return this.operator;
    }

    public int getType() {
        return this.type;
    }

    public void setFromValue(String fromValue) {
        this.fromValue = fromValue;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public void setToValue(String toValue) {
        this.toValue = toValue;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

/*
 * Pairs a field id with a sort direction for queries; the constructor is private and asc is the
 * only factory, so every Order is ascending.
 */
package com.core.cbx.data.search;

import java.io.Serializable;

/**
 * The order of a query on one field.
 */
public class Order implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final boolean ascending;

	private Order(String property, boolean ascending) {
		this.property = property;
		this.ascending = ascending;
	}

	public static Order asc(String property) {
		return new Order(property, true);
	}

	public String getProperty() {
		return property;
	}

	public boolean isAscending() {
		return ascending;
	}
}

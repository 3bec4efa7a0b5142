package com.core.cbx.data.search;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.EntityDaoHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A query on one entity: its restrictions (all must hold), orders and the fields to select (all
 * when none are given). It renders its SQL with bound values for the entity mapper.
 */
public class Criterion implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String entityName;
	private final Integer entityVersion;
	private final List<Restriction> restrictions = new ArrayList<Restriction>();
	private final List<Order> orders = new ArrayList<Order>();
	private List<String> selectFields;
	/**
	 * Filled only by getWhereSql; getValues before that gives the values of the previous render,
	 * or none.
	 */
	private final List<Object> values = new ArrayList<Object>();

	public Criterion(String entityName) {
		this(entityName, (Integer) null);
	}

	public Criterion(String entityName, int entityVersion) {
		this(entityName, Integer.valueOf(entityVersion));
	}

	private Criterion(String entityName, Integer entityVersion) {
		this.entityName = entityName;
		this.entityVersion = entityVersion;
	}

	/**
	 * @return a criterion with the same restrictions, orders and select fields
	 */
	public Criterion copy() {
		// Restrictions and orders are copied into new lists; the select field list is shared with
		// this criterion, and bound values are not copied.
		Criterion c = new Criterion(entityName, entityVersion);
		c.restrictions.addAll(restrictions);
		c.orders.addAll(orders);
		c.selectFields = selectFields;
		return c;
	}

	public EntityDefinition getEntityDef() {
		return EntityDefManager.getEntityDefinition(entityName, entityVersion);
	}

	public String getEntityName() {
		return entityName;
	}

	public List<String> getSelectFields() {
		return selectFields;
	}

	public void setSelectFields(List<String> selectFields) {
		this.selectFields = selectFields;
	}

	public boolean containsPropertyRestriction(String property) {
		for (Restriction r : restrictions) {
			if (r.containsProperty(property)) {
				return true;
			}
		}
		return false;
	}

	public void addOrder(Order order) {
		orders.add(order);
	}

	public void addRestriction(Restriction restriction) {
		restrictions.add(restriction);
	}

	public String getTableName() {
		return getEntityDef().getProductTableName();
	}

	/**
	 * @return the selected columns: those of the select fields, or all of the definition's
	 */
	public String getSelectSql() {
		EntityDefinition ed = getEntityDef();
		List<String> columns = new ArrayList<String>();
		for (FieldDefinition fd : EntityDaoHelper.getColumnFields(ed)) {
			// A null or empty select list selects every column field.
			if (selectFields == null || selectFields.isEmpty() || selectFields.contains(fd.getFieldId())) {
				columns.add(fd.getColumnName());
			}
		}
		return String.join(", ", columns);
	}

	/**
	 * @return the WHERE and ORDER BY text, values as #{values[i]} placeholders
	 */
	public String getWhereSql() {
		// Cleared on each call so rendering twice does not repeat the bound values.
		values.clear();
		EntityDefinition ed = getEntityDef();
		List<Object> params = new ArrayList<Object>();
		// No restrictions render as 1 = 1.
		String where = Restriction.and(restrictions).toSql(ed, params);
		for (Object p : params) {
			where = where.replaceFirst("\\?", "#{values[" + values.size() + "]}");
			values.add(EntityDaoHelper.toJdbcValue(p));
		}
		List<String> orderBy = new ArrayList<String>();
		for (Order o : orders) {
			// An order on an unknown field throws IllegalArgumentException.
			orderBy.add(Restriction.columnOf(ed, o.getProperty()) + (o.isAscending() ? " ASC" : " DESC"));
		}
		return where + (orderBy.isEmpty() ? "" : " ORDER BY " + String.join(", ", orderBy));
	}

	public List<Object> getValues() {
		return values;
	}
}

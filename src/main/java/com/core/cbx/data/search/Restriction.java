package com.core.cbx.data.search;

import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.view.entity.ViewDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A condition on entity fields: a comparison of a field with a value, or a combination of
 * conditions. It turns into SQL with bound values, or for a view into SQL text with escaped
 * literals and {TABLE} markers (see {@link RestrictionHelper}); null members of and/or are skipped.
 */
public class Restriction implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String operator;
	private final String property;
	private final Object value;
	private final List<Restriction> members;
	/**
	 * Set only by the view constructor; such a restriction renders only in the view form.
	 */
	private NonTerminatingNode node;
	/** The entity whose table the view form names, set by RestrictionHelper.processForViewSql. */
	private String viewEntityName;

	private Restriction(String operator, String property, Object value, List<Restriction> members) {
		this.operator = operator;
		this.property = property;
		this.value = value;
		this.members = members;
	}

	/**
	 * A restriction from a search criterion of a view.
	 */
	public Restriction(NonTerminatingNode node) {
		// No members, so render reaches the node branch.
		this("NODE", null, null, null);
		this.node = node;
	}

	public static Restriction eq(String property, Object value) {
		return new Restriction("=", property, value, null);
	}

	public static Restriction le(String property, Object value) {
		return new Restriction("<=", property, value, null);
	}

	public static Restriction in(String property, Object[] values) {
		return new Restriction("IN", property, values, null);
	}

	public static Restriction not(Restriction restriction) {
		// The single member may be null; not(null) then renders as 1 = 1.
		return new Restriction("NOT", null, null, Arrays.asList(restriction));
	}

	public static Restriction and(Restriction... restrictions) {
		return and(Arrays.asList(restrictions));
	}

	public static Restriction and(List<Restriction> restrictions) {
		// The list is copied, so later changes to the caller's list do not change this
		// restriction.
		return new Restriction("AND", null, null, new ArrayList<Restriction>(restrictions));
	}

	public static Restriction or(List<Restriction> restrictions) {
		return new Restriction("OR", null, null, new ArrayList<Restriction>(restrictions));
	}

	public String getOperator() {
		return operator;
	}

	public String getProperty() {
		return property;
	}

	public Object getValue() {
		return value;
	}

	public List<Restriction> getMembers() {
		return members;
	}

	/**
	 * @return whether this restriction or one of its members compares the property
	 */
	public boolean containsProperty(String name) {
		if (StringUtils.equals(property, name)) {
			return true;
		}
		if (members != null) {
			for (Restriction r : members) {
				if (r != null && r.containsProperty(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Passed down so nested members render against the same entity's table.
	 */
	void setViewEntityName(String entityName) {
		this.viewEntityName = entityName;
		if (members != null) {
			for (Restriction r : members) {
				if (r != null) {
					r.setViewEntityName(entityName);
				}
			}
		}
	}

	/**
	 * Renders the SQL of this restriction over the entity's table, adding the values to bind.
	 */
	public String toSql(EntityDefinition entityDef, List<Object> params) {
		return render(entityDef, params, null);
	}

	/**
	 * Renders the view form: columns as {TABLE}.COLUMN, values as escaped literals, criterion
	 * nodes through RestrictionHelper; the entity is the one set by processForViewSql, if any.
	 */
	String toViewSql(EntityDefinition entityDef, ViewDefinition viewDef) {
		return render(entityDef, null, viewDef);
	}

	/**
	 * @param params the values to bind, or null for the view form
	 */
	private String render(EntityDefinition entityDef, List<Object> params, ViewDefinition viewDef) {
		// Only the view form switches to the named entity; the bound form always uses the given
		// definition.
		if (params == null && viewEntityName != null) {
			entityDef = EntityDefManager.getEntityDefinition(viewEntityName, null);
		}
		if (members != null) {
			List<String> parts = new ArrayList<String>();
			for (Restriction r : members) {
				if (r != null) {
					parts.add("(" + r.render(entityDef, params, viewDef) + ")");
				}
			}
			if ("NOT".equals(operator)) {
				// not(null), as for no deny rule, restricts nothing
				return parts.isEmpty() ? "1 = 1" : "NOT " + parts.get(0);
			}
			// Members join with the operator, e.g. and(eq(a, 1), eq(b, 2)) gives "(A = ?) AND (B =
			// ?)"; all-null members give 1 = 1.
			return parts.isEmpty() ? "1 = 1" : StringUtils.join(parts, " " + operator + " ");
		}
		if (node != null) {
			// A view criterion node has no bound-value form.
			if (params != null) {
				throw new IllegalStateException("A view criterion renders only for a view");
			}
			return RestrictionHelper.toSql(entityDef, viewDef, node);
		}
		// The view form names the column as {TABLE}.COLUMN for resolveTables.
		String column = params == null ? RestrictionHelper.columnOf(entityDef, property) : columnOf(entityDef, property);
		if ("IN".equals(operator)) {
			Object[] values = (Object[]) value;
			// An empty IN matches nothing, since "IN ()" is not valid SQL.
			if (values.length == 0) {
				return "1 = 0";
			}
			if (params == null) {
				List<String> literals = new ArrayList<String>();
				for (Object v : values) {
					literals.add(RestrictionHelper.toLiteral(v));
				}
				return column + " IN (" + StringUtils.join(literals, ", ") + ")";
			}
			params.addAll(Arrays.asList(values));
			// One placeholder per value, e.g. three values give "IN (?, ?, ?)".
			return column + " IN (" + StringUtils.repeat("?", ", ", values.length) + ")";
		}
		// A null value renders IS NULL whatever the operator, so le(x, null) also gives IS NULL.
		if (value == null) {
			return column + " IS NULL";
		}
		if (params == null) {
			return column + " " + operator + " " + RestrictionHelper.toLiteral(value);
		}
		params.add(value);
		return column + " " + operator + " ?";
	}

	static String columnOf(EntityDefinition entityDef, String fieldId) {
		// An unknown field throws IllegalArgumentException; RestrictionHelper turns it into a
		// DataException.
		FieldDefinition fd = entityDef.getFieldDefinition(fieldId);
		if (fd == null) {
			throw new IllegalArgumentException("No field " + fieldId + " in " + entityDef.getEntityName());
		}
		return fd.getColumnName();
	}
}

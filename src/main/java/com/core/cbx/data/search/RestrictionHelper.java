package com.core.cbx.data.search;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.EntityDaoHelper;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.search.entity.Operand;
import com.core.cbx.view.entity.ViewColumn;
import com.core.cbx.view.entity.ViewDefinition;
import com.core.cbx.view.entity.ViewSearching;
import com.core.cbx.view.entity.ViewSorting;
import com.core.cbx.view.parser.DateRangeParser;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The SQL text of a view's restrictions and orders. A view query takes SQL text, not bound
 * values, so values are escaped literals (booleans 1 and 0) and a column is named
 * {@code {TABLE}.COLUMN}, TABLE being the product table of the entity (by default the main entity
 * of the view's module); the view query resolves the markers with {@link #resolveTables(String)}.
 * Criterion operators: 11 equals, 17 simple search over the view's simple-search columns, 19
 * between (a date's end day included), 20 not between, 28 is null, 29 is not null; the DateRange
 * pseudo-field of a view's search becomes a between on its mapped field.
 */
public class RestrictionHelper {

	/**
	 * A quoted literal matches whole, so braces inside it are left; group 1 is set only for a
	 * marker.
	 */
	private static final Pattern LITERAL_OR_MARKER = Pattern.compile("'[^']*'|\\{(\\w+)\\}");

	/**
	 * @return the restriction's SQL text in parentheses (conditions may be appended to it), or null
	 */
	public static String toRestrictionSql(ViewDefinition viewDef, Restriction restriction) throws DataException {
		if (restriction == null) {
			return null;
		}
		try {
			// Unknown fields, a module without a main entity, unsupported operators and malformed
			// numbers throw IllegalArgumentException, reported here as DataException.
			return "(" + restriction.toViewSql(getMainEntityDef(viewDef), viewDef) + ")";
		}
		catch (IllegalArgumentException e) {
			throw new DataException("020301", "Failed to render the restriction of view " + viewDef.getName(), e);
		}
	}

	/**
	 * @return the given orders, or when there are none the view's sortings, as ORDER BY text
	 */
	public static String toOrderBySql(ViewDefinition viewDef, List<Order> orders) throws DataException {
		EntityDefinition ed = getMainEntityDef(viewDef);
		List<String> parts = new ArrayList<String>();
		try {
			// The view's own sortings apply only when no orders are given.
			if (orders == null || orders.isEmpty()) {
				for (ViewSorting sorting : viewDef.getSortings()) {
					parts.add(columnOf(ed, sorting.getFieldId())
							+ (ViewSorting.TYPE_DESC.equalsIgnoreCase(sorting.getSortingType()) ? " DESC" : " ASC"));
				}
			}
			else {
				for (Order order : orders) {
					parts.add(columnOf(ed, order.getProperty()) + (order.isAscending() ? " ASC" : " DESC"));
				}
			}
		}
		catch (IllegalArgumentException e) {
			throw new DataException("020302", "Failed to render the order of view " + viewDef.getName(), e);
		}
		return StringUtils.join(parts, ", ");
	}

	/**
	 * Makes the restriction name the table of the entity when it renders for a view.
	 */
	public static void processForViewSql(String entityName, Restriction restriction) {
		if (restriction != null) {
			restriction.setViewEntityName(entityName);
		}
	}

	/**
	 * @return the SQL with each {TABLE} marker outside quoted literals replaced by the table name
	 */
	public static String resolveTables(String sql) {
		if (sql == null) {
			return null;
		}
		Matcher m = LITERAL_OR_MARKER.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// A literal is put back as it is and a marker becomes its name, e.g. "{T_A}.NAME =
			// '{x}'" gives "T_A.NAME = '{x}'"; quoteReplacement keeps $ and \ in literals from
			// acting as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) != null ? m.group(1) : m.group()));
		}
		return m.appendTail(sb).toString();
	}

	static String toSql(EntityDefinition ed, ViewDefinition viewDef, NonTerminatingNode node) {
		if (!(node instanceof Expression)) {
			// Only relational types 1 (AND) and 2 (OR) are accepted.
			if (node.getType() != 1 && node.getType() != 2) {
				throw new IllegalArgumentException("Unsupported relational operator " + node.getType());
			}
			List<String> parts = new ArrayList<String>();
			for (Object child : node.getList()) {
				parts.add("(" + toSql(ed, viewDef, (NonTerminatingNode) child) + ")");
			}
			// An operator with no children renders as 1 = 1.
			return parts.isEmpty() ? "1 = 1" : StringUtils.join(parts, node.getType() == 1 ? " AND " : " OR ");
		}
		Expression exp = (Expression) node;
		if (exp.getType() == 17) {
			List<String> parts = new ArrayList<String>();
			String like = toLiteral("%" + StringUtils.lowerCase(exp.getRightOperand().getValue()) + "%");
			for (ViewColumn column : viewDef.getColumns()) {
				// Columns whose field is not in the main entity are skipped; with none left the
				// search matches every row.
				if (column.isAllowSimpleSearch() && ed.getFieldDefinition(column.getFieldId()) != null) {
					parts.add("LOWER(" + columnOf(ed, column.getFieldId()) + ") LIKE " + like);
				}
			}
			return parts.isEmpty() ? "1 = 1" : StringUtils.join(parts, " OR ");
		}
		// The DateRange pseudo-field is replaced by the parsed range before its column is looked
		// up.
		if (ViewSearching.FID_DATE_RANGE.equals(exp.getLeftOperand().getValue())) {
			exp = parseDateRange(exp.getRightOperand());
		}
		String column = columnOf(ed, exp.getLeftOperand().getValue());
		FieldDefinition fd = ed.getFieldDefinition(exp.getLeftOperand().getValue());
		switch (exp.getType()) {
			case 11:
				Operand right = exp.getRightOperand();
				// A missing right operand or value compares with IS NULL.
				return right == null || right.getValue() == null ? column + " IS NULL"
						: column + " = " + toOperandSql(ed, fd, exp, right, false);
			case 19:
			case 20:
				String from = toOperandSql(ed, fd, exp, exp.getRightOperands().getFirst(), false);
				// For dates the end becomes the start of the next day and is excluded, e.g. 01/03
				// to 05/03 gives >= 01/03 AND < 06/03, so all of the 5th is included.
				String to = toOperandSql(ed, fd, exp, exp.getRightOperands().getLast(), exp.getDataType() == 3);
				String between = exp.getDataType() == 3 ? column + " >= " + from + " AND " + column + " < " + to
						: column + " BETWEEN " + from + " AND " + to;
				return exp.getType() == 19 ? between : "NOT (" + between + ")";
			case 28:
				return column + " IS NULL";
			case 29:
				return column + " IS NOT NULL";
			default:
				throw new IllegalArgumentException("Unsupported operator " + exp.getType());
		}
	}

	/**
	 * @return the date range of a view's search on its mapped field, by the parser ViewSearching names
	 */
	private static Expression parseDateRange(Operand range) {
		try {
			// The parser class is loaded by name on each call; a load failure throws
			// IllegalStateException, which toRestrictionSql does not convert.
			DateRangeParser parser = (DateRangeParser) Class.forName(ViewSearching.FID_DATE_RANGE_DEFAULT_MAP_PARSER)
					.getDeclaredConstructor().newInstance();
			return parser.parse(range == null ? null : range.getValue(), ViewSearching.FID_DATE_RANGE_DEFAULT_MAP_FIELD);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot load " + ViewSearching.FID_DATE_RANGE_DEFAULT_MAP_PARSER, e);
		}
	}

	/**
	 * @param nextDay whether a date value gives the start of the following day
	 */
	private static String toOperandSql(EntityDefinition ed, FieldDefinition fd, Expression exp, Operand operand,
			boolean nextDay) {
		String value = operand.getValue();
		// A field operand compares with another column of the same entity.
		if (operand.getType() == Operand.FIELD) {
			return columnOf(ed, value);
		}
		// Numbers are normalised through BigDecimal; a malformed number throws
		// NumberFormatException.
		if (exp.getDataType() == 1) {
			return new BigDecimal(value.trim()).toPlainString();
		}
		if (exp.getDataType() == 3) {
			// The view format is turned into Java pattern letters, e.g. "DD/MM/YYYY hh:mm" becomes
			// "dd/MM/yyyy HH:mm".
			String format = StringUtils.defaultString(exp.getDataFormat(), "DD/MM/YYYY")
					.replace("YYYY", "yyyy").replace("DD", "dd").replace("hh", "HH");
			DateTime date = DateTime.parseToDateTime(value, format);
			return toLiteral(nextDay ? date.plusDays(1) : date);
		}
		// A boolean field's text goes through BooleanUtils.toBoolean, so "true", "yes" or "on"
		// give 1 and other text gives 0.
		return toLiteral("boolean".equals(fd.getFieldType()) ? (Object) BooleanUtils.toBoolean(value) : value);
	}

	static String toLiteral(Object value) {
		// Converted to its JDBC form first, so every type is rendered as the bound form would bind
		// it.
		Object v = EntityDaoHelper.toJdbcValue(value);
		if (v == null) {
			return "NULL";
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? "1" : "0";
		}
		if (v instanceof Number) {
			// toPlainString keeps exponents out of the SQL, e.g. 1.0E10 gives 10000000000.
			return new BigDecimal(v.toString()).toPlainString();
		}
		if (v instanceof Timestamp) {
			return "TIMESTAMP '" + v + "'";
		}
		// Quotes are doubled, e.g. it's gives 'it''s'.
		return "'" + v.toString().replace("'", "''") + "'";
	}

	static String columnOf(EntityDefinition ed, String fieldId) {
		if (ed == null) {
			throw new IllegalArgumentException("No main entity to hold field " + fieldId);
		}
		// The table name is wrapped in braces for resolveTables to replace.
		return "{" + ed.getProductTableName() + "}." + Restriction.columnOf(ed, fieldId);
	}

	private static EntityDefinition getMainEntityDef(ViewDefinition viewDef) {
		String entityName = EntityDefManager.getMainEntityNameInModule(viewDef.getModuleId());
		// A module without a main entity gives null; columnOf then throws.
		return entityName == null ? null : EntityDefManager.getEntityDefinition(entityName, null);
	}
}

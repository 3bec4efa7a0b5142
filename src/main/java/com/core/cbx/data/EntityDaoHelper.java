/*
 * Builds and runs plain JDBC insert, update and delete statements for dynamic entities. Table and
 * column names come from each entity's definition, looked up by name and version, and all values
 * are bound as parameters. toJdbcValue and fromJdbcValue convert between entity values and JDBC
 * types, and toEntity maps a row that was read back into an entity. Children collection fields are
 * never columns; getMainEntityIdSql and findParentCollection walk those collections to relate a
 * child entity to the main entity of its module. The caller owns the connection and its
 * transaction: nothing here commits or closes it.
 */
package com.core.cbx.data;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.EntityDefModel;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.exception.DataException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Writes entity rows: the SQL is made from the entity definitions, the values are bound.
 */
public class EntityDaoHelper {

	/**
	 * @return the fields stored in the entity's table: all but the children collections
	 */
	public static List<FieldDefinition> getColumnFields(EntityDefinition entityDef) {
		List<FieldDefinition> list = new ArrayList<FieldDefinition>();
		for (FieldDefinition fd : entityDef.getFieldDefinitions()) {
			// Children collections live in their own tables, so they are left out of the column
			// lists both for writing and for reading.
			if (!EntityDefModel.isChildrenType(fd.getFieldType())) {
				list.add(fd);
			}
		}
		return list;
	}

	public static void insertNewEntities(Connection conn, String entityName, Collection<DynamicEntity> entities)
			throws DataException {
		for (DynamicEntity e : entities) {
			// The id is set on the entity itself before binding, so the caller sees the generated
			// id; an entity that already has an id keeps it.
			if (StringUtils.isEmpty(e.getId())) {
				e.setId(UUIDGenerator.getUUID());
			}
			// The definition comes from each entity's name and version, not from the entityName
			// argument, so each entity is written to its own table.
			EntityDefinition ed = definitionOf(e);
			List<String> columns = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			for (FieldDefinition fd : getColumnFields(ed)) {
				columns.add(fd.getColumnName());
				values.add(toJdbcValue(e.get(fd.getFieldId())));
			}
			// Every column field is written; for example, three column fields give VALUES (?, ?,
			// ?).
			execute(conn, "INSERT INTO " + ed.getProductTableName() + " (" + StringUtils.join(columns, ", ")
					+ ") VALUES (" + StringUtils.repeat("?", ", ", columns.size()) + ")", values);
		}
	}

	/**
	 * Updates the columns of the fields the entity holds.
	 */
	public static void updateEntities(Connection conn, String entityName, Collection<DynamicEntity> entities)
			throws DataException {
		for (DynamicEntity e : entities) {
			EntityDefinition ed = definitionOf(e);
			List<String> sets = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			for (FieldDefinition fd : getColumnFields(ed)) {
				// Only keys present on the entity are set, so a field that was not loaded keeps
				// its stored value; id is the WHERE key and is never set.
				if (e.containsKey(fd.getFieldId()) && !"id".equals(fd.getFieldId())) {
					sets.add(fd.getColumnName() + " = ?");
					values.add(toJdbcValue(e.get(fd.getFieldId())));
				}
			}
			// The id is the last parameter, matching the trailing WHERE ID = ?.
			values.add(e.getId());
			execute(conn, "UPDATE " + ed.getProductTableName() + " SET " + StringUtils.join(sets, ", ")
					+ " WHERE ID = ?", values);
		}
	}

	public static void deleteEntities(Connection conn, Collection<DynamicEntity> entities) throws DataException {
		for (DynamicEntity e : entities) {
			List<Object> values = new ArrayList<Object>();
			values.add(e.getId());
			execute(conn, "DELETE FROM " + definitionOf(e).getProductTableName() + " WHERE ID = ?", values);
		}
	}

	/**
	 * @return the product or custom table of the entity
	 */
	public static String getTableName(DynamicEntity entity, boolean custom) {
		EntityDefinition ed = definitionOf(entity);
		return custom ? ed.getCustomTableName() : ed.getProductTableName();
	}

	/**
	 * @return a query of the main entity id of a child entity, its id bound as #{param2}
	 */
	public static String getMainEntityIdSql(String entityName) {
		// Starts from the bound child id and wraps one subquery per level; for example, a
		// grandchild gives SELECT key FROM childTable WHERE ID = (SELECT key FROM grandchildTable
		// WHERE ID = (#{param2})).
		String sql = "#{param2}";
		String name = entityName;
		// The loop stops at a main entity, so a main entity name gives just #{param2}.
		while (!EntityDefManager.isMainEntity(name)) {
			FieldDefinition parentField = findParentCollection(name);
			sql = "SELECT " + EntityDefManager.getFieldDefinition(name, null, parentField.getEntityLookupKey())
					.getColumnName() + " FROM " + EntityDefManager.getEntityDefinition(name, null).getProductTableName()
					+ " WHERE ID = (" + sql + ")";
			// Moves up to the entity that owns the collection.
			name = parentField.getEntityName();
		}
		return sql;
	}

	/**
	 * @return the collection field that holds entities of that name
	 */
	public static FieldDefinition findParentCollection(String childEntityName) {
		// The search starts at the main entity of the child's module and goes down through nested
		// collections.
		String main = EntityDefManager.getMainEntityNameInModule(EntityDefManager.getModuleCodeByEntityName(childEntityName));
		return findCollection(main, childEntityName);
	}

	private static FieldDefinition findCollection(String entityName, String childEntityName) {
		EntityDefinition ed = EntityDefManager.getEntityDefinition(entityName, null);
		if (ed == null) {
			return null;
		}
		for (FieldDefinition fd : ed.getFieldDefinitions()) {
			// Depth-first in field order: each collection is checked directly and then searched
			// inside before the next field is tried; the first hit is returned, and null if there
			// is none.
			if (EntityDefModel.isChildrenType(fd.getFieldType()) && fd.getEntityLookup() != null) {
				if (fd.getEntityLookup().equals(childEntityName)) {
					return fd;
				}
				FieldDefinition nested = findCollection(fd.getEntityLookup(), childEntityName);
				if (nested != null) {
					return nested;
				}
			}
		}
		return null;
	}

	/**
	 * Turns a row keyed by column name into an initiated entity keyed by field id.
	 */
	public static DynamicEntity toEntity(EntityDefinition ed, Map<String, Object> row) {
		DynamicEntityImp e = new DynamicEntityImp(ed.getEntityName(), ed.getEntityVersion());
		for (FieldDefinition fd : getColumnFields(ed)) {
			// Only columns present in the row are copied, so a partial select gives an entity with
			// only those fields.
			if (row.containsKey(fd.getColumnName())) {
				e.put(fd.getFieldId(), fromJdbcValue(fd, row.get(fd.getColumnName())));
			}
		}
		e.setInitiated();
		return e;
	}

	public static Object toJdbcValue(Object value) {
		if (value instanceof DateTime) {
			return Timestamp.valueOf(((DateTime) value).toLocalDateTime());
		}
		// A referenced entity is stored as its id.
		if (value instanceof DynamicEntity) {
			return ((DynamicEntity) value).getId();
		}
		return value;
	}

	private static Object fromJdbcValue(FieldDefinition fd, Object value) {
		if (value instanceof Timestamp) {
			return new DateTime(((Timestamp) value).toLocalDateTime());
		}
		if (value instanceof java.sql.Date) {
			return new DateTime(((java.sql.Date) value).toLocalDate().atStartOfDay());
		}
		// Integer and Short widen to Long; a BigDecimal becomes a Long only for number fields, so
		// a NUMBER column read as BigDecimal 42 gives 42L.
		if (value instanceof Integer || value instanceof Short) {
			return ((Number) value).longValue();
		}
		if (value instanceof BigDecimal && "number".equals(fd.getFieldType())) {
			return ((BigDecimal) value).longValue();
		}
		return value;
	}

	private static EntityDefinition definitionOf(DynamicEntity e) {
		return EntityDefManager.getEntityDefinition(e.getEntityName(), e.getEntityVersion());
	}

	private static void execute(Connection conn, String sql, List<Object> values) throws DataException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			// JDBC parameters are 1-based, so the value at index i is bound to parameter i + 1.
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			// SQL errors become DataException 020011, which carries the full statement text.
			throw new DataException("020011", "Failed to run: " + sql, e);
		}
	}
}

package com.core.cbx.data.def;

import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.def.entity.FieldDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules over entity and field types. Field types: id, text, number, decimal, boolean, date,
 * datetime, entity (a reference), entityDynamic (its target entity name in the field
 * &lt;fieldId&gt;Entity), entitySnapshot, entityLink, collection and selection (children); the
 * data type codelist marks a codelist field. Entity types: main, child, system.
 */
public class EntityDefModel {

	/**
	 * The int version is boxed, so this always asks for that exact version and never falls back to
	 * the latest.
	 */
	public static EntityDefinition getEntityDefinition(String entityName, int entityVersion) {
		return EntityDefManager.getEntityDefinition(entityName, entityVersion);
	}

	public static List<FieldDefinition> getChildrenFieldDefinitions(EntityDefinition entityDef) {
		List<FieldDefinition> list = new ArrayList<FieldDefinition>();
		for (FieldDefinition fd : entityDef.getFieldDefinitions()) {
			if (isChildrenType(fd.getFieldType())) {
				list.add(fd);
			}
		}
		return list;
	}

	/**
	 * @return the reference fields of the entity
	 */
	public static List<FieldDefinition> getEntityFieldDefinitions(EntityDefinition entityDef) {
		List<FieldDefinition> list = new ArrayList<FieldDefinition>();
		for (FieldDefinition fd : entityDef.getFieldDefinitions()) {
			if (isEntityType(fd.getFieldType())) {
				list.add(fd);
			}
		}
		return list;
	}

	public static List<String> getChildrenNames(EntityDefinition entityDef) {
		List<String> list = new ArrayList<String>();
		for (FieldDefinition fd : getChildrenFieldDefinitions(entityDef)) {
			list.add(fd.getFieldId());
		}
		return list;
	}

	/**
	 * A plain concatenation: ("supplier", "Entity") gives "supplierEntity", the field the class
	 * comment names for an entityDynamic target.
	 */
	public static String constructFieldIdByPostfix(String fieldId, String postfix) {
		return fieldId + postfix;
	}

	/**
	 * Collection and selection fields both count as children.
	 */
	public static boolean isChildrenType(String fieldType) {
		return isCollectionFieldType(fieldType) || isSelectionFieldType(fieldType);
	}

	public static boolean isCodelistDataType(String dataType) {
		return "codelist".equals(dataType);
	}

	public static boolean isCollectionFieldType(String fieldType) {
		return "collection".equals(fieldType);
	}

	public static boolean isEntityDynamicFieldType(String fieldType) {
		return "entityDynamic".equals(fieldType);
	}

	public static boolean isEntityLinkFieldType(String fieldType) {
		return "entityLink".equals(fieldType);
	}

	/**
	 * entityLink is not counted here; entitySnapshot and entityDynamic are.
	 */
	public static boolean isEntityType(String fieldType) {
		return "entity".equals(fieldType) || "entitySnapshot".equals(fieldType) || isEntityDynamicFieldType(fieldType);
	}

	/**
	 * Takes an entity type, not an entity name. EntityDefManager.isMainEntity takes the name.
	 */
	public static boolean isMainEntity(String type) {
		return "main".equals(type);
	}

	public static boolean isSelectionFieldType(String fieldType) {
		return "selection".equals(fieldType);
	}
}
